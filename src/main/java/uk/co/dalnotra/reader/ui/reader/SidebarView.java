/*
 * Switches a sidebar between its chapter list and one other view at a time, and records which one
 * in state. The chapter contents, global notes and global pagemarks views are inflated once and
 * only shown or hidden. A note editor is built by the factory for each draft, added as a child,
 * and removed when left, at which point its text goes to its listener. showState opens a subview
 * only from the chapter list, while showNoteEditor opens from any state and keeps previousState so
 * that restorePreviousState can return there. Each subview's close callback leads to
 * showChapterList.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.os.Build;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.screen.ViewHelper;
import uk.co.dalnotra.reader.ui.RotationVisibility;

public class SidebarView extends FrameLayout implements ChapterContentsView.OnFinishListener, DrawerToggleListener.DrawerClosedCallback, GlobalNoteListView.OnNoteListCloseListener, GlobalPagemarkListView.OnPagemarkListCloseListener {

    interface NoteEditorViewFactory {
        NoteEditorView createNoteEditor(NoteEditorView.NoteDraft draft);
    }

    enum SidebarState {
        SHOWING_CHAPTER_LIST,
        SHOWING_CHAPTER_CONTENTS,
        SHOWING_NOTE_EDITOR,
        SHOWING_GLOBAL_NOTES,
        SHOWING_GLOBAL_PAGEMARKS
    }

    ChapterListView chapterList;
    NoteEditorView noteEditor;
    SidebarState state = SidebarState.SHOWING_CHAPTER_LIST;
    /**
     * The state to return to after the note editor. It is set on entering the editor from a
     * non-editor state and cleared whenever the chapter list or a subview is shown.
     */
    SidebarState previousState;

    private ChapterContentsView chapterContents;
    private GlobalNoteListView globalNotes;
    private GlobalPagemarkListView globalPagemarks;
    /**
     * Hidden while a note editor fills the sidebar, and shown again with the chapter list or a
     * subview.
     */
    private View headedView;
    private NoteEditorViewFactory noteEditorFactory;

    public SidebarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null for the chapter list, which has its own field, so callers check the state
     * before using the result.
     */
    private View viewFor(SidebarState stateValue) {
        if(stateValue == SidebarState.SHOWING_NOTE_EDITOR)
            return noteEditor;
        else if(stateValue == SidebarState.SHOWING_CHAPTER_CONTENTS)
            return chapterContents;
        else if(stateValue == SidebarState.SHOWING_GLOBAL_NOTES)
            return globalNotes;
        else if(stateValue == SidebarState.SHOWING_GLOBAL_PAGEMARKS)
            return globalPagemarks;
        else
            return null;
    }

    /**
     * Delivers the note text at most once, guarded by finished, before the editor is detached.
     * The keyboard is hidden while editText is still attached.
     */
    private void removeNoteEditor() {
        if(noteEditor != null) {
            ViewHelper.hideKeyboard(noteEditor.editText);
            NoteEditorView editor = noteEditor;
            // onClosed also sets finished after reporting an empty note for deletion, so that note
            // is not then reported here as updated.
            if(!editor.finished) {
                editor.finished = true;
                editor.listener.onNoteUpdate(editor.noteId, editor.getText(), editor.changed);
            }
            removeView(noteEditor);
            noteEditor = null;
        }
    }

    @Override
    public void onFinish() {
        showChapterList();
    }

    void showState(SidebarState stateValue) {
        // Requests made while a subview is showing are ignored, as are requests for the editor or
        // the list, which go through showNoteEditor and showChapterList.
        if(state == SidebarState.SHOWING_CHAPTER_LIST &&
           stateValue != SidebarState.SHOWING_NOTE_EDITOR &&
           stateValue != SidebarState.SHOWING_CHAPTER_LIST) {
            View view = viewFor(stateValue);

            // The transition is staged only on API 21 and up, where android.transition exists, and
            // only while the sidebar is on screen. beginDelayedTransition must run before the
            // visibility changes below so it records the starting layout.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
               isShown()) {
                Slide slide = new Slide(Gravity.RIGHT);
                slide.addTarget(view);

                RotationVisibility fade = new RotationVisibility();
                fade.addTarget(chapterList);

                TransitionSet transitionSet = new TransitionSet();
                transitionSet.addTransition(slide).addTransition(fade);
                TransitionManager.beginDelayedTransition(this, transitionSet);
            }
            view.setVisibility(View.VISIBLE);
            headedView.setVisibility(View.VISIBLE);
            chapterList.setVisibility(View.GONE);
            previousState = null;
            state = stateValue;
        }   // otherwise, ignore
    }

    void showNoteEditor(NoteEditorView.NoteDraft draft) {
        // A draft with the same id as the open editor is ignored. The state test comes first, so
        // noteEditor is read only when an editor exists.
        if(state != SidebarState.SHOWING_NOTE_EDITOR || draft.id != noteEditor.noteId) {
            // The factory must have been set through setNoteEditorViewFactory.
            assert noteEditorFactory != null;
            NoteEditorView newNoteEditor = noteEditorFactory.createNoteEditor(draft);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
               isShown()) {
                Transition transition;
                // Going from editor to editor cross-fades both editors; from any other state the
                // new editor slides in from the right.
                if(state == SidebarState.SHOWING_NOTE_EDITOR) {
                    Fade fade = new Fade();
                    fade.addTarget(noteEditor);
                    fade.addTarget(newNoteEditor);
                    transition = fade;
                } else {
                    Slide slide = new Slide(Gravity.RIGHT);
                    RotationVisibility fade = new RotationVisibility();
                    slide.addTarget(newNoteEditor);
                    fade.addTarget(headedView);
                    TransitionSet transitionSet = new TransitionSet();
                    transitionSet.addTransition(slide).addTransition(fade);
                    transition = transitionSet;
                }
                TransitionManager.beginDelayedTransition(this, transition);
            }

            // An old editor is detached and its text reported before the new one is added, which
            // is why noteEditor is null at the check below.
            if(state == SidebarState.SHOWING_CHAPTER_LIST)
                chapterList.setVisibility(View.GONE);
            else if(state == SidebarState.SHOWING_NOTE_EDITOR)
                removeNoteEditor();
            else
                viewFor(state).setVisibility(View.GONE);

            headedView.setVisibility(View.GONE);
            if(noteEditor == null) {
                noteEditor = newNoteEditor;
                addView(noteEditor, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
            }
            // Editor to editor keeps the first previousState: chapter contents, then editor A,
            // then editor B still returns to chapter contents.
            if(state != SidebarState.SHOWING_NOTE_EDITOR)
                previousState = state;
            state = SidebarState.SHOWING_NOTE_EDITOR;
        }   // otherwise, ignore
    }

    @Override
    public void onClose() {
        showChapterList();
    }

    @Override
    public void onPagemarkListClose() {
        showChapterList();
    }

    /**
     * Called when the drawer closes. An editor left empty is reported once, through
     * onNoteDelete.
     */
    @Override
    public void onClosed() {
        // Hides the keyboard but leaves the editor attached. A non-empty note is reported later,
        // when removeNoteEditor runs.
        ViewHelper.hideKeyboard(this);
        if(noteEditor != null) {
            NoteEditorView editor = noteEditor;
            if(!editor.finished && editor.getText().isEmpty()) {
                editor.finished = true;
                editor.listener.onNoteDelete(editor.noteId);
            }
        }
    }

    void showChapterList() {
        if(state != SidebarState.SHOWING_CHAPTER_LIST){
            View oldView = viewFor(state);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Fade transition = new Fade();
                transition.addTarget(oldView);
                TransitionManager.beginDelayedTransition(this, transition);
            }

            // Leaving the editor detaches it and reports its text. Other subviews are only hidden
            // and keep their contents for the next showState.
            if(state == SidebarState.SHOWING_NOTE_EDITOR)
                removeNoteEditor();
            else
                oldView.setVisibility(View.GONE);
            headedView.setVisibility(View.VISIBLE);
            chapterList.setVisibility(View.VISIBLE);
            previousState = null;
            state = SidebarState.SHOWING_CHAPTER_LIST;
        }   // otherwise, ignore
    }

    /** Whether a view other than the chapter list is showing. */
    boolean isShowingSubview() {
        return state != SidebarState.SHOWING_CHAPTER_LIST;
    }

    void restorePreviousState() {
        boolean editingNote = state == SidebarState.SHOWING_NOTE_EDITOR;
        // Copied first because showChapterList clears the field. While editing it is never null,
        // since entering the editor from any other state sets it. A subview named here is
        // reopened, so chapter contents, then editor, then restore ends on chapter contents with
        // the note text reported.
        SidebarState previousState = this.previousState;
        showChapterList();
        if(editingNote && previousState != SidebarState.SHOWING_CHAPTER_LIST)
            showState(previousState);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after this inflation, so the show methods must not be called
        // before onFinishInflate has run.
        LayoutInflater.from(getContext()).inflate(R.layout.reader_sidebar_view, this, true);
        headedView = findViewById(R.id.reader_sidebar_headed_view);
        chapterContents =  findViewById(R.id.reader_chapter_contents_view);
        chapterContents.setOnFinishListener(this);
        globalNotes = findViewById(R.id.reader_global_notes_view);
        globalNotes.setOnFinishListener(this);
        globalPagemarks = findViewById(R.id.reader_global_pagemarks_view);
        globalPagemarks.setOnFinishListener(this);
        chapterList = findViewById(R.id.reader_chapter_list_view);
    }

    public void setNoteEditorViewFactory(NoteEditorViewFactory value) {
        noteEditorFactory = value;
    }
}
