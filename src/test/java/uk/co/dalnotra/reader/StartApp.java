/*
 * Starts the app's first screen once so that a person can look at it, checking nothing. It runs a
 * MobApiServer over stubs/books, opens the launcher through Screens, prints the screen's class
 * name and its visible texts, and saves a PNG of the window. NATIVE graphics mode is what lets
 * Screens.screenshot draw real pixels.
 */
package uk.co.dalnotra.reader;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.mobapi.MobApiServer;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the stand-in server, then the
 * app's launcher activity under Robolectric, prints the texts that the screen shows and writes a
 * picture of the window to target/start.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MobApiServer server = new MobApiServer(new File("stubs/books"));
        Activity activity = Screens.startLauncher();
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        // user.dir is the working directory, which under Maven is the project folder, so the
        // picture goes to its target folder.
        String png = System.getProperty("user.dir") + "/target/start.png";
        Screens.screenshot(activity, png);
        System.out.println("Picture of the window: " + png);
        server.stop();
    }
}
