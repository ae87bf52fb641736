/*
 * Stand-in for a system content provider that hands the app files by content URI: the documents
 * provider behind a Storage Access Framework URI, or the download service behind
 * content://downloads/my_downloads/<id>. It serves the file named by the URI's last segment from
 * the app's files folder, opened in the mode asked ("r", "w", "rw").
 */
package eu.norlabex.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class DocumentProviderStandIn extends ContentProvider {
    /** The file behind content://authority/.../name. */
    public File file(String name) { return new File(getContext().getFilesDir(), name); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        File file = file(uri.getLastPathSegment());
        if (!file.exists()) { throw new FileNotFoundException(uri.toString()); }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }

    /**
     * getType and query always give null here, whereas the real documents and download providers
     * report the file's MIME type and a cursor with its columns.
     */
    @Override public String getType(Uri uri) { return null; }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) { return 0; }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
