/*
 * Handles the outcome of a Google Play purchase for the publication with the given code. A
 * failure, or a result that arrives after the fragment's helper is gone, ends quietly. On success
 * the publication is marked registering (status 14), and a RegisterPurchaseTask sends the purchase
 * to the server, reporting to a RegistrationResultListener that shows errors.
 */
package uk.co.dalnotra.reader.ui.library;

import uk.co.dalnotra.reader.billing.IabResult;
import uk.co.dalnotra.reader.billing.InAppBillingHelper.OnIabPurchaseFinishedListener;
import uk.co.dalnotra.reader.billing.Purchase;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.database.PublicationStore.Publication;
import uk.co.dalnotra.reader.mobapi.BackgroundExecutor;
import uk.co.dalnotra.reader.mobapi.PurchaseRegistrar.RegisterPurchaseTask;

/**
 * Receives the response from a purchase sent to Google.
 * 
 * Might fire off a request to the server to record the purchase.
 */
final class PurchaseResultListener implements OnIabPurchaseFinishedListener {

	final LibraryBillingFragment fragment;
	final String code;
	
	PurchaseResultListener(LibraryBillingFragment fragment, String code) {
		this.fragment = fragment;
		this.code = code;
	}
	
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		new StringBuilder("Purchase finished: ").append(result).append(", purchase: ").append(info);
		
		// LibraryBillingFragment.onDestroy disposes and nulls billingHelper, so a result arriving
		// after that is ignored.
		if(fragment.billingHelper == null) {
			return;
		}
		
		if(result.isFailure()) {
			new StringBuilder("Error purchasing: ").append(result);
			return;
			
		} else {
			new StringBuilder("Purchase successful: ").append(info.sku);
			
			// Record locally that Google has confirmed the purchase.
			
			Publication p = PublicationStore.getPublicationByCode(code);
			if(p != null) {
				p.setPurchaseStatus(14);
				PublicationStore.updatePublication(p);
			}
			
			// Registration runs even when no local publication matched the code, with any server
			// error shown as a dialog.
			RegistrationResultListener l = new RegistrationResultListener(fragment, code, true);
			RegisterPurchaseTask t = new RegisterPurchaseTask(info, l);
			t.executeOnExecutor(BackgroundExecutor.getExecutor());
		}
	}
}
