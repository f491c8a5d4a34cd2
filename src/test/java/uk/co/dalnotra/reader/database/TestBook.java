/*
 * Sets up a two-chapter book for the database tests and hands back the same parsed manifest the
 * screens would use. install() registers the download in the library, writes MANIFEST into the
 * book's storage folder and parses it with PublicationManifest.load. Screen gives tests an
 * activity they can build on the book's code. waitForAsyncWrites lets a test block until store
 * writes queued earlier have run. Call install() before building Screen or touching the stores for
 * CODE.
 */
package uk.co.dalnotra.reader.database;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import uk.co.dalnotra.reader.SignedIn;
import uk.co.dalnotra.reader.core.BearPublicationActivity;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.screen.BookStorage;

/**
 * A small book, installed as a download leaves one: a library record and a manifest.xml in the
 * book's BookStorage folder, loaded the way the screens load it.
 */
final class TestBook {

    /**
     * This must equal the manifest's publication-code attribute, and tests pass it as
     * fs_publication_code. Changing one without the other leaves the library record and the
     * manifest describing different books.
     */
    static final String CODE = "demo";

    /** Chapter 1: chunk a (pages p1, p2). Chapter 2: chunks b (p3) and c (p4). */
    static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<module publication-code=\"demo\" title=\"Demo\" revision-info=\"r1\""
            + " progress-granularity=\"task\" contents-granularity=\"chunk\">\n"
            + "  <chapters>\n"
            + "    <chapter id=\"demo/unit1\" title=\"Unit 1\" directory=\"unit1\">\n"
            + "      <chunks><chunk id=\"demo/unit1/a\" title=\"A\" code=\"A\"><pages>\n"
            + "        <page id=\"demo/unit1/p1.html\" title=\"Page 1\" filename=\"p1.html\"/>\n"
            + "        <page id=\"demo/unit1/p2.html\" title=\"Page 2\" filename=\"p2.html\"/>\n"
            + "      </pages></chunk></chunks>\n"
            + "      <tasks><task task-id=\"t1\"/></tasks>\n"
            + "      <blobs><blob id=\"quiz1\" filename=\"quiz1.html\" layout=\"simple\" task-id=\"t1\">\n"
            + "        <quiz id=\"q1\" is-assessment=\"true\" is-tracked=\"false\"/></blob></blobs>\n"
            + "    </chapter>\n"
            + "    <chapter id=\"demo/unit2\" title=\"Unit 2\" directory=\"unit2\">\n"
            + "      <chunks>\n"
            + "        <chunk id=\"demo/unit2/b\" title=\"B\" code=\"B\"><pages>\n"
            + "          <page id=\"demo/unit2/p3.html\" title=\"Page 3\" filename=\"p3.html\"/></pages></chunk>\n"
            + "        <chunk id=\"demo/unit2/c\" title=\"C\" code=\"C\"><pages>\n"
            + "          <page id=\"demo/unit2/p4.html\" title=\"Page 4\" filename=\"p4.html\"/></pages></chunk>\n"
            + "      </chunks>\n"
            + "      <tasks><task task-id=\"t2\"/></tasks>\n"
            + "    </chapter>\n"
            + "  </chapters>\n"
            + "  <self-evaluation statement=\"I can read the text\" low-label=\"Not yet\" high-label=\"Yes\"/>\n"
            + "  <stored-texts><stored-text key=\"unit1.answer\" synced=\"true\" historic-polar-key=\"blb:quiz1:answer\"/>"
            + "</stored-texts>\n"
            + "</module>\n";

    private TestBook() {
    }

    /** Adds the downloaded book's library record, writes its manifest.xml and loads it. */
    static PublicationManifest install(Context context) throws IOException {
        BookStorage storage = SignedIn.addDownloadedBook(context, CODE, "Demo", null);
        // The file must exist before load, which reads manifest.xml from this storage folder.
        SignedIn.writeBookFile(storage, "manifest.xml", MANIFEST);
        return PublicationManifest.load(storage);
    }

    /** A screen that shows the book, as the blob screens do. */
    public static final class Screen extends BearPublicationActivity {
    }

    /** Waits for the writes the stores hand to AsyncTask's serial executor. */
    static void waitForAsyncWrites() throws Exception {
        // execute() queues the empty task on AsyncTask's default serial executor, so it starts
        // only after every task queued before it has finished. get blocks until then and throws
        // TimeoutException if the queue has not drained within ten seconds.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
    }
}
