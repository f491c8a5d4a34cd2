/*
 * Owns the single shared MediaPlayer for short clips. Its prepared callback starts playback at
 * once, and completion, error or loss of focus hand control back to the AudioPlayer owner. The
 * focused flag is true from start until completion, so focus events that arrive while idle are
 * ignored.
 */
package uk.co.dalnotra.reader.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * The one MediaPlayer for short clips and recordings. AudioPlayer.load only prepares it; this
 * holder starts playback once prepared and tells the owner's callback when it ends.
 */
final class PlayerHolder implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	MediaPlayer mediaPlayer;
	/**
	 * True from start until completion or stop; it gates onAudioFocusChange.
	 */
	boolean focused = false;
	AudioManager audioManager;
	private AudioPlayer owner;

	PlayerHolder(Context context, AudioPlayer owner) {
		this.owner = owner;
		// Only the application context is kept: the owner is a static singleton.
		audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		focused = true;
		mediaPlayer.start();
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		AudioPlayer.PlaybackCallback callback = owner.callback;
		// The callback is taken and cleared before it runs, so a callback that starts another clip
		// keeps the new owner.callback it sets.
		owner.callback = null;
		// reset puts the player back to idle so the next load can set a new data source on it.
		mediaPlayer.reset();
		focused = false;
		audioManager.abandonAudioFocus(this);
		if (callback != null) {
			callback.onFinished();
		}
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		// stop tells the callback it was interrupted and resets the player for the next load.
		owner.stop(null);
		return true;
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		if (focused && (focusChange == AudioManager.AUDIOFOCUS_LOSS
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
			owner.stop(null);
		}
	}
}
