/*
 * Drives one shared MediaPlayer held by PlayerHolder, keeps Dictionary entries by id and owns an
 * AudioRecorder. The constructor registers a receiver so an audio-becoming-noisy broadcast stops
 * everything, then builds the holder and recorder around this instance. load keeps the caller's
 * callback and prepares the player synchronously. stop interrupts any other callback, resets the
 * player and gives up audio focus, and stopAll also releases the current entry.
 */
package uk.co.dalnotra.reader.audio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;

import java.util.HashMap;
import java.util.Map;

public final class AudioPlayer {

	@SuppressLint("StaticFieldLeak")
	public static AudioPlayer instance;

	/**
	 * Entry being played now; clearCurrent releases it and sets it back to null.
	 */
	public Dictionary current;
	/**
	 * Only one callback is held at a time: load replaces it, and stop interrupts it unless the
	 * stop came from that same callback.
	 */
	PlaybackCallback callback = null;
	public CompletionListener recordingListener = null;
	public AudioRecorder recorder;
	public Context appContext;
	public Map<String, Dictionary> players = new HashMap<>();

	private PlayerHolder playerHolder;

	public AudioPlayer(Context context) {
		appContext = context.getApplicationContext();
		appContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					// A null argument means any active callback is always told onInterrupted.
					stopAll(null);
				}
			}
		}, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		playerHolder = new PlayerHolder(context, this);
		recorder = new AudioRecorder(context, this);
	}

	public final Dictionary.Definition getStatus(String id) {
		Dictionary dictionary = players.get(id);
		Dictionary.Definition definition;
		if (dictionary == null) {
			// An unknown id gives a null id, status "invalid" and position 0.0.
			definition = new Dictionary.Definition(null, "invalid", 0.0);
		} else {
			// position in seconds
			double position = dictionary.player.getCurrentPosition() / 1000.0;
			// Loading or buffering counts as "playing" and is checked before completed; for
			// example, a 2500 ms position is reported as 2.5.
			if (dictionary.player.isPlaying() || dictionary.loading || dictionary.buffering) {
				definition = new Dictionary.Definition(dictionary.id, "playing", position);
			} else if (dictionary.completed) {
				definition = new Dictionary.Definition(dictionary.id, "finished", position);
			} else {
				definition = new Dictionary.Definition(dictionary.id, "paused", position);
            }
		}
		return definition;
	}

	public final void clearCurrent() {
		if (current != null) {
			current.release();
			current = null;
		}
	}

	public final void load(AssetFileDescriptor assetFileDescriptor, PlaybackCallback callback) {
		this.callback = callback;
		try {
			// setDataSource needs the player in its idle state, which the reset() in stop
			// restores; prepare() blocks until ready.
			playerHolder.mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
					assetFileDescriptor.getLength());
			playerHolder.mediaPlayer.prepare();
		} catch (Exception e) {
			// Any failure sends onInterrupted and drops the callback, so the caller learns the
			// load failed and is no longer held.
			if (callback != null) {
				callback.onInterrupted();
            }
			this.callback = null;
		}
	}

	public final void stop(PlaybackCallback playbackCallback) {
		// The caller's own callback is skipped so it never gets onInterrupted for a stop it asked for.
		if (callback != null && callback != playbackCallback) {
			callback.onInterrupted();
        }
		callback = null;
		// reset() returns the player to idle so the next load can set a new data source.
		playerHolder.mediaPlayer.reset();
		playerHolder.focused = false;
		playerHolder.audioManager.abandonAudioFocus(playerHolder);
	}

	public final void notifyRecordingFinished() {
		// The listener fires at most once per assignment because it is cleared right after the
		// call.
		if (recordingListener != null) {
			recordingListener.onRecordingFinished();
			recordingListener = null;
		}
	}

	public final void stopAll(PlaybackCallback playbackCallback) {
		stop(playbackCallback);
		clearCurrent();
	}

    public interface PlaybackStatusListener {
        void onStatus(boolean success, double duration, String token);
    }

    public interface CompletionListener {
        void onRecordingFinished();
    }

    public interface PlaybackCallback {
        void onFinished();

        void onInterrupted();
    }


}
