/*
 * Shows subtitle-timed text as pages in a ViewPager and plays the matching audio through a
 * retained BlobAudioFragment. onCreate runs loadPages before the read-alone scan and page-change
 * setup, since both read segments and the pager's adapter. While playing, a Timer fires every 50
 * ms and posts positionUpdater to the main-thread Handler. positionUpdater moves the pager to the
 * page whose time span holds the audio position and updates that page's highlight. The playing,
 * pausedIndex and restartPending flags are shared by the buttons, the playback callbacks and the
 * lifecycle methods, and they decide whether startPlayback seeks to a page start or just resumes.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import uk.co.dalnotra.reader.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.ui.blob.karaoke.BlobAudioFragment;
import uk.co.dalnotra.reader.ui.blob.karaoke.KaraokePage;
import uk.co.dalnotra.reader.ui.blob.karaoke.KaraokeTextView;
import uk.co.dalnotra.reader.ui.blob.karaoke.ReadOnDialogFragment;
import uk.co.dalnotra.reader.ui.blob.karaoke.SsaParser;

public class BlobKaraokeActivity extends BlobActivity implements BlobAudioFragment.PlaybackCallback {

	ViewPager pager;
	KaraokePagerAdapter adapter;

	private BroadcastReceiver noisyReceiver;
	private List<KaraokePage> segments;
	private boolean playing = false;
	/**
	 * Set when playback ends, so the next start seeks to the page start even if the page has not
	 * changed since the pause.
	 */
	private boolean restartPending = false;
	/**
	 * Page shown when playback last stopped; startPlayback skips the seek only when the current
	 * page still equals this, and -1 never matches a page.
	 */
	private int pausedIndex = -1;
	private int limitIndex = -1; // first page the user reads alone (-1 means no limit)

	private BlobAudioFragment karaokeFragment;

	// The number of milliseconds between playback position updates
	private final static int UPDATE_INTERVAL = 50;
	private Timer timer = null;

	final Handler handler = new Handler();
	final Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			int time = 0;
			int pageIndex;
			int index = 0;
			BlobAudioFragment fragment = karaokeFragment;
			// Does nothing until the fragment reports ready and its player is playing, for example
			// while a seek requested by startPlayback is pending.
			if (fragment.ready && fragment.player.isPlaying()) {
				time = fragment.player.getCurrentPosition();
				pageIndex = pager.getCurrentItem();
				// Linear scan for the first page with startTime <= time < endTime; with pages
				// [0,4000) and [4000,9000), time 5200 stops at index 1 and moves the pager there,
				// while a time outside every span changes no page.
				while (index < segments.size()) {
					final KaraokePage page = segments.get(index);
					if (time >= page.startTime && time < page.endTime) {
						if (index != pageIndex) {
							// time to move to a new page
							pager.setCurrentItem(index);
						}
						break;
					}
					else {
						index++;
					}
				}
				// update the position indicator on the current page
				KaraokeTextView page = (KaraokeTextView) pager.findViewById(pageIndex);
				if (page != null) {
					page.setMediaPosition(time);
				}
			}
		}
	};
	/**
	 * Parses the subtitles into fragments, then lays them out page by page. Each KaraokeTextView
	 * takes as many fragments as fit and returns the rest. An exception while opening or parsing
	 * leaves no pages.
	 */
	private void loadPages() {
		List<KaraokePage> fragments = null;
		try {
			InputStream subsStream = publication.openFile(blob.resolve(blob.entry.subtitlePath));
			try {
				fragments = SsaParser.parseSubtitles(subsStream);
			} finally {
				// Closing in finally releases the stream even when parsing throws.
				subsStream.close();
			}
		}
		catch (Exception e) {
			fragments = new ArrayList<KaraokePage>();
		}
		segments = new ArrayList<KaraokePage>();

		int before = 0;
		while (fragments.size() > 0) {
			// Size before this page is filled, compared below to detect a page that consumed
			// nothing.
			before = fragments.size();
			KaraokeTextView pageView = new KaraokeTextView(this, blob.entry.textSize);
			pageView.setBlob(blob);
			fragments = pageView.fillPage(fragments);
			segments.add(pageView.getPageText());

			if (fragments.size() == before) {
				// bail out if no progress was made
				break;
			}
		}
		// Adapter is built after the loop so it sees the complete page list.
		adapter = new KaraokePagerAdapter(segments, blob, this);
		pager.setAdapter(adapter);
	}

	private void startTimer() {
		// Cancelling any running timer first means at most one Timer posts updates, however often
		// this is called.
		stopTimer();
		timer = new Timer();
		// First tick after 50 ms, then every 50 ms, on the Timer's own thread, which is why the
		// task only posts to the handler.
		timer.schedule(new PlaybackTimerTask(), UPDATE_INTERVAL, UPDATE_INTERVAL);
		DeviceInfo.setKeepScreenOn(this, true);
	}
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		DeviceInfo.setKeepScreenOn(this, false);
	}
	/**
	 * Stop playback, but don't lose track of current position
	 */
	private void pausePlayback() {
		karaokeFragment.pausePlayback();
		playing = false;
		// Remembering the page lets a later start on the same page resume mid-page instead of
		// seeking.
		pausedIndex = pager.getCurrentItem();
		stopTimer();
	}

	/**
	 * Start playback from the beginning of the current page
	 */
	private void startPlayback() {
		if (!playing) {
			int page = pager.getCurrentItem();
			// Paused on page 2 then swiped to page 3 gives pausedIndex 2 != 3, so playback seeks
			// to page 3's start; on the same page with no pending restart it just resumes.
			if (pausedIndex != page || restartPending) {
				// we are playing from a new start point
				if (restartPending) {
					restartPending = false;
				}
				KaraokePage pageInfo = segments.get(page);
				BlobAudioFragment fragment = karaokeFragment;
				int position = (int) pageInfo.startTime;
				// shift the position slightly so it always differs from the last requested one
				if (position == fragment.lastSeekPosition) {
					if (position == 0) {
						position = 1;
					}
					else {
						position--;
					}
				}
				fragment.lastSeekPosition = position;
				fragment.position = position;
				// Without a prepared player only the position is stored; otherwise ready is
				// cleared, so positionUpdater skips its work until the fragment sets ready again.
				if (fragment.prepared) {
					fragment.ready = false;
					fragment.player.seekTo(position);
				}
			}
			BlobAudioFragment fragment = karaokeFragment;
			fragment.playRequested = true;
			fragment.startPlayback();
		}
		// Reached even when already playing, so the timer is restarted either way.
		playing = true;
		startTimer();
	}
	@Override
	public final boolean isOrientationLocked() {
		return true;
	}
	@Override
	public final int getPositionColor() {
		return R.color.karaoke_position;
	}
	@Override
	public final void onPlaybackEnded() {
		playing = false;
		restartPending = true;
		((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
		int currentPage = pager.getCurrentItem();
		// With 5 pages and page 2 showing, page 3 is checked; if it is read-alone the pager moves
		// there, the timer stops and the read-on dialog appears.
		if (currentPage + 1 < segments.size() && segments.get(currentPage + 1).readItYourself) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			timer.cancel();
			timer = null;
			ReadOnDialogFragment.newInstance().show(getSupportFragmentManager(), "dialog");
		}
		DeviceInfo.setKeepScreenOn(this, false);
	}
	@Override
	public final void onPlaybackRestarted() {
		playing = false;
		((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
		pausedIndex = pager.getCurrentItem();
		stopTimer();
		DeviceInfo.setKeepScreenOn(this, false);
	}
	@Override
	public void onClick(View view) {

		// With no pages, or from the first page the user reads alone, the playback buttons do nothing
		if (segments.isEmpty() || (limitIndex != -1 && pager.getCurrentItem() >= limitIndex)) {
			super.onClick(view);
			return;
		}

		switch (view.getId()) {
			case R.id.blob_btn_restart:
				if (playing) {
					pausePlayback();
				}
				pausedIndex = -1; // force playback to start again :)
				startPlayback();
				((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_pause);
				break;
			case R.id.blob_btn_playpause:
				// Any exception from the toggle is caught and ends the click handling.
				try {
					if (playing) {
						((ImageView) view).setImageResource(R.drawable.icon_play);
						pausePlayback();
					}
					else {
						startPlayback();
						((ImageView) view).setImageResource(R.drawable.icon_pause);
					}
					break;
				} catch (Exception e) {
					break;
				}
			default:
				super.onClick(view);
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		segments = new ArrayList<KaraokePage>();

		// Find an existing audio fragment or create it
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Fragment fragment =
			fragmentManager.findFragmentByTag("karaokeFragment");
		// A fragment kept under the "karaokeFragment" tag survives configuration changes, so the
		// same player is reused rather than a second one created.
		if (fragment instanceof BlobAudioFragment) {
			karaokeFragment = (BlobAudioFragment) fragment;
		}
		else {
			karaokeFragment = BlobAudioFragment.newInstance(blob.resolve(blob.entry.audioPath));
			karaokeFragment.setRetainInstance(true); // Make the audio fragment persistent
			// Add the new fragment
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(karaokeFragment, "karaokeFragment").commit();
		}

		// Restore any saved state
		if (null != savedInstanceState) {
			// Restoring playing lets the button show pause and the screen stay on after a rotation
			// while the retained fragment keeps playing.
			playing = savedInstanceState.getBoolean("isPlayingKaraoke", playing);
			pausedIndex = savedInstanceState.getInt("pausedPageIndex", pausedIndex);
		}

		ImageView playPauseButton;
		View btn;

		DeviceInfo.setKeepScreenOn(this, playing);

		playPauseButton = (ImageView) findViewById(R.id.blob_btn_playpause);
		playPauseButton.setOnClickListener(this);

		btn = findViewById(R.id.blob_btn_restart);
		btn.setOnClickListener(this);

		btn = findViewById(R.id.blob_btn_close);
		btn.setOnClickListener(this);

		if (playing) {
			playPauseButton.setImageResource(R.drawable.icon_pause);
		}

		pager = (ViewPager) findViewById(R.id.blob_karaoke_pager);
		loadPages();

		// limitIndex stays -1 when no page is read-alone, which disables both limit checks.
		for (int i = 0; i < segments.size(); i++) {
			if (segments.get(i).readItYourself) {
				limitIndex = i;
				break;
			}
		}

		// The noisy broadcast is sent when audio output is about to switch to the speaker, for
		// example when headphones are unplugged.
		noisyReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// Pause the playback

				if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
					pausePlayback();
				}
			}
		};

		final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
			@Override
			public final void onPageSelected(int page) {
				final View playPause = findViewById(R.id.blob_btn_playpause);
				final View restart = findViewById(R.id.blob_btn_restart);
				if (limitIndex != -1 && page >= limitIndex) {
					playPause.setVisibility(View.GONE);
					restart.setVisibility(View.GONE);
				}
				else {
					playPause.setVisibility(View.VISIBLE);
					restart.setVisibility(View.VISIBLE);
				}
				// Reaching the last page counts as finishing the task, whether by playback or by
				// swiping.
				if (page == segments.size() - 1) {
					markTaskDone();
				}
				setCurrentPosition(page);
			}

			@Override
			public final void onPageScrollStateChanged(int state) {
			}
		}
		final PageChangeListener pageChangeListener = new PageChangeListener();
		pager.setOnPageChangeListener(pageChangeListener);
		updatePositionMarkers(segments.size());
		// Called directly so button visibility, the task check and the position marker match page
		// 0 at start.
		pageChangeListener.onPageSelected(0);
	}
	@Override
	public void onPause() {
		super.onPause();
		if (playing) {
			stopTimer();
			// reset button to pause if we are leaving the activity
			if (!isChangingConfigurations()) {
				((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
				pausePlayback();
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (playing) {
			startTimer();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		savedState.putBoolean("isPlayingKaraoke", playing);
		savedState.putInt("pausedPageIndex", pausedIndex);
	}
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Registered here and removed in onStop, so noisy events are received only while the
		// activity is started.
		registerReceiver(noisyReceiver, filter);
	}
	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(noisyReceiver);
	}
	/**
	 * Runs on the Timer thread, so it only hands positionUpdater to the main-thread handler.
	 */
	final class PlaybackTimerTask extends TimerTask {
		@Override
		public final void run() {
			handler.post(positionUpdater);
		}
	}
}
