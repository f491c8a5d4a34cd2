/*
 * Feeds a RecyclerView one flat list in which chapter header rows and note rows are interleaved,
 * in the order the caller puts into items. Each GlobalListItem carries a type, 0 for a chapter and
 * 1 for a note. That one value drives getItemViewType, the layout chosen in onCreateViewHolder,
 * the cast in onBindViewHolder and the id from getItemId. Only note rows react to taps: binding
 * tags the row with its Note, and the shared rowClickListener reads that tag back and hands it to
 * the GlobalNoteClickListener.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.NoteStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The Adapter for the book wide list view
 */

final class GlobalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One row of the global list; type 0 means only chapter is set and type 1 means only note is
     * set, the other reference staying null.
     */
    static final class GlobalListItem {
        int type;


        Chapter chapter = null;
        NoteStore.Note note = null;

        /**
         * Chapter rows get type 0, matching the case 0 branches of every switch in the adapter.
         */
        GlobalListItem(Chapter chapter) {
            this.type = 0;
            this.chapter = chapter;
        }

        /**
         * Note rows get type 1, matching the case 1 branches.
         */
        GlobalListItem(NoteStore.Note note) {
            this.type = 1;
            this.note = note;
        }

    }

    interface GlobalNoteClickListener {
        void onNoteClick(NoteStore.Note note);
    }

    // the publication for the global view
    PublicationManifest publication;
    /**
     * Rows in display order; the adapter reads this list directly on every bind, so the caller
     * must notify the adapter after changing it.
     */
    List<GlobalListItem> items = new ArrayList<>();

    /**
     * Called by rowClickListener without a null check, so it must be set before any note row can
     * be tapped.
     */
    GlobalNoteClickListener listener;

    /**
     * One instance serves every note row; it finds the note from the view's tag, so recycled rows
     * need no listener of their own.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof NoteStore.Note) {
                listener.onNoteClick((NoteStore.Note) tag);
            }
        }
    };

    GlobalListAdapter(PublicationManifest publication, GlobalNoteClickListener listener) {
        this.publication = publication;
        this.listener = listener;
        // Stable ids let RecyclerView keep track of rows across data changes; getItemId supplies
        // them for both row types.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here comes back as viewType in onCreateViewHolder and as the holder's
        // getItemViewType at bind time.
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view types 0 and 1 produce a holder.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0: {
                Context context = parent.getContext();

                View view = LayoutInflater.from(context)
                        .inflate(R.layout.reader_global_list_chapter_item, parent, false);

                // create a new role holder
                TextView textView = (TextView) view.findViewById(R.id.reader_global_list_chapter_item_text);

                // Chapter rows get no click listener, so tapping a header does nothing.
                holder = new GlobalChapterViewHolder(view, textView);
            }
            break;

            case 1: {
                Context context = parent.getContext();

                View view = LayoutInflater.from(context)
                        .inflate(R.layout.reader_note_list_note_item, parent, false);

                // create a new role holder
                TextView textView = (TextView) view.findViewById(R.id.reader_note_list_note_item_text);

                // Only note rows are wired to rowClickListener.
                view.setOnClickListener(rowClickListener);

                holder = new GlobalNoteViewHolder(view, textView);
            }
            break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GlobalListItem item = items.get(position);

        // Switching on the holder's type rather than item.type is consistent because the holder
        // was created for this position's type.
        switch (holder.getItemViewType()) {
            case 0: {
                GlobalChapterViewHolder h = (GlobalChapterViewHolder) holder;

                h.textView.setText(item.chapter.displayName);
            }
            break;
            case 1: {
                GlobalNoteViewHolder h = (GlobalNoteViewHolder) holder;

                h.textView.setText(item.note.text);
                // rowClickListener reads this tag; rebinding overwrites it, so a recycled row
                // never reports the note it showed before.
                h.root.setTag(item.note);
            }
            break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public long getItemId(int position) {
        GlobalListItem item = items.get(position);

        long id;

        switch (item.type) {
            case 0:
                // Chapter ids are made negative and below -1 (RecyclerView.NO_ID), e.g. index 0
                // gives -2 and index 3 gives -5, so they stay apart from note ids as long as those
                // are not negative.
                id = -item.chapter.index - 2;
                break;

            case 1:
                id = item.note.noteId;
                break;

            default:
                // Reached only if an item's type was set to something other than 0 or 1.
                id = RecyclerView.NO_ID;
        }

        return id;
    }

    /**
     * A RecyclerView.ViewHolder for a Note on the global note list
     */
    private final static class GlobalNoteViewHolder extends RecyclerView.ViewHolder {
        // The root element of the view
        View root;
        // The view displaying the notes
        TextView textView;

        /**
         * The root is kept so that binding can tag it with the note.
         */
        GlobalNoteViewHolder(View itemView, TextView textView) {
            super(itemView);
            this.root = itemView;
            this.textView = textView;
        }
    }

    /**
     * A RecylerView.ViewHolder for a single chapter in the list.
     */
    private final static class GlobalChapterViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        /**
         * No root is kept because chapter rows are never tagged.
         */
        GlobalChapterViewHolder(View itemView, TextView textView) {
            super(itemView);
            this.textView = textView;
        }

    }


}
