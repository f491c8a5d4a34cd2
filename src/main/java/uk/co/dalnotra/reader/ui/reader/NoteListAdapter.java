package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.database.NoteStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A Note List adapter that displays a list of the notes
 */
final class NoteListAdapter extends RecyclerView.Adapter<NoteListAdapter.NoteViewHolder> {

    // The list of notes to display
    List<NoteStore.Note> notes = new ArrayList<>();

    /**
     * Rows are matched to notes through the clicked view's tag. The placeholder row carries a null
     * tag, so tapping it does nothing.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Object tag = v.getTag();
                if (tag instanceof NoteStore.Note) {
                    listener.onNoteClick((NoteStore.Note) tag);
                }
            }
        }
    };

    NoteListClickListener listener;

    NoteListAdapter(NoteListClickListener listener) {
        this.listener = listener;
    }

    interface NoteListClickListener {
        void onNoteClick(NoteStore.Note note);
    }


    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.reader_note_list_note_item, parent, false);

        // create a new role holder
        TextView textView = (TextView) view.findViewById(R.id.reader_note_list_note_item_text);
        View icon = view.findViewById(R.id.reader_note_list_note_item_image);

        // One listener serves every row. The note is read from the tag when the row is clicked, so
        // a recycled view always reports the note it currently shows.
        view.setOnClickListener(rowClickListener);

        return new NoteViewHolder(view, textView, icon);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        // With no notes, position 0 is the single placeholder row that getItemCount adds. The icon
        // is made INVISIBLE rather than GONE so the row keeps the same layout as a note row.
        if (notes.isEmpty()) {
            holder.textView.setText(R.string.no_notes);
            holder.imageView.setVisibility(View.INVISIBLE);
            // Clears a note left on a recycled view so the placeholder row cannot report it.
            holder.root.setTag(null);
        } else {
            // get note from notes
            NoteStore.Note note = notes.get(position);

            holder.textView.setText(note.text);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.root.setTag(note);
        }
    }

    @Override
    public int getItemCount() {
        int len = notes.size();
        // There is always at least one row so the "no notes" message can be shown. For example, 0
        // notes give 1 row and 3 notes give 3 rows.
        return (len == 0) ? 1 : len;
    }


    /**
     * A RecyclerView.ViewHolder that holds the view for a single item in the note list.
     */
    static final class NoteViewHolder extends RecyclerView.ViewHolder {
        // The root element of the view
        View root;
        // The view displaying the notes
        TextView textView;
        // The image icon displayed when there are notes so that the content doesn't "jump" about.
        View imageView;

        NoteViewHolder(View itemView, TextView textView, View icon) {
            super(itemView);
            this.root = itemView;
            this.textView = textView;
            this.imageView = icon;
        }
    }
}
