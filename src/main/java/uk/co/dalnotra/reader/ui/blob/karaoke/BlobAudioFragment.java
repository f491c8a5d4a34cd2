package uk.co.dalnotra.reader.ui.blob.karaoke;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.core.BearPublicationActivity;

/**
 * Plays one audio file and reports its end, and restarts caused by lost focus, through
 * PlaybackCallback.
 */
public final class BlobAudioFragment
    extends Fragment
    implements AudioManager.OnAudioFocusChangeListener {

    public MediaPlayer player;
    public boolean playRequested = false;
    public boolean prepared = false;
    /**
     * prepared is set once preparing completes. ready is set only after any seek to the saved
     * position, and startPlayback waits for ready.
     */
    public boolean ready = false;
    public int position = 0;
    public int lastSeekPosition = -1;
    private AudioManager audioManager;
    private boolean pausedByFocus = false;
    private boolean completed = false;
    private boolean restartRequested = false;

    /**
     * Callbacks from the fragment to the activity it is attached to
     */
    public interface PlaybackCallback {
        void onPlaybackEnded();

        void onPlaybackRestarted();
    }

    /**
     * Sets the restart flag, clears the completed flag and tries to dispatch the pending
     * callbacks.
     */
    private void requestRestart() {
        restartRequested = true;
        completed = false;
        dispatchPendingCallbacks();
    }

    /**
     * Tries to dispatch pending callbacks. If the activity this fragment is attached to
     * implements {@link PlaybackCallback}, the callbacks will be dispatched (first ended, then
     * restarted). Otherwise the callbacks stay pending.
     */
    private void dispatchPendingCallbacks() {
        // Flags stay set until delivered, so an end or restart that happens while isAdded() is false, or
        // while the target is no PlaybackCallback, goes out on a later call such as from onResume().
        if ((completed || restartRequested) && isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof PlaybackCallback) {
                PlaybackCallback target = (PlaybackCallback) activity;
                if (completed) {
                    target.onPlaybackEnded();
                    completed = false;
                }

                if (restartRequested) {
                    target.onPlaybackRestarted();
                    restartRequested = false;
                }
            }
        }
    }

    private void preparePlayer() {
        this.player = new MediaPlayer();
        // A new player must pass onPrepared, and a seek if needed, before playback can start.
        this.prepared = false;
        this.ready = false;

        player.setOnSeekCompleteListener(new SeekCompleteListener());
        player.setOnPreparedListener(new PreparedListener());
        player.setOnCompletionListener(new CompletionListener());

        try {
            BearPublicationActivity activity = (BearPublicationActivity) getActivity();
            AssetFileDescriptor audioFd = activity.publication
                .openAssetDescriptor(getArguments().getString("audioPath"));
            try {
                player.setDataSource(audioFd.getFileDescriptor(), audioFd.getStartOffset(), audioFd
                    .getLength());
            } finally {
                // MediaPlayer keeps its own reference, so the descriptor can be closed once
                // setDataSource returns or fails.
                audioFd.close();
            }
            player.prepare();
        } catch (IllegalStateException | IOException ignored) {
        }
    }

    private void releasePlayer() {
        // The player is nulled so onStart() knows it must build a new one.
        player.reset();
        player.release();
        player = null;
        prepared = false;
        ready = false;
    }

    /**
     * Gets a fresh instance of the fragment. Normally, instances should always be aquired using
     * this method.
     *
     * @param path the audio file associated with this fragment.
     *
     * @return a new instance of this fragment.
     */
    public static BlobAudioFragment newInstance(String path) {
        BlobAudioFragment instance = new BlobAudioFragment();
        Bundle args = new Bundle();
        // preparePlayer reads the path back under the "audioPath" key.
        args.putString("audioPath", path);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Pauses playback, saving state for a later start.
     */
    public final void pausePlayback() {
        playRequested = false;
        // A pause by the user clears pausedByFocus, so a later focus gain does not resume
        // playback.
        pausedByFocus = false;
        audioManager.abandonAudioFocus(this);

        if (ready) {
            if (player.isPlaying()) {
                player.pause();
            }

            // The position is saved only when ready; otherwise the last saved position is kept.
            position = player.getCurrentPosition();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (savedState != null) {
            playRequested = savedState.getBoolean("playRequested", playRequested);
            position = savedState.getInt("currentPosition", position);
            completed = savedState.getBoolean("hasCompleted", completed);
        }

        // Setup audio focus manager and player for the first time
        audioManager = (AudioManager) BearApplication.getInstance().getSystemService(Context
                                                                                         .AUDIO_SERVICE);
        preparePlayer();
    }

    /**
     * Starts playback at the position it was paused or 0 for the first time, if playback was
     * requested and the player is ready.
     */
    public final void startPlayback() {
        if (isAdded() && playRequested && ready) {
            // Focus is requested on every start. If it is refused, playback is stopped and a
            // restart is reported instead.
            if (audioManager.requestAudioFocus(this, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager
                .AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // Resets to full volume, since ducking may have left it at 0.2.
                player.setVolume(1.0F, 1.0F);
                player.start();
            } else {
                pausePlayback();
                requestRestart();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Recreate the player if it was released.
        if (null == player) {
            preparePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Release the player unless the activity is only being recreated, such as during a
        // rotation.
        if (!getRetainInstance() || !getActivity().isChangingConfigurations()) {
            releasePlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Update playback position, if playing
        if (ready) {
            // The position is refreshed before saving, because the player keeps moving while
            // playing.
            position = player.getCurrentPosition();
        }

        // Update permanent records so we can reconstruct state
        outState.putBoolean("playRequested", playRequested);
        outState.putInt("currentPosition", position);
        outState.putBoolean("hasCompleted", completed);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Focus regained, resume playback if it was paused by a transient loss
                player.setVolume(1.0F, 1.0F);
                // Resumes only when the pause came from a transient loss, not from the user.
                if (pausedByFocus) {
                    pausedByFocus = false;
                    player.start();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lower the volume while another sound plays
                player.setVolume(0.2F, 0.2F);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Just lost focus
                pausePlayback();
                requestRestart();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pauses directly, keeping playRequested and focus, so AUDIOFOCUS_GAIN can resume.
                player.pause();
                pausedByFocus = true;
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts any requested playback, then delivers callbacks held back while detached.
        startPlayback();
        dispatchPendingCallbacks();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause playback unless the activity is only being recreated, such as during a
        // rotation.
        if (!getRetainInstance() || !getActivity().isChangingConfigurations()) {
            pausePlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release the player if it is still held.
        if (null != player) {
            releasePlayer();
        }
    }

    private final class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer player) {
            // Remember where playback ended.
            position = BlobAudioFragment.this.player.getCurrentPosition();

            // Playback is no longer requested.
            playRequested = false;

            // Dispatch callback...
            completed = true;
            // A completion cancels any pending restart, so only the end is reported.
            restartRequested = false; // Avoid conflicts of requests.
            dispatchPendingCallbacks();
        }
    }

    private final class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer player) {
            // Ignores callbacks from a player that has been replaced.
            if (player == BlobAudioFragment.this.player) {
                prepared = true;

                // A nonzero position is reached by seeking first; ready then waits for
                // onSeekComplete.
                if (0 == position) {
                    // Don't bother calling seek to 0, it is already there.
                    ready = true;
                    // Start playback if it was requested.
                    startPlayback();
                } else {
                    // Seek to the saved position first.
                    player.seekTo(position);
                }
            }
        }
    }

    private final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onSeekComplete(MediaPlayer player) {
            if (player == BlobAudioFragment.this.player) {
                // The seek has been done, so we are ready.
                ready = true;
                startPlayback();
            }
        }
    }
}
