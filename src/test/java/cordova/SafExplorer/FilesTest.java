/*
 * Runs the plug-in's file actions through a fresh AppHost, whose documents provider keeps
 * documents under one root folder on disk, and checks each outcome on disk or in the answer.
 * answer() and error() run one action, insist on an OK or ERROR status and return the message
 * text, so one answer, such as a new folder's URI, can feed the next action.
 */
package cordova.SafExplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.AppHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private AppHost host;
    private File root;
    private String tree;

    @Before
    public void start() {
        host = new AppHost();
        root = host.storage.root;
        tree = host.storage.treeUri().toString();
    }

    /**
     * Document URI of a path relative to the root, built within the root's tree; the provider's
     * document id is the file's path on disk.
     */
    private String uri(String path) {
        return host.storage.documentUri(new File(root, path));
    }

    private File write(String path, String text) throws Exception {
        File file = new File(root, path);
        // Creates any missing parent folders so a nested path such as sub/inner/b.txt can be
        // written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String answer(String action, Object... args) throws Exception {
        // The status message doubles as the failure text, so a failed action shows the plug-in's
        // own error.
        assertTrue(host.exec(action, args));
        assertEquals(host.result.getStrMessage(), PluginResult.Status.OK.ordinal(), host.result.getStatus());
        return host.result.getStrMessage();
    }

    private String error(String action, Object... args) throws Exception {
        // exec's return value is not checked here; only the ERROR status counts.
        host.exec(action, args);
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.result.getStatus());
        return host.result.getStrMessage();
    }

    private JSONArray list(String folderUri) throws Exception {
        answer("readDirectory", folderUri);
        return new JSONArray(host.result.getMessage());
    }

    @Test
    public void readDirectoryListsAFolderAndItsSubfolder() throws Exception {
        write("a.txt", "a");
        write("sub/b.txt", "b");
        JSONArray top = list(tree);
        assertEquals(2, top.length());
        // Entry order is not relied on, so the subfolder is picked by its name.
        JSONObject sub = top.getJSONObject(0).getString("name").equals("sub") ? top.getJSONObject(0) : top.getJSONObject(1);
        assertTrue(sub.getBoolean("isDirectory"));
        assertFalse(sub.getBoolean("isFile"));
        // Lists the subfolder by the URI its listing entry carries, so URIs in a listing must work
        // in later actions.
        JSONObject b = list(sub.getString("uri")).getJSONObject(0);
        assertEquals("b.txt", b.getString("name"));
        assertTrue(b.getBoolean("isFile"));
        assertEquals(uri("sub/b.txt"), b.getString("uri"));
    }

    @Test
    public void readFileGivesItsText() throws Exception {
        write("a.txt", "first\nsecond\n");
        // The trailing newline is not in the answer: the two lines come back joined by one
        // newline.
        assertEquals("first\nsecond", answer("readFile", uri("a.txt")));
    }

    @Test
    public void editFileOverwritesTheText() throws Exception {
        // An old text longer than the new one checks that the file is truncated, not just
        // overwritten at its start.
        File file = write("a.txt", "a longer old text");
        assertEquals("File edited successfully.", answer("editFile", uri("a.txt"), "new"));
        assertEquals("new", read(file));
    }

    @Test
    public void createFileWritesTheTextInACreatedFolder() throws Exception {
        // The inner answer, the new folder's URI, is the parent folder for createFile.
        answer("createFile", answer("createFolder", tree, "docs"), "note.txt", "hello");
        assertEquals("hello", read(new File(root, "docs/note.txt")));
    }

    @Test
    public void createFileByteWritesTheBytesInACreatedFolder() throws Exception {
        // Each int keeps only its low eight bits as a signed byte: 255 gives -1 and 128 gives
        // -128.
        answer("createFileByte", answer("createFolder", tree, "docs"), "data.bin", new int[] {0, 255, 128});
        assertArrayEquals(new byte[] {0, -1, -128}, Files.readAllBytes(new File(root, "docs/data.bin").toPath()));
    }

    @Test
    public void createFolderGivesTheUriOfTheNewFolder() throws Exception {
        String docs = answer("createFolder", tree, "docs");
        // A folder made inside a created folder gets the same URI that uri() builds from its path.
        assertEquals(uri("docs/inner"), answer("createFolder", docs, "inner"));
        assertTrue(new File(root, "docs/inner").isDirectory());
    }

    @Test
    public void deleteFileRemovesIt() throws Exception {
        File file = write("a.txt", "a");
        assertEquals("File deleted successfully.", answer("deleteFile", uri("a.txt")));
        assertFalse(file.exists());
    }

    @Test
    public void deleteFolderRemovesItWithItsContents() throws Exception {
        // A nested folder plus a file beside it, so the delete must empty subfolders too.
        write("sub/inner/b.txt", "b");
        write("sub/c.txt", "c");
        assertEquals("Folder and its contents deleted successfully.", answer("deleteFolder", uri("sub")));
        assertFalse(new File(root, "sub").exists());
    }

    @Test
    public void missingFilesAndFoldersAreErrors() throws Exception {
        String missing = uri("missing.txt");
        assertEquals("File does not exist or is not valid.", error("editFile", missing, "text"));
        assertEquals("Invalid folder URI or folder does not exist.", error("createFile", uri("missing"), "a.txt", "a"));
        // Only the start of readFile's message is fixed; the rest varies.
        assertTrue(error("readFile", missing).startsWith("Failed to read the file: "));
        assertEquals("File does not exist.", error("deleteFile", missing));
        assertEquals("Directory does not exist or is not valid.", error("readDirectory", uri("missing")));
    }
}
