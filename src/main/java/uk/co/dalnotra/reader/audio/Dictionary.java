/*
 * Wraps one MediaPlayer for a long audio clip. The constructor gives it a slice of an asset file
 * and starts preparing it in the background. The MediaPlayer callbacks then set the public flags
 * that AudioPlayer reads and report readiness or failure to the status listener. play and pause
 * take and give up audio focus around start and pause. A seek made with playOnSeek set resumes
 * playback when it completes, and losing focus pauses the clip and clears it from manager.current.
 */
package uk.co.dalnotra.reader.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One long audio clip, kept in AudioPlayer.players under its token. It is prepared on creation and
 * reports through the status listener once ready (or failed). release() only pauses, so the
 * position is kept; the MediaPlayer itself is freed by the owner of the token.
 */
public final class Dictionary implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
		AudioManager.OnAudioFocusChangeListener {

	public MediaPlayer player;
	public String id;
	/**
	 * True from the constructor until onPrepared or onError, so only an error during preparation
	 * is reported to the listener.
	 */
	public boolean loading = false;
	/**
	 * Follows the MEDIA_INFO_BUFFERING_START and BUFFERING_END events and is cleared by any error.
	 */
	public boolean buffering = false;
	/**
	 * Set by onCompletion when the clip plays to its end; no code in this class clears it.
	 */
	public boolean completed = false;
	/** Set before a seek so that playback starts once the seek completes. */
	public boolean playOnSeek = false;

	private AudioPlayer manager;
	private AudioManager audioManager;
	private AudioPlayer.PlaybackStatusListener listener;
	private String token;
	private double startTime;

	/**
	 * Starts preparing the clip at once. startTime is in seconds; a value above 0 is sought to
	 * before the listener hears that the clip is ready.
	 */
	public Dictionary(Context appContext, String audioId, AudioPlayer manager, AssetFileDescriptor fd,
			AudioPlayer.PlaybackStatusListener listener, String token, double startTime) throws IOException {
		this.id = audioId;
		this.manager = manager;
		this.listener = listener;
		this.token = token;
		this.startTime = startTime;
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnCompletionListener(this);
		player.setOnInfoListener(this);
		player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		// The player has taken what it needs from the descriptor once setDataSource returns, so
		// the descriptor is closed here and not kept.
		fd.close();
		// Set before prepareAsync, so an error raised during preparation finds loading true and
		// reaches the listener.
		loading = true;
		player.prepareAsync();
	}

	public final void play() {
		// Playback starts only when focus is granted; if it is refused, the clip stays paused and
		// nothing is reported.
		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player.start();
		}
	}

	public final void pause() {
		if (player.isPlaying()) {
			player.pause();
		}
		// Focus is given up even when the clip was not playing, so a paused clip never keeps it.
		audioManager.abandonAudioFocus(this);
	}

	/**
	 * Stops playback but keeps the player and its position, so the clip can be played or sought
	 * again later.
	 */
	public final void release() {
		pause();
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		loading = false;
		if (startTime > 0) {
			// The start time becomes whole milliseconds: 12.5 s gives seekTo(12500), and any
			// fraction of a millisecond is dropped.
			player.seekTo((int) (startTime * 1000));
		}
		// The length of the clip in seconds.
		listener.onStatus(true, player.getDuration() / 1000.0, token);
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		buffering = false;
		if (loading) {
			loading = false;
			// The failure goes out with -1.0 as the length and no token.
			listener.onStatus(false, -1.0, null);
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public final void onSeekComplete(MediaPlayer mp) {
		if (playOnSeek) {
			// Cleared before play so a later seek does not start playback unless it is asked to
			// again.
			playOnSeek = false;
			play();
		}
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		completed = true;
		// The clip has ended, so focus is returned without waiting for pause.
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			buffering = true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			buffering = false;
		}
		// Returning false leaves the info event unhandled; only the buffering flag is updated.
		return false;
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		// Losing focus pauses the clip, as pauseLongAudio does.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			pause();
			// Cleared only when this clip is still the current one, so a clip that has since taken
			// over stays current.
			if (manager.current == this) {
				manager.current = null;
			}
		}
	}

	/**
	 * The state of one clip: state is "playing", "paused", "finished" or "invalid", and position is
	 * in seconds.
	 */
	public static final class Definition {
		public final String audioId;
		public final String state;
		public final double position;

		public Definition(String audioId, String state, double position) {
			this.audioId = audioId;
			this.state = state;
			this.position = position;
		}
	}
}
