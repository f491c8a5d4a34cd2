/*
 * WebView for publication pages that serves two resources itself, routes custom link schemes, and
 * tunes its settings and the soft keyboard. shouldInterceptRequest replaces the default grade
 * stylesheet with the publication's grade styles and polar.js with the app asset.
 * shouldOverrideUrlLoading sends bear links to the listener, bearfile links to an external viewer,
 * web links to a browser or custom tab, and mailto links to an email client. From construction
 * until destroy() the view listens to the "reader" preferences and swaps the grade stylesheet
 * through JavaScript when grade-offset changes; the destroyed flag turns loadUrl into a no-op
 * after destroy.
 */
package uk.co.dalnotra.reader.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import uk.co.dalnotra.reader.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.dalnotra.reader.core.GradeOffset;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.navigation.DefaultOptions;
import uk.co.dalnotra.reader.navigation.Options;
import uk.co.dalnotra.reader.screen.BookStorage;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.MimeTypes;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

public class BearWebView extends WebView implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Options options = new DefaultOptions();
    /**
     * The $ is replaced with the clamped grade offset, so an offset of 2 points the element with
     * id grizzly-grade at ../assets/grade_offset2.css.
     */
    private static String gradeOffsetUrlTemplate = "javascript:document.getElementById('grizzly-grade')."
            + "setAttribute('href', '../assets/grade_offset$.css')";
    /**
     * When null, bear links are still consumed but go nowhere.
     */
    private LinkFollowedListener linkListener = null;
    private boolean destroyed = false;

    public BearWebView(Context context) {
        super(context);
        setupWebView();
    }

    public BearWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    /**
     * Both constructors call this, so every instance gets the same clients and settings.
     */
    private void setupWebView() {
        setWebChromeClient(new WebChromeClient() {
            // Returning true marks console messages as handled, so page console output is dropped.
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }
        });

        // These URLs are resolved once here, and requests are matched against them by exact string
        // equality.
        BookStorage bs = DeviceInfo.getPublicationHost(getContext()).getPublication();
        final String gradeDefaultUrl = bs.getUri("assets/grade_default.css");
        final String polarUrl = bs.getUri("../js/polar.js");

        WebViewClient client = new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;
                if (url.equals(gradeDefaultUrl)) {
                    InputStream stream = DeviceInfo.getPublicationHost(getContext()).getPublication().openGradeStyles();
                    response = new WebResourceResponse("text/css", "utf-8", stream);
                } else if (url.equals(polarUrl)) {
                    InputStream stream = null;
                    try {
                        // If the asset can't be opened, the page gets an empty script instead of a
                        // failed request.
                        stream = getContext().getAssets().open("js/polar.js");
                    } catch (IOException e) {
                        stream = new ByteArrayInputStream(new byte[0]);
                    }
                    response = new WebResourceResponse("text/javascript", "utf-8", stream);
                }
                // Returning null for every other URL lets the WebView load it normally.
                return response;
            }

            // Returning true stops the WebView from navigating; each handled scheme returns true
            // even when no app can open the link.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                Uri uri = Uri.parse(url);
                if (uri.getScheme().equals("bear")) {
                    String part = uri.getSchemeSpecificPart();
                    part = part.substring(2);
                    if (linkListener != null) {
                        linkListener.onLinkFollowed(part);
                    }
                    ret = true;
                } else if (uri.getScheme().equals("bearfile")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String part = uri.getSchemeSpecificPart();
                    part = part.substring(2);
                    ret = true;

                    final String fileUri = DeviceInfo.getPublicationHost(getContext()).getPublication().getUri(part);
                    Uri file = Uri.parse(fileUri);

                    final int start = part.lastIndexOf("/");
                    final int dot = part.lastIndexOf(".");
                    // The dot must follow at least one name character and precede at least one:
                    // media/clip.mp4 gives start 5, dot 10 and extension mp4, whereas .hidden,
                    // name. and a.b/file get no type.
                    if (dot > start + 1 && dot < part.length() - 1) {
                        final String extension = part.substring(dot + 1);
                        final String mediaType = MimeTypes.getMimeType(extension);
                        if (mediaType != null) {
                            intent.setDataAndType(file, mediaType);
                        } else {
                            intent.setData(file);
                        }
                    } else {
                        intent.setData(file);
                    }

                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getContext(), R.string.no_external_reader_message, Toast.LENGTH_LONG).show();
                    }
                } else if (uri.getScheme().equals("http") || uri.getScheme().equals("https")
                        || uri.getScheme().equals("ctab-http") || uri.getScheme().equals("ctab-https")) {
                    ret = true;
                    boolean chrome_custom_tab = false;
                    if (uri.getScheme().equals("ctab-http") || uri.getScheme().equals("ctab-https")) {
                        chrome_custom_tab = true;
                        uri = Uri.parse(url.substring(5));
                    }

                    try {
                        // Custom tabs are used only for ctab links on API 15 and up; every other
                        // web link becomes a plain ACTION_VIEW intent.
                        if (chrome_custom_tab && Build.VERSION.SDK_INT >= 15) {
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            Context context = getContext();

                            final int color = ContextCompat.getColor(context, R.color.custom_toolbar);

                            builder.setToolbarColor(color);
                            builder.build().launchUrl(context, uri);
                        } else {
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    } catch (ActivityNotFoundException e) {
                        // With no app to handle the link, nothing happens and no message is shown.
                        ;
                    }
                } else if (uri.getScheme().equals("mailto")) {
                    ret = true;
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getContext(), R.string.no_external_email_client_message, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // Any other scheme is loaded by the WebView itself.
                    ret = false;
                }
                return ret;
            }
        };

        setWebViewClient(client);

        WebSettings settings = getSettings();
        // The layout editor preview skips these settings and the preference listener.
        if (!isInEditMode()) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= 16) {
                settings.setAllowFileAccessFromFileURLs(true);
            }
            settings.setTextZoom(100);

            if (GradeOffset.consumeChanged()) {
                // clearCache(true) also deletes disk-cached files, so resources are fetched again
                // after GradeOffset.consumeChanged reports a change.
                clearCache(true);
            }

            SharedPreferences prefs = getContext().getSharedPreferences("reader", Context.MODE_PRIVATE);
            // Paired with the unregister in destroy(), which uses the same preferences file name.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Fires a non-bubbling, non-cancelable DOM event on document, so a type of pause dispatches
     * bear-pause. It goes through loadUrl, so it is dropped after destroy().
     */
    public final void dispatchBearEvent(String type) {
        loadUrl("javascript:var _evt=document.createEvent('Event');"
                + "_evt.initEvent('bear-" + type + "',false,false);"
                + "document.dispatchEvent(_evt)");
    }

    @Override
    public void destroy() {
        // Unregisters first so a later preference change cannot reach loadUrl, then sets destroyed
        // so any other later loadUrl call is ignored.
        SharedPreferences prefs = getContext().getSharedPreferences("reader", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        destroyed = true;
        super.destroy();
    }

    @Override
    public void loadUrl(String url) {
        if (!destroyed) {
            super.loadUrl(url);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return super.onCheckIsTextEditor();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection ic = super.onCreateInputConnection(editorInfo);

        // Numeric fields also get the signed and decimal flags, so the keyboard offers a minus
        // sign and a decimal point.
        if ((editorInfo.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            editorInfo.inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        // Single-line text fields get a plain keyboard without suggestions or auto-capitalisation
        if ((editorInfo.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                // Applied only when the publication manifest turns keyboard prompts off.
                if (!PublicationManifest.forContext(getContext()).showKeyboardPrompts) {
                    editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    editorInfo.inputType &= ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                            | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                            | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    // A variation is one value inside TYPE_MASK_VARIATION rather than a set of
                    // independent flags, so the old value is cleared before visible-password is
                    // OR-ed in.
                    editorInfo.inputType &= ~InputType.TYPE_MASK_VARIATION;
                    editorInfo.inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                }
            }
        }

        return ic;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Other keys are ignored; the new offset is clamped by ReaderPrefs.clampGradeOffset before
        // it goes into the stylesheet URL.
        if ("grade-offset".equals(key)) {
            loadUrl(gradeOffsetUrlTemplate.replace("$", "" + ReaderPrefs.clampGradeOffset(pref, getContext())));
        }
    }

    /**
     * Replaces any previous listener; passing null stops delivery.
     */
    public void setOnBearLinkFollowedListener(LinkFollowedListener lsnr) {
        this.linkListener = lsnr;
    }

    public interface LinkFollowedListener {
        public void onLinkFollowed(String target);
    }
}
