/*
 * Finishes or discards a recording made by the public mediaRecorder. On success the audio moves
 * from tempFile to finalFile, and on cancel tempFile is deleted. Both paths go through
 * releaseRecorder, which clears the state and tells the owning AudioPlayer that recording ended.
 * Recorder errors lead to a cancel, and limit events lead to a stop. Static helpers map a name to
 * a .m4a file in a directory.
 */
package uk.co.dalnotra.reader.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.widget.Toast;

import java.io.File;

/**
 * A recording is active exactly while mediaRecorder is non-null; tempFile holds audio until it is
 * renamed to finalFile.
 */
public final class AudioRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
	private Context appContext;
	public File finalFile;
	public AudioPlayer player;
	public MediaRecorder mediaRecorder;
	public File tempFile;

	public AudioRecorder(Context context, AudioPlayer player) {
		this.player = player;
		appContext = context.getApplicationContext();
	}

	public static File buildFile(File directory, String name, String extension) {
		return new File(directory, name + extension);
	}

	/**
	 * For example, directory d and name "p1" give d/p1.m4a; hasRecording checks that same path.
	 */
	public static File recordingFile(File directory, String name) {
		return buildFile(directory, name, ".m4a");
	}

	public static boolean hasRecording(File directory, String name) {
		return buildFile(directory, name, ".m4a").exists();
	}

    /**
     * Clears all recording state, so callers must copy tempFile and finalFile before calling it.
     */
    private void releaseRecorder() {
        this.mediaRecorder.reset();
        this.mediaRecorder.release();
        this.mediaRecorder = null;
        this.tempFile = null;
        this.finalFile = null;
        this.player.notifyRecordingFinished();
    }

	public final void reportError(String message) {
		showToast(message);
	}

	public final void showToast(String message) {
		Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
	}

	public final boolean isRecording() {
		return this.mediaRecorder != null;
	}

	public final void stopRecording() {
		if (isRecording()) {
			try {
				// stop() throws a RuntimeException when no valid audio was captured; the partial
				// file is then removed through cancelRecording.
				this.mediaRecorder.stop();
			} catch (RuntimeException e) {
				showToast("Nothing was recorded");
				cancelRecording();
				return;
			}
			File recorded = this.tempFile;
			File target = this.finalFile;
			releaseRecorder();
			// The rename happens after the recorder is released, so a failure here only shows a
			// toast and leaves the temporary file where it is.
			if (!recorded.exists()) {
				showToast("Recorded file has been lost");
			} else if (!recorded.renameTo(target)) {
				showToast("Finalising the recording failed");
			}
		}
	}

	public final void cancelRecording() {
		if (isRecording()) {
			File file = this.tempFile;
			releaseRecorder();
			if (file.exists()) {
				file.delete();
            }
		}
	}

    @Override
	public final void onError(MediaRecorder mediaRecorder, int what, int extra) {
		showToast("Error from recorder: " + what + " / " + extra);
		cancelRecording();
	}

	@Override
    public final void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
		// maximum duration or maximum file size reached
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
				|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			stopRecording();
        }
	}
}
