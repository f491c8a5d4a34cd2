package uk.co.dalnotra.reader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.b.i;
import android.support.v4.b.j;
import android.support.v4.b.k;
import android.support.v4.b.o;

import uk.co.dalnotra.reader.R;

/**
 * One-button dialog that shows a plain title and message.
 */
public final class MessageDialogFragment extends i {

    public static void showFromFragment(j iface, String title, String message) {
        showFromManager(iface.z, title, message);
    }

    public static void showFromActivity(k activity, String title, String message) {
        showFromManager(activity.b_(), title, message);
    }

    /**
     * An IllegalStateException while showing is swallowed: the dialog is simply not shown and
     * callers are not told.
     */
    public static void showFromManager(o manager, String title, String message) {
        i dfragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dfragment.e(args);
        try {
            dfragment.a(manager, "messagedialog");
        } catch (IllegalStateException e) {
            new StringBuilder().append("failed to show MessageDialogFragment (Activity has probably gone away):\n")
                .append(title).append("\n").append(message);
        }
    }

    @Override
    public final Dialog b() {
        AlertDialog.Builder db = new AlertDialog.Builder(g());

        Bundle args = this.p;
        // OK has no listener, so it only dismisses.
        db.setTitle(args.getString("title")).setMessage(args.getString("message")).setPositiveButton(R.string.dialog_ok,
                null);

        return db.create();
    }
}
