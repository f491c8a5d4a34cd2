/*
 * Sets up blob tests on top of SignedIn: it clears the shared audio player, makes Robolectric's
 * MediaPlayer report one fixed length for every source, and installs BOOK3 by adding its library
 * record and copying its files. Tests then open the reader, follow a blob link, start whichever
 * activity the reader asked for, and pass results back up the chain of activities. Waits for the
 * app's background executor and AsyncTask's serial executor let syncs and queries finish before
 * checks are made. after waits for outstanding syncs before the server stops.
 */
package uk.co.dalnotra.reader.blob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import uk.co.dalnotra.reader.SignedIn;
import uk.co.dalnotra.reader.audio.AudioPlayer;
import uk.co.dalnotra.reader.mobapi.BackgroundExecutor;
import uk.co.dalnotra.reader.screen.BookStorage;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * A test rule: the sample book stubs/books/BOOK3 (one blob of each kind), installed as the library
 * leaves a downloaded book, read by a signed-in user from the reader; the stand-in server takes the syncs.
 */
final class BlobBook extends SignedIn {

    static final String CODE = "BOOK3";
    /** The length every media source reports (the story is read aloud for 4 s). */
    static final int MEDIA_MS = 4000;

    /**
     * Set in before to the book's folder, into which the sample files are copied.
     */
    BookStorage storage;
    /**
     * Stays null until openReader runs; openBlob opens it on first use, so all the blobs in one
     * test share one reader.
     */
    ReaderActivity reader;

    @Override
    protected void before() throws Throwable {
        super.before();
        // The app keeps its player in a static field.
        AudioPlayer.instance = null;
        // Robolectric's MediaPlayer plays whatever it is given for this long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        // Downloaded and unpacked: the book's folder in storage and its library record.
        storage = addDownloadedBook(app, CODE, "Book Three", "Exercises");
        copy(Paths.get("stubs/books", CODE), storage.getFolder().toPath());
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk gives the source folder first, whose relative path is empty and so
                // maps to the target folder itself; for example stubs/books/BOOK3/ch1/quiz.html
                // becomes ch1/quiz.html inside the book's folder, and each folder is created
                // before its files.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Opens the book in the reader. */
    ReaderActivity openReader() {
        // The extra tells ReaderActivity which library book to open.
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", CODE);
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        idle();
        return reader;
    }

    /** Follows a page's bear://id link to a blob, then starts the screen the reader asked for. */
    <T extends Activity> ActivityController<T> openBlob(String blobId, Class<T> expected) {
        if (reader == null) {
            openReader();
        }
        reader.onLinkFollowed(blobId);
        return startNext(reader, expected);
    }

    /** Starts the activity that the given one started for a result, as the system would. */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> expected) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // A missing start or a different class fails with what actually started, so a wrong route
        // shows up in the message.
        if (started == null || !expected.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got "
                    + (started == null ? "nothing" : started.intent.getComponent()));
        }
        // setup takes the new activity through its lifecycle to visible; the controller is
        // returned so tests can drive later lifecycle steps.
        ActivityController<T> controller = Robolectric.buildActivity(expected, started.intent).setup();
        idle();
        return controller;
    }

    /** Hands a finished blob's result back to the activity that started it. */
    static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        // The child's own intent is passed because receiveResult finds the request code by
        // matching it against the intents the parent started for a result.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Runs what the main thread has queued. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the syncs the stores started, then for their replies on the main thread. */
    static void waitForSync() throws Exception {
        ((ExecutorService) BackgroundExecutor.getExecutor()).submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Idling then delivers the replies the finished work posted to the main thread.
        idle();
    }

    /** Waits for the work handed to AsyncTask's serial executor, then for its replies on the main thread. */
    static void waitForAsyncTasks() throws Exception {
        // execute runs on AsyncTask's serial executor, so this empty task starts only after the
        // tasks queued before it; get gives up after 20 s with a TimeoutException.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute().get(20, TimeUnit.SECONDS);
        idle();
    }

    @Override
    protected void after() {
        try {
            // Lets syncs started during the test reach the server while it is still running; a
            // failed wait becomes an AssertionError, so the rule fails the test.
            waitForSync();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The server stops only after that wait.
        super.after();
        // Cleared again so a player left by this test is not found by the next one.
        AudioPlayer.instance = null;
    }
}
