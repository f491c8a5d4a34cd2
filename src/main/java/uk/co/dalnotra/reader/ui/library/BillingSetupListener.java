/*
 * Handles the end of the billing setup started in LibraryBillingFragment.onCreate: a failure shows
 * a long toast, and success reruns any inventory query deferred while setup was unfinished.
 */
package uk.co.dalnotra.reader.ui.library;

import android.content.Context;
import android.widget.Toast;

import uk.co.dalnotra.reader.R;

import uk.co.dalnotra.reader.billing.IabResult;
import uk.co.dalnotra.reader.billing.InAppBillingHelper.SetupFinishedListener;
import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Notified when billing initialisation completes.
 */
final class BillingSetupListener implements SetupFinishedListener {
	
	final LibraryBillingFragment fragment;

	BillingSetupListener(LibraryBillingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSetupFinished(IabResult result) {
		if(!result.isSuccess()) {
			new StringBuilder("Problem setting up in-app billing: ").append(result);
			
			Context ctx = BearApplication.getInstance();
			
			// Response code 3: billing unavailable
			String reason = result.responseCode == 3 ?
							ctx.getString(R.string.iap_google_play_billing_unavailable) :
								result.message;
			
			// Response code 3, which onCreate also passes when the device lacks the billing
			// service, gets a localised reason; any other failure shows the helper's own message.
			Toast.makeText(BearApplication.getInstance(),
					ctx.getString(R.string.iap_purchasing_not_possible) + reason,
					Toast.LENGTH_LONG).show();
			
			return;
		}
		
		// Set by checkAvailablePublications on IabNotInitializedException; the flag passed is the
		// OR of every deferred errIfNoPurchase.
		if(fragment.pendingQuery) {
			fragment.checkAvailablePublications(fragment.pendingPurchaseCheck);
		}
	}
}
