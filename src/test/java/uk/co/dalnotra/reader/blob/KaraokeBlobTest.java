/*
 * Opens the read-along blob "b-kar" through the BlobBook rule and plays it under Robolectric. It
 * checks the pages, the picture above the first page, the word colouring, the glossary link and
 * the recorded task. playUntil drives the main looper in steps and also waits for the posts of a
 * real timer thread, and coloured inspects the text spans of a page. Two tests delete one of the
 * book's files before opening, to check that a missing picture or missing subtitles still leave a
 * working screen.
 */
package uk.co.dalnotra.reader.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import uk.co.dalnotra.reader.R;
import uk.co.dalnotra.reader.database.ProgressStore;
import uk.co.dalnotra.reader.ui.blob.BlobActivity;
import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;
import uk.co.dalnotra.reader.ui.blob.karaoke.BlobAudioFragment;
import uk.co.dalnotra.reader.ui.blob.karaoke.KaraokeTextView;
import uk.co.dalnotra.reader.ui.blob.karaoke.ReadOnDialogFragment;

/** The read-along story (ch1/karaoke/story.ssa, read aloud for 4 s), opened from the book's page. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeBlobTest {

    /**
     * Each test gets its own copy of the book, so the files deleted under book.storage.getFolder()
     * in one test are back in the next.
     */
    @Rule
    public final BlobBook book = new BlobBook();

    /**
     * Plays on, a tenth of a second at a time, until the screen shows what is expected. After each
     * step it waits for the screen's position timer (a real thread) to post its update. It waits for
     * what shows rather than for a time because Robolectric's MediaPlayer counts again from where
     * it last started when start() is called on a playing player, as the fragment does when the
     * turned screen resumes.
     */
    private static void playUntil(String what, BooleanSupplier shown) throws InterruptedException {
        // At most 60 steps of 100 ms are taken, which is 6 s of looper time and so more than the 4
        // s the story lasts; if the screen never shows the expected state, the loop ends there.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int step = 0; step < 60 && !shown.getAsBoolean(); step++) {
            main.idleFor(Duration.ofMillis(100));
            // After the clock moves, the looper stays idle until the timer thread posts its
            // update, so this polls for up to 200 × 10 ms = 2 s of real time and stops as soon as
            // something is queued.
            for (int wait = 0; wait < 200 && main.isIdle(); wait++) {
                Thread.sleep(10);
            }
            // Runs what the timer thread posted, so the spans or the current page are updated
            // before the condition is checked again.
            main.idle();
        }
        // Checks once more after the loop, so running out of steps fails with the given message
        // rather than passing silently.
        assertTrue(what, shown.getAsBoolean());
    }

    /**
     * Finds the page by view id rather than by child position, so it only works while each page
     * view carries its index as its id.
     */
    private static KaraokeTextView page(ViewPager pager, int index) {
        return (KaraokeTextView) pager.findViewById(index);
    }

    /**
     * Matches only a span with exactly this colour and exactly this range; a span that covers a
     * wider or narrower range does not count. In "The cat sat.", range 4 to 8 is "cat " with its
     * trailing space, because the end is exclusive.
     */
    private static boolean coloured(KaraokeTextView page, int colour, int from, int to) {
        Spanned text = (Spanned) page.getText();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == colour && text.getSpanStart(span) == from && text.getSpanEnd(span) == to) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theStoryPlaysPageByPageWithItsWordsColouredUntilTheReaderReadsOn() throws Exception {
        ActivityController<BlobKaraokeActivity> controller = book.openBlob("b-kar", BlobKaraokeActivity.class);
        BlobKaraokeActivity story = controller.get();
        ViewPager pager = story.findViewById(R.id.blob_karaoke_pager);
        // The three pages are the two read pages and the page to read alone, which the reading
        // ends on at index 2.
        assertEquals(3, pager.getAdapter().getCount());
        KaraokeTextView first = page(pager, 0);
        assertEquals("The cat sat.", first.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom), so the
        // picture is expected above the text.
        assertNotNull("the cat above the text", first.getCompoundDrawables()[1]);

        story.findViewById(R.id.blob_btn_playpause).performClick();
        int current = story.getResources().getColor(R.color.karaoke_current);
        // From 0.5 s the second word, "cat ", is being read.
        playUntil("cat is read", () -> coloured(first, current, 4, 8));
        // Turned while reading: the retained fragment plays on, and from 2 s the second page shows.
        Fragment audio = story.getSupportFragmentManager().findFragmentByTag("karaokeFragment");
        // Recreating the activity stands for turning the device; assertSame then proves the audio
        // fragment is the same instance, so playback was not restarted from zero.
        controller.recreate();
        story = controller.get();
        assertSame(audio, story.getSupportFragmentManager().findFragmentByTag("karaokeFragment"));
        ViewPager turned = story.findViewById(R.id.blob_karaoke_pager);
        BlobAudioFragment player = (BlobAudioFragment) audio;
        playUntil("second page", () -> turned.getCurrentItem() == 1);
        // The position, read straight from the retained fragment's player, confirms that the page
        // turned because of the audio's progress.
        assertTrue(player.player.getCurrentPosition() >= 2000);
        KaraokeTextView second = page(turned, 1);
        assertEquals("Hello, world.\nBye.", second.getText().toString());
        // The second page has exactly one tappable word. Tapping it queues a fragment transaction,
        // which BlobBook.idle runs so that the "messagedialog" fragment can be found with its
        // title and message arguments.
        ClickableSpan[] links = ((Spanned) second.getText()).getSpans(0, second.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(second);
        BlobBook.idle();
        DialogFragment word = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag("messagedialog");
        assertEquals("Hello", word.getArguments().getString("title"));
        assertEquals("A word you say to greet someone", word.getArguments().getString("message"));

        // The reading ends on the page before the one to read alone.
        playUntil("page to read alone", () -> turned.getCurrentItem() == 2);
        // At the end the read-on dialog is shown and the play and restart buttons are hidden, so
        // the only way on is to read alone or close. The task "t-kar" is already recorded as
        // completed.
        assertTrue(story.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ReadOnDialogFragment);
        assertEquals(View.GONE, story.findViewById(R.id.blob_btn_playpause).getVisibility());
        assertEquals(View.GONE, story.findViewById(R.id.blob_btn_restart).getVisibility());
        assertTrue(ProgressStore.findByTask(story.navigator, "t-kar").completed);
        story.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(story.isFinishing());
        // Closing finishes the activity with RESULT_DONE.
        assertEquals(BlobActivity.RESULT_DONE, shadowOf(story).getResultCode());
    }

    @Test
    public void aStoryWhosePictureIsMissingStillPlays() throws Exception {
        // Without the picture file the first page has no top drawable, but the colouring must
        // still advance when played.
        Files.delete(new File(book.storage.getFolder(), "ch1/karaoke/img/cat.png").toPath());
        BlobKaraokeActivity story = book.openBlob("b-kar", BlobKaraokeActivity.class).get();
        KaraokeTextView first = page(story.findViewById(R.id.blob_karaoke_pager), 0);
        assertNull(first.getCompoundDrawables()[1]);

        story.findViewById(R.id.blob_btn_playpause).performClick();
        int current = story.getResources().getColor(R.color.karaoke_current);
        playUntil("cat is read", () -> coloured(first, current, 4, 8));
        // Presses play/pause a second time with no picture loaded; the test passes as long as this
        // throws nothing.
        story.findViewById(R.id.blob_btn_playpause).performClick();
    }

    @Test
    public void aStoryWithoutItsSubtitlesOpensWithNoPages() throws Exception {
        // Without its subtitle file the pager has no pages. Each button is still pressed, and none
        // may throw; close must still finish the activity.
        Files.delete(new File(book.storage.getFolder(), "ch1/karaoke/story.ssa").toPath());
        BlobKaraokeActivity story = book.openBlob("b-kar", BlobKaraokeActivity.class).get();
        assertEquals(0, ((ViewPager) story.findViewById(R.id.blob_karaoke_pager)).getAdapter().getCount());

        story.findViewById(R.id.blob_btn_playpause).performClick();
        story.findViewById(R.id.blob_btn_restart).performClick();
        story.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(story.isFinishing());
    }
}
