/*
 * Holds a static helper that asks the system InputMethodManager to close the soft keyboard for the
 * window a given view belongs to.
 */
package uk.co.dalnotra.reader.screen;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ViewHelper {

    /**
     * Hides the soft keyboard shown for the window the view is attached to.
     */
    public static void hideKeyboard(final View view) {
        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token names the view's window, and flags 0 asks for no extra hide options.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
