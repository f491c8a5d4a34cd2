/*
 * Gives a test the app already signed in. before resets the app's static database and manifest
 * caches, starts a MobApiServer over stubs/books on a free port, adds an account, and writes that
 * account's token and the server's address into the app's "reader" preferences; after stops the
 * server. The static helpers put a book into the library as though it had been downloaded.
 * Subclasses extend before and after, calling super.before first and super.after once their own
 * waiting is done.
 */
package uk.co.dalnotra.reader;

import android.app.Application;
import android.content.Context;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.mobapi.MobApiServer;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.DatabaseProvider;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.screen.BookStorage;

/**
 * A test rule: the app with empty stores and a user signed in to the stand-in server (with the
 * sample books of stubs/books), which is stopped after the test. Also installs a downloaded book.
 */
public class SignedIn extends ExternalResource {

    public Application app;
    public MobApiServer server;
    public MobApiServer.Account account;

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its database helper and manifests in static fields.
        DatabaseProvider.resetDatabase(app);
        PublicationManifest.clearCache();
        // On a free port, which the app's server setting then names, so that other test runs may hold PORT.
        server = new MobApiServer(new File("stubs/books"), 0);
        account = server.addAccount("reader@example.com", "secret");
        // Signed in, as LoginActivity stores a sign-in.
        app.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", account.token)
                .putString("mobapi-endpoint", "http://localhost:" + server.port() + "/mobapi/").commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Adds a downloaded book's library record; its files go in the folder of the storage returned. */
    public static BookStorage addDownloadedBook(Context context, String code, String title, String subtitle) {
        // Only the code, title and subtitle vary; every other value passed to the constructor is
        // the same for each book added this way.
        PublicationStore.insertPublication(new PublicationStore.Publication(0, code, title, subtitle, null, 1, 1, 0, 3,
                0, 0, null, null, 10, null, 0, 0, 0, title, 0, false, 0));
        return new BookStorage(context, code);
    }

    /** Writes a file of the book, at a path relative to its folder. */
    public static void writeBookFile(BookStorage storage, String path, String text) throws IOException {
        File file = new File(storage.getFolder(), path);
        // mkdirs creates any missing folders for a nested path such as "ch1/p1.html"; its result
        // is ignored, so a folder that already exists does no harm.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
