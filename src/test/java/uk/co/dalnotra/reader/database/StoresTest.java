/*
 * Exercises the reader's database stores under Robolectric: publication records, notes, pagemarks,
 * task progress, quiz scores, self-evaluation ratings, stored texts and manifest defaults. Each
 * test resets the shared database and the manifest cache, usually installs TestBook, and writes
 * through the stores or straight into their tables. Writes that are queued must be awaited with
 * TestBook.waitForAsyncWrites before reading back. The sync tests pass the pending records, a sync
 * number and a JSONArray of server rows to a store's merge or applySync method. They then check
 * that nothing stays pending, that server values are taken, and that the sync number and metric on
 * the publication record are updated.
 */
package uk.co.dalnotra.reader.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import uk.co.dalnotra.reader.SignedIn;
import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.PagemarkStore.Mark;
import uk.co.dalnotra.reader.database.PublicationStore.Publication;
import uk.co.dalnotra.reader.screen.BookStorage;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * Set per test: app in setUp, and book by whichever test installs TestBook.
     */
    private Application app;
    private PublicationManifest book;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its helper and manifests in static fields, which outlive a test.
        DatabaseProvider.resetDatabase(app);
        PublicationManifest.clearCache();
    }

    private TestBook.Screen openScreen() {
        // Only create() is run, which is enough to give the stores the screen they take as context
        // together with the publication code extra.
        Intent intent = new Intent(app, TestBook.Screen.class).putExtra("fs_publication_code", TestBook.CODE);
        return Robolectric.buildActivity(TestBook.Screen.class, intent).create().get();
    }

    private static Publication record(String code, int downloadStatus, String purchaseId, int purchaseStatus) {
        // Builds a record with the given code, title code + " title", download status, purchase id
        // and purchase status; every other positional argument is fixed, and the id is 0.
        return new Publication(0, code, code + " title", null, null, 1, 1, 0, downloadStatus, 0, 0, purchaseId, null,
                purchaseStatus, null, 0, 0, 0, code, 0, false, 0);
    }

    /**
     * Inserts the same empty, unsynced note the reader starts with and returns the new row id that
     * updateNote and deleteNote take.
     */
    private static long addEmptyNote(Chapter.Page page) {
        // As the reader's "add note" does.
        ContentValues values = new ContentValues();
        values.put(NoteStore.NoteColumn.PUBLICATION_CODE.toString(), TestBook.CODE);
        values.put(NoteStore.NoteColumn.PAGE_ID.toString(), page.pageId);
        values.put(NoteStore.NoteColumn.NOTE.toString(), "");
        values.put(NoteStore.NoteColumn.NEEDS_SYNC.toString(), 0);
        values.putNull(NoteStore.NoteColumn.SERVER_ID.toString());
        values.putNull(NoteStore.NoteColumn.UPDATED.toString());
        return NoteStore.insertNote(values);
    }

    /**
     * Collects the note texts in list order; a deleted note that is still waiting to sync shows as
     * null here.
     */
    private static List<String> texts(List<NoteStore.Note> notes) {
        List<String> out = new ArrayList<>();
        for (NoteStore.Note note : notes) {
            out.add(note.text);
        }
        return out;
    }

    @Test
    public void publicationRecordsAreAddedUpdatedAndRemoved() throws Exception {
        PublicationStore.insertPublication(record("demo", 0, null, 10));
        Publication shop = record("shop", 0, "sku_shop", 11);
        shop.sortTitle = "A shop";
        PublicationStore.insertPublication(shop);
        // A second insert of a known code leaves the record as it was.
        Publication again = record("demo", 0, null, 10);
        again.title = "Changed";
        // insertPublication ignores a code already present, so "Changed" never reaches the stored
        // title.
        PublicationStore.insertPublication(again);
        assertEquals("demo title", PublicationStore.getPublicationByCode("demo").title);
        // Only "shop", which has a purchase id and status 11, is reported as purchased; "demo",
        // with no id and status 10, is not.
        assertEquals(Collections.singletonList("sku_shop"), PublicationStore.getPurchasedPublicationIds());
        assertEquals("shop", PublicationStore.getPurchasedPublications().get(0).code);
        // The library lists them by sort title.
        Cursor all = PublicationStore.getAllPublications().loadInBackground();
        // The sort title "A shop" puts the shop record first, so "demo" is at position 1.
        all.moveToPosition(1);
        assertEquals("demo", PublicationStore.readPublication(all).code);
        all.close();

        Publication demo = PublicationStore.getPublicationByCode("demo");
        // Download status 2 with download id 42 makes the record count as an active download,
        // which can then be looked up by that id.
        demo.downloadStatus = 2;
        demo.downloadId = 42;
        PublicationStore.updatePublication(demo);
        assertEquals(Collections.singletonList(42L), PublicationStore.getActiveDownloadIds());
        assertEquals("demo", PublicationStore.getPublicationByDownloadId(42).code);

        PublicationStore.removePublication("shop");
        assertEquals(Collections.singleton("demo"), PublicationStore.getPublicationMap().keySet());

        // Deleting a book takes its tracked data with it.
        book = TestBook.install(app);
        addEmptyNote(book.getChunk(0));
        StoredTextDao.saveText("demo", "k", "v", true);
        PublicationStore.deletePublication("demo");
        assertNull(PublicationStore.getPublicationByCode("demo"));
        assertTrue(NoteStore.getUnsyncedNotes(book).isEmpty());
        assertNull(StoredTextDao.getText("demo", "k"));
    }

    @Test
    public void notesAreAddedEditedAndSoftDeletedPerChapter() throws Exception {
        book = TestBook.install(app);
        Chapter.Page p1 = book.getChunkById("demo/unit1/p1.html");
        Chapter.Page p2 = book.getChunkById("demo/unit1/p2.html");
        Chapter.Page p3 = book.getChunkById("demo/unit2/p3.html");

        // Insertion order is p1, p2, p1, p3, so the ids rise in that order. The loader still lists
        // "First" before "Second", because First's page, p1, comes before p2, while
        // getUnsyncedNotes keeps id order.
        long leftEmpty = addEmptyNote(p1);
        long later = addEmptyNote(p2);
        long first = addEmptyNote(p1);
        long dropped = addEmptyNote(p3);
        NoteStore.updateNote(later, "Second");
        NoteStore.updateNote(first, "First");
        NoteStore.updateNote(dropped, "Gone soon");
        NoteStore.deleteNote(leftEmpty);
        NoteStore.deleteNote(dropped);
        // The updates and deletes are written asynchronously, so reading before this wait could
        // miss them.
        TestBook.waitForAsyncWrites();

        NoteStore.NoteGroups groups = (NoteStore.NoteGroups) new NoteStore.NoteLoader(book).loadInBackground();
        assertEquals(Arrays.asList("First", "Second"), texts(groups.notesInChapter(book.getChapter(0))));
        assertTrue(groups.notesInChapter(book.getChapter(1)).isEmpty());
        // An empty note never edited is gone; an edited one that is deleted waits to be synced.
        List<NoteStore.Note> unsynced = NoteStore.getUnsyncedNotes(book);
        // leftEmpty was never edited and leaves no row, while dropped was edited, so its deletion
        // stays as a row with null text on p3 until synced.
        assertEquals(Arrays.asList("Second", "First", null), texts(unsynced));
        assertEquals(p3, unsynced.get(2).page);
    }

    @Test
    public void pagemarksOfEachKindGroupByChapterAndByChunk() throws Exception {
        book = TestBook.install(app);
        Chapter.Page p1 = book.getChunkById("demo/unit1/p1.html");
        Chapter.Page p4 = book.getChunkById("demo/unit2/p4.html");
        // Puts one row of every mark kind on p4, written straight into the pagemarks table.
        for (Mark mark : Mark.values()) {
            // As the pagemark dialog does.
            ContentValues values = new ContentValues();
            values.put(PagemarkStore.PagemarkColumn.PUBLICATION_CODE.toString(), TestBook.CODE);
            values.put(PagemarkStore.PagemarkColumn.PAGE_ID.toString(), p4.pageId);
            values.put(PagemarkStore.PagemarkColumn.MARK.toString(), mark.ordinal());
            PagemarkStore.database().insert("pagemarks", values);
        }
        ContentValues values = new ContentValues();
        values.put(PagemarkStore.PagemarkColumn.PUBLICATION_CODE.toString(), TestBook.CODE);
        values.put(PagemarkStore.PagemarkColumn.PAGE_ID.toString(), p1.pageId);
        values.put(PagemarkStore.PagemarkColumn.MARK.toString(), Mark.TEST.ordinal());
        PagemarkStore.database().insert("pagemarks", values);
        // Deleting only IGNORE on p4 leaves every other kind there, which is five rows in chapter
        // 2 as checked below.
        PagemarkStore.deletePagemark(TestBook.CODE, p4.pageId, Mark.IGNORE.ordinal());
        // A row whose mark no version of the app knows is passed over.
        values.put(PagemarkStore.PagemarkColumn.MARK.toString(), 99);
        PagemarkStore.database().insert("pagemarks", values);
        TestBook.waitForAsyncWrites();

        PagemarkStore.PagemarkGroups groups =
                (PagemarkStore.PagemarkGroups) new PagemarkStore.PagemarkLoader(book).loadInBackground();
        assertEquals(1, groups.marksByChapter.get(0).size());
        assertEquals(5, groups.marksByChapter.get(1).size());
        // By chunk: a, b, c in book order; p4 is in c, the second chunk of chapter 2.
        assertEquals(EnumSet.of(Mark.TEST), groups.marksByChunk.get(0));
        assertEquals(EnumSet.noneOf(Mark.class), groups.marksByChunk.get(1));
        assertEquals(EnumSet.complementOf(EnumSet.of(Mark.IGNORE)), groups.marksByChunk.get(2));
    }

    @Test
    public void completedTasksCountTowardsProgressAndMergeWithServerRows() throws Exception {
        book = TestBook.install(app);
        TestBook.Screen screen = openScreen();
        Chapter unit1 = book.getChapter(0);
        ProgressStore.recordCompletion(screen, unit1, unit1.tasks.get(0));
        // Completing the same task twice leaves one record to upload.
        ProgressStore.recordCompletion(screen, unit1, unit1.tasks.get(0));
        TestBook.waitForAsyncWrites();

        ProgressStore.ProgressRecord t1 = ProgressStore.findByTask(book, "t1");
        assertTrue(t1.completed);
        assertFalse(t1.uploaded);
        List<ProgressStore.ProgressRecord> pending = ProgressStore.getPendingUploads(book);
        assertEquals(1, pending.size());
        // The metric is 50 with only t1 done and 100 once t2 is done as well, so each of the two
        // tasks counts for half.
        assertEquals(50, PublicationStore.getPublicationByCode(TestBook.CODE).progressMetric);

        // The pending record is marked uploaded, the server's completed t2 is added as already
        // uploaded, and sync number 4 is stored on the publication.
        ProgressStore.mergeServerProgress(book, pending, 4, new JSONArray("[{\"task_id\":\"t2\",\"is_completed\":true}]"));
        TestBook.waitForAsyncWrites();
        assertTrue(ProgressStore.getPendingUploads(book).isEmpty());
        assertTrue(ProgressStore.findByTask(book, "t2").uploaded);
        Publication publication = PublicationStore.getPublicationByCode(TestBook.CODE);
        assertEquals(4, publication.progressSyncNum);
        assertEquals(100, publication.progressMetric);
    }

    @Test
    public void serverTasksNotCompletedDoNotCountTowardsProgress() throws Exception {
        book = TestBook.install(app);
        // The pending list may be null. Only the row with is_completed true counts, so the metric
        // stays at 50.
        ProgressStore.mergeServerProgress(book, null, 2,
                new JSONArray("[{\"task_id\":\"t1\",\"is_completed\":true},{\"task_id\":\"t2\",\"is_completed\":false}]"));
        TestBook.waitForAsyncWrites();
        assertEquals(50, PublicationStore.getPublicationByCode(TestBook.CODE).progressMetric);
    }

    @Test
    public void aManifestWithoutGranularitiesLoadsWithTheDefaults() throws Exception {
        BookStorage storage = SignedIn.addDownloadedBook(app, TestBook.CODE, "Demo", null);
        // Removing both attributes from the manifest makes load fall back to its default
        // granularity values.
        SignedIn.writeBookFile(storage, "manifest.xml",
                TestBook.MANIFEST.replace(" progress-granularity=\"task\" contents-granularity=\"chunk\"", ""));
        PublicationManifest manifest = PublicationManifest.load(storage);
        assertEquals(TestBook.CODE, manifest.publicationCode);
        assertEquals(3, manifest.progressGranularity);
        assertEquals(101, manifest.contentsGranularity);
    }

    @Test
    public void quizScoresKeepTheLatestAttemptAndTheirAverage() throws Exception {
        book = TestBook.install(app);
        TestBook.Screen screen = openScreen();
        // Two attempts, 3 then 8 out of 10: the latest is kept as the score, both attempts wait as
        // unsynced, and the metric is 8 / 10 = 80.
        PerformanceStore.saveScore(screen, "q1", 3, 10);
        PerformanceStore.saveScore(screen, "q1", 8, 10);
        TestBook.waitForAsyncWrites();

        assertEquals(8, PerformanceStore.findLatest(book, "q1").score);
        List<PerformanceStore.PerformanceRecord> unsynced = PerformanceStore.getUnsynced(book);
        assertEquals(2, unsynced.get(0).unsyncedAttempts);
        assertEquals(80, PublicationStore.getPublicationByCode(TestBook.CODE).performanceMetric);

        // Once the attempts are sent, the server's newer score is taken.
        PerformanceStore.applySync(book, unsynced, 5,
                new JSONArray("[{\"quiz_id\":\"q1\",\"score\":\"4\",\"max_score\":\"10\"}]"));
        TestBook.waitForAsyncWrites();
        assertTrue(PerformanceStore.getUnsynced(book).isEmpty());
        assertEquals(4, PerformanceStore.findLatest(book, "q1").score);
        Publication publication = PublicationStore.getPublicationByCode(TestBook.CODE);
        assertEquals(5, publication.performanceSyncNum);
        assertEquals(40, publication.performanceMetric);
    }

    @Test
    public void selfEvaluationKeepsOneRatingPerStatementAndChapter() throws Exception {
        book = TestBook.install(app);
        TestBook.Screen screen = openScreen();
        Chapter unit1 = book.getChapter(0);
        // The same chapter and statement rated 2 and then 4 leaves a single row holding 4, which
        // is also the one row pending upload.
        SelfEvaluationDao.saveRating(screen, unit1, 1, 2);
        SelfEvaluationDao.saveRating(screen, unit1, 1, 4);

        List<SelfEvaluationDao.SelfEvaluation> ratings = SelfEvaluationDao.findForChapter(book, unit1);
        assertEquals(1, ratings.size());
        assertEquals(4, ratings.get(0).rating);
        List<SelfEvaluationDao.SelfEvaluation> pending = SelfEvaluationDao.findPendingUpload(book);
        assertEquals(1, pending.size());

        // The server row, given as strings, adds rating 5 for statement 1 in chapter 2 and clears
        // the pending upload. Sync number 3 is stored on the publication.
        SelfEvaluationDao.applySync(book, pending, 3,
                new JSONArray("[{\"chapter_id\":\"demo/unit2\",\"statement_number\":\"1\",\"rating\":\"5\"}]"));
        assertTrue(SelfEvaluationDao.findPendingUpload(book).isEmpty());
        assertEquals(5, SelfEvaluationDao.findForChapter(book, book.getChapter(1)).get(0).rating);
        assertEquals(3, PublicationStore.getPublicationByCode(TestBook.CODE).selfEvaluationSyncNum);
    }

    @Test
    public void storedTextsAreMovedFromPreferencesSavedAndSynced() throws Exception {
        // A value saved under the older preference key is moved by install into stored text under
        // "unit1.answer". The preference is removed, and the publication is flagged so the move
        // happens only once.
        app.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("demo:blb:quiz1:answer", "Old answer").commit();
        book = TestBook.install(app);

        assertEquals("Old answer", StoredTextDao.getText(TestBook.CODE, "unit1.answer"));
        assertFalse(app.getSharedPreferences("reader", Context.MODE_PRIVATE).contains("demo:blb:quiz1:answer"));
        assertTrue(PublicationStore.getPublicationByCode(TestBook.CODE).hasConvertedStoredText);

        // An empty value reads back as null, yet its row still counts among the three "unit1."
        // keys: answer, blank and local.
        StoredTextDao.saveText(TestBook.CODE, "unit1.blank", "", false);
        StoredTextDao.saveText(TestBook.CODE, "unit1.local", "Mine", false);
        assertNull(StoredTextDao.getText(TestBook.CODE, "unit1.blank"));
        assertEquals(3, StoredTextDao.findByKeyPrefix(TestBook.CODE, "unit1.").size());
        assertEquals("Mine", StoredTextDao.findByKeys(TestBook.CODE, new ArrayList<>(Arrays.asList("unit1.local"))).get(0).value);
        List<StoredTextDao.StoredText> needingSync = StoredTextDao.findNeedingSync(TestBook.CODE);
        assertEquals(1, needingSync.size());

        // The server's value replaces the local one for "unit1.local", a key not held locally is
        // added, nothing stays pending, and sync number 7 is stored.
        StoredTextDao.applySync(TestBook.CODE, needingSync, 7,
                new JSONArray("[{\"key\":\"unit1.local\",\"value\":\"From the server\"},{\"key\":\"unit2.new\",\"value\":\"New\"}]"));
        assertTrue(StoredTextDao.findNeedingSync(TestBook.CODE).isEmpty());
        assertEquals("From the server", StoredTextDao.getText(TestBook.CODE, "unit1.local"));
        assertEquals("New", StoredTextDao.getText(TestBook.CODE, "unit2.new"));
        assertEquals(7, PublicationStore.getPublicationByCode(TestBook.CODE).textSyncNum);
    }
}
