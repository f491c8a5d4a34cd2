/*
 * Builds, for each test, a downloaded book in storage and drives a ReaderActivity over it through
 * Robolectric. before writes the manifest, four pages and five stylesheets. open must run before
 * any other method, since the pager, page, icon, served, sidebar and drawer lookups all go through
 * reader. Time moves only through frames, which idles the main looper in 16 ms steps; waitFor
 * repeats frames until a condition holds. A page's web view carries its pager position as its tag,
 * and its parent is that page's view.
 */
package uk.co.dalnotra.reader.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.dalnotra.reader.R;
import uk.co.dalnotra.reader.Screens;
import uk.co.dalnotra.reader.SignedIn;
import uk.co.dalnotra.reader.core.PublicationPrefs;
import uk.co.dalnotra.reader.screen.BookStorage;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * A test rule: a small downloaded book, as the library leaves one (its folder in storage and its
 * library row), read by a signed-in user; the stand-in server takes the reader's syncs. Unit 1 has
 * chunk A (pages 1 and 2) and chunk B (page 3); Unit 2 has chunk C (page 4). Every page asks for
 * ../assets/grade_default.css; the book has grade_offset-2.css to grade_offset2.css.
 */
final class ReaderBook extends SignedIn {

    /**
     * The publication code used for the intent and the prefs; it matches the manifest's
     * publication-code and the prefix of its page ids.
     */
    static final String CODE = "RDR";

    /**
     * Page order here sets the pager positions: p1 to p4 are positions 0 to 3.
     */
    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<module publication-code=\"RDR\" title=\"Reader Book\" subtitle=\"Tests\" revision-info=\"1\""
            + " progress-granularity=\"task\" contents-granularity=\"chunk\">\n"
            + "  <chapters>\n"
            + "    <chapter id=\"unit1\" title=\"Unit 1\" directory=\"unit1\"><chunks>\n"
            + "      <chunk id=\"unit1/a\" title=\"Part A\" code=\"A\"><pages>\n"
            + "        <page id=\"RDR/unit1/p1.html\" title=\"Page 1\" filename=\"p1.html\"/>\n"
            + "        <page id=\"RDR/unit1/p2.html\" title=\"Page 2\" filename=\"p2.html\"/></pages></chunk>\n"
            + "      <chunk id=\"unit1/b\" title=\"Part B\" code=\"B\"><pages>\n"
            + "        <page id=\"RDR/unit1/p3.html\" title=\"Page 3\" filename=\"p3.html\"/></pages></chunk>\n"
            + "    </chunks></chapter>\n"
            + "    <chapter id=\"unit2\" title=\"Unit 2\" directory=\"unit2\"><chunks>\n"
            + "      <chunk id=\"unit2/c\" title=\"Part C\" code=\"C\"><pages>\n"
            + "        <page id=\"RDR/unit2/p4.html\" title=\"Page 4\" filename=\"p4.html\"/></pages></chunk>\n"
            + "    </chunks></chapter>\n"
            + "  </chapters>\n"
            + "  <self-evaluation statement=\"I can read this unit\" low-label=\"Not yet\" high-label=\"Yes\"/>\n"
            + "</module>\n";

    BookStorage storage;
    /**
     * Kept so that rotate and leave drive the lifecycle of the same activity open built.
     */
    ActivityController<ReaderActivity> controller;
    ReaderActivity reader;

    @Override
    protected void before() throws Throwable {
        super.before();
        storage = addDownloadedBook(app, CODE, "Reader Book", "Tests");
        writeBookFile(storage, "manifest.xml", MANIFEST);
        String[] pages = {"unit1/p1.html", "unit1/p2.html", "unit1/p3.html", "unit2/p4.html"};
        for (String page : pages) {
            // Every page links the same grade_default.css under the id grizzly-grade, which
            // TextSizeTest's expected script targets; the body shows the page's own path.
            writeBookFile(storage, page, "<html><head><link id=\"grizzly-grade\" rel=\"stylesheet\""
                    + " href=\"../assets/grade_default.css\"></head><body><p>" + page + "</p></body></html>");
        }
        for (int offset = -2; offset <= 2; offset++) {
            // Offsets -2 to 2 give five files sized 12 to 20 px; for example offset 2 gives 16 + 2
            // * 2 = 20 px. The default size serves the 16 px text, as OpenBookTest checks.
            writeBookFile(storage, "assets/grade_offset" + offset + ".css", "body { font-size: " + (16 + 2 * offset) + "px; }");
        }
    }

    /** Opens the book as the library's tap does: with the saved page, when there is one. */
    ReaderActivity open() {
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", CODE);
        // The page a previous reader saved in the publication's prefs; null when the book was
        // never left, and then no page_id is sent and the book opens at its first page.
        String page = new PublicationPrefs(app, CODE).prefs.getString("current_page", null);
        if (page != null) {
            intent.putExtra("page_id", page);
        }
        // setup runs the activity through create, start and resume; frames then runs the work
        // those steps posted.
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        reader = controller.get();
        frames();
        return reader;
    }

    /** Turns the device: the activity is made again from its saved state. */
    ReaderActivity rotate() {
        // recreate destroys the activity and builds a new one from its saved state, so reader must
        // be fetched again; views from the old one are stale.
        controller.recreate();
        reader = controller.get();
        frames();
        return reader;
    }

    /** Leaves the book from the sidebar's "My library" item, then the system stops the screen. */
    void leave() {
        openDrawer();
        reader.findViewById(R.id.reader_chapter_list_footer_my_library_item).performClick();
        // The click only marks the activity finishing; the controller's calls below then take it
        // through pause, stop and destroy, so the next open starts a new activity.
        if (!reader.isFinishing()) {
            throw new AssertionError("the reader did not finish");
        }
        controller.pause().stop().destroy();
    }

    /** Swipes the pages to the given position, as a finished swipe leaves the pager. */
    void swipeTo(int position) {
        pager().setCurrentItem(position);
        // Lets the pager's change and the loading of its neighbouring pages run before the test
        // looks at them.
        frames();
    }

    ViewPager pager() {
        return reader.findViewById(R.id.pages_webview_pager);
    }

    /** The page at this pager position. */
    View page(int position) {
        return (View) pager().findViewWithTag(position).getParent();
    }

    BearWebView web(int position) {
        return (BearWebView) pager().findViewWithTag(position);
    }

    /** The pagemark and note icons shown on the page at this position. */
    ViewGroup icons(int position) {
        return page(position).findViewById(R.id.pagemarks_notes_holder);
    }

    /** What the page's web view is given when it asks for this file of the book. */
    String served(int position, String path) throws IOException {
        BearWebView web = web(position);
        // Calls the web view client's request hook directly, as the web view would for this file,
        // so the test sees exactly what the reader serves, including any substitution for
        // grade_default.css.
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, storage.getUri(path));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the data.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // The book's files were written as ASCII text, which decodes the same under UTF-8.
        return out.toString("UTF-8");
    }

    /** The texts the sidebar shows. */
    List<String> sidebar() {
        return Screens.texts(reader.findViewById(R.id.reader_sidebar_view));
    }

    boolean drawerOpen() {
        return ((DrawerLayout) reader.findViewById(R.id.reader_drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /** Pulls the drawer out, as a swipe from the edge does. */
    void openDrawer() {
        ((DrawerLayout) reader.findViewById(R.id.reader_drawer_layout)).openDrawer(GravityCompat.START);
        frames();
    }

    /** Runs half a second of screen frames: the main thread's tasks and the drawer's slide. */
    void frames() {
        DrawerLayout drawer = reader.findViewById(R.id.reader_drawer_layout);
        // 30 steps of 16 ms give 480 ms of main-looper time per call.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The check lets frames run even when no drawer layout is found.
            if (drawer != null) {
                // The drawer slides as the screen draws; nothing draws here, so step it.
                drawer.computeScroll();
            }
        }
    }

    /** Runs frames until the value is there (not null, not false), for up to 20 s. */
    <T> T waitFor(String what, Callable<T> value) throws Exception {
        // The deadline is wall-clock time: each round also moves the looper 480 ms and sleeps 20
        // ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            frames();
            T result = value.call();
            // Only null and Boolean.FALSE count as not yet; any other value, even 0 or an empty
            // list, ends the wait and is returned.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // frames only advances the main looper's clock, so the short real sleep gives work on
            // other threads time to finish.
            Thread.sleep(20);
        }
    }
}
