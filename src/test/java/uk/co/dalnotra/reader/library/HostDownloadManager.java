/*
 * Replaces Robolectric's DownloadManager shadow for tests that declare @Config(shadows =
 * HostDownloadManager.class). Every query cursor is wrapped so that a read of
 * COLUMN_LOCAL_FILENAME is answered from COLUMN_LOCAL_URI instead.
 */
package uk.co.dalnotra.reader.library;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager, which answers every column but the local file name: here, as on a
 * device, a finished download's local file name is the path of the file it was saved to.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public String getString(int column) {
                if (column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                    return Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                }
                return super.getString(column);
            }
        };
    }
}
