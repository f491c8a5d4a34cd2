/*
 * Shows the book's pagemarks as one flat RecyclerView list grouped under chapter header rows, in
 * the order the caller puts into items. As in GlobalListAdapter, type 0 rows show a chapter name
 * and type 1 rows show a pagemark, and that type chooses the layout, the binding and the stable
 * id. Pagemark rows tag both the row and its close button with the pagemark, so two shared
 * listeners report a row tap as onPagemarkClick and a close tap as onPagemarkClose. displayMode,
 * copied from the publication's contentsGranularity, decides whether a pagemark row shows its
 * page's chapter name or chunk title.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.PagemarkStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A adapter which displays the pagemarks in the book on a per chapter basis
 */

public final class PagemarkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Interface used for receiving click/touch events from the RecyclerView
     */
    interface PagemarkListClickListener {

        /**
         * Called when the body of a pagemark row is tapped.
         */
        void onPagemarkClick(PagemarkStore.Pagemark pagemark);

        /**
         * Called from the row's close button, which has its own listener apart from the row.
         */
        void onPagemarkClose(PagemarkStore.Pagemark pagemark);
    }


    /**
     * One list row; type 0 means only chapter is set and type 1 means only pagemark is set.
     */
    final static class PagemarkItem {

        int type;

        Chapter chapter = null;
        PagemarkStore.Pagemark pagemark = null;

        PagemarkItem(Chapter chapter) {
            this.type = 0;
            this.chapter = chapter;
        }

        PagemarkItem(PagemarkStore.Pagemark pagemark) {
            this.type = 1;
            this.pagemark = pagemark;
        }

    }

    // the publication whose pagemarks are listed
    PublicationManifest publication;

    // The mode in which to display the book
    int displayMode;

    // The authoritative list of pagemarks, with chapter headers as necessary
    List<PagemarkItem> items = new ArrayList<>();
    // The click handler for the list
    PagemarkListClickListener listener;


    /**
     * Shared by every pagemark row; the pagemark comes from the row's tag.
     */
    private View.OnClickListener pagemarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof PagemarkStore.Pagemark) {
                // listener is not null-checked, so it must be set before rows can be tapped.
                listener.onPagemarkClick((PagemarkStore.Pagemark) tag);
            }
        }
    };

    /**
     * Shared by every close button; it reads the same pagemark tag that binding puts on the
     * button.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof PagemarkStore.Pagemark) {
                listener.onPagemarkClose((PagemarkStore.Pagemark) tag);
            }
        }
    };


    PagemarkListAdapter(PublicationManifest publication, PagemarkListClickListener listener) {
        this.publication = publication;
        this.listener = listener;
        // Read once here, so a later change to the publication's granularity only shows if
        // displayMode is set again.
        this.displayMode = publication.contentsGranularity;
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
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

                // Chapter header rows get no click listeners.
                holder = new PagemarkChapterViewHolder(view, textView);
            }
            break;

            case 1: {
                Context context = parent.getContext();

                View view = LayoutInflater.from(context)
                        .inflate(R.layout.reader_pagemark_list_pagemark_item, parent, false);

                // create a new role holder
                PagemarkViewHolder pagemarkHolder = new PagemarkViewHolder(view);

                pagemarkHolder.icon = (ImageView) view.findViewById(R.id.reader_pagemark_list_item_icon);
                pagemarkHolder.chunkName = (TextView) view.findViewById(R.id.reader_pagemark_list_item_chunk_name);
                pagemarkHolder.closeButton = view.findViewById(R.id.reader_pagemark_list_item_close_button);

                // The row and the close button each get a listener; a tap on the clickable button
                // is handled by the button and does not also fire the row's listener.
                view.setOnClickListener(pagemarkClickListener);
                pagemarkHolder.closeButton.setOnClickListener(closeClickListener);

                holder = pagemarkHolder;
            }
            break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PagemarkItem item = items.get(position);

        switch (holder.getItemViewType()) {
            case 0: {
                PagemarkChapterViewHolder h = (PagemarkChapterViewHolder) holder;

                h.textView.setText(item.chapter.displayName);
            }
            break;
            case 1: {
                PagemarkViewHolder h = (PagemarkViewHolder) holder;

                // get the context
                Context context = h.icon.getContext();

                // set the icon
                h.icon.setImageDrawable(ReaderActivity.getPagemarkIcon(context, item.pagemark.mark, false));

                // Mode 100 shows the chapter name and mode 101 the chunk title; any other mode
                // leaves the text as the layout or the previous bind left it.
                switch (displayMode) {
                    case 100:
                        // set the text to be the appropriate chapter reference string
                        h.chunkName.setText(item.pagemark.page.chapter.displayName);
                        break;

                    case 101:
                        // set the text to be the appropriate chunk reference string
                        h.chunkName.setText(item.pagemark.page.chunk.title);
                        break;
                }


                // Both tags are replaced on every bind, so a recycled row reports its current
                // pagemark to either listener.
                h.root.setTag(item.pagemark);
                h.closeButton.setTag(item.pagemark);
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
        PagemarkItem item = items.get(position);

        long id;

        switch (item.type) {
            case 0:
                // Chapter ids stay negative and below -1 (NO_ID), e.g. index 2 gives -4, so they
                // stay apart from pagemark ids as long as those are not negative.
                id = -item.chapter.index - 2;
                break;

            case 1:
                // The pagemark's own id serves as its stable row id.
                id = item.pagemark.pagemarkId;
                break;

            default:
                // Reached only if an item's type was set to something other than 0 or 1.
                id = RecyclerView.NO_ID;
        }

        return id;
    }

    /**
     * A RecylerView.ViewHolder for a single pagemark in the list.
     */
    private static final class PagemarkViewHolder extends RecyclerView.ViewHolder {
        // The root of the row
        View root;
        // The icon for the pagemark
        ImageView icon;
        // The textual description of the pagemark
        TextView chunkName;
        // The close button for the pagemark
        View closeButton;

        /**
         * The icon, text and close button are filled in by onCreateViewHolder after construction.
         */
        PagemarkViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
        }
    }

    /**
     * A RecylerView.ViewHolder for a single chapter in the list.
     */
    private final static class PagemarkChapterViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        /**
         * No root is kept because chapter rows are never tagged or clicked.
         */
        PagemarkChapterViewHolder(View itemView, TextView textView) {
            super(itemView);
            this.textView = textView;
        }
    }

}
