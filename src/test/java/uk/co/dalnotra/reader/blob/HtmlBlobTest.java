/*
 * Tests the quiz blob screen BlobHtmlActivity through its JavaScript bridge. Each test plays the
 * page's part by calling WebBridge methods directly, then checks the native views, the app's
 * stores, what the server received and the javascript: URLs the screen sends back. The BlobBook
 * rule supplies a signed-in app with BOOK3 installed, and setUp opens the b-html blob from the
 * reader before every test. lastScript and advance run the main looper so that posted replies and
 * media playback move on before a check is made.
 */
package uk.co.dalnotra.reader.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import uk.co.dalnotra.reader.R;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.core.WebBridge;
import uk.co.dalnotra.reader.database.PerformanceStore;
import uk.co.dalnotra.reader.database.ProgressStore;
import uk.co.dalnotra.reader.database.SelfEvaluationDao;
import uk.co.dalnotra.reader.database.StoredTextDao;
import uk.co.dalnotra.reader.ui.blob.BlobActivity;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.blob.BlobImageActivity;

/**
 * The quiz blob (ch1/quiz.html): the page's calls on window.polar are made here as the page makes
 * them, on the bridge the screen installed (Robolectric's WebView runs no script); what the app
 * sends back to the page is the javascript: URL it loads last.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlBlobTest {

    @Rule
    public final BlobBook book = new BlobBook();

    /**
     * Kept so that attach can read the current activity again after a restart.
     */
    private ActivityController<BlobHtmlActivity> controller;
    private BlobHtmlActivity quiz;
    private WebView web;
    private WebBridge polar;

    @Before
    public void setUp() {
        open();
    }

    private void open() {
        controller = book.openBlob("b-html", BlobHtmlActivity.class);
        attach();
    }

    private void attach() {
        quiz = controller.get();
        web = quiz.findViewById(R.id.blob_html_webview);
        // "polar" is the name the screen registered its bridge under, the one the page reaches as
        // window.polar.
        polar = (WebBridge) shadowOf(web).getJavascriptInterface("polar");
    }

    /** The script the app ran in the page last. */
    private String lastScript() {
        // Idles first, so a reply the screen posted to the main thread has been loaded before it
        // is read.
        BlobBook.idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void advance(int ms) {
        // idleFor moves the main looper's clock forward and runs whatever falls due, which is how
        // clip playback moves on in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void thePageDrivesButtonsCaptionAndDotsAndItsCheckScoresAndDoesTheTask() throws Exception {
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/BOOK3/ch1/quiz.html"));
        // The page starts: two positions, the first current, the Check button shown.
        polar.setPositionCount(2);
        polar.setCurrentPosition(0);
        polar.showButton("check");
        ViewGroup dots = quiz.findViewById(R.id.blob_position_row);
        assertEquals(2, dots.getChildCount());
        int currentDot = quiz.getResources().getColor(R.color.blob_position_current);
        assertEquals(currentDot, ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
        // The page names its buttons by tag, so the button bar is searched by the tag the page
        // used.
        View check = quiz.findViewById(R.id.blob_button_bar).findViewWithTag("check");
        assertEquals(View.VISIBLE, check.getVisibility());

        check.performClick();
        // Clicking the native button sends a bear-check event into the page as a javascript: URL.
        assertTrue(lastScript().contains("initEvent('bear-check'"));
        // The page's bear-check handler.
        polar.recordAssessment(1, 1);
        polar.markTaskAsDone();
        polar.showCaption("Correct!");
        polar.setCurrentPosition(1);
        polar.hideButton("check");
        polar.showButton("again");

        assertEquals("Correct!", ((TextView) quiz.findViewById(R.id.blob_caption)).getText().toString());
        assertEquals(currentDot, ((ColorDrawable) dots.getChildAt(1).getBackground()).getColor());
        // Moving on to position 1 returns the first dot to the plain colour, so only one dot is
        // ever current.
        assertEquals(quiz.getResources().getColor(R.color.blob_position), ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
        assertEquals(View.GONE, check.getVisibility());
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.blob_button_bar).findViewWithTag("again").getVisibility());
        PublicationManifest manifest = quiz.navigator;
        PerformanceStore.PerformanceSummary score = PerformanceStore.findLatest(manifest, "q1");
        assertEquals(1, score.score);
        assertEquals(1, score.maxScore);
        assertTrue(ProgressStore.findByTask(manifest, "t-html").completed);
        // Both went to the server with the sync they started.
        BlobBook.waitForSync();
        assertEquals("q1", book.server.tracking(book.account, BlobBook.CODE, "performance").get(0).getString("quiz_id"));
        assertEquals("t-html", book.server.tracking(book.account, BlobBook.CODE, "progress").get(0).getString("task_id"));
        // A summary page reads them back.
        polar.nativeGetQuizScores("[\"q1\"]", "cb1");
        BlobBook.waitForAsyncTasks();
        assertEquals("javascript:window.polar.getQuizScoresResponse('cb1',{\"q1\":{\"attempts\":1,\"score\":100}})", lastScript());
        // t-kar was never marked done, so it comes back with status false rather than being left
        // out.
        polar.nativeGetTaskStatuses("[\"t-html\",\"t-kar\"]", "cb2");
        BlobBook.waitForAsyncTasks();
        assertEquals("javascript:window.polar.getTaskStatusesResponse('cb2',{\"t-html\":{\"status\":true},\"t-kar\":{\"status\":false}})",
                lastScript());
    }

    @Test
    public void ratingsDataAndTextsAreStoredAndReadBack() throws Exception {
        PublicationManifest manifest = quiz.navigator;
        // Stores rating 3 for this blob's chapter; the retrieval below keys the reply by "1", with
        // the rating given as the string "3".
        polar.recordSelfEvaluationResponse(1, 3);
        List<SelfEvaluationDao.SelfEvaluation> ratings = SelfEvaluationDao.findForChapter(manifest, manifest.getChapter(0));
        assertEquals(1, ratings.size());
        assertEquals(3, ratings.get(0).rating);
        polar.nativeRetrieveSelfEvaluationResponses("cb1");
        assertEquals("javascript:window.polar.retrieveSelfEvaluationJS('cb1',{\"1\":\"3\"})", lastScript());

        // Each scope picks a key prefix under the book's code: ("chapter", "last-quiz") becomes
        // BOOK3:chp:ch1:last-quiz and ("blob", "tries") becomes BOOK3:blb:b-html:tries, while the
        // publication scope leaves the middle id empty, giving BOOK3:pub::seen.
        polar.setData("publication", "seen", "yes");
        polar.setData("chapter", "last-quiz", "right");
        polar.setData("blob", "tries", "1");
        SharedPreferences prefs = quiz.getSharedPreferences("reader", Context.MODE_PRIVATE);
        assertEquals("yes", prefs.getString("BOOK3:pub::seen", null));
        assertEquals("right", prefs.getString("BOOK3:chp:ch1:last-quiz", null));
        assertEquals("1", prefs.getString("BOOK3:blb:b-html:tries", null));
        polar.nativeGetData("blob", "tries", "cb2");
        // A stored value is sent as a JSON string, "1"; once delData removes it, the reply carries
        // undefined instead.
        assertEquals("javascript:window.polar.getDataResponse('cb2', \"1\")", lastScript());
        polar.delData("blob", "tries");
        polar.nativeGetData("blob", "tries", "cb3");
        assertEquals("javascript:window.polar.getDataResponse('cb3', undefined)", lastScript());

        polar.saveLocalText("note", "mine");
        // Only the synced text is waiting to be synced, which is why the count below is 1.
        polar.saveSyncedText("shared", "ours");
        assertEquals("mine", StoredTextDao.getText("BOOK3", "note"));
        assertEquals("ours", StoredTextDao.getText("BOOK3", "shared"));
        assertEquals(1, StoredTextDao.findNeedingSync("BOOK3").size());
        // "none" has no saved text and comes back as JSON null; the reply is built on AsyncTask,
        // hence the wait.
        polar.nativeLoadTexts("[\"note\",\"none\"]", "cb4");
        BlobBook.waitForAsyncTasks();
        assertTrue(lastScript().startsWith("javascript:window.polar.listTextsResponse('cb4',"));
        // The regex drops everything up to the callback name and removes the closing parenthesis,
        // leaving the bare JSON object.
        JSONObject texts = new JSONObject(lastScript().replaceAll(".*'cb4',(.*)\\)$", "$1"));
        assertEquals("mine", texts.getString("note"));
        assertTrue(texts.isNull("none"));
    }

    @Test
    public void shortAndLongClipsPlayPauseAndKeepTheirPlace() throws Exception {
        polar.playAudio("click");
        // Every source reports MEDIA_MS (4000 ms), so advancing that long plays the short clip to
        // its end and fires bear-audio-finished.
        advance(BlobBook.MEDIA_MS);
        assertTrue(lastScript().contains("initEvent('bear-audio-finished'"));

        polar.nativePrepareLongAudio("long1", "cb1");
        String reply = lastScript();
        assertTrue(reply, reply.startsWith("javascript:window.polar.prepareLongAudioResponse('cb1', {"));
        JSONObject prepared = new JSONObject(reply.replaceAll(".*'cb1', (.*)\\)$", "$1"));
        assertTrue(prepared.getBoolean("success"));
        // The length is reported in seconds: 4000 ms becomes 4.0.
        assertEquals(BlobBook.MEDIA_MS / 1000.0, prepared.getDouble("length"), 0.001);
        // Later calls name this prepared clip by its token.
        String token = prepared.getString("token");

        polar.nativePlayLongAudioFrom(token, 1.5);
        advance(1000);
        JSONObject state = new JSONObject(polar.nativeQueryLongAudioState(token));
        assertEquals("playing", state.getString("state"));
        // Starting at 1.5 s and playing for 1000 ms gives 2.5 s, allowing 0.05 s either way.
        assertEquals(2.5, state.getDouble("position"), 0.05);
        polar.pauseLongAudio(token);
        advance(1000);
        state = new JSONObject(polar.nativeQueryLongAudioState(token));
        assertEquals("paused", state.getString("state"));
        polar.nativeContinueLongAudio(token);
        advance(500);
        polar.pauseLongAudio(token);
        // Releasing saves the clip's place: 2.5 s at the first pause plus 0.5 s after continuing
        // gives 3.0 s.
        polar.nativeReleaseLongAudio(token);
        // The manifest maps this clip's place to a stored text.
        assertEquals(3.0, Double.parseDouble(StoredTextDao.getText("BOOK3", "long1-pos")), 0.05);
        // A released token no longer names a clip, so its state is "invalid".
        assertEquals("invalid", new JSONObject(polar.nativeQueryLongAudioState(token)).getString("state"));

        // Preparing the clip again reads the saved place back, so the new token starts at 3.0 s
        // without playing.
        polar.nativePrepareLongAudio("long1", "cb2");
        String again = new JSONObject(lastScript().replaceAll(".*'cb2', (.*)\\)$", "$1")).getString("token");
        advance(100);
        assertEquals(3.0, new JSONObject(polar.nativeQueryLongAudioState(again)).getDouble("position"), 0.05);
    }

    @Test
    public void aRecordedTakePlaysBack() throws Exception {
        // Before anything is recorded, rec1 is reported as not available.
        polar.nativeRecordingIsAvailable("rec1", "cb1");
        assertEquals("javascript:window.polar.recordingIsAvailableResponse('cb1', false)", lastScript());
        polar.startRecording("rec1");
        // The take is written as rec1.new in the book's recordings folder, so startRecording must
        // already have created that folder.
        File take = new File(book.storage.getRecordingsDir(), "rec1.new");
        assertTrue(take.getParentFile().isDirectory());
        // What the microphone writes.
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(new byte[64]);
        }
        // Stopping keeps the take as rec1.m4a and tells the page with bear-recording-finished.
        polar.stopRecording();
        assertTrue(lastScript().contains("initEvent('bear-recording-finished'"));
        assertTrue(new File(book.storage.getRecordingsDir(), "rec1.m4a").isFile());
        polar.nativeRecordingIsAvailable("rec1", "cb2");
        assertEquals("javascript:window.polar.recordingIsAvailableResponse('cb2', true)", lastScript());

        polar.playRecording("rec1");
        // The recording also reports MEDIA_MS, so advancing that long plays it through to
        // bear-audio-finished.
        advance(BlobBook.MEDIA_MS);
        assertTrue(lastScript().contains("initEvent('bear-audio-finished'"));
    }

    @Test
    public void restartStartsAfreshAndCloseEndsTheChain() {
        polar.saveState("{\"step\":2}");
        polar.markTaskAsDone();
        assertEquals("{\"step\":2}", polar.loadState());
        // After restarting, attach reads the activity, WebView and bridge from the controller
        // again, so the checks that follow use the current ones.
        polar.restartBlob();
        BlobBook.idle();
        attach();
        // The restarted blob finds no saved state, even though the state was saved and the task
        // done before the restart.
        assertNull(polar.loadState());

        // Closing finishes the quiz with RESULT_PLAY_AGAIN for the activity that opened it.
        polar.closeBlob();
        BlobBook.idle();
        assertTrue(quiz.isFinishing());
        assertEquals(BlobActivity.RESULT_PLAY_AGAIN, shadowOf(quiz).getResultCode());
    }

    @Test
    public void linksOpenAnotherBlobOrGoBackToAPage() {
        // A link to a blob opens it over the quiz; closing it closes the quiz too.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bear://b-img");
        // startNext checks that the quiz started BlobImageActivity for a result and builds it.
        BlobImageActivity image = BlobBook.startNext(quiz, BlobImageActivity.class).get();
        image.findViewById(R.id.blob_btn_close).performClick();
        BlobBook.returnResult(image, quiz);
        // The quiz hears about the closed blob through bear-closed-blob, then finishes as well
        // with RESULT_SKIP.
        assertTrue(lastScript().contains("initEvent('bear-closed-blob'"));
        assertTrue(quiz.isFinishing());
        assertEquals(BlobActivity.RESULT_SKIP, shadowOf(quiz).getResultCode());
        // Hands the quiz's result to the reader so that its request is answered before the quiz is
        // opened again.
        BlobBook.returnResult(quiz, book.reader);

        // A link to a page closes the blob, and the reader turns to that page.
        open();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bear://BOOK3/ch1/p1.html");
        assertTrue(quiz.isFinishing());
        assertEquals(BlobActivity.RESULT_LINK, shadowOf(quiz).getResultCode());
        assertEquals("BOOK3/ch1/p1.html", shadowOf(quiz).getResultIntent().getStringExtra("blob_page_link_id"));
        // Handing this result to the reader is what lets it turn to the linked page.
        BlobBook.returnResult(quiz, book.reader);
    }
}
