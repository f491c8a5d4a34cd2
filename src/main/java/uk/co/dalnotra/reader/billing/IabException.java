/*
 * Carries an IabResult built from a response code and message, using the result's composed message
 * as the exception message and keeping any cause.
 */
package uk.co.dalnotra.reader.billing;

public final class IabException extends Exception {

	IabResult result;

	public IabException(int r, String msg) {
		this(new IabResult(r, msg));
	}
	public IabException(int r, String msg, Exception cause) {
		this(new IabResult(r, msg), cause);
	}
	private IabException(IabResult r) {
		this(r, null);
	}
	private IabException(IabResult r, Exception cause) {
		super(r.message, cause);
		this.result = r;
	}
}
