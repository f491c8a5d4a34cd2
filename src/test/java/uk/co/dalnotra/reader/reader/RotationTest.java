/*
 * Checks that turning the device keeps the reader at pager position 0, and that the recreated
 * page's "polar" JavaScript interface still stores a self-evaluation answer, found afterwards for
 * Unit 1 with its rating.
 */
package uk.co.dalnotra.reader.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.core.WebBridge;
import uk.co.dalnotra.reader.database.SelfEvaluationDao;

/** Turning the device while reading. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    @Rule
    public final ReaderBook book = new ReaderBook();

    @Test
    public void theFirstPageStaysAndKeepsTheSelfEvaluationItIsGiven() throws Exception {
        book.open();
        book.rotate();

        assertEquals(0, book.pager().getCurrentItem());
        // The page's script answers the self-evaluation statement through the "polar" bridge.
        ((WebBridge) shadowOf(book.web(0)).getJavascriptInterface("polar")).recordSelfEvaluationResponse(1, 4);

        // Read from the activity rotate built, since book.reader then points at the new one.
        PublicationManifest manifest = book.reader.navigator;
        List<SelfEvaluationDao.SelfEvaluation> saved =
                SelfEvaluationDao.findForChapter(manifest, manifest.getChapterById("unit1"));
        // Exactly one saved answer shows that rotating did not store a second copy.
        assertEquals(1, saved.size());
        assertEquals(4, saved.get(0).rating);
    }
}
