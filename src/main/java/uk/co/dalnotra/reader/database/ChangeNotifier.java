/*
 * Keeps the Loaders watching one Database in a set and, when its runnable is posted to the
 * main-thread handler, calls onContentChanged on each; Database posts that runnable after writes,
 * and DatabaseLoader adds and removes itself.
 */
package uk.co.dalnotra.reader.database;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import java.util.HashSet;
import java.util.Set;

public final class ChangeNotifier {
     Runnable notifyRunnable = new Runnable() {
        @Override
        public final void run() {
            for (Loader listener : listeners) {
                listener.onContentChanged();
            }
        }
    };
     final Set<Loader> listeners = new HashSet<>();
     Handler handler = new Handler(Looper.getMainLooper());

    ChangeNotifier() {}

    public final void addListener(Loader listener) {
        listeners.add(listener);
    }

    public final void removeListener(Loader listener) {
        listeners.remove(listener);
    }
}
