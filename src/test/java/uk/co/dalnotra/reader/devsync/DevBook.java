/*
 * Extends SignedIn so that one rule gives a test both a signed-in user and a one-page book on
 * disk. before() writes the library record, the manifest and the page file. open() builds
 * ReaderActivity on the book. settle() and drain() let tests wait out background work in a fixed
 * order, and find() walks view trees that cannot be reached by id. open() is only usable once the
 * rule's before() has run.
 */
package uk.co.dalnotra.reader.devsync;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import uk.co.dalnotra.reader.SignedIn;
import uk.co.dalnotra.reader.mobapi.BackgroundExecutor;
import uk.co.dalnotra.reader.screen.BookStorage;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * A test rule: a downloaded one-page book under the code "mytext" (one of the two codes the dev
 * menu has fixed notes for) and a signed-in user; open() opens the reader on it.
 */
final class DevBook extends SignedIn {

    /**
     * The manifest's publication-code, chapter id and page id all embed this text, so they must
     * change together.
     */
    static final String CODE = "mytext";
    /**
     * Tests use this id when inserting notes. Its file part matches the page file before() writes.
     */
    static final String PAGE = "mytext/man_couldnt_lose/man_couldnt_lose.html";

    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<module publication-code=\"mytext\" title=\"My Text\" revision-info=\"r1\""
            + " progress-granularity=\"task\" contents-granularity=\"chunk\">\n"
            + "  <chapters>\n"
            + "    <chapter id=\"mytext/man_couldnt_lose\" title=\"The Story\" directory=\"man_couldnt_lose\">\n"
            + "      <chunks><chunk id=\"mytext/man_couldnt_lose/a\" title=\"A\" code=\"A\"><pages>\n"
            + "        <page id=\"" + PAGE + "\" title=\"Page 1\" filename=\"man_couldnt_lose.html\"/>\n"
            + "      </pages></chunk></chunks>\n"
            + "    </chapter>\n"
            + "  </chapters>\n"
            + "</module>\n";

    @Override
    protected void before() throws Throwable {
        // SignedIn's own setup runs first, and the book is then added on top of it.
        super.before();
        BookStorage storage = addDownloadedBook(app, CODE, "My Text", null);
        writeBookFile(storage, "manifest.xml", MANIFEST);
        // The path is the chapter's directory plus the page's filename from MANIFEST, so the
        // reader finds content for the page.
        writeBookFile(storage, "man_couldnt_lose/man_couldnt_lose.html", "<html><body>The man</body></html>");
    }

    /** Opens the reader on the book, as the library's tap on it does. */
    ActivityController<ReaderActivity> open() {
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", CODE)).setup();
        // Runs whatever the reader posted to the main looper while starting, before the test
        // inspects it.
        ShadowLooper.idleMainLooper();
        return reader;
    }

    /** Waits until the sync executor and the stores' AsyncTask writes are done, then idles the main looper. */
    static void settle() throws Exception {
        // Two passes are needed because finishing work on one queue can post more to another queue
        // or to the main looper. For example, a sync on BackgroundExecutor can queue a store write
        // on SERIAL_EXECUTOR, and the second pass catches that.
        for (int i = 0; i < 2; i++) {
            drain(BackgroundExecutor.getExecutor());
            drain(AsyncTask.SERIAL_EXECUTOR);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs an empty task on a one-at-a-time executor and waits for it, so what was queued before is done. */
    private static void drain(Executor executor) throws Exception {
        FutureTask<Void> marker = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        // The marker's completion proves that earlier tasks are done only because the executor
        // runs tasks in submission order. get gives up with a TimeoutException after twenty
        // seconds.
        executor.execute(marker);
        marker.get(20, TimeUnit.SECONDS);
    }

    /** The first view of the given type in the tree. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: a view is checked before its children, and children are checked in index
        // order, so a matching parent wins over a matching child. Returns null when nothing in the
        // tree matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
