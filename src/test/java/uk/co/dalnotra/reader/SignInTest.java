/*
 * Tests the sign-in flows end to end against a MobApiServer that is started fresh for every test:
 * a good sign-in, a refused one, an empty server reply, and the registration and
 * forgotten-password web pages. Each test presses the real buttons of the launcher screen, then
 * idles the main looper until the background request's result has arrived. The web pages are
 * handled by show, which fetches each page itself and calls the screen's WebViewClient and
 * JavaScript bridge the way a WebView would, because Robolectric's WebView fetches and runs
 * nothing. stopServer frees the server's port before the next test starts another server.
 */
package uk.co.dalnotra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import stubs.mobapi.MobApiServer;
import uk.co.dalnotra.reader.mobapi.background.SyncAccountHelper;
import uk.co.dalnotra.reader.ui.kodiak.ForgotPasswordActivity;
import uk.co.dalnotra.reader.ui.kodiak.RegisterActivity;
import uk.co.dalnotra.reader.ui.library.PublicationListActivity;

/** Issue 3: sign-in, its rejection, registration and an account page, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Each test gets its own new folder, so a server never sees another test's files; JUnit
     * deletes the folder after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MobApiServer server;

    @Before
    public void startServer() throws Exception {
        // Runs before each test, so every test talks to a server created for it alone.
        server = new MobApiServer(folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInStoresTheTokenMakesTheSyncAccountAndOpensTheLibrary() throws Exception {
        // The returned account carries the token and user id the app must store once the server
        // accepts these credentials.
        MobApiServer.Account ann = server.addAccount("ann@example.com", "secret");
        final Activity login = Screens.startLauncher();
        type(login, R.id.email, "ann@example.com");
        type(login, R.id.password, "secret");
        login.findViewById(R.id.sign_in_button).performClick();
        // The request runs off the main thread, and LoginActivity finishing is the sign of
        // success; waitFor keeps idling the looper so the result callback gets to run.
        waitFor(login::isFinishing);

        SharedPreferences prefs = login.getSharedPreferences("reader", Activity.MODE_PRIVATE);
        assertEquals(ann.token, prefs.getString("auth-token", null));
        assertEquals(ann.userId, prefs.getString("user-identifier", null));
        Account sync = SyncAccountHelper.findSyncAccount(login);
        // The account that SyncAccountHelper finds must be set to sync automatically for the
        // StubProvider authority, or background syncs would not start on their own.
        assertTrue(ContentResolver.getSyncAutomatically(sync, login.getString(R.string.stub_provider_authority)));
        // getNextStartedActivity returns the intent that LoginActivity started after the sign-in
        // succeeded.
        assertEquals(PublicationListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRejectedSignInShowsTheServersMessageAndEnablesTheFormAgain() throws Exception {
        // The account's password is "secret", so the "wrong" password typed below is refused by
        // the server.
        server.addAccount("ann@example.com", "secret");
        final FragmentActivity login = (FragmentActivity) Screens.startLauncher();
        type(login, R.id.email, "ann@example.com");
        login.findViewById(R.id.sign_in_button).performClick();
        // With the password field empty the form is refused before any request is made, and the
        // field shows the required-field error.
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError().toString());

        type(login, R.id.password, "wrong");
        login.findViewById(R.id.sign_in_button).performClick();
        // The failure appears as a dialog fragment tagged "messagedialog"; waiting for it also
        // waits for the request to finish.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("messagedialog") != null);

        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("messagedialog");
        // The title and message are read from the dialog's visible text views through
        // Screens.texts.
        assertTrue(Screens.texts(dialog.getDialog().getWindow().getDecorView()).containsAll(
                Arrays.asList("Unable to Sign In", "Wrong email or password")));
        // After a refusal the button must be enabled again and no token stored, so the user can
        // retry with nothing half signed in.
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
        assertNull(login.getSharedPreferences("reader", Activity.MODE_PRIVATE).getString("auth-token", null));
    }

    @Test
    public void aSignInAnsweredWithAnEmptyBodyIsAnUnknownResponse() throws Exception {
        // A server at the app's address that answers every call with an empty body.
        server.stop();
        // This server binds MobApiServer.PORT, which is why the regular server is stopped first; a
        // length of -1 sends the 200 status with no body at all.
        HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", MobApiServer.PORT), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            final FragmentActivity login = (FragmentActivity) Screens.startLauncher();
            type(login, R.id.email, "ann@example.com");
            type(login, R.id.password, "secret");
            login.findViewById(R.id.sign_in_button).performClick();
            waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("messagedialog") != null);

            DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("messagedialog");
            // An empty body is neither an acceptance nor a refusal, so the dialog must show the
            // app's error_unknown_response text.
            assertTrue(Screens.texts(dialog.getDialog().getWindow().getDecorView()).contains(login.getString(R.string.error_unknown_response)));
        } finally {
            // Frees the port and then starts a new MobApiServer, so stopServer has a running
            // server to stop even when the test fails.
            empty.stop(0);
            server = new MobApiServer(folder.getRoot());
        }
    }

    @Test
    public void aRegistrationResultKeepsTheCharactersItsLinkEncodes() throws Exception {
        Activity login = Screens.startLauncher();
        login.findViewById(R.id.register_button).performClick();
        // The register button starts RegisterActivity for a result; Robolectric only records that
        // start, so the test builds the activity from the recorded intent.
        Activity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        WebView web = register.findViewById(R.id.kodiak_webview);
        // The values are percent-encoded: a%2Bb%26c decodes to a+b&c and x%25y to x%y. Each
        // parameter must be decoded only after splitting at &, or the encoded & would cut the
        // token short; the expected values also show that a plus sign is kept rather than read as
        // a space.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "kodiak:register?token=a%2Bb%26c&user=x%25y");

        assertTrue(register.isFinishing());
        assertEquals("a+b&c", shadowOf(register).getResultIntent().getStringExtra("uk.co.dalnotra.reader.token"));
        assertEquals("x%y", shadowOf(register).getResultIntent().getStringExtra("uk.co.dalnotra.reader.user_identifier"));
    }

    @Test
    public void theRegistrationResultSignsIn() throws Exception {
        Activity login = Screens.startLauncher();
        login.findViewById(R.id.register_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        Activity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
        // The URL RegisterActivity asked its WebView to load; show fetches it from the server,
        // first as a plain GET and then again posting the form.
        String url = shadowOf((WebView) register.findViewById(R.id.kodiak_webview)).getLastLoadedUrl();
        show(register, url, null);
        // Posting the form makes the server register the account; the page then moves on to a
        // kodiak: link, which finishes the activity with the new account's values.
        show(register, url, "email=bob%40example.com&password=pw");
        assertTrue(register.isFinishing());

        // Hands the register result back to LoginActivity as the system would; LoginActivity must
        // then store that token and user id and open the library, with no further request from the
        // test.
        shadowOf(login).receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        // server.account looks up the account the registration created, so its token is the one
        // the app should now hold.
        MobApiServer.Account bob = server.account("bob@example.com");
        SharedPreferences prefs = login.getSharedPreferences("reader", Activity.MODE_PRIVATE);
        assertEquals(bob.token, prefs.getString("auth-token", null));
        assertEquals(bob.userId, prefs.getString("user-identifier", null));
        assertEquals(PublicationListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordEndsOnItsDoneLink() throws Exception {
        Activity login = Screens.startLauncher();
        login.findViewById(R.id.forgot_button).performClick();
        // The forgot button likewise starts ForgotPasswordActivity for a result, which the test
        // builds from the recorded intent.
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        String url = shadowOf((WebView) forgot.findViewById(R.id.kodiak_webview)).getLastLoadedUrl();
        show(forgot, url, null);
        // Posting the email brings the page to its done link, which must finish the screen with
        // RESULT_OK and the "Email sent" toast.
        show(forgot, url, "email=ann%40example.com");

        assertTrue(forgot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        assertEquals("Email sent", ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps 20 ms to give background threads time, then runs what they posted to
        // the main looper; the assertion fails the test once 10000 ms have passed without the
        // condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Does the WebView's part for one page: fetches it (posting the form when given), tells the page's
     * form id to the activity's bridge once loaded, and follows the kodiak: link the page goes on to.
     * An unexpected form id ends in the activity's error dialog.
     */
    private static void show(Activity kodiak, String url, String form) throws Exception {
        WebView web = (WebView) kodiak.findViewById(R.id.kodiak_webview);
        // A real HTTP request goes to the URL the activity loaded; setDoOutput turns it into a
        // POST, which then carries the UTF-8 form body.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body as a single token.
        String page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Reports that the page has finished loading, as the WebView would, before the page's form
        // id is passed on.
        client.onPageFinished(web, url);
        // The page sets window.mobileFormId="..." in a script, so the id is read from the HTML
        // text; a page without it sends "undefined", the value script would give for an unset
        // variable.
        Matcher id = Pattern.compile("window\\.mobileFormId=\"([^\"]*)\"").matcher(page);
        Object bridge = shadowOf(web).getJavascriptInterface("formIdentifier");
        Method didLoadForm = bridge.getClass().getMethod("didLoadForm", String.class);
        // setAccessible lets reflection call the method even when the bridge class is not public.
        didLoadForm.setAccessible(true);
        didLoadForm.invoke(bridge, id.find() ? id.group(1) : "undefined");
        ShadowLooper.idleMainLooper();
        // A form id the activity does not expect would have opened the "kodiakerrordialog"
        // fragment, so its absence shows that the page was accepted.
        assertNull("error dialog", ((FragmentActivity) kodiak).getSupportFragmentManager().findFragmentByTag("kodiakerrordialog"));
        // The page's onward move is its location="..." assignment; passing it to
        // shouldOverrideUrlLoading lets the activity act on the kodiak: link that ends the flow.
        Matcher link = Pattern.compile("location=\"([^\"]*)\"").matcher(page);
        if (link.find()) {
            client.shouldOverrideUrlLoading(web, link.group(1));
            ShadowLooper.idleMainLooper();
        }
    }
}
