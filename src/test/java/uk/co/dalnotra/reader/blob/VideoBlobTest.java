/*
 * Plays the video blob "b-vid" under Robolectric. The test hands it a surface, advances the main
 * looper clock, recreates the activity mid-play and makes the media server die. It checks that
 * playback resumes at the same position and survives the error, and that reaching the end records
 * task "t-vid" as completed and leaves a close button that finishes with RESULT_DONE. Playback
 * only starts once showSurface has run, and the private mediaPlayer field is read by reflection
 * because the error must be raised on the player the activity currently holds.
 */
package uk.co.dalnotra.reader.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;

import uk.co.dalnotra.reader.R;
import uk.co.dalnotra.reader.database.ProgressStore;
import uk.co.dalnotra.reader.ui.blob.BlobActivity;
import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/** The video blob (ch1/video/clip.mp4, 4 s long), opened from the book's page. */
@RunWith(RobolectricTestRunner.class)
public class VideoBlobTest {

    @Rule
    public final BlobBook book = new BlobBook();

    /** The system gives the video view its surface. */
    private static void showSurface(BlobVideoActivity video) {
        SurfaceView view = video.findViewById(R.id.blob_video_media);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        BlobBook.idle();
    }

    /**
     * Reads the activity's private mediaPlayer field by reflection, so it breaks if the field is
     * renamed. It returns whichever player is current, which changes after a server-died error.
     */
    private static MediaPlayer player(BlobVideoActivity video) throws Exception {
        Field field = BlobVideoActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(video);
    }

    /**
     * Moves only the main looper's clock; the test relies on the shadow player's position
     * following it, as the 1500 ms check after recreation shows.
     */
    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theVideoPlaysKeepsItsPlaceWhenTurnedAndItsEndDoesTheTask() throws Exception {
        ActivityController<BlobVideoActivity> controller = book.openBlob("b-vid", BlobVideoActivity.class);
        showSurface(controller.get());
        assertTrue(controller.get().isPlaying());
        advance(1500);

        controller.recreate();
        BlobVideoActivity video = controller.get();
        showSurface(video);
        assertTrue(video.isPlaying());
        // The position must be within 50 ms of the 1500 ms played before the turn.
        assertEquals(1500, video.getCurrentPosition(), 50);
        // The media server dies: a new player takes the video on.
        shadowOf(player(video)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // After the error the activity is playing again, and the task is not recorded, so an error
        // never counts as reaching the end.
        BlobBook.idle();
        assertTrue(video.isPlaying());
        assertNull(ProgressStore.findByTask(video.navigator, "t-vid"));

        // 1500 ms have already played, so advancing a further MEDIA_MS runs past the end of the
        // clip. Only then is "t-vid" recorded as completed.
        advance(BlobBook.MEDIA_MS);
        assertFalse(video.isPlaying());
        assertTrue(ProgressStore.findByTask(video.navigator, "t-vid").completed);
        // The controller stays up at the end, with its close button.
        View close = null;
        // The close button lives in the media controller's own window rather than in the
        // activity's layout, so every window the window manager holds is searched and the last
        // match is kept.
        ShadowWindowManagerImpl windows = Shadow.extract(video.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            if (window.findViewById(R.id.blob_btn_close) != null) {
                close = window.findViewById(R.id.blob_btn_close);
            }
        }
        assertNotNull(close);
        close.performClick();
        assertTrue(video.isFinishing());
        assertEquals(BlobActivity.RESULT_DONE, shadowOf(video).getResultCode());
    }
}
