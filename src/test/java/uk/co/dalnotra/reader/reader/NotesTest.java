/*
 * Checks the reader's notes end to end through the real activity under Robolectric. Each test gets
 * a fresh book from the ReaderBook rule, opened and swiped to pager position 1, so notes land on
 * page 2 and that page's icon holder is icons(1). Helpers drive the toolbar menu, the note editor
 * and the chapter list the way taps would. Every check that depends on a note being saved or drawn
 * waits with waitFor instead of asserting after a fixed run of frames.
 */
package uk.co.dalnotra.reader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import uk.co.dalnotra.reader.R;

/** Notes: added to the page shown, edited and deleted in the sidebar's editor. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Rule
    public final ReaderBook book = new ReaderBook();

    @Before
    public void setUp() throws Exception {
        // open must come first: swipeTo and every view lookup go through book.reader, which only
        // exists once the activity is built.
        book.open();
        book.swipeTo(1);
    }

    /** The toolbar's "add note" item, the text typed into the editor, then Done. */
    private void addNote(String text) throws Exception {
        shadowOf(book.reader).clickMenuItem(R.id.reader_menu_add_note);
        // Lets the menu click's posted work and the drawer's slide finish before the editor is
        // looked up and filled.
        book.frames();
        editor().setText(text);
        book.reader.findViewById(R.id.reader_note_editor_btn_done).performClick();
        // Waits for exactly one icon, so this helper expects an empty page 2; the tests then rely
        // on getChildAt(0) being this note.
        book.waitFor("the note's icon on the page", () -> book.icons(1).getChildCount() == 1);
    }

    private EditText editor() {
        return book.reader.findViewById(R.id.reader_note_editor_text);
    }

    /** Unit 1's button in the chapter list: the chapter's contents panel. */
    private void openUnit1Contents() {
        book.openDrawer();
        RecyclerView chapters = book.reader.findViewById(R.id.reader_chapter_list_view);
        // Adapter position 0 is Unit 1, the manifest's first chapter; the view holder is only
        // there once the list has laid out that row, which the frames run by openDrawer allow.
        chapters.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reader_chapter_list_view_button)
                .performClick();
        book.frames();
    }

    @Test
    public void aNoteIsAddedToThePageShown() throws Exception {
        shadowOf(book.reader).clickMenuItem(R.id.reader_menu_add_note);
        book.frames();
        assertTrue(book.drawerOpen());
        // A new note opens an empty editor: its hint and its two buttons are the sidebar's only
        // texts.
        assertEquals(Arrays.asList("Write your note here", "Delete", "Done"), book.sidebar());

        editor().setText("Ask about page two");
        book.reader.findViewById(R.id.reader_note_editor_btn_done).performClick();
        book.frames();

        // Done closes the drawer at once, but the icon may appear only later, hence the wait
        // rather than a plain assert.
        assertFalse(book.drawerOpen());
        book.waitFor("the note's icon on page 2", () -> book.icons(1).getChildCount() == 1);
        openUnit1Contents();
        // contains rather than equals, since the contents panel also shows the chapter's own
        // texts.
        assertTrue(book.sidebar().contains("Ask about page two"));
    }

    @Test
    public void aNoteIsEditedFromItsIconOnThePage() throws Exception {
        addNote("First thought");

        book.icons(1).getChildAt(0).performClick();
        book.frames();
        assertTrue(book.drawerOpen());
        assertEquals("First thought", editor().getText().toString());
        editor().setText("Second thought");
        book.reader.findViewById(R.id.reader_note_editor_btn_done).performClick();

        // No frames after Done: openDrawer runs them itself before the footer item is tapped.
        book.openDrawer();
        book.reader.findViewById(R.id.reader_chapter_list_footer_notes_item).performClick();
        // Equality, not contains, proves the old text is gone as well as the new one shown: one
        // note, listed under its chapter title after the list's header texts.
        book.waitFor("the edited note in the list of all notes",
                () -> book.sidebar().equals(Arrays.asList("Reader Book", "Tests", "All notes", "Close", "Unit 1", "Second thought")));
    }

    @Test
    public void aNoteIsDeletedFromTheChaptersContents() throws Exception {
        addNote("Not needed");
        // Moving to position 3, page 4 in Unit 2, makes the later check that the note's tap brings
        // the pager back to position 1 meaningful.
        book.swipeTo(3);

        openUnit1Contents();
        RecyclerView notes = book.reader.findViewById(R.id.reader_chapter_contents_note_list);
        // The panel lists only this chapter's notes, so its first row is the note just added.
        notes.getChildAt(0).performClick();
        book.frames();
        // The note's page opens, and the note in the editor.
        assertEquals(1, book.pager().getCurrentItem());
        assertEquals("Not needed", editor().getText().toString());
        book.reader.findViewById(R.id.reader_note_editor_btn_delete).performClick();

        // Deletion is checked in both places that showed the note: the page's icons and the
        // contents panel, which then shows its empty-list text.
        book.waitFor("the note gone from the page", () -> book.icons(1).getChildCount() == 0);
        book.waitFor("the note gone from the contents",
                () -> book.sidebar().contains("No notes in this chapter.") && !book.sidebar().contains("Not needed"));
    }
}
