/*
 * Starts the launcher activity on a fresh install through Screens.startLauncher, then checks that
 * it is LoginActivity with the email and password fields visible and the sign-in button on screen.
 */
package uk.co.dalnotra.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.dalnotra.reader.ui.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void freshInstallShowsTheSignInForm() throws Exception {
        Activity activity = Screens.startLauncher();

        assertTrue(activity instanceof LoginActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
        // isShown, unlike getVisibility, also needs every ancestor to be visible, so this checks
        // that the button can really be seen.
        assertTrue(activity.findViewById(R.id.sign_in_button).isShown());
    }
}
