/*
 * Bridges a Cordova web layer to Android's Storage Access Framework. It lets the web layer pick a
 * directory tree and keep access to it, list, read, write, create and delete documents by content
 * URI, decode JPEG tiles from large images, and stream document bytes into the WebView under a
 * "safproxy/" path. Calls enter through execute, which stores the caller's callback and dispatches
 * by action name to a lambda that unpacks positional JSON arguments. Each operation resolves its
 * URI through DocumentFile or ContentResolver and replies with success or error on the stored
 * callback. Directory picking is asynchronous: its callback is kept separately and answered later
 * from onActivityResult.
 */
package cordova.SafExplorer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.documentfile.provider.DocumentFile;
import androidx.webkit.WebViewAssetLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPluginPathHandler;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.universalchardet.UniversalDetector;

public class SafExplorer extends CordovaPlugin {
    /**
     * Overwritten by every execute call, so each operation replies through whichever context was
     * stored most recently.
     */
    public CallbackContext callbackContext;
    /**
     * Kept apart from callbackContext because the picker answers later in onActivityResult, after
     * further execute calls may already have replaced callbackContext.
     */
    private CallbackContext directoryCallbackContext;
    /**
     * Marks the picker launched by getAccessToDirectory, so onActivityResult can tell its result
     * apart.
     */
    private final static int REQUEST_CODE = 65244;
    /**
     * Action name to handler table, filled once in the constructor and read by execute.
     */
    private HashMap<String, MethodInterface> interfaceMethods;

    /**
     * Receives a DocumentFile that doOnFile has already checked to exist.
     */
    @FunctionalInterface
    public interface FileAction {
        void apply(DocumentFile file);
    }
    /**
     * Turns the positional JSON arguments of one action into a typed call. A missing or mistyped
     * argument throws JSONException, which propagates out of execute to Cordova.
     */
    interface MethodInterface	{
        void run(JSONArray methodParams) throws JSONException;
    }

    public SafExplorer(	)	{
        interfaceMethods = new HashMap<>();
        // Argument order is fixed per action. Index 0 is always the target or parent URI, and
        // later indexes are names and contents.
        interfaceMethods.put("getAccessToDirectory", methodParams -> getAccessToDirectory(
                methodParams.getString(0)
        ));
        interfaceMethods.put("readDirectory", methodParams -> readDirectory
                (methodParams.getString(0)));

        // FILE

        interfaceMethods.put("readFile", methodParams -> readFile
                (methodParams.getString(0)));
        interfaceMethods.put("deleteFile", methodParams -> deleteFile
                (methodParams.getString(0)));
        interfaceMethods.put("deleteFolder", methodParams -> deleteFolder
                (methodParams.getString(0)));
        interfaceMethods.put("editFile", methodParams -> editFile(
                methodParams.getString(0),
                methodParams.getString(1)
        ));
        interfaceMethods.put("createFile", methodParams -> createFile(
                methodParams.getString(0),
                methodParams.getString(1),
                methodParams.getString(2)
        ));
        interfaceMethods.put("createFolder", methodParams -> createFolder(
                methodParams.getString(0),
                methodParams.getString(1)
        ));
        // Accepts either raw bytes or a JSON array of numbers. Each number is narrowed by a cast
        // that keeps its low 8 bits, so 255 becomes -1 (byte 0xFF) and 256 becomes 0.
        interfaceMethods.put("createFileByte", methodParams -> {
            String folderUri = methodParams.getString(0);
            String fileName = methodParams.getString(1);
            Object thirdParam = methodParams.get(2);

            if (thirdParam instanceof byte[]) {
                createFileByte(folderUri, fileName, (byte[]) thirdParam);
            } else if (thirdParam instanceof JSONArray) {
                JSONArray array = (JSONArray) thirdParam;
                byte[] bytes = new byte[array.length()];
                for (int j = 0; j < array.length(); j++) {
                    bytes[j] = (byte) array.getInt(j);
                }
                createFileByte(folderUri, fileName, bytes);
            }
        });

        // The second argument is a list of quadrant indices that selects the tile;
        // getImageTileBytes explains how it is walked.
        interfaceMethods.put("getImageTileBytes", methodParams -> {
            String uri = methodParams.getString(0);
            JSONArray pathArray = methodParams.getJSONArray(1);
            int[] path = new int[pathArray.length()];
            for (int i = 0; i < pathArray.length(); i++) {
                path[i] = pathArray.getInt(i);
            }

            getImageTileBytes(uri, path);
        });
    }

    /**
     * Returning false for an unknown action tells Cordova the action is not handled. Known actions
     * return true even if they reported an error through the callback.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if(interfaceMethods.containsKey(action)) {
            (interfaceMethods.get(action)).run(args);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only an OK result for the picker's request code can succeed. Anything else, including
        // the user cancelling, goes to the final error branch.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if(resultData != null) {
                Uri treeUri = resultData.getData();

                // Keeps only the read and write grant bits from the returned flags, because
                // takePersistableUriPermission accepts just those.
                int takeFlags = resultData.getFlags();
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Persisting the grant keeps the tree URI usable after the app restarts. Without
                // it, later calls on this URI would lose access once the grant lapses.
                cordova.getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                String uri = treeUri.toString();
                this.directoryCallbackContext.success(uri);
            } else {
                this.directoryCallbackContext.error("Get folder failed");
            }
        } else {
            this.directoryCallbackContext.error("Unknown error ?");
        }
    }

    /**
     * Splits the full image rectangle into quadrants once per path entry, then decodes only the
     * final region. Indices are 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right. For a
     * 1000x800 image and path [1,2], the first step gives (500,0,1000,400). The second gives
     * midpoints 750 and 200 and picks (500,200,750,400). An empty path decodes the whole image.
     */
    private void getImageTileBytes(String uriString, int[] path) {
        BitmapRegionDecoder decoder = null;
        try {
            Uri uri = Uri.parse(uriString);

            InputStream inputStream = cordova.getActivity().getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                callbackContext.error("Cannot open image");
                return;
            }

            // The stream is closed as soon as the decoder is built, and later calls use only the
            // decoder.
            try (inputStream) {
                decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            }

            int width = decoder.getWidth();
            int height = decoder.getHeight();

            Rect rect = new Rect(0, 0, width, height);

            for (int index : path) {
                // Midpoints use integer division, so odd sizes put the extra pixel in the right or
                // bottom half. Deep paths can shrink the rectangle to zero width or height.
                int halfWidth = (rect.left + rect.right) / 2;
                int halfHeight = (rect.top + rect.bottom) / 2;

                switch (index) {
                    case 0: rect = new Rect(rect.left, rect.top, halfWidth, halfHeight); break; // верх-лево
                    case 1: rect = new Rect(halfWidth, rect.top, rect.right, halfHeight); break; // верх-право
                    case 2: rect = new Rect(rect.left, halfHeight, halfWidth, rect.bottom); break; // низ-лево
                    case 3: rect = new Rect(halfWidth, halfHeight, rect.right, rect.bottom); break; // низ-право
                    // An index outside 0..3 stops the walk with an error before anything is
                    // decoded.
                    default:
                        callbackContext.error("Invalid tile index in path");
                        return;
                }
            }

            Bitmap tile = decoder.decodeRegion(rect, null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes the region as JPEG at quality 85 whatever the source format was, so
            // transparency is not kept.
            tile.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            byte[] tileBytes = baos.toByteArray();

            // The byte array is sent as a binary result rather than as text.
            PluginResult result = new PluginResult(PluginResult.Status.OK, tileBytes);
            callbackContext.sendPluginResult(result);

        } catch (Exception e) {
            Log.e("SafExplorer", "Tile error", e);
            callbackContext.error("Error reading tile: " + e.getMessage());
        } finally {
            // Runs on every exit path, including the early returns, to free the decoder's native
            // memory.
            if (decoder != null) {
                decoder.recycle();
            }
        }
    }


    /**
     * Launches the system folder picker and saves the current callback for onActivityResult. No
     * reply is sent here.
     */
    private void getAccessToDirectory(String uri) {
        directoryCallbackContext = this.callbackContext;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The URI is only a starting-location hint for the picker. The user may choose any folder.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uri));
        cordova.startActivityForResult(this, intent, REQUEST_CODE);
    }

    /**
     * Answers with the array built by extractDirectory, or an error when the URI does not resolve
     * to an existing directory.
     */
    private void readDirectory(String uri) {
        Uri parsedUri = Uri.parse(uri);
        DocumentFile directory = DocumentFile.fromTreeUri(cordova.getActivity(), parsedUri);
        try {
            JSONArray returnedData = extractDirectory(directory);
            if (returnedData != null) {
                this.callbackContext.success(returnedData);
            } else {
                this.callbackContext.error("Directory does not exist or is not valid.");
            }
        } catch(JSONException e) {
            this.callbackContext.error("Extracting directory data failed.");
        }
    }

    private void deleteFile(String uri) {
        try {
            // The lambda replies through callbackContext itself, so this method sends no result on
            // the success path.
            doOnFile(uri, (DocumentFile file) -> {
                if (file.delete()) {
                    this.callbackContext.success("File deleted successfully.");
                } else {
                    this.callbackContext.error("Failed to delete the file.");
                }
            });
        } catch (Exception e) {
            this.callbackContext.error("Error deleting file: " + e.getMessage());
        }
    }

    /**
     * Resolves a single-document URI and runs the action only when the document exists. Any
     * exception thrown by the action is reported with the same "does not exist" message.
     */
    private void doOnFile(String uri, FileAction action) {
        Uri parsedUri = Uri.parse(uri);
        DocumentFile file = DocumentFile.fromSingleUri(cordova.getActivity(), parsedUri);

        if (file != null && file.exists()) {
            try {
                action.apply(file);
            } catch (Exception e) {
                this.callbackContext.error("File does not exist.");
            }
        } else {
            this.callbackContext.error("File does not exist.");
        }
    }

    /**
     * Deletes each direct child of the tree URI and keeps going after a failure, then deletes the
     * folder itself. An empty folder skips the loop and goes straight to deleting the folder.
     */
    private void deleteFolder(String uri) {
        try {
            Uri parsedUri = Uri.parse(uri);
            DocumentFile folder = DocumentFile.fromTreeUri(cordova.getActivity(), parsedUri);

            if (folder != null && folder.exists() && folder.isDirectory()) {
                boolean success = true;

                for (DocumentFile file : folder.listFiles()) {
                    if (!file.delete()) {
                        success = false;
                    }
                }

                // Because of short-circuiting, the folder itself is not deleted once any child
                // deletion has failed.
                if (success && folder.delete()) {
                    this.callbackContext.success("Folder and its contents deleted successfully.");
                } else {
                    this.callbackContext.error("Failed to delete some files or the folder.");
                }
            } else {
                this.callbackContext.error("Folder does not exist or is not valid.");
            }
        } catch (Exception e) {
            this.callbackContext.error("Error deleting folder: " + e.getMessage());
        }
    }

    private void editFile(String uri, String content) {
        try {
            Uri parsedUri = Uri.parse(uri);
            DocumentFile file = DocumentFile.fromSingleUri(cordova.getActivity(), parsedUri);

            if (file != null && file.exists() && file.isFile()) {
                // Mode "wt" truncates the document before writing, so the new content replaces it
                // entirely rather than being appended.
                OutputStream outputStream = cordova.getActivity().getContentResolver().openOutputStream(parsedUri, "wt");

                if (outputStream != null) {
                    // Text is encoded with the platform default charset. Closing the writer also
                    // closes the provider's output stream.
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream))) {
                        writer.write(content);
                        writer.flush();
                    }

                    this.callbackContext.success("File edited successfully.");
                } else {
                    this.callbackContext.error("Failed to open file for writing.");
                }
            } else {
                this.callbackContext.error("File does not exist or is not valid.");
            }
        } catch (Exception e) {
            this.callbackContext.error("Error editing file: " + e.getMessage());
        }
    }

    /**
     * Decodes with the platform default charset and joins lines with "\n". Any "\r\n" endings
     * become "\n", and a trailing line break is dropped.
     */
    private void readFile(String uri) {
        Uri fileUri = Uri.parse(uri);

        try {
            InputStream inputStream = cordova.getActivity().getContentResolver().openInputStream(fileUri);
            if (inputStream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String content = reader.lines().collect(Collectors.joining("\n"));
                    this.callbackContext.success(content);
                    return;
                }
            }
        } catch (IOException e) {
            this.callbackContext.error("Failed to read the file: " + e.getMessage());
            return;
        }
        // Reached only when openInputStream returned null without throwing.
        this.callbackContext.error("File content is null or could not be read.");
    }

    /**
     * Creates a new document in the folder from a tree URI and writes the string's bytes into it.
     * Each failure step gets its own error message.
     */
    private void createFile(String uri, String name, String content) {
        Uri folderUri = Uri.parse(uri);

        DocumentFile folder = DocumentFile.fromTreeUri(cordova.getActivity(), folderUri);
        if (folder != null && folder.exists() && folder.isDirectory()) {

            // Guesses the type from the name's extension. An unknown extension falls back to a
            // generic binary type.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }

            DocumentFile newFile = folder.createFile(mimeType, name);

            if (newFile != null) {

                Uri fileUri = newFile.getUri();
                try (OutputStream outputStream = cordova.getActivity().getContentResolver().openOutputStream(fileUri)) {
                    if (outputStream != null) {

                        // getBytes uses the platform default charset, so the stored bytes depend
                        // on it.
                        outputStream.write(content.getBytes());
                        outputStream.flush();

                        this.callbackContext.success("File created and content written successfully.");
                    } else {
                        this.callbackContext.error("Failed to open output stream.");
                    }
                } catch (IOException e) {
                    this.callbackContext.error("Error writing to file: " + e.getMessage());
                }
            } else {
                this.callbackContext.error("Failed to create file.");
            }
        } else {
            this.callbackContext.error("Invalid folder URI or folder does not exist.");
        }
    }

    /**
     * Same flow as createFile, but writes the bytes unchanged instead of encoding a string.
     */
    private void createFileByte(String uri, String name, byte[] content) {
    Uri folderUri = Uri.parse(uri);

    DocumentFile folder = DocumentFile.fromTreeUri(cordova.getActivity(), folderUri);
    if (folder != null && folder.exists() && folder.isDirectory()) {
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        DocumentFile newFile = folder.createFile(mimeType, name);

        if (newFile != null) {
            Uri fileUri = newFile.getUri();
            try (OutputStream outputStream = cordova.getActivity().getContentResolver().openOutputStream(fileUri)) {
                if (outputStream != null) {
                    outputStream.write(content);
                    outputStream.flush();

                    this.callbackContext.success("File created and content written successfully.");
                } else {
                    this.callbackContext.error("Failed to open output stream.");
                }
            } catch (IOException e) {
                this.callbackContext.error("Error writing to file: " + e.getMessage());
            }
        } else {
            this.callbackContext.error("Failed to create file.");
        }
    } else {
        this.callbackContext.error("Invalid folder URI or folder does not exist.");
    }
}

    /**
     * On success, replies with the new folder's URI string, which can be passed back as the parent
     * for later create calls.
     */
    private void createFolder(String uri, String name) {
        try {
            Uri parsedUri = Uri.parse(uri);
            DocumentFile folder = DocumentFile.fromTreeUri(cordova.getActivity(), parsedUri);

            if (folder != null && folder.exists() && folder.isDirectory()) {

                DocumentFile newFolder = folder.createDirectory(name);
                if (newFolder != null && newFolder.exists()) {
                    this.callbackContext.success(newFolder.getUri().toString());
                } else {
                    this.callbackContext.error("Failed to create folder.");
                }
            } else {
                this.callbackContext.error("Parent folder does not exist or is not valid.");
            }
        } catch (Exception e) {
            this.callbackContext.error("Error creating folder: " + e.getMessage());
        }
    }

    /**
     * Lists the direct children only, each as an object with name, isFile, isDirectory and uri. An
     * existing empty directory yields an empty array. Null means the target is missing or not a
     * directory, and readDirectory turns that into an error.
     */
    private JSONArray extractDirectory(DocumentFile directory) throws JSONException {
        JSONArray fileList = new JSONArray();

        if (directory != null && directory.exists() && directory.isDirectory()) {
            for (DocumentFile file : directory.listFiles()) {
                DocumentsContract.getDocumentId(file.getUri());

                JSONObject fileInfo = new JSONObject();
                fileInfo.put("name", file.getName());
                fileInfo.put("isFile", file.isFile());
                fileInfo.put("isDirectory", file.isDirectory());
                fileInfo.put("uri", file.getUri().toString());

                fileList.put(fileInfo);
            }
            return fileList;
        }

        return null;
    }

    @Override
    public CordovaPluginPathHandler getPathHandler() {
        return new CordovaPluginPathHandler(new WebViewAssetLoader.PathHandler() {
            @Override
            public WebResourceResponse handle(String path) {
                if (path.matches("^safproxy/.+")) {
                    String actualPath = path.replaceFirst("^safproxy/", "");
                    return proxyGet(actualPath);
                }
                return null;
            }
        });
    }

    /**
     * Guesses the text charset from the whole byte array. It returns null when the detector
     * reaches no conclusion.
     */
    private static String detectEncoding(byte[] bytes) {
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        return detector.getDetectedCharset();
    }

    /**
     * Copies the stream in chunks of 1024 bytes until read returns -1. The whole content is held
     * in memory.
     */
    private static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[1024];
        int bytesRead;

        while ((bytesRead = inputStream.read(data)) != -1) {
            buffer.write(data, 0, bytesRead);
        }

        return buffer.toByteArray();
    }

    /**
     * Any failure, or a null stream, returns null, so the WebView gets no response from this
     * handler.
     */
    private WebResourceResponse proxyGet(String url) {
        Uri uri = Uri.parse(url);
        ContentResolver resolver = cordova.getActivity().getContentResolver();
        // The stream is closed when this block ends. resolveGet therefore copies everything into
        // memory so that the response body outlives it.
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            if (inputStream != null) {
                return resolveGet(inputStream, resolver, uri);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Builds a 200 response from the in-memory copy. It uses the provider's MIME type and a
     * detected charset.
     */
    private WebResourceResponse resolveGet(InputStream inputStream, ContentResolver resolver, Uri uri) throws IOException {
        byte[] bytes = inputStreamToByteArray(inputStream);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        String mime = resolver.getType(uri);
        String encoding;
        // With no known type, the body is served as binary and no charset is guessed.
        if(mime == null) {
            mime = "application/octet-stream";
            encoding = null;
        }	else {
            encoding = detectEncoding(bytes);
        }
        Map<String, String> headers = new HashMap<>();
        // These headers make a proxied document load in a sandboxed origin without scripts, and
        // make the browser keep the declared MIME type instead of sniffing another.
        headers.put("Content-Security-Policy", "sandbox");
        headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse(mime, encoding, 200, "OK", headers, byteArrayInputStream);
    }
}
