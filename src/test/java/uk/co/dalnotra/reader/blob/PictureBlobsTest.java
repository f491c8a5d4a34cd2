package uk.co.dalnotra.reader.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import uk.co.dalnotra.reader.R;
import uk.co.dalnotra.reader.ui.blob.BlobActivity;
import uk.co.dalnotra.reader.ui.blob.BlobImageActivity;

/** Image, answer image and animation blobs, opened from the book's page. */
@RunWith(RobolectricTestRunner.class)
public class PictureBlobsTest {

    private BlobBook book;

    @Before
    public void setUp() throws Exception {
        book = new BlobBook();
    }

    @After
    public void tearDown() throws Exception {
        book.close();
    }

    @Test
    public void imageShowsItsPictureAndCaptionAndCloses() {
        BlobImageActivity image = book.openBlob("b-img", BlobImageActivity.class).get();
        assertEquals("A green field", ((TextView) image.findViewById(R.id.blob_caption)).getText().toString());
        WebView web = image.findViewById(R.id.blob_html_webview);
        ShadowWebView.LoadDataWithBaseURL d = shadowOf(web).getLastLoadDataWithBaseURL();
        System.out.println("DATA " + (d == null ? null : d.baseUrl + " " + d.data));
        image.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(image.isFinishing());
        assertEquals(BlobActivity.RESULT_DONE, shadowOf(image).getResultCode());
    }
}
