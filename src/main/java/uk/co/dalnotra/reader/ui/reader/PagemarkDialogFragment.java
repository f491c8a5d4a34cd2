/*
 * Dialog that lists every PagemarkStore.Mark for one page, highlights the marks already set on
 * that page, and toggles a mark when its row is tapped. onCreateDialog resolves the publication
 * and the page from the "page_id" argument, then starts a loader whose query matches that
 * publication code and page id. onLoadFinished turns the cursor rows into Mark values in the
 * adapter's marks list, which getView uses to colour rows that are already set. A tap inserts a
 * row into the "pagemarks" table if the tapped mark is not in that list, and deletes the matching
 * pagemark otherwise.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.PagemarkStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for adding and removing pagemarks on a page.
 */

public final class PagemarkDialogFragment extends AppCompatDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Shared by the dialog's list and the loader callback, which writes the loaded marks into it.
     */
    private MarkAdapter adapter;
    private PublicationManifest publication;
    private Chapter.Page page;

    // Loader callbacks

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Rewinds first because a loader can deliver a cursor that has already been read;
        // moveToNext from -1 then visits every row.
        cursor.moveToPosition(-1);

        List<PagemarkStore.Mark> marks = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The MARK column index is taken from the enum's ordinal, so the cursor's columns must
            // follow PagemarkColumn order; the stored ordinal is turned back into a Mark.
            marks.add(PagemarkStore.Mark.fromOrdinal(cursor.getInt(PagemarkStore.PagemarkColumn.MARK.ordinal())));
        }

        // The old marks are replaced wholesale, and notifyDataSetChanged then redraws every row's
        // highlight.
        this.adapter.marks.clear();
        this.adapter.marks.addAll(marks);

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds "PUBLICATION_CODE = ? AND PAGE_ID = ?" from each column's toString, with the
        // values bound separately as arguments.
        String selection = String.format("%s = ? AND %s = ?",
                PagemarkStore.PagemarkColumn.PUBLICATION_CODE.toString(),
                PagemarkStore.PagemarkColumn.PAGE_ID.toString());

        // The order must match the placeholders: publication code first, then page id.
        String[] selectionArgs = {publication.publicationCode, page.pageId};

        return PagemarkStore.pagemarkLoader(selection, selectionArgs);
    }

    // Creating the dialog

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The publication and page must be set before the loader is created, because
        // onCreateLoader reads both.
        this.publication = PublicationManifest.forContext(getActivity());

        Bundle args = getArguments();

        // The fragment must be created with arguments that hold "page_id".
        String pageId = args.getString("page_id");

        try {
            // The loader is started only if the page id resolves.
            this.page = this.publication.getChunkById(pageId);

            // Loader id 0 with no arguments; the query is built from the publication and page
            // fields instead.
            getLoaderManager().initLoader(0, null, this);     // start loading cursor

        } catch (PublicationManifest.NotFoundException e) {
            // The pageId was invalid
            dismiss();
        }

        // The adapter starts with no marks, so every row is plain until onLoadFinished fills the
        // list.
        adapter = new MarkAdapter(getActivity());

        // Construct the dialog.

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BearDialogThemeNoMinSize);

        // Set the title.
        builder.setTitle(R.string.add_pagemark_dialog_title);

        // Set the list of marks.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            // which is the tapped list position; markAt maps it to the Mark with that ordinal.
            public void onClick(DialogInterface dialog, int which) {
                // Add or remove a pagemark
                MarkAdapter adapter = PagemarkDialogFragment.this.adapter;

                PagemarkStore.Mark mark = MarkAdapter.markAt(which);

                if (mark != null) {
                    // Whether to add or remove depends on the marks loaded at tap time, so the
                    // highlighted rows and the toggle agree.
                    if (!adapter.marks.contains(mark)) {
                        // Save a new Mark.
                        String publicationCode = PagemarkDialogFragment.this.publication.publicationCode;
                        Chapter.Page page = PagemarkDialogFragment.this.page;

                        // insert the database item
                        ContentValues values = new ContentValues();
                        values.put(PagemarkStore.PagemarkColumn.PUBLICATION_CODE.toString(), publicationCode);
                        values.put(PagemarkStore.PagemarkColumn.PAGE_ID.toString(), page.pageId);
                        // The mark is stored as its ordinal, which is how onLoadFinished reads it
                        // back.
                        values.put(PagemarkStore.PagemarkColumn.MARK.toString(), mark.ordinal());

                        // Inserts straight into the "pagemarks" table with publication code, page
                        // id and mark ordinal.
                        PagemarkStore.database().insert("pagemarks", values);

                    } else {
                        // Delete the pagemark
                        PagemarkStore.deletePagemark(
                                PagemarkDialogFragment.this.publication.publicationCode,
                                PagemarkDialogFragment.this.page.pageId,
                                mark.ordinal());

                    }
                }
            }
        });

        // Set the cancel button
        builder.setPositiveButton(R.string.add_pagemark_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the dialog without changing any pagemark.
                dialog.dismiss();
            }
        });

        // Return the completed dialog.
        return builder.create();
    }


    /**
     * Runs before super.onResume, after the dialog and its list view exist.
     */
    @Override
    public void onResume() {
        // On API 21 and above, set the width of the list directly so the content doesn't expand
        // to full width.


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getDialog() instanceof AlertDialog) {
            // Only an AlertDialog has the list view whose width is set here.
            AlertDialog dialog = (AlertDialog) getDialog();
            ListView lv = dialog.getListView();

            ViewGroup.LayoutParams layoutParams = lv.getLayoutParams();

            // Nothing is changed if the list has no layout params yet.
            if (layoutParams != null) {

                Context context = dialog.getContext();
                // Fixed width from a dimension resource, so the list does not stretch to the
                // dialog's full width.
                layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.reader_pagemark_dialog_listview_width);
                lv.setLayoutParams(layoutParams);
            }
        }

        super.onResume();
    }

    /**
     * Adapter to provide the list of pagemarks to be displayed in the dialog.
     */

    private static final class MarkAdapter extends ArrayAdapter {
        /**
         * Kept for loading icons and colours in getView.
         */
        private final Context context;
        private final LayoutInflater inflater;

        List<PagemarkStore.Mark> marks; // records any marked items

        MarkAdapter(Context context) {
            // All Mark values back the adapter in declaration order; the -1 layout resource is
            // never used because getView inflates its own row.
            super(context, -1, PagemarkStore.Mark.values());
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.marks = new ArrayList<>();
        }

        /**
         * Position equals ordinal because values() is in declaration order; any position past the
         * end gives null.
         */
        static PagemarkStore.Mark markAt(int position) {
            PagemarkStore.Mark[] values = PagemarkStore.Mark.values();

            if (values.length <= position)
                return null;

            return values[position];
        }

        @Override
        public int getCount() {
            // One row per Mark, whether or not any marks are loaded.
            return PagemarkStore.Mark.values().length;
        }

        @Override
        public Object getItem(int position) {
            return markAt(position);
        }


        @Override
        public long getItemId(int position) {

            PagemarkStore.Mark[] values = PagemarkStore.Mark.values();

            // Out-of-range positions get -1 rather than an index error.
            if (values.length <= position)
                return -1;

            return values[position].ordinal();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A null mark means the position is past the end of the enum.
            PagemarkStore.Mark mark = markAt(position);

            if (mark == null) {
                return null;
            }

            // create a new row view
            view = inflater.inflate(R.layout.pager_pagemark_item, parent, false);

            // Each call inflates a fresh row and ignores the passed-in view, so no background from
            // an earlier row carries over.
            ImageView icon = (ImageView) view.findViewById(R.id.mark_list_item_icon);
            TextView text = (TextView) view.findViewById(R.id.mark_list_item_text);

            icon.setImageDrawable(ReaderActivity.getPagemarkIcon(context, mark, false));
            text.setText(mark.labelRes);

            boolean marked = false;

            if (this.marks != null) {
                marked = this.marks.contains(mark);
            }

            // Only marked rows get a background colour; unmarked rows keep the freshly inflated
            // default.
            if (marked) {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.material_selected_item));
            }

            return view;
        }
    }

}
