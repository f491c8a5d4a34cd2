/*
 * Opens the image, answer-image and animation blobs from the test book and checks what each puts
 * into its WebView through Robolectric's ShadowWebView. The shadow records loadDataWithBaseURL,
 * loadUrl and reload calls instead of rendering. The image blob shows a caption and closes with
 * RESULT_DONE, the answer blob toggles between question and answer and keeps its state across
 * recreation, and the animation blob loads a page that restart reloads.
 */
package uk.co.dalnotra.reader.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import uk.co.dalnotra.reader.R;
import uk.co.dalnotra.reader.ui.blob.BlobActivity;
import uk.co.dalnotra.reader.ui.blob.BlobAnimationActivity;
import uk.co.dalnotra.reader.ui.blob.BlobAnswerImageActivity;
import uk.co.dalnotra.reader.ui.blob.BlobImageActivity;

/** The picture, question-and-answer and animation blobs, opened from the book's page. */
@RunWith(RobolectricTestRunner.class)
public class PictureBlobsTest {

    @Rule
    public final BlobBook book = new BlobBook();

    /**
     * Returns the shadow of the blob's WebView, whose recorded calls the tests read back instead
     * of a rendered page.
     */
    private static ShadowWebView web(android.app.Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.blob_html_webview));
    }

    @Test
    public void theImageShowsWithItsCaptionAndCloses() {
        BlobImageActivity image = book.openBlob("b-img", BlobImageActivity.class).get();
        assertEquals("A green field", ((TextView) image.findViewById(R.id.blob_caption)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL page = web(image).getLastLoadDataWithBaseURL();
        // The base URL ends at the chapter folder, so the relative img/photo.png in the generated
        // page resolves inside the book's ch1 folder.
        assertTrue(page.baseUrl.endsWith("/BOOK3/ch1/"));
        assertTrue(page.data.contains("background-image:url(img/photo.png)"));

        image.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(image.isFinishing());
        assertEquals(BlobActivity.RESULT_DONE, shadowOf(image).getResultCode());
    }

    @Test
    public void theAnswerShowsAndHidesAndStaysShownWhenTurned() {
        ActivityController<BlobAnswerImageActivity> controller = book.openBlob("b-ans", BlobAnswerImageActivity.class);
        BlobAnswerImageActivity answer = controller.get();
        // The question is shown first: the page body starts with class qimg, show is visible and
        // hide is gone.
        assertTrue(web(answer).getLastLoadDataWithBaseURL().data.contains("<body class=qimg"));
        View show = answer.findViewById(R.id.blob_btn_show);
        View hide = answer.findViewById(R.id.blob_btn_hide);
        assertEquals(View.VISIBLE, show.getVisibility());
        assertEquals(View.GONE, hide.getVisibility());

        show.performClick();
        // Showing the answer does not reload the page; it loads a javascript URL that switches the
        // body's class to aimg in place, and the two buttons swap visibility.
        assertTrue(web(answer).getLastLoadedUrl().endsWith(".className='aimg'"));
        assertEquals(View.GONE, show.getVisibility());
        assertEquals(View.VISIBLE, hide.getVisibility());

        // After recreation the page is built afresh with class aimg, so the shown answer survived
        // the turn; BlobBook.idle lets the new activity finish loading first.
        controller.recreate();
        BlobBook.idle();
        answer = controller.get();
        assertTrue(web(answer).getLastLoadDataWithBaseURL().data.contains("<body class=aimg"));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.blob_btn_hide).getVisibility());
        answer.findViewById(R.id.blob_btn_hide).performClick();
        assertTrue(web(answer).getLastLoadedUrl().endsWith(".className='qimg'"));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.blob_btn_show).getVisibility());
    }

    @Test
    public void theAnimationLoadsAndRestarts() {
        BlobAnimationActivity animation = book.openBlob("b-anim", BlobAnimationActivity.class).get();
        // The animation is loaded as a URL under the book's ch1 folder rather than as inline data,
        // and its restart button is always visible.
        assertTrue(web(animation).getLastLoadedUrl().endsWith("/BOOK3/ch1/anim/index.html"));
        View restart = animation.findViewById(R.id.blob_btn_restart);
        assertEquals(View.VISIBLE, restart.getVisibility());
        restart.performClick();
        // Restart reloads the same page exactly once rather than loading it anew.
        assertEquals(1, web(animation).getReloadInvocations());
    }
}
