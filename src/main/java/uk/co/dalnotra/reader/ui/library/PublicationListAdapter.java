package uk.co.dalnotra.reader.ui.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import uk.co.dalnotra.reader.database.PublicationStore.Publication;
import uk.co.dalnotra.reader.mobapi.BackgroundExecutor;
import uk.co.dalnotra.reader.screen.CoverIcon;

/**
 * Adapter for the publication list.
 */
public final class PublicationListAdapter extends ArrayAdapter<Publication> {
	
	/** Listener for interactions with buttons on rows in the publication list. */
	public interface PublicationButtonListener {
		/** Called when the user interacts with the downloading/updating button for a publication. */
		void onPublicationButtonClicked(String publicationCode);
	}
	
	/**
	 * Set from the hosting Context in the constructor, so the adapter can only be built from a
	 * context that implements PublicationButtonListener; any other context throws
	 * ClassCastException there.
	 */
	private PublicationButtonListener listener;
	
	// Loaded/downloaded icon bitmaps, keyed by publication code
	Map<String, Bitmap> bitmaps;
	
	// Widgets that need to be updated in a view
	private static final class ViewHolder {
		public ImageView icon;
		public View iconOverlay;
		public TextView title;
		public TextView subtitle;
		public TextView description;
		public TextView downloadStatus;
		public Button button;
		public LinearLayout progressBarHolder;
		public ProgressBar progressBar;
		public LinearLayout perfBarHolder;
		public ProgressBar perfBar;
		/**
		 * Position this holder was last bound to. BitmapLoadTask compares it so that a late icon
		 * does not land on a row that has since been reused for another publication.
		 */
		public int position;
	}
	
	private final LayoutInflater inflater;

	public PublicationListAdapter(Context context) {
		// No layout resource is handed to the base class; every row view comes from the overridden
		// getView below.
		super(context, -1);

		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		this.listener = (PublicationButtonListener)context;
		
		// Initialise our bitmap map
		bitmaps = new HashMap<String, Bitmap>();
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// Reuse views and widgets for performance.
		ViewHolder h;
		
		if(convertView == null) {
			// There are no existing views or widgets to reuse, so construct new
			// ones from the layout.
			convertView = inflater.inflate(R.layout.library_publication_item, null);

			h = new ViewHolder();
			
			h.icon = (ImageView) convertView.findViewById(R.id.publication_icon);
			h.iconOverlay = convertView.findViewById(R.id.publication_icon_overlay);
			h.title = (TextView) convertView.findViewById(R.id.publication_title);
			h.subtitle = (TextView) convertView.findViewById(R.id.publication_subtitle);
			h.description = (TextView) convertView.findViewById(R.id.publication_description);
			h.downloadStatus = (TextView) convertView.findViewById(R.id.publication_download_status);
			h.button = (Button) convertView.findViewById(R.id.publication_button);
			h.progressBarHolder = (LinearLayout) convertView.findViewById(R.id.publication_progress_bar_holder);
			h.progressBar = (ProgressBar) convertView.findViewById(R.id.publication_progress_bar);
			h.perfBarHolder = (LinearLayout) convertView.findViewById(R.id.publication_perf_bar_holder);
			h.perfBar = (ProgressBar) convertView.findViewById(R.id.publication_perf_bar);

			// Stash the widgets somewhere for later
			convertView.setTag(h);
		} else {
			// Aha, we have views and widgets to reuse. Yay.
			h = (ViewHolder)convertView.getTag();
		}
		
		final Publication publication = this.getItem(position);

		// Set text for the title
		final String title = publication.title;
		h.title.setText(title);
		
		// Set text for the subtitle, if there is one
		final String subtitle = publication.subtitle;
		if(subtitle != null) {
			h.subtitle.setVisibility(View.VISIBLE);
			h.subtitle.setText(subtitle);
		} else {
			h.subtitle.setVisibility(View.GONE);
		}

		// Set flag for whether there is a banner overlay on the cover
		h.iconOverlay.setVisibility(View.VISIBLE);
		
		// Download status as string, if any
		int statusResId = 0;
		
		final int st = publication.downloadStatus;
		final int ps = publication.purchaseStatus;
		
		// Unlisted download status values leave statusResId at 0, so the status line is hidden.
		// Status 3 shows no text and no overlay.
		switch(st) {
		case 0:
			// Not downloaded: the message depends on the purchase status
			switch(ps) {
			case 10:
				statusResId = R.string.pub_status_not_downloaded;
				break;
			case 11:
				statusResId = R.string.pub_ps_google_play_pending;
				break;
			case 12:
				statusResId = R.string.pub_ps_google_play_invalid;
				break;
			case 13:
				statusResId = R.string.pub_ps_purchasable;
				break;
			case 14:
				statusResId = R.string.pub_ps_registering;
				break;
			case 15:
				statusResId = R.string.pub_ps_register_retry;
				break;
			case 16:
				statusResId = R.string.pub_ps_register_failed;
				break;
			}
			break;
			
		case 1:
		case 4:
			statusResId = R.string.pub_status_download_started;
			break;
			
		case 2:
			statusResId = R.string.pub_status_downloaded;
			break;
			
		case 3:
			h.iconOverlay.setVisibility(View.GONE);
			break;
			
		case 5:
			h.iconOverlay.setVisibility(View.GONE);
			statusResId = R.string.pub_status_installed_updatable;
			break;
			
		case 6:
		case 8:
			statusResId = R.string.pub_status_downloading_update;
			break;
			
		case 7:
			statusResId = R.string.pub_status_downloaded_update;
			break;
		}
		
		// Set download status for the publication.
		if(statusResId != 0) {
			h.downloadStatus.setText(statusResId);
			h.downloadStatus.setVisibility(View.VISIBLE);
		} else {
			h.downloadStatus.setVisibility(View.GONE);
		}

		// Determine text for the button

		if(ps == 13 && st == 0) {
			// Publication is available for purchase. If the device has not yet found
			// the price for the publication, hide the button.
			if(publication.price != null) {
				h.button.setVisibility(View.VISIBLE);
				h.button.setText(publication.price);
			} else {
				h.button.setVisibility(View.GONE);
			}
			
		} else if(publication.isPurchasedAndReady()) {
			// Publication is available for adding to the library
			h.button.setVisibility(View.VISIBLE);
			// Status 5 is an installed publication with an update available, so the button offers
			// the update rather than an add.
			h.button.setText(st == 5 ?
					R.string.publication_list_button_label_update :
						R.string.publication_list_button_label_add);
			
		} else {
			// Nothing can be done with the publication now; hide the button
			h.button.setVisibility(View.GONE);
		}
		
		// Attached again on every bind so a click reports the publication now in this row, not the
		// one the reused view last showed. It is attached even when the button is hidden.
		h.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPublicationButtonClicked(publication.code);
			}
		});

		// Show download progress bar if it's progressing (-1 means no progress).
		final int progress = publication.progressMetric;
		if(progress != -1) {
			h.progressBarHolder.setVisibility(View.VISIBLE);
			h.progressBar.setProgress(progress);
		} else {
			h.progressBarHolder.setVisibility(View.GONE);
		}
		
		// Show user performance bar if statistics found for this user/publication
		final int perf = publication.performanceMetric;
		if(perf != -1) {
			h.perfBarHolder.setVisibility(View.VISIBLE);
			h.perfBar.setProgress(perf);
		} else {
			h.perfBarHolder.setVisibility(View.GONE);
		}
		
		
		// Use already loaded publication icons, or start loading missing ones.
		
		h.position = position;
		
		final String bookId = publication.code;
		Bitmap bmp = bitmaps.get(bookId);
		
		// A null bitmap is set on purpose, so a reused view does not keep the previous row's cover
		// while this one loads.
		h.icon.setImageBitmap(bmp);
		
		// A load starts each time an uncached code is bound, so repeated binds before the first
		// load finishes each start their own task.
		if(bmp == null) {
			BitmapLoadTask t = new BitmapLoadTask(position, bookId, h);
			// Shared pool, created here with four threads on first need if nothing else has set
			// it.
			if(BackgroundExecutor.executor == null) {
				BackgroundExecutor.executor = Executors.newFixedThreadPool(4);
			}
			t.executeOnExecutor(BackgroundExecutor.executor);
		}

		return convertView;
	}
	
	/**
	 * Loads one cover, first from local storage and then by download, and caches it by publication
	 * code on the main thread.
	 */
	private final class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private int position;
		private String bookId;
		private ViewHolder h;

		public BitmapLoadTask(int position, String bookId, ViewHolder h) {
			this.position = position;
			this.bookId = bookId;
			this.h = h;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			final String bookId = this.bookId;
			Bitmap bmp = CoverIcon.loadCoverIcon(bookId);
			
			if(bmp == null) {
				bmp = CoverIcon.downloadCoverIcon(bookId);
			}
			
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed load is not cached, so the next bind of that row tries again.
			if(result != null) {
				// The reads in getView and this write in onPostExecute both run on the main
				// thread, which is why a plain HashMap is used.
				bitmaps.put(bookId, result);

				// Only set the icon if the row still shows this position; since views
				// are reused, the icon is set again when the view is reused.
				if(h.position == position) {
					h.icon.setImageBitmap(result);
				}
			}
		}
	};
}
