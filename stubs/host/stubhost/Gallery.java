/*
 * Stand-in for the gallery (MediaStore's provider) of a device the app targets (targetSdkVersion 22,
 * legacy storage): it takes a picture's file path in the _data column, which Robolectric's own
 * provider refuses, as Android 11 and later do for apps that target 29 or above. It keeps the paths.
 */
package stubhost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Gallery extends ContentProvider {
    public final List<String> saved = new ArrayList<String>();

    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public String getType(Uri u) { return null; }
    /**
     * Returns the URI it was given, not the new row's URI as MediaStore's insert does.
     */
    public Uri insert(Uri u, ContentValues v) { saved.add(v.getAsString("_data")); return u; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
