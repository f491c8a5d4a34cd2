/*
 * Drives the reader's developer menu the way a user would. chooseFromDevMenu long-presses the app
 * bar, types the PIN into its dialog, picks an item from the popup list and then waits with
 * DevBook.settle. assertAllNotes opens the sidebar's all-notes list and polls its texts until they
 * match. Each test starts from a reader that setUp opens on DevBook's book for the rule's
 * signed-in user.
 */
package uk.co.dalnotra.reader.devsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import uk.co.dalnotra.reader.R;
import uk.co.dalnotra.reader.Screens;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

@RunWith(RobolectricTestRunner.class)
public class ReaderDevMenuTest {

    /**
     * Must match, character for character, the note the menu adds for DevBook's code.
     */
    private static final String FIXED_NOTE = "Ask teacher what 'eerie' means. Still don't understand.";

    @Rule
    public final DevBook book = new DevBook();

    private ReaderActivity reader;

    @Before
    public void setUp() {
        // JUnit runs this after the DevBook rule's before(), so the book and the user exist when
        // the reader opens.
        reader = book.open().get();
    }

    @Test
    public void pinOpensTheDevMenuAndFakeNotesShowForTheBook() throws Exception {
        chooseFromDevMenu(R.string.reader_devel_menu_add_fake_notes);

        // The expected list is every text in the notes view, in order: the two labels, the chapter
        // title, then the note.
        assertAllNotes(Arrays.asList("All notes", "Close", "The Story", FIXED_NOTE));
        // The PIN also unlocks the developer item in the app bar's menu.
        Toolbar appBar = (Toolbar) reader.findViewById(R.id.reader_appbar);
        assertNotNull(appBar.getMenu().findItem(R.id.reader_menu_devel));
    }

    @Test
    public void cleanPublicationDataRemovesTheBooksNotes() throws Exception {
        chooseFromDevMenu(R.string.reader_devel_menu_add_fake_notes);
        assertAllNotes(Arrays.asList("All notes", "Close", "The Story", FIXED_NOTE));

        chooseFromDevMenu(R.string.reader_devel_menu_clean_publication_data);

        assertEquals("Cleaned publication data for mytext", ShadowToast.getTextOfLatestToast());
        // After cleaning, only the two labels remain, with neither a chapter heading nor a note.
        assertAllNotes(Arrays.asList("All notes", "Close"));
    }

    /** Long-presses the app bar, enters the PIN and taps the item with the given title. */
    private void chooseFromDevMenu(int title) throws Exception {
        reader.findViewById(R.id.reader_appbar).performLongClick();
        // Idles so the dialog fragment shown by the long-press is committed before it is looked up
        // by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment pin = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("pindialog");
        AlertDialog dialog = (AlertDialog) pin.getDialog();
        // The PIN goes into the first EditText found in the dialog's view tree.
        DevBook.find(dialog.getWindow().getDecorView(), EditText.class).setText("6830");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the popup opened by the accepted PIN is showing before it is fetched.
        ShadowLooper.idleMainLooper();

        // Robolectric records the last popup shown on the application, which here is the menu the
        // PIN just opened.
        PopupWindow popup = Shadows.shadowOf(book.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = DevBook.find(popup.getContentView(), ListView.class);
        ListAdapter adapter = items.getAdapter();
        // Items are matched by their displayed text against the string resource. The loop does not
        // stop at the first match, so every item with that text is clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(reader.getString(title))) {
                items.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // Waits for the chosen action's background work before the caller checks its results.
        DevBook.settle();
    }

    /**
     * Opens the sidebar's all-notes list, checks what it shows (giving the notes loader, which runs
     * on its own threads, up to ten seconds), then goes back.
     */
    private void assertAllNotes(List<String> expected) throws Exception {
        reader.findViewById(R.id.reader_chapter_list_footer_notes_item).performClick();
        View list = reader.findViewById(R.id.reader_global_notes_view);
        // Polls every 50 ms for up to ten seconds, idling the main looper each time so loader
        // results delivered there reach the view. The last snapshot is the one asserted, so a
        // timeout fails showing the texts that were actually on screen.
        long end = System.currentTimeMillis() + 10000;
        List<String> shown = Screens.texts(list);
        while (!shown.equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            shown = Screens.texts(list);
        }
        assertEquals(expected, shown);
        // Going back closes the notes view, so the next call starts from the same screen.
        reader.onBackPressed();
        ShadowLooper.idleMainLooper();
    }
}
