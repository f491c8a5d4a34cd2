/*
 * Shows the user's library of publications as a list and drives each publication's download,
 * update, purchase and deletion from row clicks, the contextual action mode and the options menu.
 * Download and purchase state are integer codes on Publication rows in PublicationStore. Methods
 * here re-read a row by code, change its codes, save it, and onLoadFinished rebuilds the adapter
 * from the cursor the loader delivers. Downloads start through DownloadUrlTask with a
 * PublicationDownloadCallback. Completion broadcasts, received only between onResume and onPause,
 * are handed to the retained PublicationDownloader fragment for extraction. Purchases run through
 * the retained LibraryBillingFragment's helper and finish in onActivityResult under request code
 * 101, while LibraryLoadCallback merges the server list into the store.
 */
package uk.co.dalnotra.reader.ui.library;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import uk.co.dalnotra.reader.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import uk.co.dalnotra.reader.billing.IabResult;
import uk.co.dalnotra.reader.billing.InAppBillingHelper;
import uk.co.dalnotra.reader.billing.Purchase;
import uk.co.dalnotra.reader.core.BearActivity;
import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.core.GradeOffset;
import uk.co.dalnotra.reader.core.PublicationManifest;
import uk.co.dalnotra.reader.core.PublicationPrefs;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.database.PublicationStore.Publication;
import uk.co.dalnotra.reader.mobapi.BackgroundExecutor;
import uk.co.dalnotra.reader.mobapi.DownloadUrlLoader;
import uk.co.dalnotra.reader.mobapi.PublicationListLoader;
import uk.co.dalnotra.reader.mobapi.TrackingSync;
import uk.co.dalnotra.reader.mobapi.background.SyncAccountHelper;
import uk.co.dalnotra.reader.screen.BookStorage;
import uk.co.dalnotra.reader.screen.DeviceInfo;
import uk.co.dalnotra.reader.screen.ReaderUtils;
import uk.co.dalnotra.reader.screen.ReaderPrefs;
import uk.co.dalnotra.reader.ui.BaseDialogFragment;
import uk.co.dalnotra.reader.ui.MessageDialogFragment;
import uk.co.dalnotra.reader.ui.ResetDataDialogFragment;
import uk.co.dalnotra.reader.ui.kodiak.AuthenticatedKodiakActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * Serves as the loader callbacks for the publication cursor and as the adapter's button listener.
 * Later callbacks assume onCreate has set the adapter and downloader. purchasing may stay null, so
 * each use of it checks first.
 */
public class PublicationListActivity extends BearActivity implements LoaderManager.LoaderCallbacks, PublicationListAdapter.PublicationButtonListener {
    /**
     * Holds the Publication objects copied from the last cursor. List positions index into it, and
     * its count picks the refresh interval in onResume and the error title in LibraryLoadCallback.
     */
    private PublicationListAdapter libraryAdapter;
    /**
     * Retained fragment found or added under the tag extract_task in onCreate. It receives
     * download ids from the receiver and from resumeDownloads.
     */
    private PublicationDownloader extractTask;
    /**
     * True only when the app holds the billing permission. It is passed to the publication list
     * task and gates creation of purchasing.
     */
    private boolean billingSupported;
    /**
     * Stays null when billing is unsupported, so every use checks it first.
     */
    private LibraryBillingFragment purchasing;
    /**
     * Running count of checked rows in the action mode, kept by hand from check-state changes. It
     * is saved across recreation, reset to 0 when the mode ends, and used only for the mode title.
     */
    private int selectedCount = 0;

    /**
     * Registered in onResume and unregistered in onPause, so completions that arrive while paused
     * never reach it; resumeDownloads re-queues those.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra yields 0. The receiver does no filtering, so every
            // completion id, 0 included, goes to extractTask.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            extractTask.queueExtraction(downloadId);
        }
    };

    /**
     * Opens the authenticated form of the given type with request code 102. onActivityResult
     * refreshes the list only when that activity returns RESULT_ENTITLEMENT_UPDATED.
     */
    private void launchKodiakForm(AuthenticatedKodiakActivity.KodiakFormType formType) {
        final Intent intent = new Intent(getApplicationContext(), AuthenticatedKodiakActivity.class);
        intent.putExtra("uk.co.dalnotra.reader.kodiakform", formType);
        startActivityForResult(intent, 102);
    }

    /**
     * Maps a list position to a code through the adapter. Callers then re-fetch the Publication
     * from PublicationStore by that code rather than use the adapter's copy.
     */
    private String getPublicationCode(int position) {
        return libraryAdapter.getItem(position).code;
    }

    /**
     * Starts a fresh or update download into a zip named after the code. Status 0 becomes 4 and
     * status 5 becomes 8, and the row is saved. DownloadUrlTask is then asked for the URL. Any
     * other status returns before saving, so repeated clicks on a row already at 4 or 8 start
     * nothing.
     */
    private void startDownload(Publication pub) {
        // Checked first, so nothing is deleted or saved when external storage is unavailable.
        if (!ReaderUtils.isExternalStorageMounted()) {
            Toast.makeText(this, "Can't write to external storage", Toast.LENGTH_LONG).show();

            return;
        }

        // getExternalFilesDir(null) is the app's own external files directory; for code ABC the
        // target is that directory's ABC.zip.
        File filesDir = getExternalFilesDir(null);
        File zipFile = new File(filesDir, pub.code + ".zip");
        // A stale zip is deleted before a new download targets the same file. If deletion fails,
        // the method returns with the status unchanged.
        if (zipFile.exists() && !zipFile.delete()) {
            Toast.makeText(this, "Failed to remove existing " + zipFile, Toast.LENGTH_LONG).show();

            return;
        }

        // Only 0 and 5 go on. They become 4 and 8, the only two states
        // PublicationDownloadCallback.onDownloadStarted accepts; it removes the download for any
        // other.
        switch (pub.downloadStatus) {
            case 0:
                pub.downloadStatus = 4;
                break;
            case 5:
                pub.downloadStatus = 8;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            default:
                return;
        }

        // Saved before the task runs, because the callback reads the new status back from the
        // store by code.
        PublicationStore.updatePublication(pub);
        // Runs on the shared background executor. The callback holds only the code, not this
        // Publication object, and reloads the row when it fires.
        new DownloadUrlLoader.DownloadUrlTask(
                pub.code, pub.serverVersion, pub.title, Uri.fromFile(zipFile),
                new PublicationDownloadCallback(pub.code)
        ).executeOnExecutor(BackgroundExecutor.getExecutor());
    }

    /**
     * Re-queues extraction for every download id the store reports as active, then for each row in
     * status 6 or 7 using its stored downloadId. It is called at the end of onResume, after the
     * receiver is registered again.
     */
    private void resumeDownloads() {
        for (long id : PublicationStore.getActiveDownloadIds()) {
            extractTask.queueExtraction(id);
        }
        // Updates (status 6 or 7) that finished while paused.
        for (Publication pub : PublicationStore.getPublicationMap().values()) {
            if (pub.downloadStatus == 6 || pub.downloadStatus == 7) {
                extractTask.queueExtraction(pub.downloadId);
            }
        }
    }

    @Override
    public final void onLoadFinished(Loader cursorLoader, Object obj) {
        Cursor cursor = (Cursor) obj;
        PublicationListAdapter adapter = this.libraryAdapter;
        cursor.moveToPosition(-1);
        adapter.clear();
        while (cursor.moveToNext()) {
            Publication publication = PublicationStore.readPublication(cursor);
            if (publication != null) {
                adapter.add(publication);
            }
        }
        // One notify after all adds, instead of one per row.
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onPublicationButtonClicked(String code) {
        Publication pub = PublicationStore.getPublicationByCode(code);
        if (pub == null) {
            return;
        }

        if (pub.isPurchasedAndReady()) {
            // For any status other than 0, the cached manifest is evicted and GradeOffset is
            // marked changed. This happens even when startDownload then returns without
            // downloading, as it does for status 1.
            if (pub.downloadStatus != 0) {
                PublicationManifest.evict(code);
                GradeOffset.markChanged();
            }

            startDownload(pub);
        } else if (pub.purchaseStatus != 10 && this.purchasing != null) {
            LibraryBillingFragment billing = this.purchasing;
            String publicationCode = pub.code;
            // Needs both the billing helper and an attached activity, because the buy intent is
            // started from the fragment's activity.
            if (billing.billingHelper != null) {
                Activity activity = billing.getActivity();
                if (activity != null) {
                    Publication purchasable = PublicationStore.getPublicationByCode(publicationCode);
                    // The row is re-read by code, and only purchase status 13 launches a purchase.
                    // Other statuses fall through with no message.
                    if (purchasable != null && purchasable.purchaseStatus == 13) {
                        try {
                            InAppBillingHelper helper = billing.billingHelper;
                            String sku = purchasable.purchaseId;
                            InAppBillingHelper.OnIabPurchaseFinishedListener listener =
                                    new PurchaseResultListener(billing, publicationCode);
                            // These checks throw IabBusyException or IabNotInitializedException,
                            // caught at the end, so nothing launches during another async billing
                            // call or before setup. flagStartAsync marks the helper busy, and each
                            // failure path below calls flagEndAsync before notifying the listener.
                            helper.checkNotDisposed();
                            helper.checkSetupDone("launchPurchaseFlow");
                            helper.flagStartAsync("launchPurchaseFlow");
                            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                                IabResult result = new IabResult(-1009, "Subscriptions are not available.");
                                helper.flagEndAsync();
                                listener.onIabPurchaseFinished(result, null);
                            } else {
                                try {
                                    new StringBuilder("Constructing buy intent for ").append(sku)
                                            .append(", item type: ").append("inapp");
                                    // Asks the billing service for a buy intent with API version
                                    // 3, this package, the SKU taken from purchaseId, item type
                                    // inapp and an empty developer payload. The bundle's response
                                    // code decides which path follows.
                                    Bundle buyIntentBundle = helper.service.getBuyIntent(3,
                                            helper.context.getPackageName(), sku, "inapp", "");
                                    int response = InAppBillingHelper.getResponseCodeFromBundle(buyIntentBundle);
                                    if (response != 0) {
                                        new StringBuilder("Unable to buy item, Error response: ")
                                                .append(InAppBillingHelper.getResponseDesc(response));
                                        helper.flagEndAsync();
                                        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                                    } else {
                                        // On response 0, the PendingIntent under BUY_INTENT is
                                        // started for result with request code 101. The listener,
                                        // the request code and the item type are stored on the
                                        // helper first, so onActivityResult can finish this
                                        // purchase and build the Purchase with the right type.
                                        PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                                        new StringBuilder("Launching buy intent for ").append(sku)
                                                .append(". Request code: 101");
                                        helper.requestCode = 101;
                                        helper.purchaseListener = listener;
                                        helper.purchasingItemType = "inapp";
                                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 101,
                                                new Intent(), 0, 0, 0);
                                    }
                                } catch (IntentSender.SendIntentException e) {
                                    // A failed launch is reported to the listener with a negative
                                    // local result code and no Purchase, after the busy flag has
                                    // been cleared.
                                    e.printStackTrace();
                                    helper.flagEndAsync();
                                    listener.onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    helper.flagEndAsync();
                                    listener.onIabPurchaseFinished(new IabResult(-1001,
                                            "Remote exception while starting purchase flow"), null);
                                }
                            }
                        } catch (InAppBillingHelper.IabBusyException | InAppBillingHelper.IabNotInitializedException e) {
                            // Purchase not started while billing is busy or not set up
                        }
                    }
                }
            }
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int i, Bundle args) { return PublicationStore.getAllPublications(); }

    @Override
    public final void onLoaderReset(Loader loader) {}

    /**
     * Stores the refresh time first, so onResume's interval counts from this call even if the load
     * later fails. In local-only mode it inserts a row for each storage folder not yet in the
     * store, built from that folder's manifest, and returns. Otherwise it fetches the server list
     * in the background, and LibraryLoadCallback merges it.
     */
    final void refreshPublications(boolean refreshRequested) {
        SharedPreferences sharedPreferences = getSharedPreferences("reader", MODE_PRIVATE);
        sharedPreferences.edit().putLong("publist-retrieved", System.currentTimeMillis()).apply();
        if (DeviceInfo.isLocalOnly(this)) {
            File storageDir = BookStorage.getStorageDirectory(this);
            String[] dirs;
            // A storage path that is not a directory is treated as an empty list.
            if (!storageDir.isDirectory()) {
                dirs = new String[0];
            } else {
                dirs = storageDir.list();
            }

            Map<String, Publication> existingPubs = PublicationStore.getPublicationMap();
            int count = dirs.length;
            for (int index = 0; index < count; index++) {
                String name = dirs[index];
                // info.db is skipped, and so is any folder whose name is already a stored code, so
                // repeated refreshes insert no duplicates.
                if (!name.equals("info.db") && !existingPubs.containsKey(name)) {
                    PublicationManifest manifest = PublicationManifest.load(new BookStorage(this, name));
                    // The sort key is the title alone, or the title and subtitle joined by U+001F;
                    // title Maths with subtitle Book 2 gives Maths, U+001F, Book 2.
                    String sortTitle = manifest.subtitle == null ?
                            manifest.title : String.format("%s\u001f%s", manifest.title, manifest.subtitle);
                    // A manifest whose publicationCode equals the string error is not inserted.
                    if (!"error".equals(manifest.publicationCode)) {
                        // Same constructor shape as the server insert in onLoaded, but with 1 for
                        // both version arguments, 3 where that insert passes 0, no purchase id and
                        // purchase status 10.
                        PublicationStore.insertPublication(new Publication(
                                -1, manifest.publicationCode, manifest.title, manifest.subtitle, manifest.description,
                                1, 1, -1, 3, -1, -1, null, null, 10, null, 0, 0, 0, sortTitle, 0, false, 0));
                    }
                }
            }

            return;
        }

        // Captures the billing flag and the current billing fragment, which may be null; the
        // callback later asks that fragment to check available publications.
        boolean billingEnabled = this.billingSupported;
        new PublicationListLoader.PublicationListTask(billingEnabled, new LibraryLoadCallback(refreshRequested, this.purchasing))
                .executeOnExecutor(BackgroundExecutor.getExecutor());
    }

    @Override
    public void onActivityResult(int code, int resultCode, Intent intent) {
        if (code == 101) {
            if (purchasing != null) {
                LibraryBillingFragment billing = this.purchasing;
                // When there is no helper, or it is not set up (the exception caught at the end),
                // the purchase result is dropped.
                if (billing.billingHelper != null) {
                    try {
                        InAppBillingHelper helper = billing.billingHelper;
                        helper.checkNotDisposed();
                        helper.checkSetupDone("handleActivityResult");
                        // Clears the busy flag that was set when the buy intent was launched. It
                        // runs before any listener call, so the listener can start another billing
                        // call.
                        helper.flagEndAsync();
                        if (intent == null) {
                            IabResult result = new IabResult(-1002, "Null data in IAB result");
                            if (helper.purchaseListener != null) {
                                helper.purchaseListener.onIabPurchaseFinished(result, null);
                            }
                        } else {
                            // RESPONSE_CODE may be absent, which counts as 0, or an Integer, or a
                            // Long narrowed to int. Any other type throws a RuntimeException that
                            // this method does not catch.
                            Object responseCodeExtra = intent.getExtras().get("RESPONSE_CODE");
                            int responseCode;
                            if (responseCodeExtra == null) {
                                responseCode = 0;
                            } else if (responseCodeExtra instanceof Integer) {
                                responseCode = (Integer) responseCodeExtra;
                            } else {
                                if (!(responseCodeExtra instanceof Long)) {
                                    responseCodeExtra.getClass().getName();
                                    throw new RuntimeException("Unexpected type for intent response code: "
                                            + responseCodeExtra.getClass().getName());
                                }
                                responseCode = (int) ((Long) responseCodeExtra).longValue();
                            }
                            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
                            String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
                            // resultCode -1 is Activity.RESULT_OK. Success needs both it and
                            // billing response 0, and then the purchase data and signature are
                            // parsed into a Purchase of the item type saved at launch.
                            if (resultCode == -1 && responseCode == 0) {
                                new StringBuilder("Extras: ").append(intent.getExtras());
                                new StringBuilder("Expected item type: ").append(helper.purchasingItemType);
                                // If either extra is null, the listener gets -1008 and no
                                // Purchase.
                                if (purchaseData != null && dataSignature != null) {
                                    Purchase purchase;
                                    try {
                                        purchase = new Purchase(helper.purchasingItemType, purchaseData, dataSignature);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        IabResult result = new IabResult(-1002, "Failed to parse purchase data.");
                                        if (helper.purchaseListener != null) {
                                            helper.purchaseListener.onIabPurchaseFinished(result, null);
                                        }
                                        return;
                                    }
                                    if (helper.purchaseListener != null) {
                                        helper.purchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
                                    }
                                } else {
                                    new StringBuilder("Extras: ").append(intent.getExtras().toString());
                                    IabResult result = new IabResult(-1008,
                                            "IAB returned null purchaseData or dataSignature");
                                    if (helper.purchaseListener != null) {
                                        helper.purchaseListener.onIabPurchaseFinished(result, null);
                                    }
                                }
                            } else if (resultCode == -1) {
                                // The activity returned OK but the billing response is not 0. The
                                // listener gets that billing response code itself, not a local
                                // code.
                                new StringBuilder("Result code was OK but in-app billing response was not OK: ")
                                        .append(InAppBillingHelper.getResponseDesc(responseCode));
                                if (helper.purchaseListener != null) {
                                    IabResult result = new IabResult(responseCode, "Problem purchashing item.");
                                    helper.purchaseListener.onIabPurchaseFinished(result, null);
                                }
                            } else if (resultCode == 0) {
                                // resultCode 0 is Activity.RESULT_CANCELED and is reported as
                                // -1005. Any other result code falls to the last branch as -1006.
                                new StringBuilder("Purchase canceled - Response: ")
                                        .append(InAppBillingHelper.getResponseDesc(responseCode));
                                IabResult result = new IabResult(-1005, "User canceled.");
                                if (helper.purchaseListener != null) {
                                    helper.purchaseListener.onIabPurchaseFinished(result, null);
                                }
                            } else {
                                new StringBuilder("Purchase failed. Result code: ").append(Integer.toString(resultCode))
                                        .append(". Response: ").append(InAppBillingHelper.getResponseDesc(responseCode));
                                IabResult result = new IabResult(-1006, "Unknown purchase response.");
                                if (helper.purchaseListener != null) {
                                    helper.purchaseListener.onIabPurchaseFinished(result, null);
                                }
                            }
                        }
                    } catch (InAppBillingHelper.IabNotInitializedException e) {
                        // Billing not set up; result is dropped
                    }
                }
            }
        } else if (code == 102) {
            // Only an entitlement change triggers a refresh, passed false so a failure with a
            // non-empty list shows no dialog.
            if (resultCode == AuthenticatedKodiakActivity.RESULT_ENTITLEMENT_UPDATED) {
                refreshPublications(false);
            }
        } else if (code != 103) {
            // Request code 103 from the reader is taken without action; only codes not matched
            // above reach BearActivity.
            super.onActivityResult(code, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(R.drawable.icon_nimbl_text);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up by tag first keeps one retained instance across recreation; a new one is
        // added only when none is found.
        extractTask = (PublicationDownloader)fragmentManager.findFragmentByTag("extract_task");
        if (extractTask == null) {
            extractTask = new PublicationDownloader();
            fragmentManager.beginTransaction().add(extractTask, "extract_task").commit();
        }

        // checkCallingOrSelfPermission returns 0 (PERMISSION_GRANTED) when the billing permission
        // is held. Without it no billing fragment is created and purchasing stays null.
        billingSupported = BearApplication.getInstance().checkCallingOrSelfPermission("com.android.vending.BILLING") == 0;

        if (billingSupported) {
            fragmentManager = getSupportFragmentManager();
            purchasing = (LibraryBillingFragment)fragmentManager.findFragmentByTag("purchasing");
            if (purchasing == null) {
                purchasing = new LibraryBillingFragment();
                fragmentManager.beginTransaction().add(purchasing, "purchasing").commit();
            }
        }

        // Force the overflow menu to show even on devices with a hardware menu key
        try {
            final ViewConfiguration config = ViewConfiguration.get(this);
            // Writes false into ViewConfiguration's private sHasPermanentMenuKey field by
            // reflection. Any exception, such as the field not existing, is swallowed and the
            // default menu behaviour stays.
            final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        setContentView(R.layout.library_publication_list_activity);
        // Loader id 0 with this activity as callbacks; onCreateLoader supplies the store's cursor
        // loader.
        getSupportLoaderManager().initLoader(0, null, this);
        libraryAdapter = new PublicationListAdapter(this);

        final ListView listView = (ListView)findViewById(R.id.publication_list);
        listView.setAdapter(libraryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A row click re-reads the publication by code. Status 3 or 5 opens the reader
                // with request code 103. Otherwise a non-null long description opens the
                // description screen, and a row with neither does nothing.
                Publication pub = PublicationStore.getPublicationByCode(getPublicationCode(position));
                if (pub.downloadStatus == 3 || pub.downloadStatus == 5) {
                    Intent intent = new Intent(getApplicationContext(), ReaderActivity.class)
                        .putExtra("fs_publication_code", pub.code);
                    // Resumes at the page saved in this publication's prefs under current_page;
                    // with no saved page, no page_id extra is sent.
                    String page = new PublicationPrefs(getApplicationContext(), pub.code).prefs.getString("current_page", null);
                    if (page != null) {
                        intent.putExtra("page_id", page);
                    }

                    startActivityForResult(intent, 103);
                } else if (pub.longDescription != null) {
                    startActivity(new Intent(getApplicationContext(), PublicationLongDescriptionActivity.class)
                        .putExtra("pubentity", pub));
                }
            }
        });

        if (savedInstanceState != null) {
            // Restored here so the action-mode title count survives recreation.
            selectedCount = savedInstanceState.getInt("selectedCount");
        }

        // Long-press selection opens the contextual action mode below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                boolean handled = true;
                int itemId = menuItem.getItemId();
                switch (itemId) {
                    case R.id.pub_list_context_delete:

                        // Builds the selection by scanning every adapter position for its checked
                        // state, because the listener keeps no list of its own.
                        ArrayList<String> arrayList = new ArrayList<>();
                        int position = 0;
                        while (position < libraryAdapter.getCount()) {
                            if (listView.isItemChecked(position)) {
                                arrayList.add(getPublicationCode(position));
                            }
                            position++;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("pubcodes", arrayList);
                        // The dialog carries the codes under pubcodes.
                        // DeleteConfirmDialog.onConfirmed reads them back only after the user
                        // confirms.
                        BaseDialogFragment.DialogBuilder builder = BaseDialogFragment.newBuilder(new DeleteConfirmDialog())
                            .setTitleResId(R.string.delete);
                        builder.extras.putInt("message", R.string.confirm_delete_message);
                        builder.extras.putInt("action", R.string.delete);
                        builder.setExtras(bundle).show(PublicationListActivity.this);

                        break;
                    case R.id.pub_list_context_force_download:
                        // For each checked row with purchase status 10, statuses 1, 2, 3, 4, 6, 7
                        // and 8 are reset to 0 and saved. The manifest is evicted and
                        // startDownload runs, so those rows and rows already at 0 become 4. A row
                        // at 5 reaches startDownload unchanged and becomes an update download at
                        // 8.
                        GradeOffset.markChanged();
                        int checkedPosition = 0;
                        while (checkedPosition < libraryAdapter.getCount()) {
                            if (listView.isItemChecked(checkedPosition)) {
                                Publication pub = PublicationStore.getPublicationByCode(getPublicationCode(checkedPosition));
                                // Rows with any other purchase status are left untouched.
                                if (pub.purchaseStatus == 10) {
                                    switch (pub.downloadStatus) {
                                        case 1:
                                        case 2:
                                        case 4:
                                            pub.downloadStatus = 0;
                                            PublicationStore.updatePublication(pub);
                                            break;
                                        case 3:
                                        case 6:
                                        case 7:
                                        case 8:
                                            pub.downloadStatus = 0;
                                            PublicationStore.updatePublication(pub);
                                            break;
                                    }

                                    PublicationManifest.evict(pub.code);
                                    startDownload(pub);
                                }
                            }
                            checkedPosition++;
                        }
                        break;
                    default:
                        handled = false;
                        break;
                }
                if (handled) {
                    // Finishing the mode clears the selection and calls onDestroyActionMode. An
                    // unhandled item leaves the mode open and returns false.
                    actionMode.finish();
                }
                return handled;
            }

            @Override
            public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.library_context_menu, menu);
                // The title is the count, then the singular string only when the count is exactly
                // 1 and the plural string otherwise, then the selected string.
                actionMode.setTitle(String.valueOf(selectedCount) + " " + (selectedCount == 1 ? getString(R.string.publication) :
                        getString(R.string.publications)) + " " + getString(R.string.selected));
                return true;
            }

            @Override
            public final void onDestroyActionMode(ActionMode actionMode) {
                // The mode ends with all checks cleared, so the next mode counts up from zero.
                selectedCount = 0;
            }

            @Override
            public final void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                if (checked) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }

                actionMode.setTitle(String.valueOf(selectedCount) + " " + (selectedCount == 1 ? getString(R.string.publication) :
                        getString(R.string.publications)) + " " + getString(R.string.selected));
            }

            @Override
            public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate( R.menu.library_menu, menu);

        Context context = BearApplication.getInstance();
        Account account = SyncAccountHelper.findSyncAccount(context);
        boolean canEnableSync = account == null
                || !ContentResolver.getSyncAutomatically(account, context.getString(R.string.stub_provider_authority));

        if (!canEnableSync) {
            menu.removeItem(R.id.pub_list_menu_enable_sync);
        }

        menu.removeItem(R.id.pub_list_menu_dev_simulate_update);
        menu.removeItem(R.id.pub_list_menu_dev_buildinfo);
        menu.removeItem(R.id.pub_list_menu_dev_files);
        menu.removeItem(R.id.pub_list_menu_dev_export);
        menu.removeItem(R.id.pub_list_menu_dev_consume_all);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int i = 0;
        boolean consumed = true;
        switch (menuItem.getItemId()) {
            case R.id.pub_list_menu_account:
                launchKodiakForm(AuthenticatedKodiakActivity.KodiakFormType.ACCOUNT_DETAILS);
                break;
            case R.id.pub_list_menu_password:
                launchKodiakForm(AuthenticatedKodiakActivity.KodiakFormType.CHANGE_PASSWORD);
                break;
            case R.id.pub_list_menu_activation_code:
                launchKodiakForm(AuthenticatedKodiakActivity.KodiakFormType.ACTIVATION_CODE);
                break;
            case R.id.pub_list_menu_invitation_code:
                launchKodiakForm(AuthenticatedKodiakActivity.KodiakFormType.INVITATION_CODE);
                break;
            case R.id.pub_list_menu_refresh:
                // Passes true so LibraryLoadCallback.onError shows a dialog even when the list
                // already has rows.
                refreshPublications(true);
                break;
            case R.id.pub_list_menu_reset:
                ResetDataDialogFragment resetDataDialogFragment = new ResetDataDialogFragment();
                resetDataDialogFragment.show(getSupportFragmentManager(), "confirmdialog");
                break;
            case R.id.pub_list_menu_credits:
                CreditsDialogFragment creditsDialogFragment = new CreditsDialogFragment();
                creditsDialogFragment.show(getSupportFragmentManager(), "credits");
                break;
            case R.id.pub_list_menu_enable_sync:
                SyncAccountHelper.ensureSyncAccount(BearApplication.getInstance());
                break;
            case R.id.pub_list_menu_dev_simulate_update:
                // Sets version 0 on the publication at list position 0. When its server version is
                // above 0, the next onLoaded moves a status-3 row to 5.
                Publication pub = PublicationStore.getPublicationByCode(getPublicationCode(0));
                pub.version = 0;
                PublicationStore.updatePublication(pub);
                break;
            case R.id.pub_list_menu_dev_buildinfo:
                MessageDialogFragment.showFromActivity(this, "Build info", DeviceInfo.getBuildInfo(this));
                break;
            case R.id.pub_list_menu_dev_files:
                // Builds a text report of the storage directory. It lists each entry's name,
                // last-modified date and size in bytes, or notes that the directory is missing,
                // that listFiles returned null, or that it is empty.
                File modulesDir = BookStorage.getStorageDirectory(this);
                StringBuilder sb = new StringBuilder();
                sb.append("Modules directory:\n");
                sb.append(modulesDir.getPath());
                sb.append("\n\n");
                if (modulesDir.exists()) {
                    File[] listFiles = modulesDir.listFiles();
                    if (listFiles == null) {
                        sb.append("not a directory");
                    } else if (listFiles.length != 0) {
                        int length = listFiles.length;
                        // i is the counter declared at the top of the method, starting at 0.
                        while (i < length) {
                            File file = listFiles[i];
                            String name = file.getName();
                            Date date = new Date(file.lastModified());
                            long fileSize = file.length();
                            sb.append(name);
                            sb.append("\nlast modified:");
                            sb.append(date);
                            sb.append("\nfile size:");
                            sb.append(String.valueOf(fileSize));
                            sb.append("\n\n");
                            i++;
                        }
                    } else {
                        sb.append("empty directory");
                    }
                } else {
                    sb.append("directory is missing");
                }
                MessageDialogFragment.showFromActivity(this, "File analysis", sb.toString());
                break;
            case R.id.pub_list_menu_dev_export:
                DeviceInfo.exportDatabase(this);
                Toast.makeText(this, "Exported database for debugging", Toast.LENGTH_SHORT).show();
                break;
            case R.id.pub_list_menu_dev_consume_all:
                if (purchasing != null) {
                    LibraryBillingFragment billing = this.purchasing;
                    if (billing.billingHelper != null) {
                        try {
                            // Queries inventory with the billing fragment's inventoryListener. A
                            // busy or uninitialised helper is reported in a message dialog shown
                            // from that fragment.
                            billing.billingHelper.queryInventoryAsync(null, billing.inventoryListener);
                        } catch (InAppBillingHelper.IabBusyException e) {
                            MessageDialogFragment.showFromFragment(billing, "Busy", "IabHelper is busy; not querying");
                        } catch (InAppBillingHelper.IabNotInitializedException e) {
                            MessageDialogFragment.showFromFragment(billing, "Not initialised", "IabHelper isn't initialised");
                        }
                    }
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(menuItem);
                break;
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored here.
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register for download notifications
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Refresh the publication list
        long refreshIntervalMillis = libraryAdapter.getCount() == 0 ? 300000 : 3600000;
        // The refresh interval is 300000 ms (5 minutes) while the list is empty and 3600000 ms (1
        // hour) otherwise. For example, 20 minutes after the last refresh, an empty list refreshes
        // but a populated one does not.
        SharedPreferences prefs = getSharedPreferences("reader", MODE_PRIVATE);
        long lastPublicationListRefresh = System.currentTimeMillis() - prefs.getLong("publist-retrieved", 0L);
        // A negative elapsed time, from a stored time later than now, also forces a refresh; a
        // missing timestamp reads as 0, so the first run always refreshes.
        if (lastPublicationListRefresh < 0 || lastPublicationListRefresh > refreshIntervalMillis) {
            refreshPublications(false);
        }

        // Sync tracking
        long currentTimeMillis = System.currentTimeMillis();
        // A full tracking sync runs when the last full sync is over 86400000 ms (24 hours) ago or
        // in the future. Otherwise a partial sync runs when the last partial sync is over 1 hour
        // ago or in the future. recordSyncTime gets the same flag as syncAll.
        long lastTrackingFullSync = currentTimeMillis - getSharedPreferences("reader", MODE_PRIVATE).getLong("tracking-full-sync", 0L);
        if (lastTrackingFullSync < 0 || lastTrackingFullSync > 86400000) {
            TrackingSync.syncAll(true);
            ReaderPrefs.recordSyncTime(this, true);
        } else {
            long lastTrackingPartialSync = currentTimeMillis - getSharedPreferences("reader", MODE_PRIVATE).getLong("tracking-part-sync", 0L);
            if (lastTrackingPartialSync < 0 || lastTrackingPartialSync > 3600000) {
                TrackingSync.syncAll(false);
                ReaderPrefs.recordSyncTime(this, false);
            }
        }

        // Process pending download events
        resumeDownloads();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved so onCreate can restore the action-mode title count after recreation.
        bundle.putInt("selectedCount", selectedCount);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the adapter's bitmap cache whenever the activity stops.
        libraryAdapter.bitmaps.clear();
    }

    /**
     * Takes the server publication list for refreshPublications. refreshRequested marks a refresh
     * the user asked for. refreshListener is the billing fragment captured at that call and may be
     * null.
     */
    private final class LibraryLoadCallback implements PublicationListLoader.PublicationListCallback {
        private final boolean refreshRequested;
        private final LibraryBillingFragment refreshListener;

        private LibraryLoadCallback(boolean refreshRequested, LibraryBillingFragment refreshListener) {
            this.refreshRequested = refreshRequested;
            this.refreshListener = refreshListener;
        }

        @Override
        public final void onError(String message) {
            // An error shows only for a user-asked refresh or when the list is empty. The title
            // says load failed when empty and refresh failed otherwise, so a background refresh of
            // a populated list fails without a dialog.
            if (refreshRequested || libraryAdapter.getCount() == 0) {
                MessageDialogFragment.showFromActivity(PublicationListActivity.this,
                    getString(libraryAdapter.getCount() == 0 ? R.string.error_title_library_load_failed :
                        R.string.error_title_library_refresh_failed),
                    message
                );
            }
        }

        @Override
        public final void onLoaded(List<PublicationListLoader.PublicationInfo> publicationInfos) {
            Map<String, Publication> publicationMap = PublicationStore.getPublicationMap();
            Set<String> codes = new HashSet<>();
            for (PublicationListLoader.PublicationInfo publicationInfo : publicationInfos) {
                Publication publication = publicationMap.get(publicationInfo.publicationCode);
                if (publication != null) {
                    boolean needsSave = false;
                    // publicationInfo.title and sortTitle are dereferenced, so the server must
                    // supply them. Subtitle and both descriptions may be null, and a null clears
                    // the stored value.
                    if (!publicationInfo.title.equals(publication.title)) {
                        publication.title = publicationInfo.title;
                        needsSave = true;
                    }
                    if (publicationInfo.subtitle == null) {
                        if (publication.subtitle != null) {
                            publication.subtitle = null;
                            needsSave = true;
                        }
                    } else if (!publicationInfo.subtitle.equals(publication.subtitle)) {
                        publication.subtitle = publicationInfo.subtitle;
                        needsSave = true;
                    }
                    if (publicationInfo.description == null) {
                        if (publication.description != null) {
                            publication.description = null;
                            needsSave = true;
                        }
                    } else if (!publicationInfo.description.equals(publication.description)) {
                        publication.description = publicationInfo.description;
                        needsSave = true;
                    }
                    if (publicationInfo.longDescription == null) {
                        if (publication.longDescription != null) {
                            publication.longDescription = null;
                            needsSave = true;
                        }
                    } else if (!publicationInfo.longDescription.equals(publication.longDescription)) {
                        publication.longDescription = publicationInfo.longDescription;
                        needsSave = true;
                    }
                    if (publicationInfo.serverVersion != publication.serverVersion) {
                        publication.serverVersion = publicationInfo.serverVersion;
                        needsSave = true;
                    }
                    // A status-3 row whose server version exceeds its version becomes 5, and a
                    // status-5 row whose server version no longer exceeds it returns to 3. With
                    // version 2, server 3 moves 3 to 5, and server 2 moves 5 back to 3.
                    if (publication.downloadStatus == 3 && publication.serverVersion > publication.version) {
                        publication.downloadStatus = 5;
                        needsSave = true;
                    }
                    if (publication.downloadStatus == 5 && publication.serverVersion <= publication.version) {
                        publication.downloadStatus = 3;
                        needsSave = true;
                    }

                    // A null server purchase id sets purchase status 10 only when the stored row
                    // has a purchase id.
                    if (publicationInfo.purchaseId == null) {
                        if (publication.purchaseId != null) {
                            publication.setPurchaseStatus(10);
                            needsSave = true;
                        }
                    } else {
                        if (!publicationInfo.purchaseId.equals(publication.purchaseId)) {
                            publication.purchaseId = publicationInfo.purchaseId;
                            needsSave = true;
                        }
                        // With a server purchase id, statuses 10, 12 and 17 become 11, and other
                        // statuses such as 13 are kept.
                        switch (publication.purchaseStatus) {
                            case 10:
                            case 12:
                            case 17:
                                publication.setPurchaseStatus(11);
                                needsSave = true;
                                break;
                        }
                    }

                    // Turns any status 12 still left after the branch above into 11.
                    if (publication.purchaseStatus == 12) {
                        publication.setPurchaseStatus(11);
                        needsSave = true;
                    }

                    if (!publicationInfo.sortTitle.equals(publication.sortTitle)) {
                        publication.sortTitle = publicationInfo.sortTitle;
                        needsSave = true;
                    }

                    if (needsSave) {
                        PublicationStore.updatePublication(publication);
                    }
                } else {
                    // A new row takes the server version as both its version and server version,
                    // and gets purchase status 10 without a purchase id or 11 with one.
                    int version = publicationInfo.serverVersion;
                    int purchaseStatus = publicationInfo.purchaseId == null ? 10 : 11;
                    PublicationStore.insertPublication(new Publication(
                            -1, publicationInfo.publicationCode, publicationInfo.title, publicationInfo.subtitle,
                            publicationInfo.description, version, publicationInfo.serverVersion, -1, 0, -1, -1,
                            publicationInfo.purchaseId, null, purchaseStatus, publicationInfo.longDescription, 0, 0, 0,
                            publicationInfo.sortTitle, 0, false, 0));
                }
                // Each code the server sent is collected, so the next loop can find stored rows it
                // no longer lists.
                codes.add(publicationInfo.publicationCode);
            }

            // For a stored code absent from the server list, a row with download status 0 is
            // removed. Any other row is kept with purchase status 17 and server version 0, and
            // saved only if either changed.
            Iterator<String> it = publicationMap.keySet().iterator();
            while (it.hasNext()) {
                String code = it.next();
                if (!codes.contains(code)) {
                    Publication publication = publicationMap.get(code);
                    if (publication.downloadStatus == 0) {
                        PublicationStore.removePublication(publication.code);
                    } else {
                        Boolean needSave = false;
                        if (publication.purchaseStatus != 17) {
                            publication.setPurchaseStatus(17);
                            needSave = true;
                        }
                        if (publication.serverVersion != 0) {
                            publication.serverVersion = 0;
                            needSave = true;
                        }
                        if (needSave) {
                            PublicationStore.updatePublication(publication);
                        }
                    }
                }
            }

            if (refreshListener != null) {
                // checkAvailablePublications is told whether this refresh was asked for by the
                // user.
                this.refreshListener.checkAvailablePublications(refreshRequested);
            }
        }
    }

    /**
     * Reacts to the DownloadUrlTask that startDownload began for one code, re-reading the row from
     * the store on each callback.
     */
    private final class PublicationDownloadCallback implements DownloadUrlLoader.DownloadCallback {
        private final String publicationCode;

        private PublicationDownloadCallback(String code) {
            publicationCode = code;
        }

        @Override
        public final void onDownloadStarted(long downloadId) {
            Publication publicationByCode = PublicationStore.getPublicationByCode(publicationCode);
            // If the row's status is no longer 4 or 8, the new download is removed from
            // DownloadManager and nothing is saved.
            if (publicationByCode.downloadStatus != 4 && publicationByCode.downloadStatus != 8) {
                ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).remove(downloadId);
                return;
            }

            // Status 4 becomes 1 and 8 becomes 6. The download id is stored on the row, which
            // resumeDownloads uses for rows in 6 or 7.
            if (publicationByCode.downloadStatus == 4) {
                publicationByCode.downloadStatus = 1;
            } else {
                publicationByCode.downloadStatus = 6;
            }

            publicationByCode.downloadId = downloadId;
            PublicationStore.updatePublication(publicationByCode);
        }

        @Override
        public final void onDownloadFailed(String message) {
            Publication publication = PublicationStore.getPublicationByCode(publicationCode);
            if (publication.downloadStatus == 4) {
                if (publication.purchaseStatus == 17) {
                    PublicationStore.removePublication(publicationCode);
                } else {
                    publication.downloadStatus = 0;
                    PublicationStore.updatePublication(publication);
                }
            } else if (publication.downloadStatus == 8) {
                if (publication.version < publication.serverVersion) {
                    publication.downloadStatus = 5;
                } else {
                    publication.downloadStatus = 3;
                }
                PublicationStore.updatePublication(publication);
            }

            MessageDialogFragment.showFromActivity(PublicationListActivity.this,
                    getString(R.string.error_title_download_url), message);
        }
    }

    /**
     * Being a public static class lets the fragment framework re-create it. It reaches the
     * activity only through the argument of onConfirmed, which is cast to PublicationListActivity.
     */
    public static final class DeleteConfirmDialog extends BaseDialogFragment {
        @Override
        public final void onConfirmed(Activity activity) {
            // Marked changed once, before all the deletions.
            GradeOffset.markChanged();
            for (String code : getExtras().getStringArrayList("pubcodes")) {
                BookStorage storage = new BookStorage(activity, code);
                ReaderUtils.deleteRecursively(storage.getFolder());
                ReaderUtils.deleteRecursively(storage.getRecordingsDir());
                PublicationStore.deletePublication(code);
                new PublicationPrefs(activity, code).prefs.edit().clear().apply();
                PublicationManifest.evict(code);
            }

            ((PublicationListActivity)activity).refreshPublications(false);
        }
    }
}
