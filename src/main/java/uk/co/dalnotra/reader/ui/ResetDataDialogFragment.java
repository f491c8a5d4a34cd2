/*
 * Asks for confirmation and then wipes the app's local state: the database, the "reader"
 * preferences, every preferences file named "pub.*.xml", the publication manifest cache, the
 * WebView cache and the external files directory. It then removes the sync account if one exists
 * and starts login. Cancel does nothing.
 */
package uk.co.dalnotra.reader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.Toast;

import uk.co.dalnotra.reader.R;

import java.io.File;

import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.database.DatabaseProvider;
import uk.co.dalnotra.reader.mobapi.background.SyncAccountHelper;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderPrefs;
import uk.co.dalnotra.reader.screen.ReaderUtils;

public final class ResetDataDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_reset).setMessage(R.string.confirm_reset_message_tracked).setPositiveButton(R.string.menu_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // If the fragment is no longer attached there is no activity, and nothing
                        // is reset.
                        if (activity != null) {
                            DatabaseProvider.resetDatabase(activity);
                            SharedPreferences mainPrefs = activity.getSharedPreferences("reader", Context.MODE_PRIVATE);
                            mainPrefs.edit().clear().commit();
                            // The app version is stored again after the clear, so it matches the
                            // installed resource value.
                            ReaderPrefs.setAppVersion(activity, activity.getResources().getInteger(R.integer.app_version));
                            // clear every per-publication preferences file
                            File mainSharedPrefsDir = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
                            if (mainSharedPrefsDir.isDirectory()) {
                                for (String filename : mainSharedPrefsDir.list()) {
                                    if (filename.startsWith("pub.") && filename.endsWith(".xml")) {
                                        // Removing the 4-character ".xml" suffix gives the
                                        // preferences name, e.g. "pub.abc.xml" becomes "pub.abc".
                                        // Clearing through the SharedPreferences API also empties
                                        // any instance already loaded in memory.
                                        activity.getSharedPreferences(filename.substring(0, filename.length() - 4), Context.MODE_PRIVATE)
                                                .edit().clear().apply();
                                    }
                                }
                            }
                            PublicationManifest.clearCache();
                            // Clearing the WebView cache needs a WebView instance, and true also
                            // removes the cache files on disk.
                            WebView wv = new WebView(activity);
                            wv.clearCache(true);
                            // When external storage is not mounted, a toast is shown and only the
                            // external files are left in place. The remaining steps still run.
                            if (!ReaderUtils.isExternalStorageMounted()) {
                                Toast.makeText(activity, "Can't write to external storage", Toast.LENGTH_LONG).show();
                            } else {
                                ReaderUtils.clearDirectory(activity.getExternalFilesDir(null));
                            }
                            Account account = SyncAccountHelper.findSyncAccount(activity);
                            if (account != null) {
                                AccountManager accountManager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
                                // removeAccountExplicitly exists only from API 22. Older versions
                                // use removeAccount with no callback, so its result is not
                                // checked.
                                if (Build.VERSION.SDK_INT >= 22) {
                                    accountManager.removeAccountExplicitly(account);
                                } else {
                                    accountManager.removeAccount(account, null, null);
                                }
                            }
                            // Login starts last, after all local data and the account are gone.
                            DeviceInfo.startLogin(activity);
                        }
                    } 
        }).setNegativeButton(R.string.dialog_cancel, null).create();
    }
}
