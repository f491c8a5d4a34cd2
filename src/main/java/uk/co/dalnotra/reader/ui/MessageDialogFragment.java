/*
 * Shows a one-button message dialog. The static helpers store title and message as fragment
 * arguments, which onCreateDialog reads back, so the text survives the fragment being recreated.
 */
package uk.co.dalnotra.reader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.co.dalnotra.reader.R;

public final class MessageDialogFragment extends DialogFragment {

    public static void showFromFragment(Fragment fragment, String title, String message) {
        showFromManager(fragment.getFragmentManager(), title, message);
    }

    public static void showFromActivity(FragmentActivity activity, String title, String message) {
        showFromManager(activity.getSupportFragmentManager(), title, message);
    }

    public static void showFromManager(FragmentManager manager, String title, String message) {
        DialogFragment dfragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dfragment.setArguments(args);
        // show throws IllegalStateException when the manager can no longer commit, such as after
        // its state is saved; the exception is swallowed and no dialog appears.
        try {
            dfragment.show(manager, "messagedialog");
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());

        Bundle args = this.getArguments();
        // OK has no listener, so pressing it only dismisses the dialog.
        db.setTitle(args.getString("title")).setMessage(args.getString("message")).setPositiveButton(R.string.dialog_ok,
                null);

        return db.create();
    }
}
