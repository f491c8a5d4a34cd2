/*
 * Checks pagemarks on pager position 2, page 3 in chunk B: setUp opens the book and swipes there,
 * so the holder under test is icons(2). The pagemark dialog is found by its fragment tag
 * "pagemark" and its rows follow KINDS, so a kind's index is its row. Removals ask for
 * confirmation, answered through the newest fragment by confirm. Marks are saved and drawn
 * asynchronously, so icon and list counts are waited for with waitFor.
 */
package uk.co.dalnotra.reader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import uk.co.dalnotra.reader.R;
import uk.co.dalnotra.reader.Screens;

/** Pagemarks: set and unset from the dialog, removed from the page's icon or from the list. */
@RunWith(RobolectricTestRunner.class)
public class PagemarksTest {

    /**
     * Must keep the dialog's row order: tapKind uses a kind's index here as its row, and the
     * dialog's texts are asserted equal to this list.
     */
    private static final List<String> KINDS =
            Arrays.asList("I know this", "Needs work", "Important", "Ignore", "Test me", "Ask for help");

    @Rule
    public final ReaderBook book = new ReaderBook();

    @Before
    public void setUp() throws Exception {
        book.open();
        book.swipeTo(2);
    }

    /** The toolbar's "add pagemark" item: the dialog of the six kinds, once it knows the page's marks. */
    private ListView openDialog() throws Exception {
        shadowOf(book.reader).clickMenuItem(R.id.reader_menu_add_pagemark);
        book.frames();
        DialogFragment dialog = (DialogFragment) book.reader.getSupportFragmentManager().findFragmentByTag("pagemark");
        // This dialog is the support library's AlertDialog, unlike the framework one confirm casts
        // to, hence the full class name.
        return ((android.support.v7.app.AlertDialog) dialog.getDialog()).getListView();
    }

    /** Taps a kind in the dialog, which then closes. */
    private void tapKind(String kind) throws Exception {
        ListView kinds = openDialog();
        // For example "Test me" gives row 4; the name must be spelled exactly as in KINDS.
        int row = KINDS.indexOf(kind);
        kinds.performItemClick(kinds.getChildAt(row), row, row);
        book.frames();
        // One tap both sets or unsets the kind and dismisses the dialog, so no fragment with the
        // tag remains.
        assertNull(book.reader.getSupportFragmentManager().findFragmentByTag("pagemark"));
    }

    /** Answers OK in the confirmation the reader shows last. */
    private String confirm() {
        List<Fragment> fragments = book.reader.getSupportFragmentManager().getFragments();
        // Relies on the confirmation being the most recently added fragment.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
        // The dialog window's second text is taken as the question; tests compare it with the
        // exact wording they expect.
        String message = Screens.texts(dialog.getWindow().getDecorView()).get(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        book.frames();
        return message;
    }

    @Test
    public void kindsAreSetAndUnsetFromTheDialog() throws Exception {
        ListView dialog = openDialog();
        assertEquals(KINDS, Screens.texts(dialog));
        // Its one button closes it.
        ((android.support.v7.app.AlertDialog) ((DialogFragment) book.reader.getSupportFragmentManager()
                .findFragmentByTag("pagemark")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing with the button must leave the dialog's fragment gone, since tapKind opens a new
        // one and finds it by the same tag.
        book.frames();

        tapKind("Important");
        book.waitFor("the mark's icon on the page", () -> book.icons(2).getChildCount() == 1);
        tapKind("Test me");
        book.waitFor("two icons on the page", () -> book.icons(2).getChildCount() == 2);
        // The dialog shows the page's marks set; tapping one unsets it.
        ListView kinds = openDialog();
        // A row with a background is a kind set on the page; the dialog learns the page's marks
        // asynchronously, so the first set row, "Important" at 2, is waited for before checking
        // "Test me" at 4 and the unset row 0.
        book.waitFor("the page's marks in the dialog", () -> kinds.getChildAt(2).getBackground() != null);
        assertNotNull(kinds.getChildAt(4).getBackground());
        assertNull(kinds.getChildAt(0).getBackground());
        // Tapping a row already set unsets it, leaving only "Test me" and one icon.
        kinds.performItemClick(kinds.getChildAt(2), 2, 2);
        book.waitFor("one icon left on the page", () -> book.icons(2).getChildCount() == 1);

        book.openDrawer();
        book.reader.findViewById(R.id.reader_chapter_list_footer_pagemarks_item).performClick();
        // After the header texts, only Unit 1's Part B is listed, the chunk of page 3, followed by
        // its Close.
        book.waitFor("the list of all pagemarks",
                () -> book.sidebar().equals(Arrays.asList("Reader Book", "Tests", "All pagemarks", "Close", "Unit 1", "Part B", "Close")));
    }

    @Test
    public void aPagemarkIsRemovedFromItsIconOnThePage() throws Exception {
        tapKind("Needs work");
        book.waitFor("the mark's icon on the page", () -> book.icons(2).getChildCount() == 1);

        book.icons(2).getChildAt(0).performClick();
        book.frames();
        assertEquals("Remove the pagemark \"Needs work\" from this page?", confirm());

        book.waitFor("the icon gone from the page", () -> book.icons(2).getChildCount() == 0);
    }

    @Test
    public void aPagemarkInTheListOpensItsPageAndIsRemovedFromThere() throws Exception {
        tapKind("Ask for help");
        // Moving away to position 0 makes the later check that tapping the list row returns the
        // pager to 2 meaningful.
        book.swipeTo(0);
        book.openDrawer();
        book.reader.findViewById(R.id.reader_chapter_list_footer_pagemarks_item).performClick();
        RecyclerView marks = book.reader.findViewById(R.id.reader_global_pagemark_list_recyclerview);
        // The one mark gives the list two rows; the test taps row 1 and later uses that row's
        // close button.
        book.waitFor("the pagemark in the list", () -> marks.getChildCount() == 2);

        marks.getChildAt(1).performClick();
        book.frames();
        assertEquals(2, book.pager().getCurrentItem());
        assertFalse(book.drawerOpen());

        book.openDrawer();
        // The drawer is opened again because tapping the row closed it.
        marks.getChildAt(1).findViewById(R.id.reader_pagemark_list_item_close_button).performClick();
        book.frames();
        assertEquals("Remove the pagemark \"Ask for help\" from this page?", confirm());
        // Confirming removes the mark from both the list and the page's icons.
        book.waitFor("the list empty", () -> marks.getChildCount() == 0);
        book.waitFor("the icon gone from the page", () -> book.icons(2).getChildCount() == 0);
    }
}
