// Stand-in for the Google Fonts provider of Google Play services (authority
// com.google.android.gms.fonts): answers every family query with one font file this machine has,
// in the columns FontsContractCompat reads. Not declared in the app; a test registers it.
package com.google.android.gms.fonts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class FontsProvider extends ContentProvider {
    public static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf";

    private static final String[] COLUMNS = {"_id", "file_id", "font_ttc_index",
            "font_variation_settings", "font_weight", "font_italic", "result_code"};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * content://authority with the selection "query = ?": one regular font, file id 1.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (selectionArgs != null && selectionArgs.length > 0 && !selectionArgs[0].isEmpty()) {
            cursor.addRow(new Object[]{1, 1, 0, null, 400, 0, 0});
        }
        return cursor;
    }

    /**
     * content://authority/file/1: the font file.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!String.valueOf(uri.getPath()).startsWith("/file/")) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(FONT_FILE), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
