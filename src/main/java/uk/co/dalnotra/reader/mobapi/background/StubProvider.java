/*
 * Gives the sync framework the ContentProvider it requires for the sync authority, with every
 * operation a no-op. onCreate reports success so the provider loads, query, getType and insert
 * answer null, and delete and update report zero rows. No state is kept, so no call order matters.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Empty provider for the sync authority. The sync framework needs a provider to exist; the
 * synced data is sent to mobapi directly, so nothing is stored here.
 */
public final class StubProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        // Returning true reports a successful load; false would mark the provider as failed to
        // start.
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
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
