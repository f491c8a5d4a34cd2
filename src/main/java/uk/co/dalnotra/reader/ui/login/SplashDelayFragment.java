package uk.co.dalnotra.reader.ui.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.b.j;

/**
 * Keeps the splash timer's progress separate from the activity, reporting once when the delay has
 * passed.
 */
public final class SplashDelayFragment extends j {

    public static final String TAG = "splashDelayTask";

    /**
     * Phases run WAITING → DELAYING → DELAY_DONE → NOTIFIED.
     */
    static final class SplashPhase {
        public static final int WAITING = 1;
        public static final int DELAYING = 2;
        public static final int DELAY_DONE = 3;
        public static final int NOTIFIED = 4;
    }
    int phase = SplashPhase.WAITING;

    public interface SplashListener {
        void onSplashFinished();
    }

    /**
     * Does nothing unless i() holds and the activity is a SplashListener. A finished delay then
     * waits for c() or q().
     */
    private void notifyIfReady(Activity activity) {
        if (i() && activity instanceof SplashListener) {
            SplashListener callback = (SplashListener) activity;
            if (phase == SplashPhase.DELAY_DONE) {
                // The phase is set before calling back, so the listener fires at most once.
                phase = SplashPhase.NOTIFIED;
                callback.onSplashFinished();
            }
        }
    }

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        J = true;
    }

    @Override
    public final void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        notifyIfReady(g());
    }

    @Override
    public final void q() {
        super.q();
        notifyIfReady(g());
    }

    public final class DelayTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected final Void doInBackground(Void... voids) {
            try {
                // Fixed 2000 ms (2 s) wait. An interruption ends it early and the splash still
                // finishes.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void nothing) {
            // Only a running delay advances, so a stale task cannot move a later phase backwards.
            if (phase == SplashPhase.DELAYING) {
                phase = SplashPhase.DELAY_DONE;
                notifyIfReady(g());
            }
        }
    }

}
