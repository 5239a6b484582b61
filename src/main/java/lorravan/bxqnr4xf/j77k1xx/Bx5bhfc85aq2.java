/*
 * Runs the integrity check at provider creation via Dwangd6nqd9.enforce, which ends the process on
 * failure, so onCreate only returns true after a passing check.
 */
package lorravan.bxqnr4xf.j77k1xx;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Runs the integrity check when the provider is created. */
public final class Bx5bhfc85aq2 extends ContentProvider {
    @Override public boolean onCreate() {
        Dwangd6nqd9.enforce(getContext());
        return true;
    }
    /**
     * query, getType, insert, delete and update return null or 0, so the provider serves no data.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
