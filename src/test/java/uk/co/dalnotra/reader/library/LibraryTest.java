/*
 * Runs the library screen end to end against the server. setUp signs in, installs the Play billing
 * service with one priced SKU, grants the billing permission, mounts external storage and starts
 * the launcher. It then waits until the library lists both server books with BOOK2's price. Tests
 * change the server's catalogue, tap rows and menus, and act as the host's DownloadManager through
 * hostDownload, which fetches the queued request and broadcasts its completion. Because loading
 * and downloads run off the main thread, every check goes through waitFor, which idles the main
 * looper and polls for up to twenty seconds.
 */
package uk.co.dalnotra.reader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import stubs.billing.PlayBillingService;
import stubs.mobapi.MobApiServer;
import uk.co.dalnotra.reader.R;
import uk.co.dalnotra.reader.Screens;
import uk.co.dalnotra.reader.SignedIn;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.core.PublicationPrefs;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.database.PublicationStore.Publication;
import uk.co.dalnotra.reader.screen.BookStorage;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;
import uk.co.dalnotra.reader.ui.library.PublicationListAdapter;
import uk.co.dalnotra.reader.ui.library.PublicationLongDescriptionActivity;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * The library's jobs, run from the launcher by a signed-in user against the stand-in server (with
 * the sample books of stubs/books) and the stand-in Play billing service, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class LibraryTest {

    @Rule
    public final SignedIn user = new SignedIn();

    private Application app;
    private MobApiServer server;
    private MobApiServer.Account account;
    private PlayBillingService billing;
    private ActivityController<PublicationListActivity> screen;
    private PublicationListActivity library;

    @Before
    public void setUp() throws Exception {
        app = user.app;
        server = user.server;
        account = user.account;
        // The SKU is the purchaseId the tests give BOOK2, so its price shows on BOOK2's row.
        billing = new PlayBillingService().price("sku_book2", "£1.99");
        // The host's part: Play is installed, the manifest's permissions are granted, storage is mounted.
        billing.install(app);
        shadowOf(app).grantPermissions("com.android.vending.BILLING");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the token, LoginActivity stores the user's identifier.
        app.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("user-identifier", account.userId).commit();
        startLibrary();
    }

    @Test
    public void refreshListsTheServersBooksWithCoverTitleAndStatus() throws Exception {
        assertEquals("Book One", row("BOOK1", R.id.publication_title));
        assertEquals("Not downloaded", row("BOOK1", R.id.publication_download_status));
        assertEquals("Add", row("BOOK1", R.id.publication_button));
        assertEquals("Book Two", row("BOOK2", R.id.publication_title));
        assertEquals("Available to buy", row("BOOK2", R.id.publication_download_status));
        assertEquals("£1.99", row("BOOK2", R.id.publication_button));
        // Covers are saved as the book's code plus .png in the external files directory.
        waitFor("cover of BOOK1", () -> new File(app.getExternalFilesDir(null), "BOOK1.png").isFile());
        assertTrue(server.calls.contains("GET /mobapi/download-publication-icon/BOOK1/"));
        waitFor("cover shown", () -> ((ImageView) rowView("BOOK1").findViewById(R.id.publication_icon)).getDrawable());

        // A changed catalogue: a new book, a new title, and a newer version of an installed book.
        install("BOOK1");
        server.addBook(new MobApiServer.Book("BOOK9", "Book Nine")).free = true;
        server.addBook(new MobApiServer.Book("BOOK2", "Book Two, revised")).purchaseId = "sku_book2";
        MobApiServer.Book book1 = server.addBook(new MobApiServer.Book("BOOK1", "Book One"));
        book1.free = true;
        book1.serverVersion = 2;
        shadowOf(library).clickMenuItem(R.id.pub_list_menu_refresh);
        waitFor("BOOK9 listed", () -> publication("BOOK9"));
        waitFor("update of BOOK1", () -> shown("BOOK1").downloadStatus == 5);
        assertEquals("Update", row("BOOK1", R.id.publication_button));
        waitFor("new title", () -> shown("BOOK2").title.equals("Book Two, revised"));

        // The server stops listing a book never downloaded: it goes.
        server.addBook(new MobApiServer.Book("BOOK9", "Book Nine"));
        shadowOf(library).clickMenuItem(R.id.pub_list_menu_refresh);
        waitFor("BOOK9 gone", () -> publication("BOOK9") == null);
    }

    @Test
    public void downloadInstallsABookWhoseManifestLoads() throws Exception {
        install("BOOK1");

        // The first download records the server book's version, 1.
        assertEquals(1, publication("BOOK1").version);
        assertTrue(new File(app.getExternalFilesDir(null), "BOOK1/ch1/p1.html").isFile());
        // The downloaded archive does not survive the install; only its unpacked files remain.
        assertFalse(new File(app.getExternalFilesDir(null), "BOOK1.zip").exists());
        // Evicting the code first means the load below works from the installed files for this
        // code.
        PublicationManifest.evict("BOOK1");
        PublicationManifest manifest = PublicationManifest.load(new BookStorage(app, "BOOK1"));
        assertEquals("BOOK1", manifest.publicationCode);
        assertEquals("Book One", manifest.title);
        // Polled rather than asserted, because the sync after an install runs in the background.
        waitFor("tracking sync", () -> server.calls.contains("POST /mobapi/submit-tracking-data-2/"));

        // An update.
        MobApiServer.Book book1 = server.addBook(new MobApiServer.Book("BOOK1", "Book One"));
        book1.free = true;
        book1.serverVersion = 2;
        shadowOf(library).clickMenuItem(R.id.pub_list_menu_refresh);
        waitFor("update offered", () -> shown("BOOK1").downloadStatus == 5);
        rowView("BOOK1").findViewById(R.id.publication_button).performClick();
        waitFor("update download", () -> publication("BOOK1").downloadStatus == 6);
        // It ends while the library is paused, so its broadcast goes unheard; resuming installs it.
        screen.pause();
        hostDownload();
        screen.resume();
        waitFor("update installed", () -> publication("BOOK1").downloadStatus == 3);
        assertEquals(2, publication("BOOK1").version);
        tap("BOOK1");
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // once.
        assertEquals(ReaderActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOpensTheReaderAtItsPageOrTheLongDescription() throws Exception {
        tap("BOOK2");
        Intent description = shadowOf(library).getNextStartedActivity();
        assertEquals(PublicationLongDescriptionActivity.class.getName(), description.getComponent().getClassName());
        assertEquals("BOOK2", ((Publication) description.getSerializableExtra("pubentity")).code);
        WebView page = Robolectric.buildActivity(PublicationLongDescriptionActivity.class, description).setup().get()
                .findViewById(R.id.description_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("A sample book sold on Google Play."));

        install("BOOK1");
        // The saved page is expected to come back as the page_id extra when the book is tapped.
        new PublicationPrefs(app, "BOOK1").prefs.edit().putString("current_page", "BOOK1/ch1/p2.html").commit();
        tap("BOOK1");
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("BOOK1", reader.getStringExtra("fs_publication_code"));
        assertEquals("BOOK1/ch1/p2.html", reader.getStringExtra("page_id"));
    }

    @Test
    public void deleteRemovesTheBooksFilesAndRow() throws Exception {
        install("BOOK1");
        File folder = new File(app.getExternalFilesDir(null), "BOOK1");
        assertTrue(folder.isDirectory());
        long row = publication("BOOK1").id;

        selectAndRun("BOOK1", R.id.pub_list_context_delete);
        confirm("confirmdialog");

        assertFalse(folder.exists());
        // The refresh that follows lists it again in a new row, not downloaded.
        waitFor("BOOK1 listed again", () -> publication("BOOK1") != null && publication("BOOK1").id != row);
        assertEquals(0, publication("BOOK1").downloadStatus);
    }

    @Test
    public void forceDownloadFetchesTheBookAgain() throws Exception {
        install("BOOK1");
        // The count is captured before the action so the wait below detects exactly one new
        // request.
        int requests = downloads().getRequestCount();

        selectAndRun("BOOK1", R.id.pub_list_context_force_download);

        waitFor("second download", () -> downloads().getRequestCount() == requests + 1
                && publication("BOOK1").downloadStatus == 1);
        // hostDownload always serves the newest request, which here is the forced one.
        hostDownload();
        waitFor("installed again", () -> publication("BOOK1").downloadStatus == 3);
    }

    @Test
    public void resetAllDataGoesBackToSignIn() throws Exception {
        install("BOOK1");

        shadowOf(library).clickMenuItem(R.id.pub_list_menu_reset);
        confirm("confirmdialog");

        Intent next = shadowOf(library).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(library.isFinishing());
        // A null result, the given default, shows the auth-token key is gone.
        assertNull(app.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("auth-token", null));
        assertTrue(PublicationStore.getPublicationMap().isEmpty());
        assertFalse(new File(app.getExternalFilesDir(null), "BOOK1").exists());
    }

    @Test
    public void creditsShowTheCreditsPage() throws Exception {
        shadowOf(library).clickMenuItem(R.id.pub_list_menu_credits);
        ShadowLooper.idleMainLooper();

        DialogFragment credits = (DialogFragment) library.getSupportFragmentManager().findFragmentByTag("credits");
        WebView page = find(credits.getDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/html/credits.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void buyingFromTheUnpaidStandInEndsUnpaidAndRegistersNothing() throws Exception {
        rowView("BOOK2").findViewById(R.id.publication_button).performClick();
        billing.finishBuy(library);
        ShadowLooper.idleMainLooper();

        assertTrue(billing.calls.contains("getBuyIntent sku_book2"));
        assertEquals(13, publication("BOOK2").purchaseStatus);
        assertFalse(server.calls.contains("POST /mobapi/register-android-purchase/"));
        assertFalse(account.assigned.contains("BOOK2"));
    }

    @Test
    public void aPaidBuyIsRegisteredAndTheBookAssigned() throws Exception {
        billing.markPaid("sku_book2");
        rowView("BOOK2").findViewById(R.id.publication_button).performClick();
        billing.finishBuy(library);

        waitFor("registered", () -> publication("BOOK2").purchaseStatus == 10);
        assertTrue(server.calls.contains("POST /mobapi/register-android-purchase/"));
        assertTrue(account.assigned.contains("BOOK2"));
        // The later wait needs a get-available-publications call after this first registration
        // call. That way the listing it checks comes from a refresh made after the purchase was
        // registered.
        int registered = server.calls.indexOf("POST /mobapi/register-android-purchase/");
        shadowOf(library).clickMenuItem(R.id.pub_list_menu_refresh);
        waitFor("refreshed", () -> server.calls.lastIndexOf("POST /mobapi/get-available-publications/") > registered);
        waitFor("listed as assigned", () -> shown("BOOK2").purchaseStatus == 10);
        assertEquals("Add", row("BOOK2", R.id.publication_button));
    }

    @Test
    public void anItemAlreadyOwnedOnPlayIsRegisteredAtTheNextCheck() throws Exception {
        billing.markPaid("sku_book2");
        // BOOK2 is already marked paid in billing, so the refresh's check registers it without any
        // buy flow.
        shadowOf(library).clickMenuItem(R.id.pub_list_menu_refresh);

        waitFor("registered", () -> publication("BOOK2").purchaseStatus == 10);
        assertTrue(account.assigned.contains("BOOK2"));
    }

    /** Starts the launcher; after its splash it opens the library, which lists the server's books. */
    private void startLibrary() throws Exception {
        Activity login = Screens.startLauncher();
        // A non-null value ends waitFor, and that value, the intent itself, is returned.
        Intent next = waitFor("the library", () -> shadowOf(login).getNextStartedActivity());
        assertEquals(PublicationListActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(PublicationListActivity.class, next).setup();
        library = screen.get();
        // Comparing the adapter's count with the database's map makes sure the list shows every
        // stored publication, not part of a load.
        waitFor("the catalogue with prices", () -> position("BOOK1") >= 0 && position("BOOK2") >= 0
                && shown("BOOK2").price != null && adapter().getCount() == PublicationStore.getPublicationMap().size());
    }

    /** Taps the row's Add or Update button, then does the host's part of the download. */
    private void install(String code) throws Exception {
        int requests = downloads().getRequestCount();
        rowView(code).findViewById(R.id.publication_button).performClick();
        // Both conditions must hold, so hostDownload finds the new request only once the row's
        // status has changed to 1.
        waitFor("download of " + code, () -> downloads().getRequestCount() == requests + 1
                && publication(code).downloadStatus == 1);
        hostDownload();
        waitFor("install of " + code, () -> publication(code).downloadStatus == 3);
    }

    /**
     * The host's DownloadManager: fetches the last request's URL with its headers into its
     * destination, marks it done and announces it.
     */
    private void hostDownload() throws Exception {
        // The newest request's id is taken as count minus one, which assumes the shadow numbers
        // requests from 0 in order.
        long id = downloads().getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // The request's own headers are copied, so the server receives the fetch as the app asked
        // for it.
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        // Any response other than 200 fails the test before a file is written.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // REPLACE_EXISTING lets a second download of the same book overwrite the earlier file
            // at the same destination.
            Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the request id so the app's receiver can match it to its download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ListView list() {
        return library.findViewById(R.id.publication_list);
    }

    private PublicationListAdapter adapter() {
        return (PublicationListAdapter) list().getAdapter();
    }

    private int position(String code) {
        for (int i = 0; i < adapter().getCount(); i++) {
            if (adapter().getItem(i).code.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /** The book as the list shows it. */
    private Publication shown(String code) {
        return adapter().getItem(position(code));
    }

    /** The list's row for the book, as the list builds it. */
    private View rowView(String code) {
        // Passing no convert view builds a fresh row from the adapter's current data rather than
        // reusing what is on screen.
        return adapter().getView(position(code), null, list());
    }

    private String row(String code, int id) {
        TextView view = rowView(code).findViewById(id);
        // A hidden field reads as null, so a test can tell a hidden label from empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void tap(String code) {
        list().performItemClick(null, position(code), 0);
    }

    /** Long-press selection of the book's row, then an item of the contextual action bar. */
    private void selectAndRun(String code, int actionId) {
        // In a modal choice mode, checking an item starts the action mode. ListView has no public
        // getter for it, so it is read from the private field mChoiceActionMode.
        list().setItemChecked(position(code), true);
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(actionId, 0);
        ShadowLooper.idleMainLooper();
    }

    private void confirm(String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) library.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Publication publication(String code) {
        // Reads the database directly, unlike shown(), which reads the adapter. Tests use it for
        // state the list may not show yet.
        return PublicationStore.getPublicationByCode(code);
    }

    /**
     * Same depth-first search as DevBook.find: the parent is checked before its children, and the
     * result is null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the value is there (not null, not false); background tasks run meanwhile. */
    private static <T> T waitFor(String what, Callable<T> value) throws Exception {
        // Returns any non-null value except Boolean.FALSE. Boolean.TRUE or an object ends the
        // wait, while false or null keeps polling. The 20 ms sleep between checks gives background
        // threads time to run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            // The deadline is checked only after a check has failed, so a value that appears at
            // the deadline is still returned.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
