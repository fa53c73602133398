/*
 * Stand-in for the device's storage behind the Storage Access Framework: a documents provider
 * whose documents are the files and folders under one root folder on disk, a document's id
 * being its path. The root is the tree that a pick grants.
 */
package device;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class DeviceStorage extends DocumentsProvider {
    public static final String AUTHORITY = "device.storage";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
    public File root;

    @Override
    public boolean onCreate() {
        root = new File(getContext().getFilesDir(), "storage");
        root.mkdirs();
        return true;
    }

    public Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, root.getPath());
    }

    public String documentUri(File file) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri(), file.getPath()).toString();
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID});
        roots.newRow().add(Root.COLUMN_ROOT_ID, AUTHORITY).add(Root.COLUMN_DOCUMENT_ID, root.getPath());
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        return rows(projection, existing(documentId));
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        return rows(projection, existing(parentDocumentId).listFiles());
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(existing(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        // A name that is taken throws here, where Android's own storage provider makes the name
        // unique instead.
        File file = new File(existing(parentDocumentId), displayName);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile()) {
                return file.getPath();
            }
        } catch (IOException e) {
            // answered below, as for a name that is taken
        }
        throw new FileNotFoundException("Cannot create " + file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(existing(documentId));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + File.separator);
    }

    private static void delete(File file) throws FileNotFoundException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            throw new FileNotFoundException("Cannot delete " + file);
        }
    }

    private static File existing(String documentId) throws FileNotFoundException {
        File file = new File(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException("No document " + documentId);
        }
        return file;
    }

    private static Cursor rows(String[] projection, File... files) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (File file : files) {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath())
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR
                            : mimeType != null ? mimeType : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                    .add(Document.COLUMN_SIZE, file.length());
        }
        return cursor;
    }
}
