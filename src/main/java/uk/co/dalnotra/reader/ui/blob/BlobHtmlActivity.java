/*
 * Shows a blob's HTML page in a WebView and registers a WebBridge under the name "polar", built on
 * the inner JsBridge, through which page scripts change buttons, captions, position markers, audio
 * and recordings. Bridge calls that touch views or audio are posted with runOnUiThread, and
 * results go back to the page as named events through dispatchBearEvent. Audio goes through the
 * shared AudioPlayer instance, whose players map holds long-audio clips by token. A clip's
 * position is saved with StoredTextDao when the navigator has stored texts, and through the
 * bridge's data store otherwise. The state string and long-audio tokens are kept in the saved
 * Bundle, except when the blob is being restarted.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.res.AssetFileDescriptor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import uk.co.dalnotra.reader.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.dalnotra.reader.audio.AudioPlayer;
import uk.co.dalnotra.reader.audio.AudioRecorder;
import uk.co.dalnotra.reader.audio.Dictionary;
import uk.co.dalnotra.reader.core.WebBridge;
import uk.co.dalnotra.reader.database.StoredTextDao;
import uk.co.dalnotra.reader.ui.BearWebView;

/**
 * An Activity that shows a Polar HTML blob in a WebView. The page talks to the reader through
 * the "polar" JavaScript interface, which covers blob state, buttons, captions, audio and
 * recordings.
 */
public class BlobHtmlActivity extends BlobActivity
    implements View.OnClickListener {

  protected BearWebView webView;

  private ViewGroup buttonBar;
  private TextView captionView;
  /** Audio manager and event listener. */
  private AudioPlayer audioManager;
  /**
   * Passed to AudioPlayer calls for clips and recordings, so their completion reaches the page as
   * DOM events.
   */
  private AudioListener audioListener;
  /**
   * Besides being the "polar" interface, this is the key-value store for long-audio positions when
   * there is no native host.
   */
  private WebBridge jsBridge;
  /** Recent Polar state to persist between Activity lifecycles. */
  private String polarState = null;
  /** Set when the Activity is recreated to restart the blob. */
  private boolean recreating = false;

  /**
   * Tokens of long-audio players that reported ready; onStop saves and releases each one when the
   * Activity is finishing or restarting.
   */
  private Set<String> longAudioTokens = new HashSet<>();

  /** Return whether to lock this Activity's orientation. */
  @Override
  public final boolean isOrientationLocked() {
    return true;
  }

  @Override
  public final void resetLinkHandled() {
    // The WebView may not be assigned yet, so the "closed-blob" event is sent only when it exists.
    super.resetLinkHandled();
    if (webView != null) {
      webView.dispatchBearEvent("closed-blob");
    }
  }

  /** Load HTML and initialise button listeners. */
  @Override
  public void onCreate(final Bundle icicle) {
    super.onCreate(icicle);
    // icicle is null on a first launch; after restartBlob2 the Bundle lacks these keys, so state
    // stays null and no tokens are restored.
    if (icicle != null) {
      polarState = icicle.getString("polar_state");
      ArrayList<String> savedTokens = icicle.getStringArrayList("long_audio_tokens");
      if (savedTokens != null) {
        longAudioTokens.addAll(savedTokens);
      }
    }
    buttonBar = (ViewGroup) findViewById(R.id.blob_button_bar);
    captionView = (TextView) findViewById(R.id.blob_caption);
    webView = (BearWebView) findViewById(R.id.blob_html_webview);
    // A layout tag of "USES_VIEWPORT" turns on the page's viewport settings and zooms the content
    // out to fit the screen width.
    if ("USES_VIEWPORT".equals(webView.getTag())) {
      final WebSettings settings = webView.getSettings();
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
    }
    webView.setOnBearLinkFollowedListener(this);
    // The player is created once and reused by later instances, so clips in its players map
    // outlive a recreated Activity.
    if (AudioPlayer.instance == null) {
      AudioPlayer.instance = new AudioPlayer(this);
    }
    audioManager = AudioPlayer.instance;
    audioListener = new AudioListener();
    // The interface has to be added before loadUrl, because WebView exposes added interfaces only
    // to pages loaded afterwards.
    jsBridge = new WebBridge(new JsBridge(), webView.getContext(), navigator, blob);
    webView.addJavascriptInterface(jsBridge, "polar");
    webView.loadUrl(publication.getUri(blob.getPath()));
    findViewById(R.id.blob_btn_close).setOnClickListener(this);
    attachClickListeners(buttonBar);
  }

  /** Destroy WebView. */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (webView != null) {
      webView.destroy();
    }
  }

  /** Store Polar state between Activity reloads. */
  @Override
  protected void onSaveInstanceState(final Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // During a restart nothing is saved, so the recreated Activity starts the blob with no state
    // and no tokens.
    if (!recreating) {
      bundle.putString("polar_state", polarState);
      bundle.putStringArrayList("long_audio_tokens",
          new ArrayList<String>(longAudioTokens));
    }
  }

  /** Stop audio/recording if moving off screen. */
  @Override
  public void onStop() {
    super.onStop();
    // Playback and recording stop on every stop, but the current clip is cleared only when the
    // stop is not a configuration change.
    audioManager.stop(null);
    audioManager.recorder.stopRecording();
    if (!isChangingConfigurations()) {
      audioManager.clearCurrent();
    }
    // On finish or restart every known token has its position saved and its player released; a
    // token with no player left only has its status read.
    if (isFinishing() || recreating) {
      for (String token : longAudioTokens) {
        syncAudioState(token);
      }
    }
  }

  /** Walk view hierarchy, setting click listeners on buttons. */
  private void attachClickListeners(final ViewGroup bar) {
    final LinkClickListener listener = new LinkClickListener();
    for (int i = 0; i < bar.getChildCount(); i++) {
      final View view = bar.getChildAt(i);
      // Nested groups are searched too, and a group that has its own tag also gets the listener.
      if (view instanceof ViewGroup) {
        attachClickListeners((ViewGroup) view);
      }
      // Only tagged views other than the close button, WebView and position row become link
      // buttons, and the tag is the event name.
      if (view.getId() != R.id.blob_btn_close && view.getId() != R.id.blob_html_webview
          && view.getId() != R.id.blob_position_row && view.getTag() != null) {
        view.setOnClickListener(listener);
      }
    }
  }

  /** Sends the tag of the clicked button to the page as an event. */
  private final class LinkClickListener implements View.OnClickListener {

    @Override
    public final void onClick(final View view) {
      if (webView != null) {
        // The tag is cast to String, so tags on bar buttons must be strings; a button tagged
        // "hint" sends the event "hint".
        webView.dispatchBearEvent((String) view.getTag());
      }
    }

  }

  /** Stores the position of a long audio clip, then releases its player. */
  private void syncAudioState(String token) {
    Dictionary.Definition status = audioManager.getStatus(token);
    // A "finished" clip has its saved position removed, so it starts from 0 next time; any other
    // state saves the position as text, for example 12.5 becomes "12.5".
    if (status.audioId != null) {
      if ("finished".equals(status.state)) {
        String audioId = status.audioId;
        if (hasNativeHost()) {
          // With a native host the position goes only to a key listed in the historic key map;
          // without such a key nothing is saved.
          String storageKey = lookupAudioStorageKey(audioId);
          if (storageKey != null) {
            StoredTextDao.saveText(navigator.publicationCode, storageKey, null, false);
          }
        } else {
          // In the bridge store the key is "_audio_" plus the clip id, in the "blob" scope, for
          // example "_audio_a1".
          jsBridge.delData("blob", "_audio_" + audioId);
        }
      } else {
        String audioId = status.audioId;
        double time = status.position;
        if (hasNativeHost()) {
          String storageKey = lookupAudioStorageKey(audioId);
          if (storageKey != null) {
            StoredTextDao.saveText(navigator.publicationCode, storageKey, Double.toString(time),
                false);
          }
        } else {
          jsBridge.setData("blob", "_audio_" + audioId, Double.toString(time));
        }
      }
    }
    // The player stops being current if it was, then is paused, reset, released and removed, so
    // the token no longer finds it.
    Dictionary player = audioManager.players.get(token);
    if (player != null) {
      if (player == audioManager.current) {
        audioManager.current = null;
      }
      player.pause();
      player.player.reset();
      player.player.release();
      audioManager.players.remove(token);
    }
  }

  private String lookupAudioStorageKey(String audioId) {
    // For example, blob "intro" and audio "a1" give "blb:intro:_audio_a1". The result is null when
    // there is no key map or no entry, and callers then store nothing.
    String logicalId = String.format("blb:%s:_audio_%s", blob.blobName, audioId);
    Map<String, String> keys = navigator.historicPolarKeys;
    if (keys == null) {
      return null;
    } else {
      return keys.get(logicalId);
    }
  }

  /**
   * Reads from the same place syncAudioState writes, so a saved "30.5" resumes at 30.5 seconds; a
   * missing or non-numeric value such as "abc" gives 0.
   */
  private double getStoredAudioPosition(String audioId) {
    String rawValue = null;
    if (hasNativeHost()) {
      String storageKey = lookupAudioStorageKey(audioId);
      if (storageKey != null) {
        rawValue = StoredTextDao.getText(navigator.publicationCode, storageKey);
      }
    } else {
      rawValue = jsBridge.getData("blob", "_audio_" + audioId);
    }
    double value;
    try {
      value = rawValue == null ? 0d : Double.parseDouble(rawValue);
    } catch (NumberFormatException e) {
      value = 0;
    }
    return value;
  }

  /**
   * Picks the storage used for long-audio positions: the publication's stored texts when present,
   * the bridge data store otherwise.
   */
  private boolean hasNativeHost() {
    return navigator.getStoredTexts() != null;
  }

  /**
   * Host side of the WebBridge: view and audio calls are posted to the UI thread, while state,
   * status and score calls run on the calling thread.
   */
  private final class JsBridge implements WebBridge.ReaderHost {

    /**
     * Created on the first getRecorder call and reused after that.
     */
    private RecordingHandler recordingHandler;

    @Override
    public final void setPositionCount2(final int positionCount) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          updatePositionMarkers(positionCount);
        }
      });
    }

    /** Runs the given script in the WebView. */
    @Override
    public final void runScript(final String script) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // A "javascript:" URL runs the script in the page that is already loaded, without
          // navigating away.
          webView.loadUrl("javascript:" + script);
        }
      });
    }

    @Override
    public final String loadState2() {
      // Null on a first start or after a restart; otherwise the last string the page saved or one
      // restored from the Bundle.
      return polarState;
    }

    @Override
    public final void saveState2(final String state) {
      polarState = state;
    }

    @Override
    public final Dictionary.Definition queryLongAudioState(String token) {
      return audioManager.getStatus(token);
    }

    @Override
    public final void prepareLongAudio(final String audioId,
        final AudioPlayer.PlaybackStatusListener listener) {
      // Notes the token as soon as the clip is ready, so onStop can save and release it, then
      // passes the status on to the page's listener.
      final AudioPlayer.PlaybackStatusListener wrapped = new AudioPlayer.PlaybackStatusListener() {
        @Override
        public void onStatus(boolean ready, double elapsedTime, String token) {
          if (ready) {
            longAudioTokens.add(token);
          }
          listener.onStatus(ready, elapsedTime, token);
        }
      };
      // The start position is read before the work is posted, and the new player starts from it.
      final double startTime = getStoredAudioPosition(audioId);
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          AudioPlayer manager = audioManager;
          try {
            // Clip "a1" is read from "assets/a1.mp3" in the publication.
            AssetFileDescriptor fd = publication.openAssetDescriptor("assets/" + audioId + ".mp3");
            // Each prepared clip gets a new random token, and later bridge calls use it to find
            // the player in players.
            String token = UUID.randomUUID().toString();
            Dictionary longAudio = new Dictionary(manager.appContext, audioId, manager, fd,
                wrapped, token, startTime);
            manager.players.put(token, longAudio);
          } catch (IOException e) {
            if (wrapped != null) {
              // A missing or unreadable asset reports not ready, with elapsed time -1 and no
              // token.
              wrapped.onStatus(false, -1.0, null);
            }
          }
        }
      });
    }

    @Override
    public final void playLongAudioFrom(final String token, final double time) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          AudioPlayer manager = audioManager;
          // Other audio and any recording stop before the seek, so only this clip plays.
          manager.stopAll(null);
          manager.recorder.stopRecording();
          Dictionary longAudio = manager.players.get(token);
          if (longAudio != null) {
            manager.current = longAudio;
            // Seconds become milliseconds, for example 2.5 gives 2500.
            int millis = (int) (1000.0 * time);
            // A finished clip asked to play at or past its end is left alone: at 60 seconds with a
            // 60000 ms duration, 60000 is not below 60000. Otherwise playOnSeek is set, the clip
            // is paused and the seek is made.
            if (!longAudio.completed || millis < longAudio.player.getDuration()) {
              longAudio.playOnSeek = true;
              longAudio.pause();
              longAudio.completed = false;
              // On API 24 and up a seek to 0 is made to 1 ms instead.
              int seekTo = Build.VERSION.SDK_INT < Build.VERSION_CODES.N || millis != 0 ? millis : 1;
              longAudio.player.seekTo(seekTo);
            }
          }
        }
      });
    }

    @Override
    public final void pauseLongAudio2(final String token) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          AudioPlayer manager = audioManager;
          Dictionary longAudio = manager.players.get(token);
          if (longAudio != null) {
            longAudio.pause();
            // The current clip is cleared only when it is this one, so another active clip stays
            // current.
            if (longAudio == manager.current) {
              manager.current = null;
            }
          }
        }
      });
    }

    @Override
    public final void continueLongAudio(final String token) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          AudioPlayer manager = audioManager;
          manager.stop(null);
          manager.recorder.stopRecording();
          Dictionary longAudio = manager.players.get(token);
          if (longAudio != null) {
            // When another clip was current it is cleared first; completed is reset so play
            // resumes from the clip's own position.
            if (longAudio != manager.current) {
              manager.clearCurrent();
            }
            manager.current = longAudio;
            longAudio.completed = false;
            longAudio.play();
          }
        }
      });
    }

    @Override
    public final void releaseLongAudio(final String token) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // Goes the same way as onStop, saving the position and then releasing the player.
          syncAudioState(token);
        }
      });
    }

    /** Shows the caption for this blob. */
    @Override
    public final void showCaption2(final String caption) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          if (captionView != null) {
            captionView.setText(caption);
          }
        }
      });
    }

    @Override
    public final void setCurrentPosition2(final int currentPosition) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          BlobHtmlActivity.this.setCurrentPosition(currentPosition);
        }
      });
    }

    /** Shows the given button. */
    @Override
    public final void showButton2(final String buttonId) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // Buttons are found by the same tag the click listener sends, and a tag with no button
          // is ignored.
          final View view = buttonBar.findViewWithTag(buttonId);
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
        }
      });
    }

    /** Hides the given button. */
    @Override
    public final void hideButton2(final String buttonId) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          final View view = buttonBar.findViewWithTag(buttonId);
          if (view != null) {
            // GONE also frees the button's space in the bar, unlike INVISIBLE.
            view.setVisibility(View.GONE);
          }
        }
      });
    }

    @Override
    public final void markTaskAsDone2() {
      // These calls run on the calling thread without being posted.
      markTaskDone();
    }

    @Override
    public final void recordSelfEvaluationResponse2(int statement, int rating) {
      recordSelfEvaluation(statement, rating);
    }

    @Override
    public final void recordAssessment2(int score, int maxScore) {
      recordScore(score, maxScore);
    }

    /** Closes the current blob. */
    @Override
    public final void closeBlob2() {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // The result is set before finish so the caller receives RESULT_PLAY_AGAIN.
          setResult(RESULT_PLAY_AGAIN);
          BlobHtmlActivity.this.finish();
        }
      });
    }

    /** Restarts blob by recreating Activity. */
    @Override
    public final void restartBlob2() {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // Clearing state and setting recreating makes onSaveInstanceState save nothing and
          // onStop release long audio, so the recreated blob starts fresh.
          polarState = null;
          recreating = true;
          recreate();
        }
      });
    }

    /** Plays an audio clip from the assets directory of this publication. */
    @Override
    public final void playAudio2(final String clipName) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // Other audio and recording stop first; if the clip cannot be opened, the page gets
          // "audio-interrupted" instead.
          audioManager.stopAll(audioListener);
          audioManager.recorder.stopRecording();
          AssetFileDescriptor fd;
          try {
            fd = publication.openAssetDescriptor("assets/" + clipName + ".mp3");
          } catch (IOException e) {
            if (audioListener != null) {
              audioListener.onInterrupted();
            }
            return;
          }
          audioManager.load(fd, audioListener);
        }
      });
    }

    /** Stops audio playback. */
    @Override
    public final void cancelAudio2() {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          audioManager.stopAll(audioListener);
        }
      });
    }

    /** Returns the recording controller for this blob, created on first use. */
    @Override
    public final WebBridge.RecordingController getRecorder() {
      if (recordingHandler == null) {
        recordingHandler = new RecordingHandler();
      }
      return recordingHandler;
    }
  }

  /**
   * Recordings are kept by id in the publication's recordings directory, and every call but
   * isRecordingAvailable is posted to the UI thread.
   */
  private final class RecordingHandler implements WebBridge.RecordingController {

    /** Plays a recording. */
    @Override
    public final void playRecording2(final String recordingId) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          audioManager.stopAll(audioListener);
          audioManager.recorder.stopRecording();
          // A recording file that cannot be opened reports an interruption to the page, as a
          // missing clip does.
          File inputFile = AudioRecorder.recordingFile(publication.getRecordingsDir(), recordingId);
          AssetFileDescriptor fd;
          try {
            fd = audioManager.appContext.getContentResolver()
                .openAssetFileDescriptor(Uri.fromFile(inputFile), "r");
          } catch (FileNotFoundException e) {
            if (audioListener != null) {
              audioListener.onInterrupted();
            }
            return;
          }
          audioManager.load(fd, audioListener);
        }
      });
    }

    /** Cancels an in-progress recording. */
    @Override
    public final void cancelRecording2() {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          audioManager.recorder.cancelRecording();
        }
      });
    }

    /** Starts a recording. */
    @Override
    public final void startRecording2(final String recordingId) {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          AudioPlayer manager = audioManager;
          AudioListener listener = audioListener;
          manager.stopAll(null);
          // A listener from another page is told its recording finished before this one takes
          // over.
          if (manager.recordingListener != null) {
            if (manager.recordingListener != listener) {
              manager.recordingListener.onRecordingFinished();
            }
            manager.recordingListener = null;
          }
          manager.recorder.cancelRecording();
          AudioRecorder recorder = manager.recorder;
          File dir = publication.getRecordingsDir();
          if (recorder.isRecording()) {
            recorder.cancelRecording();
          }
          // If the directory is missing and cannot be created, the error is reported and the
          // recording is marked finished without starting.
          if (!dir.isDirectory() && !dir.mkdirs()) {
            recorder.reportError("Unable to create directory for recordings");
            recorder.player.notifyRecordingFinished();
          } else {
            recorder.mediaRecorder = new MediaRecorder();
            // Audio is written to a ".new" file, and the ".m4a" file is named as the finished
            // result.
            recorder.tempFile = AudioRecorder.buildFile(dir, recordingId, ".new");
            recorder.finalFile = AudioRecorder.buildFile(dir, recordingId, ".m4a");
            // The setters follow MediaRecorder's order: source, then format, then encoder and
            // output. This records mono AAC at 16000 Hz and 16000 bits per second, limited to
            // 300000 ms, or five minutes.
            try {
              recorder.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
              recorder.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
              recorder.mediaRecorder.setMaxDuration(300000);
              recorder.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
              recorder.mediaRecorder.setAudioSamplingRate(16000);
              recorder.mediaRecorder.setAudioEncodingBitRate(16000);
              recorder.mediaRecorder.setAudioChannels(1);
              recorder.mediaRecorder.setOutputFile(recorder.tempFile.toString());
              recorder.mediaRecorder.setOnErrorListener(recorder);
              recorder.mediaRecorder.setOnInfoListener(recorder);
            } catch (RuntimeException e) {
              recorder.reportError("Unable to configure audio recorder: " + e);
              recorder.cancelRecording();
              manager.recordingListener = listener;
              return;
            }
            try {
              recorder.mediaRecorder.prepare();
            } catch (IOException e) {
              recorder.reportError("Unable to prepare recording: " + e);
              recorder.cancelRecording();
              manager.recordingListener = listener;
              return;
            }
            try {
              recorder.mediaRecorder.start();
            } catch (IllegalStateException e) {
              recorder.reportError("Unable to start recording (microphone is in use?)");
              recorder.cancelRecording();
            } catch (RuntimeException e) {
              recorder.reportError("Unable to start recording");
              recorder.cancelRecording();
            }
          }
          // Setting the listener here sends "recording-finished" to this page when the recording
          // ends.
          manager.recordingListener = listener;
        }
      });
    }

    /** Returns true if the given recording ID exists, otherwise false. */
    @Override
    public final boolean isRecordingAvailable(final String recordingId) {
      File dir = publication.getRecordingsDir();
      // Runs on the calling thread and returns the answer directly.
      return AudioRecorder.hasRecording(dir, recordingId);
    }

    /** Stops an in-progress recording. */
    @Override
    public final void stopRecording2() {
      runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          audioManager.recorder.stopRecording();
        }
      });
    }

  }

  /** Listen for audio/recording completion events. */
  private final class AudioListener implements AudioPlayer.PlaybackCallback,
      AudioPlayer.CompletionListener {

    /** Sends audio-finished event to HTML DOM. */
    @Override
    public final void onFinished() {
      webView.dispatchBearEvent("audio-finished");
    }

    /** Sends audio-interrupted event to HTML DOM. */
    @Override
    public final void onInterrupted() {
      // No interruption event is sent while the Activity is finishing or restarting.
      if (!isFinishing() && !recreating) {
        webView.dispatchBearEvent("audio-interrupted");
      }
    }

    /** Sends recording-finished event to HTML DOM. */
    @Override
    public final void onRecordingFinished() {
      // The WebView is checked here, so a recording that ends after teardown sends nothing.
      if (!isFinishing() && !recreating && webView != null) {
        webView.dispatchBearEvent("recording-finished");
      }
    }

  }

}
