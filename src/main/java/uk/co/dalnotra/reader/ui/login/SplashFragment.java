/*
 * Inflates the splash layout that `LoginActivity` shows for a logged-in user; it holds no state or
 * logic.
 */
package uk.co.dalnotra.reader.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.dalnotra.reader.R;

public final class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_splash_screen_fragment, container, false);
    }
}
