/*
 * Hosts the reading screen for one publication: a pager fragment showing pages, and a drawer
 * sidebar with the chapter list, one chapter's contents, all notes, all pagemarks and a note
 * editor. Page changes from pager swipes, chapter or chunk taps, notes, pagemarks, links, back
 * presses, first open and restore all pass through showPage or setCurrentPage. Those keep
 * currentPage, the back history of page ids and the sidebar selection in step. Note and pagemark
 * edits go straight to NoteStore and PagemarkStore, while ReaderDataLoader feeds loaded counts,
 * notes, pagemarks and progress back into the sidebar views and adapters. Saved instance state and
 * onStop keep the page, the history, the sidebar state and any open note.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import uk.co.dalnotra.reader.core.BearPublicationAppCompatActivity;
import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.core.PublicationPrefs;
import uk.co.dalnotra.reader.database.NoteStore;
import uk.co.dalnotra.reader.database.PagemarkStore;
import uk.co.dalnotra.reader.ui.BaseDialogFragment;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.GradeSettingsDialogFragment;
import uk.co.dalnotra.reader.ui.blob.BlobActivity;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.pager.PagesPagerFragment;
import uk.co.dalnotra.reader.ui.reader.PageNavigation.PageOpenReason;

public class ReaderActivity extends BearPublicationAppCompatActivity implements
        PagesPagerFragment.PagesListener, ChapterListAdapter.ChapterListListener, NoteListAdapter.NoteListClickListener,
        ChapterContentsAdapter.ChapterClickListener, GlobalListAdapter.GlobalNoteClickListener,
        PagemarkListAdapter.PagemarkListClickListener, NoteEditorView.NoteEditorListener,
        ReaderDataLoader.DataCallbacks, ReaderDevMenu.ReaderMenuListener {

    /**
     * Wraps the drawer layout and its toggle; while pinned is true the toggle is never consulted
     * here, and back presses treat the drawer as open.
     */
    private DrawerToggleListener drawerController;
    /**
     * Back stack of page ids: setCurrentPage pushes the page being left, onBackPressed pops the
     * last entry, and the list is saved and restored under "page_id_history".
     */
    private StringListHolder pageHistory;
    private SidebarView sidebar;
    private GlobalListAdapter globalNotesAdapter;
    private PagemarkListAdapter globalPagemarksAdapter;
    /**
     * Per-activity icon cache that the static icon helpers reach through findReaderActivity; it is
     * null until onCreate builds it.
     */
    private PagemarkDrawables.DrawableCache pagemarkIconCache;
    private ChapterContentsView chapterContents;
    ReaderDevMenu menuController;
    private ReaderDataLoader dataLoader;
    private SyncScheduler deferredTaskRunner;

    /**
     * Page shown now; null until the first showPage or onPageOpened. onStop checks for null, but
     * onSaveInstanceState and the add-note and add-pagemark callbacks read it without a check.
     */
    Chapter.Page currentPage;
    /**
     * Holds the blobOpen flag, which lets only one blob screen open at a time, plus a reference
     * back to this activity.
     */
    private ReaderActivityHolder blobLoader;

    /**
     * Walks down the chain of ContextWrapper base contexts until it reaches this activity or a
     * context that wraps nothing. For example, a themed wrapper around the activity yields the
     * activity, while the application context yields null because the final cast throws
     * ClassCastException and that is caught. A null context leaves the loop at once, and the cast
     * returns null.
     */
    private static ReaderActivity findReaderActivity(Context context) {
        while (context instanceof ContextWrapper && !( context instanceof ReaderActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        try {
            return (ReaderActivity) context;
        }
        catch (ClassCastException cce) {
            return null;
        }
    }

    /**
     * Returns the icon for one pagemark kind, creating it on first use. The inactive flag picks
     * one of two icon maps, so the same mark can have both an inactive and a normal drawable
     * cached.
     */
    static Drawable getPagemarkIcon(Context context, PagemarkStore.Mark mark, boolean inactive) {
        Drawable drawable;

        ReaderActivity activity = findReaderActivity(context);
        if (activity != null) {
            PagemarkDrawables.DrawableCache cache = activity.pagemarkIconCache;
            // Icons are built once per activity and kept in separate inactive and normal maps,
            // keyed by mark ordinal.
            Map<Integer, Drawable> which = cache.getCache(inactive);
            Integer key = mark.ordinal();
            if (!which.containsKey(key)) {
                which.put(key, PagemarkDrawables.createPagemarkIcon(cache.context, mark.iconRes, inactive));
            }
            drawable = which.get(key);
        }
        else {
            // With no activity to hold a cache, a new flat colour drawable is made on each call.
            drawable = new ColorDrawable(ContextCompat.getColor(context, R.color.material_primary));
        }

        return drawable;
    }

    /**
     * Returns the shared multiple-pagemarks icon, built once per activity and cached in the same
     * way as getPagemarkIcon.
     */
    static Drawable getMultiplePagemarksIcon(Context context) {
        Drawable drawable;

        ReaderActivity activity = findReaderActivity(context);
        if (activity != null) {
            PagemarkDrawables.DrawableCache cache = activity.pagemarkIconCache;
            Map<Integer, Drawable> which = cache.getCache(true);
            // Key -1 cannot clash with a mark ordinal, which is never negative. This icon exists
            // only in the inactive map.
            if (!which.containsKey(-1)) {
                which.put(-1, PagemarkDrawables.createPagemarkIcon(cache.context, R.drawable.maticon_collections_bookmark_black_24dp, true));
            }
            drawable = which.get(-1);
        }
        else {
            drawable = new ColorDrawable(ContextCompat.getColor(context, R.color.material_primary));
        }

        return drawable;
    }

    /*
        Use this to show a note in the note editor.

        arguments:
            note: The NoteStore.Note to show.
     */
    private void showNoteEditor(NoteStore.Note note) {
        // The drawer is opened first, so the editor is visible even when the note comes from
        // outside the sidebar, as with openNote.
        drawerController.openDrawer();
        sidebar.showNoteEditor(new NoteEditorView.NoteDraft(note.noteId, note.text));
    }

    /*
 *        This sets the current page.  Anything happening as a consequence of the page changing should be here to avoid
 *        race conditions with the PagesPagerFragment.
 *
 *        Arguments:
 *            page: The page you want to make current.
 *            reason: A reason, as defined in the PageOpenReason class.
 *
 */
    private void setCurrentPage(Chapter.Page page, int reason) {

        // Reference comparison: reopening the same Page object does nothing, so no history entry
        // is added and the sidebar is not touched.
        if (page != currentPage) {
            StringListHolder history = pageHistory;
            Chapter.Page previousPage = currentPage;
            // going back, opening initially and restoring don't add to the back history
            if (previousPage != null && reason != PageOpenReason.BACK && reason != PageOpenReason.INITIAL
                    && reason != PageOpenReason.RESTORE) {
                // Example: on page p1, following a link to p2 pushes p1; a later back press pops
                // p1 and navigates with BACK, which pushes nothing.
                history.items.add(previousPage.pageId);
            }
            currentPage = page;

            //update the chapter list
            ChapterListView chapterList = sidebar.chapterList;
            int chapterIndex = currentPage.chapter.index;
            ChapterListAdapter adapter = (ChapterListAdapter) chapterList.getAdapter();
            // Only the old and new rows are redrawn. A negative selectedIndex means no row was
            // selected yet, so there is no old row to redraw.
            if (chapterIndex != adapter.selectedIndex) {
                if (adapter.selectedIndex >= 0) {
                    adapter.notifyItemChanged(adapter.selectedIndex);
                }
                adapter.selectedIndex = chapterIndex;
                adapter.notifyItemChanged(chapterIndex);
            }
            // The scroll runs even when the chapter did not change, so the selected row is brought
            // back into view.
            chapterList.smoothScrollToPosition(chapterIndex);

            //update the chapter contents view
            if (reason != PageOpenReason.RESTORE) {
                // RESTORE skips rebinding, so the chapter restored from "chapter_info_chapter"
                // stays bound; the highlight below still moves to this page's chunk.
                chapterContents.bindChapter(currentPage.chapter);
            }
            chapterContents.setHighlightedChunk(currentPage.chunk);
        }
    }

    //show the page with the given ID, if it isfound.  returns true if successful, false otherwise
    //
    private boolean navigateToPageId(String pageId, int reason){
        try {
            // getChunkById looks the page up by id and throws NotFoundException for an unknown id,
            // which becomes a false return with no page change.
            Chapter.Page page = navigator.getChunkById(pageId);
            showPage(page, reason);
            return true;
        }
        catch (PublicationManifest.NotFoundException e) {
            return false;
        }
    }

    /**
     * Empty text removes the note instead of storing an empty one. Example: a note added by
     * onAddNote and closed without typing arrives here with "" and is deleted.
     */
    private static void saveOrDeleteNote(long noteId, String newText) {
        if (newText.isEmpty()) {
            NoteStore.deleteNote(noteId);
        }
        else {
            NoteStore.updateNote(noteId, newText);
        }
    }

    /**
     * Packs the mark ordinal, the publication code and the page id into the dialog's extras;
     * PagemarkRemoveDialog reads the same three keys back to delete the pagemark when the user
     * confirms.
     */
    private void confirmRemovePagemark(PagemarkStore.Pagemark pagemark) {
        Bundle extra = new Bundle();
        extra.putInt("mark-ordinal", pagemark.mark.ordinal());
        extra.putString("publication-code", navigator.publicationCode);
        extra.putString("page-id", pagemark.page.pageId);

        BaseDialogFragment.DialogBuilder builder =
                BaseDialogFragment.newBuilder(new PagemarkRemoveDialog()).setTitleResId(R.string.remove_pagemark_dialog_title);

        // The message names the mark kind through its label string, filled into the format
        // resource.
        String msg = String.format(getString(R.string.remove_pagemark_dialog_message_fmt), getString(pagemark.mark.labelRes));
        builder.extras.putString("message-str", msg);
        builder.setExtras(extra).show(this);
    }

    /*
        Use this to change the page to the given Chapter.Page.

        Arguments:
            page: The page to show.
            reason: A reason, as defined in the PageOpenReason class.
     */
    private void showPage(Chapter.Page page, int reason) {
        // setCurrentPage runs before the pager moves. If the pager then reports the same Page
        // object through onPageOpened, setCurrentPage finds it already current and does nothing.
        setCurrentPage(page, reason);

        PagesPagerFragment pager = getPagerFragment();
        pager.showPage(page);
    }

    private PagesPagerFragment getPagerFragment() {
        // Returns null until onCreate has added the fragment under this tag and executed the
        // transaction.
        return ((PagesPagerFragment) getSupportFragmentManager().findFragmentByTag("page"));
    }

    /**
     * Returns the sidebar to the state it had before the current subview, then closes the drawer
     * only when it is not pinned and the restored sidebar is not showing a subview.
     */
    private void syncDrawerLock() {
        sidebar.restorePreviousState();
        DrawerToggleListener drawer = drawerController;
        boolean showingSubview = sidebar.isShowingSubview();
        if (!drawer.pinned && !showingSubview) {
            drawer.closeDrawer();
        }
    }

    /****************** CALLBACKS *******************/

    @Override
    public final void onNoteEdit(NoteStore.Note note) {
        showNoteEditor(note);
    }

    @Override
    public final void onNoteDelete(long noteId) {
        // Deleting ends editing, so the drawer is resynced as in onNoteDone.
        NoteStore.deleteNote(noteId);
        syncDrawerLock();
    }

    //callbacks after the user finishes dealing with the note editor
    //
    @Override
    public final void onNoteSave(long noteId, String newText, boolean textChanged) {
        // Intermediate save: unchanged or empty text is left as stored and nothing is deleted,
        // unlike onNoteDone and onNoteUpdate.
        if (textChanged && !newText.isEmpty()) {
            NoteStore.updateNote(noteId, newText);
        }
    }

    @Override
    public final void onNoteDone(long noteId, String newText, boolean textChanged) {
        // Example: text cleared to "" with textChanged true, or a note left at "" unchanged, is
        // deleted either way; "abc" left unchanged writes nothing.
        if (textChanged || newText.isEmpty()) {
            saveOrDeleteNote(noteId, newText);
        }
        syncDrawerLock();
    }

    @Override
    public final void onNoteUpdate(long noteId, String newText, boolean textChanged) {
        // Uses the same save-or-delete rule as onNoteDone but leaves the sidebar and drawer as
        // they are.
        if (textChanged || newText.isEmpty()) {
            saveOrDeleteNote(noteId, newText);
        }
    }

    //bring up the drawer with a new, empty note for the current page
    @Override
    public final void onAddNote() {
        drawerController.openDrawer();
        PublicationManifest publication = navigator;
        Chapter.Page page = currentPage;
        // The row is inserted at once with empty text, so the editor works with a real note id. If
        // the note is left empty, onNoteDone or onNoteUpdate later deletes it.
        ContentValues values = new ContentValues();
        values.put(NoteStore.NoteColumn.PUBLICATION_CODE.toString(), publication.publicationCode);
        values.put(NoteStore.NoteColumn.PAGE_ID.toString(), page.pageId);
        values.put(NoteStore.NoteColumn.NOTE.toString(), "");
        values.put(NoteStore.NoteColumn.NEEDS_SYNC.toString(), Integer.valueOf(0));
        values.putNull(NoteStore.NoteColumn.SERVER_ID.toString());
        values.putNull(NoteStore.NoteColumn.UPDATED.toString());
        long noteId = NoteStore.insertNote(values);
        sidebar.showNoteEditor(new NoteEditorView.NoteDraft(noteId, ""));
    }

    @Override
    public final void onAddPagemark() {
        Chapter.Page page = currentPage;
        PagemarkDialogFragment pmDialogFragment = new PagemarkDialogFragment();
        Bundle pageIdBundle = new Bundle();
        // PagemarkDialogFragment gets the current page id under "page_id"; currentPage has to be
        // set already, or reading its pageId throws NullPointerException.
        pageIdBundle.putString("page_id", page.pageId);
        pmDialogFragment.setArguments(pageIdBundle);
        pmDialogFragment.show(getSupportFragmentManager(), "pagemark");
    }

    @Override
    public final void onSettingsSelected() {
        new GradeSettingsDialogFragment().show(getSupportFragmentManager(), "settings");
    }

    @Override
    public final void onHelpSelected() {
        Intent helpIntent = new Intent(this, HelpReaderActivity.class);
        startActivity(helpIntent);
    }

    @Override
    public final void onLibrarySelected() {
        // Leaves the reader by finishing it; no new activity is started here.
        finish();
    }

    @Override
    public final void onPageOpened(Chapter.Page page) {
        // Pager swipes use PAGE_OPENED, so the page being left goes onto the back history; the
        // pager is not asked to show the page again.
        setCurrentPage(page, PageOpenReason.PAGE_OPENED);
    }

    /*
        Callbacks called when a chapter name is selected in the list.

        Arguments:
            chapter: The chapter the user tapped on.
    */
    @Override
    public final void onChapterSelected(Chapter chapter) {
        // Requires the chapter to have at least one chunk, and that chunk at least one page, since
        // both are read with get(0).
        Chapter.Chunk newChunk = chapter.chunks.get(0);
        showPage(newChunk.pages.get(0), PageOpenReason.CHAPTER_SELECTED);
        drawerController.closeDrawer();
    }

    @Override
    public final void onChunkClick(Chapter.Chunk chunk) {
        // Requires the chunk to have at least one page.
        showPage(chunk.pages.get(0), PageOpenReason.CHUNK_SELECTED);
        drawerController.closeDrawer();
    }

    /*
        Callbacks from the data loader.
    */
    @Override
    public final void onCountsLoaded(List<Integer> counts) {
        chapterContents.setProgressData(counts);
    }

    @Override
    public final void onNoteLoaded(NoteStore.NoteGroups notes) {
        chapterContents.setNotesData(notes);

        // Rebuilds the flat global list from scratch: for each chapter in publication order that
        // has notes, one chapter header item followed by its notes. Example: two notes, both in
        // chapter 2, give [header 2, note, note]; a null result leaves the list empty.
        GlobalListAdapter adapter = globalNotesAdapter;
        adapter.items = new ArrayList<>();
        if (notes != null) {
            for (Chapter chapter : Collections.unmodifiableList(adapter.publication.chapters)) {
                List<NoteStore.Note> chapterNotes = notes.notesInChapter(chapter);
                if (!chapterNotes.isEmpty()) {
                    adapter.items.add(new GlobalListAdapter.GlobalListItem(chapter));
                    for (NoteStore.Note note : chapterNotes) {
                        adapter.items.add(new GlobalListAdapter.GlobalListItem(note));
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onPagemarkLoaded(PagemarkStore.PagemarkGroups pagemarks) {
        chapterContents.setPagemarksData(pagemarks);

        // Rebuilt in the same way as the notes list, except that chapter header items are added
        // only in display mode 101. Example: three pagemarks in chapter 0 give [header 0, mark,
        // mark, mark] in that mode, and just the three marks otherwise.
        PagemarkListAdapter adapter = globalPagemarksAdapter;
        adapter.items = new ArrayList<>();
        if (pagemarks != null) {
            for (Chapter chapter : Collections.unmodifiableList(adapter.publication.chapters)) {
                // Collections.unmodifiableList throws on null, so marksByChapter must hold a list,
                // possibly empty, for every chapter index.
                List<PagemarkStore.Pagemark> chapterPagemarks =
                        Collections.unmodifiableList(pagemarks.marksByChapter.get(chapter.index));
                if (!chapterPagemarks.isEmpty()) {
                    // only this list mode shows chapter headers
                    if (adapter.displayMode == 101) {
                        adapter.items.add(new PagemarkListAdapter.PagemarkItem(chapter));
                    }
                    for (PagemarkStore.Pagemark pagemark : chapterPagemarks) {
                        adapter.items.add(new PagemarkListAdapter.PagemarkItem(pagemark));
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onProgressLoaded(List<ReaderDataLoader.PageProgress> performances) {
        chapterContents.setPerformanceData(performances);
    }

    @Override
    public final void onChapterButtonClicked(Chapter chapter) {

        // The highlight always comes from the current page's chunk, even when the tapped chapter
        // is a different one.
        chapterContents.bindChapter(chapter);
        Chapter.Chunk currentChunk = currentPage.chunk;
        chapterContents.setHighlightedChunk(currentChunk);
        sidebar.showState(SidebarView.SidebarState.SHOWING_CHAPTER_CONTENTS);
    }

    /*
        Called when the user clicks a note.

        arguments:
            note: The note that was clicked on.
     */
    @Override
    public final void onNoteClick(NoteStore.Note note) {
        openNote(note);
    }

    /**
     * opens the page of the note and shows the note in the note editor
     *
     * @param note the note to open
     */
    public final void openNote(NoteStore.Note note) {
        // The page is shown first and then the editor, so the drawer opens over the note's page.
        showPage(note.page, PageOpenReason.NOTE_SELECTED);
        showNoteEditor(note);
    }

    /**
     * click for a pagemark
     * loads the page and closes the drawer
     *
     * @param pagemark the pagemark to open
     */
    @Override
    public final void onPagemarkClick(PagemarkStore.Pagemark pagemark) {
        // Unlike openNote, the drawer is closed so the chosen page is visible.
        showPage(pagemark.page, PageOpenReason.PAGEMARK_SELECTED);
        drawerController.closeDrawer();
    }

    @Override
    public final void onPagemarkSelected(PagemarkStore.Pagemark pagemark) {
        // Selecting a pagemark and closing one, below, both ask for confirmation before anything
        // is deleted.
        confirmRemovePagemark(pagemark);
    }

    @Override
    public final void onPagemarkClose(PagemarkStore.Pagemark pagemark) {
        confirmRemovePagemark(pagemark);
    }

    @Override
    public final void onPagemarksSelected() {
        sidebar.showState(SidebarView.SidebarState.SHOWING_GLOBAL_PAGEMARKS);
    }

    @Override
    public final void onNotesSelected() {
        sidebar.showState(SidebarView.SidebarState.SHOWING_GLOBAL_NOTES);
    }

    /********************* SYSTEM CALLBACKS ******************/

    //Callbacks from requesting an intent; tap behavior in a blob screen is found here
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1 the blob flag is cleared, so onLinkFollowed may open another blob,
        // and the visible page's web view receives a "closed-blob" event.
        if (requestCode == 1) {
            ReaderActivityHolder holder = blobLoader;
            holder.blobOpen = false;
            PagesPagerFragment pagesFragment = holder.activity.getPagerFragment();
            if (pagesFragment != null) {
                // The web view for the visible page is found by its view tag, which this lookup
                // expects to equal the pager's current item index.
                BearWebView bearWebView = (BearWebView) pagesFragment.mPager.findViewWithTag(pagesFragment.mPager.getCurrentItem());
                if (bearWebView != null) {
                    bearWebView.dispatchBearEvent("closed-blob");
                }
            }
        }

        //intent data is ignored unless you get a link code
        if (resultCode == BlobActivity.RESULT_LINK) {
            // Checked independently of requestCode. A link result moves to the linked page with
            // reason LINK, so the current page goes onto the back history; an unknown id changes
            // nothing.
            navigateToPageId(data.getStringExtra("blob_page_link_id"), PageOpenReason.LINK);
        }
    }

    @Override
    public final void onLinkFollowed(String linkId) {
        // The id is tried as a page first; only when no page has it is it looked up as a blob.
        if (!navigateToPageId(linkId, PageOpenReason.LINK)) {
            try {
                ReaderActivityHolder holder = blobLoader;
                Chapter.Blob blob = navigator.getBlobById(linkId);

                // only one blob is opened at a time
                if (!holder.blobOpen) {
                    BlobActivity.startBlob(holder.activity, blob);
                    holder.blobOpen = true;
                }
            }
            catch (PublicationManifest.NotFoundException e) {
                // the link is neither a page nor a blob; ignore it
            }
        }

    }

    /*
        Callback from the back button.
        This method behaves differently if the drawer is open or closed.
        If the drawer is open, step back in the sidebar, or else close the drawer.
        If the drawer is closed, go up the back stack unless the back stack is empty, in which case, finish this activity.
     */
    @Override
    public void onBackPressed() {
        DrawerToggleListener drawer = drawerController;
        // A pinned drawer counts as open, so the sidebar steps back before any page history is
        // used.
        if (drawer.pinned || drawer.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            boolean sidebarHandled;
            // Step order: the note editor returns to its previous state, any other subview returns
            // to the chapter list, and only the chapter list falls through to the steps below.
            if (sidebar.state == SidebarView.SidebarState.SHOWING_NOTE_EDITOR) {
                sidebar.restorePreviousState();
                sidebarHandled = true;
            }
            else if (sidebar.state != SidebarView.SidebarState.SHOWING_CHAPTER_LIST) {
                sidebar.showChapterList();
                sidebarHandled = true;
            }
            else {
                sidebarHandled = false;
            }
            if (sidebarHandled) { return; }
        }

        boolean drawerClosed = true;
        // An open, unpinned drawer is closed and nothing else happens on this press; otherwise the
        // press moves back through the page history.
        if (!drawerController.pinned && drawerController.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerController.closeDrawer();
        }
        else {
            drawerClosed = false;
        }

        if (!drawerClosed) {
            StringListHolder history = pageHistory;
            String backTarget;
            if (history.items.isEmpty()) {
                backTarget = null;
            }
            else {
                // Pops the last pushed id. Example: history [p1, p2] navigates to p2 and leaves
                // [p1], and an empty history finishes the activity. An id that no longer resolves
                // is still removed, and the page stays as it is.
                backTarget = history.items.get(history.items.size() - 1);
                history.items.remove(history.items.size() - 1);
            }
            if (backTarget != null) {
                navigateToPageId(backTarget, PageOpenReason.BACK);
            }
            else {
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle follows configuration changes only while the drawer is not pinned, matching
        // onPostCreate and onOptionsItemSelected.
        super.onConfigurationChanged(newConfig);
        DrawerToggleListener drawer = drawerController;
        if (!drawer.pinned) {
            drawer.toggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the views, so blobLoader exists before onLinkFollowed or onActivityResult
        // can read it.
        dataLoader = new ReaderDataLoader(this, navigator, getSupportLoaderManager());
        deferredTaskRunner = new SyncScheduler(navigator);
        blobLoader = new ReaderActivityHolder(this);

        setContentView(R.layout.reader_activity);
        Toolbar appBarToolbar = (Toolbar) findViewById(R.id.reader_appbar);
        if (appBarToolbar != null) {
            setSupportActionBar(appBarToolbar);

            // show the publication title in the app bar if the resource specifies it
            if (getResources().getBoolean(R.bool.reader_show_title_in_appbar)) {
                ActionBar appBar = getSupportActionBar();
                CharSequence barTitle = navigator.title;
                if (navigator.subtitle != null) {
                    String fullTitle = navigator.title + " " + navigator.subtitle;
                    SpannableString subtitledTitle = new SpannableString(fullTitle);
                    // The span starts one past the title to skip the joining space. Example: title
                    // "Alpha" and subtitle "Beta" give "Alpha Beta", and the subtitle style covers
                    // indices 6 to 10, that is "Beta".
                    subtitledTitle.setSpan(
                            new TextAppearanceSpan(this, R.style.reader_appbar_pub_subtitle),
                            navigator.title.length() + 1,
                            subtitledTitle.length(),
                            0
                    );
                    barTitle = subtitledTitle;
                }

                appBar.setTitle(barTitle);
            }
            else {
                // Without the title flag, the toolbar stays in place but shows no title text.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
        // Built even when the toolbar is absent, in which case null is passed for it.
        drawerController = new DrawerToggleListener(this, ((DrawerLayout) findViewById(R.id.reader_drawer_layout)), appBarToolbar);
        pagemarkIconCache = new PagemarkDrawables.DrawableCache(this);

        Toolbar sidebarToolbar = (Toolbar) findViewById(R.id.reader_sidebar_header_toolbar);
        TextView publicationMainTitle = ((TextView) findViewById(R.id.reader_sidebar_header_pub_main_title));
        TextView publicationSubtitle = ((TextView) findViewById(R.id.reader_sidebar_header_pub_subtitle));
        publicationMainTitle.setText(navigator.title);
        if (navigator.subtitle != null) {
            publicationSubtitle.setText(navigator.subtitle);
        }
        else {
            publicationSubtitle.setVisibility(View.GONE);
        }
        sidebar = ((SidebarView) findViewById(R.id.reader_sidebar_view));
        // Each note editor the sidebar creates gets this activity as both its context and its
        // NoteEditorListener, so its save, done and update calls reach the onNote methods above.
        sidebar.setNoteEditorViewFactory(new SidebarView.NoteEditorViewFactory() {
            @Override
            public final NoteEditorView createNoteEditor(NoteEditorView.NoteDraft draft) {
                return new NoteEditorView(ReaderActivity.this, draft, ReaderActivity.this);
            }
        });
        ((ChapterListView) findViewById(R.id.reader_chapter_list_view)).setAdapter(new ChapterListAdapter(navigator, this));

        chapterContents = ((ChapterContentsView) findViewById(R.id.reader_chapter_contents_view));
        ChapterContentsView contents = chapterContents;
        ChapterContentsAdapter contentsAdapter = new ChapterContentsAdapter(this);
        NoteListAdapter noteListAdapter = new NoteListAdapter(this);
        contents.chunkAdapter = contentsAdapter;
        contents.chunkList.setAdapter(contentsAdapter);
        contents.noteAdapter = noteListAdapter;
        contents.noteList.setAdapter(noteListAdapter);
        globalNotesAdapter = new GlobalListAdapter(navigator, this);

        ((GlobalNoteListView) findViewById(R.id.reader_global_notes_view)).setAdapter(globalNotesAdapter);
        globalPagemarksAdapter = new PagemarkListAdapter(navigator, this);
        ((GlobalPagemarkListView) findViewById(R.id.reader_global_pagemarks_view)).setAdapter(globalPagemarksAdapter);

        drawerController.callbacks = sidebar;
        FakeDataSeeder seeder = new FakeDataSeeder(this, navigator);
        menuController = new ReaderDevMenu(this, appBarToolbar, sidebarToolbar, seeder, this);
        // Starts as an empty history; onRestoreInstanceState replaces its items when a saved list
        // exists.
        pageHistory = new StringListHolder();

        // First the current pager fragment is checked if it already exists
        PagesPagerFragment pager = getPagerFragment();
        // After a configuration change the fragment manager has already recreated the tagged
        // fragment, so a second one is not added.
        if (pager == null) {
            pager = new PagesPagerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.reader_pager_container, pager, "page").commit();
        }

        // Runs the add now, so getPagerFragment can find the fragment by its tag when showPage is
        // called below or from onRestoreInstanceState.
        getSupportFragmentManager().executePendingTransactions();

        //when the activity is being restored, the page is set in onRestoreInstanceState()
        if (savedInstanceState == null) {
            //deal with the bundle extras, which tell you the page to open to when navigating in from the library (like from a clicked bookmark).
            Intent navigationIntent = getIntent();
            Chapter.Page newPage = null;
            // Lookup order: the "page_id" extra, then the first page of the "chapter_id" chapter,
            // then chunk 0. A NotFoundException in either of the first two steps just moves on to
            // the next one.
            String pageId = navigationIntent.getExtras().getString("page_id");
            if (pageId != null) {
                try {
                    newPage = navigator.getChunkById(pageId);
                }
                catch (PublicationManifest.NotFoundException e) {
                }
            }

            //fall back to a chapter ID
            if (newPage == null) {
                String chapterId = navigationIntent.getExtras().getString("chapter_id");
                if (chapterId != null) {
                    try {
                        newPage = navigator.getChapterById(chapterId).chunks.get(0).pages.get(0);
                    }
                    catch (PublicationManifest.NotFoundException e) {
                    }
                }
            }

            try {
                if (newPage == null) {
                    newPage = navigator.getChunk(0);
                }
            }
            catch (PublicationManifest.NotFoundException e) {
                //if there's no first chapter, the whole Reader view's just not going to work right
                finish();
                return;
            }
            // INITIAL adds nothing to the back history; currentPage is still null here anyway.
            showPage(newPage, PageOpenReason.INITIAL);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        ReaderDevMenu menus = menuController;
        menus.reader.getMenuInflater().inflate(R.menu.reader_menu, menu);
        menus.hideDevMenuItem(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // item that handles the open/close click
        DrawerToggleListener drawer = drawerController;
        boolean toggled = false;
        // A pinned drawer has no toggle handling, so every item goes on to the menu controller and
        // then to the superclass.
        if (!drawer.pinned) {
            toggled = drawer.toggle.onOptionsItemSelected(item);
        }

        if (toggled) {
            return true;
        }
        // Both the menu controller and the superclass see the item, and the superclass's answer is
        // returned.
        menuController.handleMenuItem(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The editor is its own TextWatcher. Removing it here and adding it back in onResume keeps
        // the add and the remove paired across pause and resume.
        if (sidebar.noteEditor != null) {
            NoteEditorView editor = sidebar.noteEditor;
            editor.editText.removeTextChangedListener(editor);
        }
        super.onPause();
        SyncScheduler scheduler = deferredTaskRunner;
        // Drops the pending tick callback; onResume hands control back to the scheduler.
        scheduler.handler.removeCallbacks(scheduler.tickTask);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        DrawerToggleListener drawer = drawerController;
        if (!drawer.pinned) {
            drawer.toggle.syncState();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Each saved subview is shown again. The chapter list and a missing state need
            // nothing, since no branch handles them.
            SidebarView.SidebarState state = (SidebarView.SidebarState) savedInstanceState.getSerializable("sidebar_state");
            if (state != null) {
                if (state == SidebarView.SidebarState.SHOWING_CHAPTER_CONTENTS) {
                    sidebar.showState(SidebarView.SidebarState.SHOWING_CHAPTER_CONTENTS);
                }
                else if (state == SidebarView.SidebarState.SHOWING_NOTE_EDITOR) {
                    long noteId = savedInstanceState.getLong("note_editor_note_id");
                    boolean textChanged = savedInstanceState.getBoolean("note_editor_text_changed");
                    // The draft carries no text, only the note id and the changed flag saved by
                    // onSaveInstanceState.
                    sidebar.showNoteEditor(new NoteEditorView.NoteDraft(noteId, null, textChanged));
                    // Set after showNoteEditor, so the saved previous state is the one the
                    // editor's back step returns to.
                    sidebar.previousState = (SidebarView.SidebarState) savedInstanceState.getSerializable("sidebar_history");
                }
                else if (state == SidebarView.SidebarState.SHOWING_GLOBAL_NOTES) {
                    sidebar.showState(SidebarView.SidebarState.SHOWING_GLOBAL_NOTES);
                }
                else if (state == SidebarView.SidebarState.SHOWING_GLOBAL_PAGEMARKS) {
                    sidebar.showState(SidebarView.SidebarState.SHOWING_GLOBAL_PAGEMARKS);
                }
            }
        }

        ChapterContentsView contents = chapterContents;
        if (savedInstanceState != null) {
            // -1 is both the value saved when no chapter was bound and the default when the key is
            // absent.
            int chapterIndex = savedInstanceState.getInt("chapter_info_chapter", -1);
            if (chapterIndex != -1) {
                try {
                    contents.bindChapter(contents.publication.getChapter(chapterIndex));
                }
                catch (PublicationManifest.NotFoundException e) {
                    // the saved chapter no longer exists; leave the contents view as it is
                }
            }
        }

        DrawerToggleListener drawer = drawerController;
        // The drawer is reopened only if it was pinned when state was saved and the restored
        // sidebar shows a subview.
        if (sidebar.isShowingSubview() && savedInstanceState.getBoolean("drawer_was_pinned", false)) {
            drawer.openDrawer();
        }

        super.onRestoreInstanceState(savedInstanceState);

        // History is restored before showPage, and RESTORE pushes nothing, so the saved list comes
        // back unchanged.
        ArrayList<String> savedHistory = savedInstanceState.getStringArrayList("page_id_history");
        if (savedHistory != null) {
            pageHistory.items = savedHistory;
        }
        // This local shadows the field; the field itself is set by showPage below.
        Chapter.Page currentPage;
        // An id that no longer resolves falls back to chunk 0, and with no chunk 0 the activity
        // finishes.
        String pageId = savedInstanceState.getString("page_id");
        try {
            currentPage = navigator.getChunkById(pageId);
        }
        catch (PublicationManifest.NotFoundException e) {
            try {
                currentPage = navigator.getChunk(0);
            }
            catch (PublicationManifest.NotFoundException ex) {
                finish();
                return;
            }
        }

        showPage(currentPage, PageOpenReason.RESTORE);
    }

    @Override
    public void onResume() {
        if (sidebar.noteEditor != null) {
            NoteEditorView editor = sidebar.noteEditor;
            editor.editText.addTextChangedListener(editor);
        }
        super.onResume();
        deferredTaskRunner.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onRestoreInstanceState reads back; renaming a key on one side
        // only loses that piece of state.
        outState.putString("page_id", currentPage.pageId);
        outState.putStringArrayList("page_id_history", pageHistory.items);
        outState.putSerializable("sidebar_state", sidebar.state);
        outState.putSerializable("sidebar_history", sidebar.previousState);
        if (sidebar.state == SidebarView.SidebarState.SHOWING_NOTE_EDITOR) {
            // The editor's id and changed flag are saved only in the note editor state, matching
            // the branch that reads them back.
            outState.putLong("note_editor_note_id", sidebar.noteEditor.noteId);
            outState.putBoolean("note_editor_text_changed", sidebar.noteEditor.changed);
        }
        ChapterContentsView contents = chapterContents;
        // -1 stands for no bound chapter.
        outState.putSerializable("chapter_info_chapter", contents.chapter == null ? -1 : contents.chapter.index);
        outState.putBoolean("drawer_was_pinned", drawerController.pinned);
    }

    @Override
    public void onStop() {
        if (currentPage != null) {
            // The current page id is written on every stop under "current_page" in this
            // publication's preferences; apply writes it in the background.
            PublicationPrefs prefs = new PublicationPrefs(this, publicationCode);
            String pageId = currentPage.pageId;
            prefs.prefs.edit().putString("current_page", pageId).apply();
        }
        // save a note that is still open in the editor
        if (sidebar.noteEditor != null) {
            NoteEditorView editor = sidebar.noteEditor;
            // An editor still open is saved through onNoteSave, which writes only changed,
            // non-empty text and never deletes.
            if (!editor.finished) {
                editor.listener.onNoteSave(editor.noteId, editor.getText(), editor.changed);
            }
        }
        super.onStop();
    }

    /**
     * Confirmation dialog for deleting one pagemark, driven entirely by the extras set in
     * confirmRemovePagemark.
     */
    public static final class PagemarkRemoveDialog extends BaseDialogFragment {
        @Override public final void onConfirmed(Activity activity) {
            // Deletes by publication code, page id and mark ordinal, the three values packed by
            // confirmRemovePagemark.
            Bundle bundle = getExtras();
            PagemarkStore.deletePagemark(
                bundle.getString("publication-code"),
                bundle.getString("page-id"),
                bundle.getInt("mark-ordinal")
            );
        }

        @Override public final Drawable getIcon() {
            Bundle bundle = getExtras();
            PagemarkStore.Mark mark = PagemarkStore.Mark.fromOrdinal(bundle.getInt("mark-ordinal"));
            // Uses the normal icon. Without a ReaderActivity behind the context, getPagemarkIcon
            // returns a plain colour drawable instead.
            return ReaderActivity.getPagemarkIcon(getActivity(), mark, false);
        }
    }
}
