/*
 * Inline editor for one note: it fills an EditText from a NoteDraft, tracks whether the user
 * edited the text, and reports Done or Delete to a NoteEditorListener. The changed flag starts
 * from the draft, and the TextWatcher sets it on any edit. The finished flag lets only the first
 * press of either button reach the listener. onNoteSave and onNoteUpdate are declared on the
 * listener but not called in this class.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import uk.co.dalnotra.reader.R;

@SuppressLint("ViewConstructor")
final class NoteEditorView extends FrameLayout implements TextWatcher {

    /**
     * A note being edited; changed carries earlier unsaved edits over when an editor is rebuilt
     * from a draft.
     */
    static final class NoteDraft {
        long id;
        String text;
        boolean changed;

        NoteDraft(long id, String text) {
            // A draft built without the flag counts as unchanged.
            this(id, text, false);
        }

        NoteDraft(long id, String text, boolean changed) {
            this.id = id;
            this.text = text;
            this.changed = changed;
        }
    }


    interface NoteEditorListener {
        void onNoteSave(long id, String text, boolean changed);
        void onNoteUpdate(long id, String text, boolean changed);
        void onNoteDone(long id, String text, boolean changed);
        void onNoteDelete(long id);
    }

    // To stop multiple calls
    boolean finished = false;
    /**
     * Starts from the draft's flag; afterTextChanged can only set it to true, and nothing resets
     * it.
     */
    boolean changed = false;    // if the note has been changed

    long noteId;
    NoteEditorListener listener;

    final EditText editText;

    NoteEditorView(Context context, NoteDraft draft, NoteEditorListener listener) {
        super(context);

        this.listener = listener;
        this.noteId = draft.id;
        this.changed = draft.changed;

        LayoutInflater.from(context).inflate(R.layout.reader_note_editor_view, this, true);

        this.editText = (EditText) findViewById(R.id.reader_note_editor_text);

        // With null draft text, no text is set and no watcher is attached, so changed keeps the
        // draft's value whatever the user types.
        if (draft.text != null) {
            // set the default text
            editText.setText(draft.text);

            // Empty text is treated as a new note, so the keyboard is raised; posting defers this
            // until the view can take focus.
            if (draft.text.isEmpty()) {
                // show keyboard
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        // this is called later when it should be able to focus, etc.
                        InputMethodManager imm = (InputMethodManager) editText.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

                        // The keyboard is shown only if the focus request succeeds.
                        if (editText.requestFocus()) {
                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }

            // add a callback to detect when the text is changed
            editText.addTextChangedListener(this);
        }

        // create listeners for the buttons
        findViewById(R.id.reader_note_editor_btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared finished flag makes Done and Delete one-shot and mutually exclusive;
                // a double tap on Done calls onNoteDone once, and Delete after Done is ignored.
                if (!finished) {
                    finished = true;
                    // The text passed on is trimmed by getText, while changed reports whether any
                    // edit happened.
                    NoteEditorView.this.listener.onNoteDone(noteId, getText(), changed);
                }
            }
        });

        findViewById(R.id.reader_note_editor_btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!finished) {
                    finished = true;
                    NoteEditorView.this.listener.onNoteDelete(noteId);
                }
            }
        });
    }

    /**
     * Leading and trailing whitespace is trimmed, so "  hi \n" yields "hi".
     */
    final String getText() {
        return editText.getText().toString().trim();
    }

    // implement TextWatcher so that the "changed" flag can be set.

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit sets the flag, even one that restores the original text.
        changed = true;
    }
}
