/*
 * Checks one full tracking sync against the server. A completed task and a locally edited note are
 * created for TestBook's book, and a separate note is added on the server side. After
 * TrackingSync.syncAllAndWait, the server must hold both notes and the progress row, while the
 * local stores hold the server's note and nothing pending. The SignedIn rule supplies the app, the
 * server and the signed-in account.
 */
package uk.co.dalnotra.reader.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.mobapi.MobApiServer;
import uk.co.dalnotra.reader.SignedIn;
import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.mobapi.TrackingSync;
import uk.co.dalnotra.reader.screen.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackingSyncTest {

    @Rule
    public final SignedIn user = new SignedIn();

    @Test
    public void notesAndTasksGoUpAndNotesFromTheServerComeDown() throws Exception {
        Application app = user.app;
        MobApiServer server = user.server;
        MobApiServer.Account account = user.account;
        assertTrue(DeviceInfo.hasAuthToken(app));

        // The book must be installed before the screen is built, because the screen opens on the
        // book's code.
        PublicationManifest book = TestBook.install(app);
        Chapter unit1 = book.getChapter(0);
        // recordCompletion is given an activity created on the book rather than the application
        // context.
        TestBook.Screen screen = Robolectric.buildActivity(TestBook.Screen.class,
                new Intent(app, TestBook.Screen.class).putExtra("fs_publication_code", TestBook.CODE)).create().get();
        ProgressStore.recordCompletion(screen, unit1, unit1.tasks.get(0));
        ContentValues note = new ContentValues();
        note.put(NoteStore.NoteColumn.PUBLICATION_CODE.toString(), TestBook.CODE);
        note.put(NoteStore.NoteColumn.PAGE_ID.toString(), "demo/unit1/p1.html");
        note.put(NoteStore.NoteColumn.NOTE.toString(), "");
        // The note is inserted empty and then edited. The server must end up with "Mine", so the
        // edited text is what has to go up.
        long noteId = NoteStore.insertNote(note);
        NoteStore.updateNote(noteId, "Mine");
        int webNote = server.addNote(account, TestBook.CODE, "demo/unit2/p3.html", "From the web");
        // Lets the store writes queued by recordCompletion and the note calls finish, so the sync
        // sees them.
        TestBook.waitForAsyncWrites();

        assertTrue(TrackingSync.syncAllAndWait(account.token));
        // A second wait covers store writes the sync itself queues on the same executor, before
        // the local stores are read.
        TestBook.waitForAsyncWrites();

        List<JSONObject> progress = server.tracking(account, TestBook.CODE, "progress");
        assertEquals(1, progress.size());
        assertEquals("t1", progress.get(0).getString("task_id"));
        assertTrue(progress.get(0).getBoolean("is_completed"));
        List<String> serverNotes = new ArrayList<>();
        for (JSONObject row : server.tracking(account, TestBook.CODE, "notes")) {
            serverNotes.add(row.getString("content"));
        }
        // assertEquals on lists compares order. The note that was already on the server is
        // expected ahead of the uploaded one.
        assertEquals(Arrays.asList("From the web", "Mine"), serverNotes);

        assertTrue(ProgressStore.getPendingUploads(book).isEmpty());
        assertTrue(NoteStore.getUnsyncedNotes(book).isEmpty());
        // Calls loadInBackground directly on the test thread, so no loader manager or callback is
        // involved.
        NoteStore.NoteGroups notes = (NoteStore.NoteGroups) new NoteStore.NoteLoader(book).loadInBackground();
        NoteStore.Note fromWeb = notes.notesInChapter(book.getChapter(1)).get(0);
        assertEquals("From the web", fromWeb.text);
        // serverId is an Integer, so the int from addNote is boxed before the comparison.
        assertEquals(Integer.valueOf(webNote), fromWeb.serverId);
        PublicationStore.Publication publication = PublicationStore.getPublicationByCode(TestBook.CODE);
        // The test pins the exact counter values after one sync: 1 for progress and 2 for notes.
        assertEquals(1, publication.progressSyncNum);
        assertEquals(2, publication.noteSyncNum);
    }
}
