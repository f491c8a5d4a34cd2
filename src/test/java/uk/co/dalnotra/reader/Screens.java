/*
 * Lets tests start the app from its real entry point and then inspect what it shows. startLauncher
 * gives the other tests a running first screen, texts reads back the text of any screen or dialog,
 * and screenshot saves the window as an image. None of the helpers keeps state, so they can be
 * called in any order, though a picture has its real size only once the window has been laid out.
 */
package uk.co.dalnotra.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: start the launcher as the host does, read what a screen shows, take its picture. */
public final class Screens {

    private Screens() {
    }

    /** Starts the activity that the manifest names as MAIN/LAUNCHER, with the launcher's intent. */
    public static Activity startLauncher() throws ClassNotFoundException {
        // Limiting the intent to this package keeps resolution to the app's own manifest entries;
        // the explicit class name set below makes the built activity receive the intent a launcher
        // would send.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // Loading the class from the resolved name lets the manifest, not the test, decide which
        // activity is the launcher; asSubclass throws ClassCastException if that entry is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // setup has already taken the activity through its lifecycle to visible; idling then runs
        // the messages posted during that work, so callers see the settled first screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The texts (and hints of empty fields) of the visible text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is invisible or gone is skipped together with all its children, so text
        // inside a hidden container is never collected, even when its own views are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Example: an empty field with hint "Email" adds "Email"; once "a@b" is typed it adds
            // "a@b" instead; an empty field with no hint adds nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.add(shown.toString());
            }
        }
        // Children are visited in index order right after their parent, which gives depth-first
        // layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics mode). */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a width or height of 0, so a window not yet laid out still gets
        // a 1 by 1 bitmap instead of failing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
