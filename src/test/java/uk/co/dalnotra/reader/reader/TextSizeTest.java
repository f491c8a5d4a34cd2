/*
 * Checks the text size setting. The settings dialog, found by its fragment tag "settings", has a
 * seek bar at 2 out of 0 to 4; two steps right and OK must make every loaded page load SWAP to
 * relink its grade stylesheet, and from then on requests for grade_default.css, even from a page
 * opened later, are served the 20 px file.
 */
package uk.co.dalnotra.reader.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.dalnotra.reader.R;

/** The text size, chosen in the sidebar's settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class TextSizeTest {

    /**
     * The exact URL each page must be given: it points the link with id grizzly-grade, as in
     * ReaderBook's pages, at the largest size file.
     */
    private static final String SWAP = "javascript:document.getElementById('grizzly-grade')"
            + ".setAttribute('href', '../assets/grade_offset2.css')";

    @Rule
    public final ReaderBook book = new ReaderBook();

    @Test
    public void aLargerTextSizeSwapsTheStylesheetOfEveryOpenPage() throws Exception {
        book.open();
        book.swipeTo(1);
        book.openDrawer();
        book.reader.findViewById(R.id.reader_chapter_list_footer_settings_item).performClick();
        book.frames();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) book.reader.getSupportFragmentManager()
                .findFragmentByTag("settings")).getDialog();
        SeekBar bar = dialog.findViewById(R.id.grade_chooser_bar);
        // Two steps right from 2 reach 4, the bar's maximum, which the checks below tie to
        // grade_offset2.css and 20 px.
        assertEquals(2, bar.getProgress());
        assertEquals(4, bar.getMax());

        // Two steps to the right, as the bar's keys move it, then OK.
        for (int i = 0; i < 2; i++) {
            // Key presses rather than setProgress, so the bar changes as a user's input would
            // change it.
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        book.frames();

        // With position 1 current, the pager keeps its neighbours 0 and 2 loaded, so all three get
        // the script; position 3 is not yet loaded.
        for (int position = 0; position <= 2; position++) {
            assertEquals(SWAP, shadowOf(book.web(position)).getLastLoadedUrl());
        }
        assertEquals("body { font-size: 20px; }", book.served(1, "assets/grade_default.css"));
        // A page opened later asks for grade_default.css and is given the new size too.
        book.swipeTo(3);
        // Page 4 loads only after OK, so it never receives the script; the 20 px text shows that
        // the plain grade_default.css request is served the chosen size.
        assertEquals("body { font-size: 20px; }", book.served(3, "assets/grade_default.css"));
    }
}
