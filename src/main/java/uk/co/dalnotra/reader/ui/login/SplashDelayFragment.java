/*
 * Runs a fixed two-second splash delay in a retained headless fragment so it survives activity
 * recreation. Phase moves from WAITING to DELAYING when `LoginActivity` starts the task. It
 * becomes DELAY_DONE when the task ends and NOTIFIED once the listener is told. The
 * `onActivityCreated` and `onResume` hooks retry notification, so a delay that ends while detached
 * is reported later.
 */
package uk.co.dalnotra.reader.ui.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class SplashDelayFragment extends Fragment {

    public static final String TAG = "splashDelayTask";

    static final class SplashPhase {
        public static final int WAITING = 1;
        public static final int DELAYING = 2;
        public static final int DELAY_DONE = 3;
        public static final int NOTIFIED = 4;
    }
    /**
     * Package-private so `LoginActivity` can check for WAITING and move it to DELAYING.
     */
    int phase = SplashPhase.WAITING;

    public interface SplashListener {
        void onSplashFinished();
    }

    /**
     * Does nothing unless isAdded() holds and the activity is a SplashListener. A finished delay then
     * waits for onActivityCreated() or onResume().
     */
    private void notifyIfReady(Activity activity) {
        if (isAdded() && activity instanceof SplashListener) {
            SplashListener callback = (SplashListener) activity;
            if (phase == SplashPhase.DELAY_DONE) {
                // The phase becomes NOTIFIED before the callback runs, so a repeated lifecycle
                // call cannot report the end twice.
                phase = SplashPhase.NOTIFIED;
                callback.onSplashFinished();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        notifyIfReady(getActivity());
    }

    @Override
    public final void onResume() {
        super.onResume();
        notifyIfReady(getActivity());
    }

    public final class DelayTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected final Void doInBackground(Void... voids) {
            try {
                // If interrupted, the stack trace is printed and the delay ends early, but
                // `onPostExecute` still runs.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void nothing) {
            // The phase check makes only a task started from DELAYING advance the phase.
            if (phase == SplashPhase.DELAYING) {
                phase = SplashPhase.DELAY_DONE;
                notifyIfReady(getActivity());
            }
        }
    }

}
