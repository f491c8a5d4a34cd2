/*
 * Pairs a billing response code with a readable message, where code 0 means success. A blank or
 * null message becomes the helper's description of the code; otherwise the description is
 * appended, as in "Query failed (response: ...)".
 */
package uk.co.dalnotra.reader.billing;

public final class IabResult {
	public int responseCode;
	public String message;

	public IabResult(int responseCode, String message) {
		this.responseCode = responseCode;
		if (message == null || message.trim().length() == 0) {
			this.message = InAppBillingHelper.getResponseDesc(responseCode);
		} else {
			this.message = message + " (response: " + InAppBillingHelper.getResponseDesc(responseCode) + ")";
		}
	}

	public final boolean isSuccess() {
		return this.responseCode == 0;
	}

	public final boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public final String toString() {
		return "IabResult: " + this.message;
	}
}
