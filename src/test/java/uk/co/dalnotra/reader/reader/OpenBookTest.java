/*
 * Checks where a book opens, using ReaderBook's four-page book. With no saved page it opens at
 * pager position 0 with the first page loaded and the default-size stylesheet served; after
 * leaving from position 2, the page saved in the publication's prefs is handed back to the next
 * open, which starts there.
 */
package uk.co.dalnotra.reader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.dalnotra.reader.R;

/** Opening a downloaded book from the library. */
@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {

    @Rule
    public final ReaderBook book = new ReaderBook();

    @Test
    public void aBookNeverReadOpensAtItsFirstPage() throws Exception {
        book.open();

        assertEquals(0, book.pager().getCurrentItem());
        // Four is the manifest's page count across both chapters, so the pager holds every page of
        // the book, not one chapter.
        assertEquals(4, book.pager().getAdapter().getCount());
        assertTrue(shadowOf(book.web(0)).getLastLoadedUrl().endsWith("/RDR/unit1/p1.html"));
        assertEquals("Page 1", ((TextView) book.page(0).findViewById(R.id.page_title_fader)).getText().toString());
        // The page's grade_default.css is the stylesheet of the current text size.
        assertEquals("body { font-size: 16px; }", book.served(0, "assets/grade_default.css"));
    }

    @Test
    public void aBookLeftAtAPageOpensThereAgain() throws Exception {
        book.open();
        book.swipeTo(1);
        book.swipeTo(2);
        // leave destroys the activity, so the next open builds a new one whose intent carries the
        // saved current_page.
        book.leave();

        book.open();

        assertEquals(2, book.pager().getCurrentItem());
        assertTrue(shadowOf(book.web(2)).getLastLoadedUrl().endsWith("/RDR/unit1/p3.html"));
    }
}
