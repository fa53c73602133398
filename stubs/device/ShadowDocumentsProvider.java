/*
 * Stand-in for the system's ContentResolver on one point: Robolectric's resolver sends the
 * 5-argument query to the provider, which a documents provider refuses; the real resolver
 * sends the Bundle form, as this does.
 */
package device;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, its arguments and sortOrder are dropped here.
        return realProvider.query(uri, projection, (Bundle) null, null);
    }
}
