/*
 * Runs a session with the in-app billing service through the bound IInAppBillingService. The owner
 * binds it with SetupConnection, which checks that version 3 is supported and sets setupDone.
 * Inventory queries and purchase consumption then run on worker threads and post their results
 * through a Handler to the thread that started them. flagStartAsync and flagEndAsync bracket each
 * of these operations so that only one runs at a time. dispose unbinds the service and turns
 * further use into an exception or a silent no-op.
 */
package uk.co.dalnotra.reader.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Google Play billing service (in-app billing version 3). The owner binds the service
 * with a SetupConnection; purchases are launched and their results handled by the owner, which
 * uses the fields below. Only one asynchronous operation may run at a time.
 */
public final class InAppBillingHelper {

	public interface SetupFinishedListener {
		void onSetupFinished(IabResult result);
	}

	public interface InventoryQueryListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface ConsumeFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** Thrown when another asynchronous operation is still running. */
	public static final class IabBusyException extends Exception {
		public IabBusyException(String message) {
			super(message);
		}
	}

	/** Thrown when setup has not finished successfully. */
	public static final class IabNotInitializedException extends Exception {
		public IabNotInitializedException(String message) {
			super(message);
		}
	}

	public Context context;
	/**
	 * Set only by SetupConnection once the version 3 in-app check passes, and cleared by dispose.
	 */
	public boolean setupDone = false;
	public ServiceConnection serviceConnection;
	public IInAppBillingService service;
	/**
	 * Reflects the "subs" support check made during setup; it has no effect on setupDone.
	 */
	public boolean subscriptionsSupported = false;
	public int requestCode;
	public OnIabPurchaseFinishedListener purchaseListener;
	public String purchasingItemType;

	/**
	 * Checked before results are posted, so a helper disposed while a worker runs delivers no
	 * callback.
	 */
	private boolean disposed = false;
	private boolean asyncInProgress = false;
	/**
	 * Kept only to name the running operation in the busy message.
	 */
	private String asyncOperation = "";

	public InAppBillingHelper(Context context) {
		this.context = context;
	}

	public void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IAB helper was disposed of, so it cannot be used.");
		}
	}

	public void checkSetupDone(String operation) throws IabNotInitializedException {
		if (!setupDone) {
			throw new IabNotInitializedException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Synchronized with flagEndAsync because the flag is cleared on worker threads. Example:
	 * starting "consume" while "refresh inventory" runs throws a message that names both.
	 */
	public synchronized void flagStartAsync(String operation) throws IabBusyException {
		if (asyncInProgress) {
			throw new IabBusyException("Can't start async operation (" + operation
					+ ") because another async operation (" + asyncOperation + ") is in progress.");
		}
		asyncOperation = operation;
		asyncInProgress = true;
	}

	public synchronized void flagEndAsync() {
		asyncOperation = "";
		asyncInProgress = false;
	}

	/**
	 * Reads the owned items and the details of the owned items plus moreSkus on a worker thread, then
	 * reports on the calling thread.
	 */
	public void queryInventoryAsync(final List<String> moreSkus, final InventoryQueryListener listener)
			throws IabBusyException, IabNotInitializedException {
		// new Handler() binds to the calling thread's Looper, so the listener later runs on that
		// thread; the caller needs a Looper.
		final Handler handler = new Handler();
		checkNotDisposed();
		checkSetupDone("queryInventory");
		// The busy check happens on the calling thread, so a busy helper throws here and no worker
		// thread is started.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The success result stands unless queryInventory throws, in which case the
				// inventory stays null and the exception's result is reported.
				IabResult result = new IabResult(0, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryInventory(moreSkus);
				} catch (IabException ex) {
					result = ex.result;
				}
				// The flag is cleared before the result is posted, so the listener may start
				// another operation straight away.
				flagEndAsync();

				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				if (!disposed && listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onQueryInventoryFinished(finalResult, finalInventory);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Owned items are read first because their SKUs seed the details query. A RemoteException
	 * becomes -1001, bad JSON becomes -1002, and a nonzero service code is passed through
	 * unchanged.
	 */
	private Inventory queryInventory(List<String> moreSkus) throws IabException {
		try {
			Inventory inventory = new Inventory();
			int response = queryPurchases(inventory, "inapp");
			if (response != 0) {
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			response = querySkuDetails(inventory, "inapp", moreSkus);
			if (response != 0) {
				throw new IabException(response, "Error refreshing inventory (querying prices of items).");
			}
			return inventory;
		} catch (RemoteException e) {
			throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	/**
	 * Pages through the owned items with the continuation token, using API version 3, and returns
	 * the first nonzero response code or 0 once every page has been read.
	 */
	private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, continuationToken);
			int response = getResponseCodeFromBundle(owned);
			if (response != 0) {
				return response;
			}
			if (!owned.containsKey("INAPP_PURCHASE_ITEM_LIST")
					|| !owned.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !owned.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				// A reply without all three lists is treated as a bad response, -1002.
				return -1002;
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are paired by index. Purchases are keyed by SKU, so a
			// repeated SKU keeps the last one read.
			for (int i = 0; i < dataList.size(); i++) {
				Purchase purchase = new Purchase(itemType, dataList.get(i), signatureList.get(i));
				inventory.purchases.put(purchase.sku, purchase);
			}
			// getString gives null when the token is absent, and TextUtils.isEmpty(null) is true,
			// which ends the loop.
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		return 0;
	}

	private int querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus)
			throws RemoteException, JSONException {
		// Starts from the owned SKUs of this type and appends each extra SKU not already present,
		// so repeats in moreSkus are also dropped.
		ArrayList<String> skus = new ArrayList<>(inventory.getSkusByType(itemType));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
		}

		// The service takes at most 20 SKUs per request.
		for (int start = 0; start < skus.size(); start += 20) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST",
					new ArrayList<>(skus.subList(start, Math.min(start + 20, skus.size()))));
			Bundle details = service.getSkuDetails(3, context.getPackageName(), itemType, query);
			if (!details.containsKey("DETAILS_LIST")) {
				int response = getResponseCodeFromBundle(details);
				// Without DETAILS_LIST, the service's own code is returned if it is nonzero, and
				// -1002 otherwise.
				return response != 0 ? response : -1002;
			}
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				SkuDetails skuDetails = new SkuDetails(itemType, json);
				inventory.skuDetails.put(skuDetails.productId, skuDetails);
			}
		}
		return 0;
	}

	/**
	 * Reports every outcome as an IabResult rather than throwing, so ConsumeRunnable can carry on
	 * with the remaining purchases.
	 */
	IabResult consume(Purchase purchase) {
		try {
			if (TextUtils.isEmpty(purchase.token)) {
				// An empty token is rejected with -1007 before the service is contacted.
				return new IabResult(-1007, "Purchase is missing token for sku: " + purchase.sku);
			}
			int response = service.consumePurchase(3, context.getPackageName(), purchase.token);
			if (response != 0) {
				return new IabResult(response, "Error consuming sku " + purchase.sku);
			}
			return new IabResult(0, "Consumed sku " + purchase.sku);
		} catch (RemoteException e) {
			return new IabResult(-1001, "Remote exception while consuming sku " + purchase.sku);
		}
	}

	/**
	 * Unbinds the service and drops everything; the helper can't be used afterwards.
	 */
	public void dispose() {
		setupDone = false;
		if (serviceConnection != null && context != null) {
			try {
				context.unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				// Never bound: the device has no billing service
			}
		}
		// From here checkNotDisposed throws, and worker threads still running skip their
		// callbacks.
		disposed = true;
		context = null;
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}

	/**
	 * Reads RESPONSE_CODE: missing counts as 0 (OK), a Long is narrowed to int.
	 */
	public static int getResponseCodeFromBundle(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null) {
			return 0;
		} else if (code instanceof Integer) {
			return (Integer) code;
		} else if (code instanceof Long) {
			// Example: a Long 7 gives 7. Any type other than Integer or Long throws instead of
			// returning a code.
			return (int) ((Long) code).longValue();
		}
		throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
	}

	/**
	 * Text for a Google Play response code (0 to 8) or one of the helper's own codes (-1001 to -1010).
	 */
	public static String getResponseDesc(int code) {
		// Unlisted codes fall to the default, so 12 gives "12:Unknown".
		switch (code) {
			case 0: return "0:OK";
			case 1: return "1:User canceled";
			case 2: return "2:Service unavailable";
			case 3: return "3:Billing unavailable";
			case 4: return "4:Item unavailable";
			case 5: return "5:Developer error";
			case 6: return "6:Error";
			case 7: return "7:Item already owned";
			case 8: return "8:Item not owned";
			case -1001: return "-1001:Remote exception";
			case -1002: return "-1002:Bad response received";
			case -1003: return "-1003:Purchase signature verification failed";
			case -1004: return "-1004:Sending intent failed";
			case -1005: return "-1005:User cancelled";
			case -1006: return "-1006:Unknown purchase response";
			case -1007: return "-1007:Missing token";
			case -1008: return "-1008:Unknown error";
			case -1009: return "-1009:Subscriptions not available";
			case -1010: return "-1010:Invalid consumption attempt";
			default: return code + ":Unknown";
		}
	}

	/**
	 * Binds the helper to the service once connected: checks that in-app billing version 3 is
	 * supported, then marks setup done.
	 */
	public static final class SetupConnection implements ServiceConnection {
		private final InAppBillingHelper helper;
		private final SetupFinishedListener listener;

		public SetupConnection(InAppBillingHelper helper, SetupFinishedListener listener) {
			this.helper = helper;
			this.listener = listener;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the binder is dropped; setupDone stays as it was.
			helper.service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// A helper disposed before the connection arrived ignores it, and the listener is not
			// called.
			if (helper.disposed) {
				return;
			}
			helper.service = IInAppBillingService.Stub.asInterface(binder);
			String packageName = helper.context.getPackageName();
			try {
				// If the version 3 in-app check fails, the listener gets that code and setupDone
				// stays false.
				int response = helper.service.isBillingSupported(3, packageName, "inapp");
				if (response != 0) {
					if (listener != null) {
						listener.onSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					}
					helper.subscriptionsSupported = false;
					return;
				}
				// The subscription check only sets its flag; setup succeeds whatever it returns.
				helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == 0;
				helper.setupDone = true;
			} catch (RemoteException e) {
				// setupDone is set only after both checks return, so a RemoteException from either
				// check leaves it false.
				if (listener != null) {
					listener.onSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
				}
				return;
			}
			// Success is reported after setupDone is set, so the listener may call
			// queryInventoryAsync at once.
			if (listener != null) {
				listener.onSetupFinished(new IabResult(0, "Setup successful."));
			}
		}
	}

	/**
	 * Consumes each purchase in turn on a worker thread, then reports all results through the
	 * handler. The owner has called flagStartAsync before starting it.
	 */
	public static final class ConsumeRunnable implements Runnable {
		private final InAppBillingHelper helper;
		private final List<Purchase> purchases;
		private final Handler handler;
		private final ConsumeFinishedListener listener;

		public ConsumeRunnable(InAppBillingHelper helper, List<Purchase> purchases, Handler handler,
				ConsumeFinishedListener listener) {
			this.helper = helper;
			this.purchases = purchases;
			this.handler = handler;
			this.listener = listener;
		}

		@Override
		public void run() {
			// Results keep the order of purchases, and every purchase is tried even after an
			// earlier one fails.
			final List<IabResult> results = new ArrayList<>();
			for (Purchase purchase : purchases) {
				results.add(helper.consume(purchase));
			}
			// The async flag is cleared on the worker thread before posting, matching the
			// flagStartAsync the owner made.
			helper.flagEndAsync();
			if (!helper.disposed && listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}
	}
}
