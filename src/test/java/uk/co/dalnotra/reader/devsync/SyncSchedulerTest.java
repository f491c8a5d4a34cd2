/*
 * Checks the reader's sync schedule by advancing Robolectric's main-looper clock and counting the
 * server's submit-tracking calls. The expected pattern is one sync on coming to the front, an
 * upload on a five-minute tick only when a note is waiting, a forced sync when the hour is
 * reached, and nothing while paused. Every step advances time and then calls DevBook.settle, so
 * background syncs finish before the count is read.
 */
package uk.co.dalnotra.reader.devsync;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import uk.co.dalnotra.reader.database.NoteStore;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

@RunWith(RobolectricTestRunner.class)
public class SyncSchedulerTest {

    @Rule
    public final DevBook book = new DevBook();

    @Test
    public void syncsEveryFiveMinutesWhileInFrontForcedHourlyAndNotWhenPaused() throws Exception {
        ActivityController<ReaderActivity> reader = book.open();
        DevBook.settle();
        // Coming to the front syncs at once, forced though there is nothing to send.
        assertEquals(1, submits());

        // A note written since goes up with the next five-minute tick.
        addNote("Look up 'eerie'");
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        DevBook.settle();
        assertEquals(2, submits());
        assertEquals("Look up 'eerie'",
                book.server.tracking(book.account, DevBook.CODE, "notes").get(0).getString("content"));

        // With nothing new the ticks stay off the network, until the hour's forced one.
        ShadowLooper.idleMainLooper(50, TimeUnit.MINUTES);
        DevBook.settle();
        assertEquals(2, submits());
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        DevBook.settle();
        assertEquals(3, submits());

        // Paused, the reader syncs nothing, even with a new note and an hour gone.
        reader.pause();
        addNote("Second note");
        // Sixty-five minutes passes both a tick and the hour mark, so either rule would sync if
        // the schedule were still running.
        ShadowLooper.idleMainLooper(65, TimeUnit.MINUTES);
        DevBook.settle();
        assertEquals(3, submits());
    }

    private static void addNote(String text) {
        ContentValues note = new ContentValues();
        note.put(NoteStore.NoteColumn.PUBLICATION_CODE.toString(), DevBook.CODE);
        note.put(NoteStore.NoteColumn.PAGE_ID.toString(), DevBook.PAGE);
        note.put(NoteStore.NoteColumn.NOTE.toString(), text);
        // The note is inserted with NEEDS_SYNC set to 1, which makes it the row the next tick is
        // expected to upload.
        note.put(NoteStore.NoteColumn.NEEDS_SYNC.toString(), 1);
        NoteStore.insertNote(note);
    }

    private int submits() {
        int count = 0;
        // The loop iterates over calls while holding the server's monitor, since the server's
        // request handling adds to that list during the test.
        synchronized (book.server) {
            for (String call : book.server.calls) {
                // Each call string begins with the HTTP method, so a suffix match counts the
                // submit endpoint whatever the method.
                if (call.endsWith("/mobapi/submit-tracking-data-2/")) {
                    count++;
                }
            }
        }
        return count;
    }
}
