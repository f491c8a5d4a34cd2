/*
 * Shows a dialog with an inflated read-on layout, a title and one OK button; newInstance only
 * constructs the fragment, and the dialog is built anew each time onCreateDialog runs, so no state
 * is kept in fields.
 */
package uk.co.dalnotra.reader.ui.blob.karaoke;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import uk.co.dalnotra.reader.R;

/**
 * Simple dialog fragment telling the user to read on.
 */
public final class ReadOnDialogFragment extends DialogFragment {
    public static ReadOnDialogFragment newInstance() {
        return new ReadOnDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inflater.inflate(R.layout.blob_karaoke_read_on_fragment, null));
        builder.setTitle(R.string.now_read_on);
        // With a null listener the button only does the dialog's default dismiss.
        builder.setPositiveButton(R.string.dialog_ok, null);
        return builder.create();
    }
}
