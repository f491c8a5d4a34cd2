/*
 * Feeds a RecyclerView with one row per publication chapter followed by a single footer row of
 * menu entries. Positions below chapters.size() are chapter rows of view type 0, and the last
 * position is the footer of type 1, so with no chapters the footer alone sits at position 0.
 * Clicks go to the ChapterListListener, except reader menu blobs, which open through BlobActivity.
 * selectedIndex marks the activated chapter row, and the adapter sends no change notice when it is
 * altered.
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

import java.util.Collections;
import java.util.List;

import uk.co.dalnotra.reader.core.BearPublicationAppCompatActivity;
import uk.co.dalnotra.reader.core.Chapter;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.ui.blob.BlobActivity;

final class ChapterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	interface ChapterListListener {
		void onChapterSelected(Chapter chapter);
		void onChapterButtonClicked(Chapter chapter);
		void onNotesSelected();
		void onPagemarksSelected();
		void onSettingsSelected();
		void onHelpSelected();
		void onLibrarySelected();
	}

	private PublicationManifest publication;
	private List<Chapter> chapters;
	/**
	 * Position of the activated chapter row, -1 for none. onBindViewHolder reads it, so whoever
	 * changes it must notify the adapter for rows to redraw.
	 */
	int selectedIndex;
	ChapterListListener listener;

	ChapterListAdapter(PublicationManifest publication, ChapterListListener listener) {
		this.publication = publication;
		// Read-only view over publication.chapters; the adapter cannot change the list through it.
		this.chapters = Collections.unmodifiableList(publication.chapters);
		this.listener = listener;
		selectedIndex = -1;
	}

	@Override
	public int getItemViewType(int position) {
		return position < chapters.size() ? 0 : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		RecyclerView.ViewHolder viewHolder;

		// The footer is built entirely here, once per holder, since it has no per-position data to
		// bind.
		if(viewType == 1) {
			final Context context = parent.getContext();
			ViewGroup container = (ViewGroup)inflater.inflate(R.layout.reader_chapter_list_footer_view,
					parent, false);
			container.findViewById(R.id.reader_chapter_list_footer_notes_item).
					setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					listener.onNotesSelected();
				}

			});
			container.findViewById(R.id.reader_chapter_list_footer_pagemarks_item).
					setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					listener.onPagemarksSelected();
				}

			});
			container.findViewById(R.id.reader_chapter_list_footer_settings_item).
				setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						listener.onSettingsSelected();
					}

			});
			container.findViewById(R.id.reader_chapter_list_footer_help_item).
				setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						listener.onHelpSelected();
					}

				});

			View libraryItem = container.findViewById(R.id.reader_chapter_list_footer_my_library_item);
			View creditsItem = container.findViewById(R.id.reader_chapter_list_footer_credits_item);
			// Menu blob items are inserted just before the library item, and n++ keeps them in
			// manifest order. With the library item at child 4 and two blobs, the blobs go to 4
			// and 5 and the library item moves to 6.
			int n = container.indexOfChild(libraryItem);
			for(final Chapter.Blob menuBlob : publication.readerMenuBlobs) {
				View item = inflater.inflate(R.layout.reader_chapter_list_footer_item, container,
						false);
				TextView text = item.findViewById(R.id.reader_chapter_list_footer_item_text);
				ImageView image = item.findViewById(R.id.reader_chapter_list_footer_item_image);
				text.setText(menuBlob.menu.text);
				String icon = menuBlob.menu.overflowIcon;
				// Icon names other than "icon_help" and "icon_about", null included, fall back to
				// the label icon.
				image.setImageResource(
						"icon_help".equals(icon) ? R.drawable.maticon_help_outline_black_24dp :
						"icon_about".equals(icon) ? R.drawable.maticon_info_outline_black_24dp :
						R.drawable.maticon_label_outline_black_24dp);
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The parent's context is cast to BearPublicationAppCompatActivity on
						// click, so this list must sit inside such an activity.
						BlobActivity.startBlob((BearPublicationAppCompatActivity)context,
								menuBlob);
					}

				});
				container.addView(item, n++);
			}

			libraryItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					listener.onLibrarySelected();
				}

			});
			container.removeView(creditsItem);
			viewHolder = new FooterViewHolder(container);
		} else {
			View itemView = inflater.inflate(R.layout.reader_chapter_list_item, parent, false);
			// The listeners read chapterViewHolder.chapter at click time. A recycled holder
			// therefore reports the chapter it is bound to now, not the one it was created for.
			final ChapterViewHolder chapterViewHolder = new ChapterViewHolder(itemView);
			chapterViewHolder.titleView = itemView.
					findViewById(R.id.reader_chapter_list_view_title_text);
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					listener.onChapterSelected(chapterViewHolder.chapter);
				}

			});
			itemView.findViewById(R.id.reader_chapter_list_view_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					listener.onChapterButtonClicked(chapterViewHolder.chapter);
				}

			});
			viewHolder = chapterViewHolder;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Footer holders need no binding. Chapter rows take their chapter, title and activated
		// state from the position.
		if(viewHolder.getItemViewType() != 1) {
			ChapterViewHolder chapterHolder = (ChapterViewHolder)viewHolder;
			chapterHolder.chapter = chapters.get(position);
			chapterHolder.titleView.setText(chapterHolder.chapter.displayName);
			chapterHolder.itemView.setActivated(position
					== selectedIndex);
		}
	}

	@Override
	public int getItemCount() {
		return chapters.size() + 1;
	}

	private static final class ChapterViewHolder extends RecyclerView.ViewHolder {

		ChapterViewHolder(View v) {
			super(v);
		}

		private Chapter chapter;
		private TextView titleView;
	}

	private static final class FooterViewHolder extends RecyclerView.ViewHolder {

		FooterViewHolder(View v) {
			super(v);
		}

	}

}
