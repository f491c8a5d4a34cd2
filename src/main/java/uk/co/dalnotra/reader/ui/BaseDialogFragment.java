/*
 * DialogBuilder fills an arguments Bundle and installs it on the target fragment in show.
 * onCreateDialog then turns those arguments into an AlertDialog, and getExtras returns the bundle
 * given to setExtras.
 */
package uk.co.dalnotra.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.co.dalnotra.reader.R;

/**
 * Confirm dialog with OK and Cancel; subclasses act in onConfirmed. onCreateDialog builds it from the keys
 * title, message, message-str, icon, action and extra.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Fluent builder: each setter writes into extras and returns the same builder, which targets
     * the one fragment passed to newBuilder.
     */
    public static final class DialogBuilder {

        /**
         * Public, so callers can also put keys such as message or icon that have no setter.
         */
        public Bundle extras = new Bundle();
        private BaseDialogFragment owner;

        private DialogBuilder(BaseDialogFragment owner) {
            this.owner = owner;
        }

        public final DialogBuilder setTitleResId(int resId) {
            extras.putInt("title", resId);
            return this;
        }

        public final DialogBuilder setExtras(Bundle bundle) {
            extras.putBundle("extra", bundle);
            return this;
        }

        /**
         * Arguments are set just before showing because onCreateDialog reads them; the fragment is
         * added under the tag confirmdialog.
         */
        public final void show(FragmentActivity activity) {
            FragmentManager manager = activity.getSupportFragmentManager();
            owner.setArguments(extras);
            owner.show(manager, "confirmdialog");
        }
    }

    public static DialogBuilder newBuilder(BaseDialogFragment fragment) {
        return new DialogBuilder(fragment);
    }

    public abstract void onConfirmed(Activity activity);

    /**
     * Default icon, used only when the arguments lack an icon key; null means the dialog has no
     * icon.
     */
    public Drawable getIcon() {
        return null;
    }

    /**
     * Returns null when setExtras was never called.
     */
    public final Bundle getExtras() {
        return getArguments().getBundle("extra");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());

        if (args.containsKey("title")) {
            db.setTitle(args.getInt("title"));
        }

        // A message resource wins over message-str when both keys are present.
        if (args.containsKey("message")) {
            db.setMessage(args.getInt("message"));
        } else if (args.containsKey("message-str")) {
            db.setMessage(args.getString("message-str"));
        }

        if (args.containsKey("icon")) {
            db.setIcon(args.getInt("icon"));
        } else {
            Drawable icon = getIcon();
            if (icon != null) {
                db.setIcon(icon);
            }
        }

        // The label defaults to dialog_ok. onConfirmed is skipped when getActivity() returns null, so it
        // never gets a null activity.
        db.setPositiveButton(args.containsKey("action") ? args
                .getInt("action") : R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            onConfirmed(activity);
                        }
                    }
                });

        // Cancel has no listener, so it only dismisses the dialog and onConfirmed is not called.
        db.setNegativeButton(R.string.dialog_cancel, null);

        return db.create();
    }
}
