package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.database.PagemarkStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The Adapter for the contents views.
 */
final class ChapterContentsAdapter extends RecyclerView.Adapter<ChapterContentsAdapter.ChapterViewHolder> {

    /**
     * Receives the chunk of the row that was tapped.
     */
    interface ChapterClickListener {
        void onChunkClick(Chapter.Chunk chunk);
    }

    // The list of Chunks for the current chapter
    List<Chapter.Chunk> chunks = new ArrayList<>();
    // The index of the currently showing chunk
    int highlightedIndex;

    // The set of pagemarks to display for the chunks
    PagemarkStore.PagemarkGroups pagemarks;

    // The click handler for the list
    ChapterClickListener listener;


    /**
     * The chunk comes from the tag set in onBindViewHolder, so a recycled row reports the chunk it
     * currently shows. Taps are dropped while no listener is set.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                Object tag = v.getTag();
                if (tag instanceof Chapter.Chunk) {
                    listener.onChunkClick((Chapter.Chunk) tag);
                }
            }
        }
    };

    ChapterContentsAdapter(ChapterClickListener listener) {
        this.listener = listener;

        setHasStableIds(true);
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.reader_chapter_contents_chunk_item, parent, false);

        // One listener is shared by all rows. The row is identified by its tag, not by the holder.
        view.setOnClickListener(rowClickListener);

        // create a new role holder

        ChapterViewHolder holder = new ChapterViewHolder(view);
        holder.textView = (TextView) view.findViewById(R.id.reader_chapter_contents_chunk_item_text);
        holder.pageMarkIcon = (ImageView) view.findViewById(R.id.reader_chapter_contents_chunk_item_pagemark);

        return holder;
    }

    @Override
    public void onBindViewHolder(ChapterViewHolder holder, int position) {
        // Unlike the note list there is no placeholder row, so position always indexes directly
        // into chunks.
        Chapter.Chunk chunk = chunks.get(position);

        holder.textView.setText(chunk.title);
        // The tag and the activated state below are rebound on every bind, so a recycled row never
        // keeps another chunk's tag or highlight.
        holder.root.setTag(chunk);

        // Highlight the currently selected chunk
        holder.root.setActivated(position == highlightedIndex);

        // Set the icon from the pagemarks
        Set<PagemarkStore.Mark> marks;

        // Every branch sets the icon's visibility so a recycled row never shows a stale pagemark.
        // INVISIBLE keeps the title's width the same whether or not there is a mark. Marks are
        // looked up by the chunk's sortOrder.
        if (pagemarks == null) {
            // there are no pagemarks to display
            holder.pageMarkIcon.setVisibility(View.INVISIBLE);
        } else if ((marks = Collections.unmodifiableSet(pagemarks.marksByChunk.get(chunk.sortOrder))).isEmpty()) {
            // there are no pagemarks for the particular chunk
            holder.pageMarkIcon.setVisibility(View.INVISIBLE);
        } else {
            Context context = holder.pageMarkIcon.getContext();

            Drawable drawable;

            // A single mark shows its own icon. Two or more marks collapse into one combined icon.
            if (marks.size() == 1) {
                // there is just a single pagemark
                drawable = ReaderActivity.getPagemarkIcon(context, marks.iterator().next(), true);
            } else {
                // there are multiple page marks
                drawable = ReaderActivity.getMultiplePagemarksIcon(context);
            }

            holder.pageMarkIcon.setImageDrawable(drawable);
            holder.pageMarkIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return chunks.size();
    }


    @Override
    public long getItemId(int position) {
        // Item ids are the chunk's sortOrder, so they are only stable and distinct while sortOrder
        // is unique within chunks.
        return chunks.get(position).sortOrder;
    }

    /**
     * A holder class to represent a chunk in the list.
     */
    final static class ChapterViewHolder extends RecyclerView.ViewHolder {


        View root;

        TextView textView;

        ImageView pageMarkIcon;


        ChapterViewHolder(View itemView) {
            super(itemView);

            this.root = itemView;
        }
    }
}
