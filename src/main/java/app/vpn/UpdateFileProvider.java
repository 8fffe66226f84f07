/*
 * Serves the update that UpdateTask saved in the cache directory, read-only, under
 * content://net.sampleapp.updates/sampleapp.apk, so the package installer can open it through the
 * read grant on the install intent. It stores nothing else and answers no queries.
 */
package app.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Opens the saved update file for the installer. */
public final class UpdateFileProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "updates/sampleapp.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
