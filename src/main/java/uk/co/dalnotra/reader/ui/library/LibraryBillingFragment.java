package uk.co.dalnotra.reader.ui.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.dalnotra.reader.billing.IabResult;
import uk.co.dalnotra.reader.billing.InAppBillingHelper;
import uk.co.dalnotra.reader.billing.InAppBillingHelper.ConsumeFinishedListener;
import uk.co.dalnotra.reader.billing.InAppBillingHelper.ConsumeRunnable;
import uk.co.dalnotra.reader.billing.InAppBillingHelper.IabBusyException;
import uk.co.dalnotra.reader.billing.InAppBillingHelper.IabNotInitializedException;
import uk.co.dalnotra.reader.billing.InAppBillingHelper.InventoryQueryListener;
import uk.co.dalnotra.reader.billing.InAppBillingHelper.SetupConnection;
import uk.co.dalnotra.reader.billing.InAppBillingHelper.SetupFinishedListener;
import uk.co.dalnotra.reader.billing.Inventory;
import uk.co.dalnotra.reader.billing.Purchase;
import uk.co.dalnotra.reader.billing.SkuDetails;
import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.database.PublicationStore.Publication;
import uk.co.dalnotra.reader.mobapi.BackgroundExecutor;
import uk.co.dalnotra.reader.mobapi.PurchaseRegistrar.RegisterPurchaseTask;
import uk.co.dalnotra.reader.ui.MessageDialogFragment;

/**
 * A non-UI means for the publication list activity to do billing-related things.
 */
public final class LibraryBillingFragment extends Fragment {
	
	/**
	 * Null once torn down. Every asynchronous callback checks this first and returns, so no
	 * billing work happens after dispose.
	 */
	InAppBillingHelper billingHelper;
	
	// Set when a query was attempted before billing setup finished, so it can be rerun afterwards.
	boolean pendingQuery = false;
	/**
	 * Combined with OR across deferred calls, so if any deferred caller asked for errors, the
	 * rerun after setup shows them.
	 */
	boolean pendingPurchaseCheck = false;
	
	/**
	 * Creates the billing helper and starts setup. If no billing service resolves, setup finishes
	 * at once with response code 3.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		
		billingHelper = new InAppBillingHelper(BearApplication.getInstance());
		
		InAppBillingHelper helper = billingHelper;
		SetupFinishedListener setupListener = new BillingSetupListener(this);
		helper.checkNotDisposed();
		if(helper.setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		helper.serviceConnection = new SetupConnection(helper, setupListener);
		
		// Bind to the Google Play billing service if the device has it
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pins the intent to the Play Store package. From Android 5.0 bindService rejects implicit
		// service intents.
		intent.setPackage("com.android.vending");
		if(!helper.context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			helper.context.bindService(intent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupListener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}
	
	// Refreshes prices and purchase states of the purchasable publications from the
	// Google Play inventory, registering purchases with the server where needed.
	public void checkAvailablePublications(final boolean errIfNoPurchase) {
		// Ignore if billing has been torn down
		if(billingHelper == null) {
			return;
		}
		
		final List<String> skus = PublicationStore.getPurchasedPublicationIds();
		
		new StringBuilder("checkAvailablePublications will query for ").append(skus);
		
		try {
			billingHelper.queryInventoryAsync(skus, new InventoryQueryListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					
					if(billingHelper == null) {
						return;
					}
					
					if(result.isFailure()) {
						new StringBuilder("Failed to query inventory: ").append(result.message);
						Toast.makeText(BearApplication.getInstance(),
								"Google Play: " + result.message, Toast.LENGTH_LONG).show();
						
					} else {
						// Compare the details of Google's list of available publications with
						// the details we have locally, and take action accordingly.
						
						for(final Publication p : PublicationStore.getPurchasedPublications()) {
							
							final String skuKey = p.purchaseId;
							
							// An unknown SKU marks the publication invalid (12) and clears its
							// price, and the loop skips the rest of the checks for it.
							final SkuDetails sd = inventory.skuDetails.get(skuKey);
							
							if(sd == null) {
								// Oops, we tried to use a SKU that isn't in the inventory.
								new StringBuilder("inventory details missing: ").append(p.code).
								append(" (").append(p.purchaseId).append(")");
								
								p.setPurchaseStatus(12);
								
								// clear the publication's price
								p.price = null;
								
								PublicationStore.updatePublication(p);
								
								continue;
							}
							
							boolean needStore = false;
							
							// Compare and update the price if appropriate
							final String currentPrice = sd.price;
							// equals is called on the inventory price, so a null local price
							// counts as a change.
							if(!currentPrice.equals(p.price)) {
								new StringBuilder("updating price of ").append(p.code).append(" to '").append(currentPrice).append("'");
								
								p.price = currentPrice;
								needStore = true;
							}
							
							// Now handle updating purchase status based on inventory results. If
							// registration failed for good, the publication stays in that state.
							final Purchase purchase = inventory.purchases.get(skuKey);
							
							// A purchase on record moves the publication to registering (14),
							// except in register-failed (16), which is final here. The status is
							// written only when it changes.
							if(purchase != null) {
								if(p.purchaseStatus == 16) {
									new StringBuilder("publication ").append(p.code).append(" is in register-failed state; not retrying");
									
								} else if(p.purchaseStatus != 14) {
									// Was not previously in REGISTERING state, so save the state and trigger
									// the registration events.
									p.setPurchaseStatus(14);
									needStore = true;
								}
								
							} else {
								// Expected publication was not in the purchase inventory
								if(p.purchaseStatus != 13) {
									// Requires asking for a purchase
									p.setPurchaseStatus(13);
									needStore = true;
								}
							}
							
							if(needStore) {
								PublicationStore.updatePublication(p);
							}
							
							// This also catches publications already in 14 before this query, so
							// an interrupted registration is retried on each check. A publication
							// only reaches 14 here when a purchase was found, so purchase is
							// non-null.
							if(p.purchaseStatus == 14) {
								RegistrationResultListener l = new RegistrationResultListener(
										LibraryBillingFragment.this, p.code, errIfNoPurchase);
								
								RegisterPurchaseTask t = new RegisterPurchaseTask(purchase, l);
								t.executeOnExecutor(BackgroundExecutor.getExecutor());
							}
						}
					}
				}
			});
		} catch (IabBusyException e) {
			// fall through; not a whole lot we can do about it now
		} catch (IabNotInitializedException e) {
			// Billing is still being set up; query again once it is
			pendingQuery = true;
			pendingPurchaseCheck |= errIfNoPurchase;
		}
	}
	
	// Called when purchase inventory query completed; consumes all purchased items
	InventoryQueryListener inventoryListener = new InventoryQueryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Only bother doing anything if we're still alive and the Helper is up
			if(billingHelper == null) {
				return;
			}
			if(result.isFailure()) {
				new StringBuilder("Failed to query inventory: ").append(result.message);
				MessageDialogFragment.showFromFragment(LibraryBillingFragment.this,
						"Failed to query inventory", result.message);
				return;
			}
			
			try {
				InAppBillingHelper helper = billingHelper;
				ArrayList<Purchase> purchases = new ArrayList<Purchase>(inventory.purchases.values());
				ConsumeFinishedListener listener = consumeListener;
				helper.checkNotDisposed();
				helper.checkSetupDone("consume");
				Handler handler = new Handler();
				helper.flagStartAsync("consume");
				new Thread(new ConsumeRunnable(helper, purchases, handler, listener)).start();
			} catch (IabBusyException e) {
				MessageDialogFragment.showFromFragment(LibraryBillingFragment.this,
						"Busy", "IabHelper is busy; not consuming");
			} catch (IabNotInitializedException e) {
				MessageDialogFragment.showFromFragment(LibraryBillingFragment.this,
						"Not initialised", "IabHelper isn't initialised");
			}
		}
	};
	
	/**
	 * Results of consume-item query should go here. All of the results.
	 */
	private ConsumeFinishedListener consumeListener = new ConsumeFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			if(billingHelper == null) {
				return;
			}
			
			Iterator<Purchase> pi = purchases.iterator();
			Iterator<IabResult> ri = results.iterator();
			// Purchases and results are paired by index; pairing stops at the end of the shorter
			// list.
			while(pi.hasNext() && ri.hasNext()) {
				final Purchase p = pi.next();
				final IabResult r = ri.next();
				if(r.isSuccess()) {
					new StringBuilder("... consumed ").append(p.sku);
				} else {
					new StringBuilder("... error consuming ").append(p.sku).append(": ").append(r.message);
					MessageDialogFragment.showFromFragment(LibraryBillingFragment.this,
							"Error consuming " + p.sku, r.message);
				}
			}
		}
	};
	
	/**
	 * Disposing and nulling the helper here is what the billingHelper == null checks in the
	 * callbacks detect.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}
}
