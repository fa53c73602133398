/*
 * Covers three other plug-in paths: picking a folder, where the ACTION_OPEN_DOCUMENT_TREE intent
 * it starts is answered through Robolectric's ShadowActivity; cutting tiles from a 64x64 PNG of
 * four coloured quadrants by a path of quadrant indices, each tile coming back as base64 JPEG
 * bytes; and the web view client's /safproxy/ route, which serves a document's bytes. Native
 * graphics mode makes Bitmap encode and decode real pixels.
 */
package cordova.SafExplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.apache.cordova.AppHost;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTileProxyTest {
    /**
     * Colours by quadrant index as image() lays them out: 0 top left, 1 top right, 2 bottom left,
     * 3 bottom right.
     */
    private static final int[] QUADRANT_COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private AppHost host;

    @Before
    public void start() {
        host = new AppHost();
    }

    /**
     * Starts the pick with the root tree, then hands the started intent back with the given result
     * code and data, as the system picker would; returns that intent.
     */
    private Intent pick(int resultCode, Intent answer) throws Exception {
        host.exec("getAccessToDirectory", host.storage.treeUri().toString());
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(started.intent, resultCode, answer);
        return started.intent;
    }

    @Test
    public void pickingAFolderPersistsTheGrantAndGivesTheTreeUri() throws Exception {
        Uri tree = host.storage.treeUri();
        // The persistable flag lets the plug-in keep the grant, which the last assertion finds as
        // the first persisted permission.
        Intent started = pick(Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.getAction());
        assertEquals(tree, started.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertEquals(tree.toString(), host.result.getStrMessage());
        assertEquals(tree, host.activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void aCancelledPickIsAnError() throws Exception {
        pick(Activity.RESULT_CANCELED, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.result.getStatus());
    }

    private String image() throws Exception {
        int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) {
            // Row is i / 64 and column i % 64: i = 40 is row 0, column 40, index 1 (green); i =
            // 2570 is row 40, column 10, index 2 (blue).
            pixels[i] = QUADRANT_COLORS[(i / 64 < 32 ? 0 : 2) + (i % 64 < 32 ? 0 : 1)];
        }
        // Written inside the storage root so the provider can give it a document URI; each call
        // writes it again.
        File image = new File(host.storage.root, "quadrants.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return host.storage.documentUri(image);
    }

    private Bitmap tile(int... path) throws Exception {
        host.exec("getImageTileBytes", image(), path);
        assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, host.result.getMessageType());
        // An array-buffer result carries its bytes as base64 text, decoded here.
        byte[] jpeg = Base64.decode(host.result.getMessage(), Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * JPEG is lossy, so each channel may be off by less than 24; a failure shows the actual colour
     * in hex.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    @Test
    public void aTileIsTheQuadrantAsJpeg() throws Exception {
        // Index 1 is the top-right 32x32 quadrant, green at its centre.
        Bitmap tile = tile(1);
        assertEquals(32, tile.getWidth());
        assertEquals(32, tile.getHeight());
        assertColor(Color.GREEN, tile.getPixel(16, 16));
    }

    @Test
    public void tilePaths() throws Exception {
        // Index 2, the blue bottom-left quadrant, then its own quadrant 1: a 16x16 tile, all blue,
        // checked at its centre.
        Bitmap quarterOfQuarter = tile(2, 1);
        assertEquals(16, quarterOfQuarter.getWidth());
        assertColor(Color.BLUE, quarterOfQuarter.getPixel(8, 8));
        // Indices run 0 to 3, so 4 is refused.
        host.exec("getImageTileBytes", image(), new int[] {4});
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.result.getStatus());
        assertEquals("Invalid tile index in path", host.result.getStrMessage());
        // The refused request must leave no descriptor open on the image.
        assertEquals(0, openDescriptors(new File(host.storage.root, "quadrants.png")));
    }

    /**
     * Counts the process's open descriptors listed in /proc/self/fd that resolve to the file,
     * which needs a Linux-like /proc.
     */
    private static int openDescriptors(File file) throws Exception {
        String path = file.getCanonicalPath();
        int count = 0;
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            count += descriptor.getCanonicalPath().equals(path) ? 1 : 0;
        }
        return count;
    }

    private WebResourceResponse request(String url) {
        WebView webView = (WebView) host.webView;
        // Only getUrl is asked of a request here.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // Asks the client Cordova set on the web view, as the WebView would for each request.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    @Test
    public void safproxyServesTheFileToTheWebView() throws Exception {
        // Multi-byte characters show the bytes reach the web view unchanged.
        byte[] text = "Grüße aus Köln, ça va très bien, merci beaucoup à tous".getBytes(StandardCharsets.UTF_8);
        File file = new File(host.storage.root, "note.txt");
        Files.write(file.toPath(), text);
        // The document URI travels encoded as one path segment after /safproxy/.
        WebResourceResponse response = request("https://localhost/safproxy/" + Uri.encode(host.storage.documentUri(file)));
        assertEquals("text/plain", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals(200, response.getStatusCode());
        assertEquals("sandbox", response.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
        assertArrayEquals(text, response.getData().readAllBytes());
        // Other URLs get null, which leaves loading to the WebView.
        assertNull(request("https://localhost/other.txt"));
    }
}
