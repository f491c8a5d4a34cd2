/*
 * Applies the server's answer to a purchase registration to the stored publication state. On error
 * the publication becomes status 16 for bad data or a bad signature and 15 otherwise, with a
 * dialog only if showErrors is set. On success the registered code is marked purchased (10). If
 * that code is unknown locally or differs from the expected one, the publication list is
 * refreshed, and an expected publication still registering (14) goes back to purchasable (13).
 */
package uk.co.dalnotra.reader.ui.library;

import android.content.Context;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.database.PublicationStore;
import uk.co.dalnotra.reader.database.PublicationStore.Publication;
import uk.co.dalnotra.reader.mobapi.PurchaseRegistrar.RegisterError;
import uk.co.dalnotra.reader.mobapi.PurchaseRegistrar.RegisterPurchaseCallback;
import uk.co.dalnotra.reader.ui.MessageDialogFragment;

import uk.co.dalnotra.reader.R;

final class RegistrationResultListener implements RegisterPurchaseCallback {
	
	final LibraryBillingFragment fragment;
	final String code;
	final boolean showErrors;
	
	RegistrationResultListener(LibraryBillingFragment fragment, String code, boolean showErrors) {
		this.fragment = fragment;
		this.code = code;
		this.showErrors = showErrors;
	}

	@Override
	public void onServerError(int code, String reason) {
		Publication p = PublicationStore.getPublicationByCode(this.code);
		
		if(p != null) {
			// checkAvailablePublications never retries status 16, while 15 lets the next inventory
			// check move the publication back to 14 and register again.
			boolean mustRetry = code == RegisterError.badData || code == RegisterError.badSignature;
			int status = mustRetry ? 16 : 15;
					
			p.setPurchaseStatus(status);
			PublicationStore.updatePublication(p);
		}
		
		if(showErrors) {
			Context ctx = BearApplication.getInstance();
			MessageDialogFragment.showFromFragment(
					fragment,
					ctx.getString(R.string.error_registering_purchase),
					reason);
		}
	}

	@Override
	public void onSuccess(String code) {
		boolean needRefresh = false;
		
		// Snag these for the check in a second
		Publication pExpected = PublicationStore.getPublicationByCode(this.code);
		// The server's code can differ from this.code: expecting A but getting B marks B as 10
		// and, if A was at 14, resets A to 13.
		Publication pActual = PublicationStore.getPublicationByCode(code);
		
		if(pActual == null) {
			// This can re-set the list
			needRefresh = true;
			
			StringBuilder sb = new StringBuilder("unknown publication ");
			sb.append(code).append(" was registered");
			
		} else {
			
			StringBuilder sb = new StringBuilder("recording that ");
			sb.append(code).append(" is purchased");
			
			pActual.setPurchaseStatus(10);
			PublicationStore.updatePublication(pActual);
		}
		
		if(pExpected != null && !this.code.equals(code)) {
			// Mismatch between what should be getting purchased and what was
			
			// This can re-set the list
			needRefresh = true;

			if(pExpected.purchaseStatus == 14) {
				StringBuilder sb = new StringBuilder("expected publication ");
				sb.append(this.code).append(" reset to purchasable");
				
				pExpected.setPurchaseStatus(13);
				PublicationStore.updatePublication(pExpected);
			} else {
				
				StringBuilder sb = new StringBuilder("expected publication ");
				sb.append(this.code).append(" is in state ").append(pExpected.purchaseStatus);
			}
		}
		
		if(needRefresh) {
			// getActivity returns null once the fragment is detached, so the refresh is skipped
			// then.
			PublicationListActivity activity = (PublicationListActivity)fragment.getActivity();
			if(activity != null) {
				activity.refreshPublications(false);
			}
		}
	}
}
