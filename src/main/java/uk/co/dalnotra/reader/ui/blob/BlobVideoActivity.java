/*
 * Plays one video from the publication on a surface view, with the activity itself serving as the
 * MediaController's player control. Playback only begins in seekToSavedPosition, which acts once
 * displayReady, resumed and prepared are all true. The surface callback, onResume and the prepared
 * listener each call it, so whichever condition arrives last triggers the seek, and the start
 * follows after the seek unless paused. Audio focus is requested before every start and abandoned
 * on pause, completion and surface loss. The player is released in onStop and rebuilt in
 * onRestart, with its position kept in savedPosition across both.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import uk.co.dalnotra.reader.R;

import java.io.IOException;

import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.ui.AspectRatioSurfaceView;

public class BlobVideoActivity extends BlobActivity implements AudioManager.OnAudioFocusChangeListener, MediaController.MediaPlayerControl {

	private BroadcastReceiver noisyReceiver;
	private AspectRatioSurfaceView videoView;
	private MediaController mediaController;
	private AudioManager audioManager;
	private MediaPlayer mediaPlayer;
	// Keep track of the pause state
	private boolean paused = false;
	/**
	 * Playback position in milliseconds, taken in onPause and saved in instance state, where
	 * seekToSavedPosition resumes from.
	 */
	private int savedPosition = 0;
	// Keep track of the preparation status
	private boolean prepared = false;
	private boolean displayReady = false; // Player has a display assigned
	private boolean surfaceAvailable = false; // Video surface is ready to receive frames
	private boolean resumed = false; // onResume has been called
	/**
	 * Set only by a transient focus loss, so regaining focus restarts just that case; pause()
	 * clears it.
	 */
	private boolean focusLostWhilePlaying = false;
	@Override
	public boolean canPause() {
		return true;
	}
	@Override
	public boolean canSeekBackward() {
		return true;
	}
	@Override
	public boolean canSeekForward() {
		return true;
	}
	@Override
	public final boolean isOrientationLocked() {
		return true;
	}
	@Override
	public int getAudioSessionId() {
		return 0;
	}
	@Override
	public int getBufferPercentage() {
		return 0;
	}
	@Override
	public int getCurrentPosition() {
		// Returns 0 once releasePlayer has nulled the player, so the controller can poll after
		// onStop.
		return null != mediaPlayer ? mediaPlayer.getCurrentPosition() : 0;
	}
	@Override
	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}
	@Override
	public boolean isPlaying() {
		return null != mediaPlayer && mediaPlayer.isPlaying();
	}
	/**
	 * The controller is disabled and the flags cleared before the player is dropped, so controller
	 * calls gated on prepared become no-ops.
	 */
	private void releasePlayer() {
		mediaController.setEnabled(false);
		prepared = false;
		displayReady = false;
		mediaPlayer.reset();
		mediaPlayer.release();
		mediaPlayer = null;
	}
	private final class SurfaceCallback implements SurfaceHolder.Callback {
		public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
		/**
		 * The surface is recorded even with no player yet, so initPlayer can attach it later.
		 */
		public final void surfaceCreated(SurfaceHolder holder) {
			if (null != mediaPlayer) {
				mediaPlayer.setDisplay(holder);
				displayReady = true;
			}
			surfaceAvailable = true;
			seekToSavedPosition();
		}
		public final void surfaceDestroyed(SurfaceHolder holder) {
			if (null != mediaPlayer) {
				// Only a prepared player is paused and gives up focus; the display is detached
				// either way.
				if (prepared) {
					audioManager.abandonAudioFocus(BlobVideoActivity.this);
					mediaPlayer.pause();
					DeviceInfo.setKeepScreenOn(BlobVideoActivity.this, false);
				}
				mediaPlayer.setDisplay(null);
				displayReady = false;
			}
			surfaceAvailable = false;
		}
	}
	private void seekToSavedPosition() {
		if (displayReady && resumed && prepared) {
			if (!paused) {
				// Starting waits for the seek to finish; the listener is removed only once focus
				// is granted, so a refused request leaves it to retry on the next completed seek.
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public final void onSeekComplete(MediaPlayer mp) {
						if (audioManager.requestAudioFocus(BlobVideoActivity.this,
							AudioManager.USE_DEFAULT_STREAM_TYPE,
							AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
							mp.setVolume(1, 1); // In case the volume was lowered by a focus change
							mp.start();
							DeviceInfo.setKeepScreenOn(BlobVideoActivity.this, true);
							mp.setOnSeekCompleteListener(null);
						}
					}
				});
			}
			// When paused, the player is moved to the saved position but not started.
			mediaPlayer.seekTo(savedPosition);
		}
	}
	private void initPlayer() {
		// Each call makes a new player; onCreate calls this before videoView is assigned, when
		// surfaceAvailable is still false, so the view is not read.
		mediaPlayer = new MediaPlayer();
        prepared = false;
		if (surfaceAvailable) {
			mediaPlayer.setDisplay(videoView.getHolder());
			displayReady = true;
		}
		else {
			displayReady = false;
		}

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public final void onPrepared(MediaPlayer mp) {
				prepared = true;
				mediaController.setMediaPlayer(BlobVideoActivity.this);
				mediaController.setEnabled(true);
				seekToSavedPosition();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public final boolean onError(MediaPlayer mp, int what, int extra) {
				prepared = false;
				// Only a dead media server rebuilds the player; other errors leave prepared false,
				// so controller calls are ignored. Returning true also keeps the completion
				// listener from running for the error.
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						releasePlayer();
						initPlayer();
						break;
				}
				return true; // Default message will not be shown
			}
		});
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// Arguments go height first to match updateVideoLayout's parameter order.
				updateVideoLayout(height, width);
			}
		});
		try {
			AssetFileDescriptor fileDescriptor = publication.openAssetDescriptor(blob.resolve(blob.tag.value));
			mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			fileDescriptor.close();
		}
		catch (IOException e) {
			// On failure prepareAsync is never reached, so prepared stays false and the controller
			// stays disabled.
			return;
		}

		mediaPlayer.prepareAsync();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public final void onCompletion(MediaPlayer mediaPlayer) {
				DeviceInfo.setKeepScreenOn(BlobVideoActivity.this, false);
				audioManager.abandonAudioFocus(BlobVideoActivity.this);
				// Marking paused keeps a later resume from restarting the finished video, and the
				// controller stays shown for replay.
				paused = true;
				mediaController.show(Integer.MAX_VALUE);
				markTaskDone();
			}
		});
	}
	private final void updateVideoLayout(final int videoHeight, final int videoWidth) {
		videoView.videoHeight = videoHeight;
		videoView.videoWidth = videoWidth;
		videoView.requestLayout();
	}
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				mediaPlayer.setVolume(1, 1);
				if (focusLostWhilePlaying) {
					focusLostWhilePlaying = false;
					mediaPlayer.start();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// Full loss goes through pause(), which also abandons focus and clears
				// focusLostWhilePlaying.
				pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// A duck keeps playing at 20 % volume; each start resets it to full.
				mediaPlayer.setVolume(0.2f, 0.2f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				mediaPlayer.pause();
				focusLostWhilePlaying = true;
				break;
		}
	}
	private final void setMediaControllerButtons(final ViewGroup decorContent) {
		// When anchored, the controller adds a close button that hides it and finishes with
		// RESULT_DONE.
		mediaController = new MediaController(this) {
			@Override
			public final void setAnchorView(final View view) {
				super.setAnchorView(view);
				final FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(BlobVideoActivity.this).inflate(R.layout.blob_chrome_video_close_button_view, decorContent, false);
				frameLayout.findViewById(R.id.blob_btn_close).setOnClickListener(new OnClickListener() {
					@Override
					public final void onClick(final View v) {
						mediaController.hide();
						setResult(RESULT_DONE);
						finish();
					}
				});
				addView(frameLayout);
			}
		};
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null != savedInstanceState) {
			// Restores the pause state and position so a recreated activity resumes where it was,
			// starting only if it was playing.
			paused = savedInstanceState.getBoolean("is_paused");
			savedPosition = savedInstanceState.getInt("saved_position", savedPosition);
		}
		final ViewGroup decorContent = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
		initPlayer();
		videoView = (AspectRatioSurfaceView) findViewById(R.id.blob_video_media);

		setMediaControllerButtons(decorContent);

		mediaController.setEnabled(false);
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(decorContent);
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(final View view, final MotionEvent motionEvent) {
				mediaController.show();
				// Returning false leaves the touch unconsumed after showing the controller.
				return false;
			}
		});
		try {
			videoView.getHolder().addCallback(new SurfaceCallback());
		} catch (NullPointerException e) {
		}
		noisyReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(final Context context, final Intent intent) {
				// Pause the playback

				if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					pause();
				}
			}
		};
        // Assigned last; it is first used by player and focus callbacks that run after onCreate
        // returns.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Clearing resumed blocks seekToSavedPosition until onResume sets it again.
		resumed = false;
		if (prepared) {
			audioManager.abandonAudioFocus(BlobVideoActivity.this);
			mediaPlayer.pause();
			DeviceInfo.setKeepScreenOn(this, false);
			savedPosition = mediaPlayer.getCurrentPosition();
		}
	}
	@Override
	public void onRestart() {
		super.onRestart();
		// onStop released the player, so returning to the activity needs a new one.
		initPlayer();
	}
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		seekToSavedPosition();
	}
	@Override
	protected void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("is_paused", paused);
		bundle.putInt("saved_position", savedPosition);
	}
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(noisyReceiver, filter);
	}
	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(noisyReceiver);
		releasePlayer();
	}
	@Override
	public void pause() {
		focusLostWhilePlaying = false;
		// An unprepared player is left alone, and paused is not set in that case.
		if (prepared) {
			audioManager.abandonAudioFocus(this);
			mediaPlayer.pause();
			DeviceInfo.setKeepScreenOn(this, false);
			paused = true;
		}
	}
	@Override
	public void seekTo(int time) {
		if (prepared) {
			mediaPlayer.seekTo(time);
		}
	}
	@Override
	public void start() {
		// Starts only when prepared and focus is granted; otherwise paused keeps its value.
		if (prepared && audioManager.requestAudioFocus(this, AudioManager.USE_DEFAULT_STREAM_TYPE,
			AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mediaPlayer.setVolume(1, 1); // In case the volume was lowered by a focus change
			mediaPlayer.start();
			DeviceInfo.setKeepScreenOn(this, true);
			paused = false;
		}
	}
}
