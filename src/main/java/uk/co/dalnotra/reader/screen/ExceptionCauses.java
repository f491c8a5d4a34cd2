/*
 * Walks ex's cause chain to the first instance of cls, else returns null.
 */
package uk.co.dalnotra.reader.screen;

public final class ExceptionCauses {

	public static Throwable findCause(Throwable ex, Class cls) {
		while (!cls.isInstance(ex)) {
			ex = ex.getCause();
			if (ex == null) break;
		}
		return ex;
	}
}
