package uk.co.dalnotra.reader.ui.reader;

/** Holds a reference to a ReaderActivity. */
final class ReaderActivityHolder {
	ReaderActivity activity;
	/**
	 * Starts false; nothing in this class sets it.
	 */
	boolean blobOpen = false;

	ReaderActivityHolder(ReaderActivity activity) {
		this.activity = activity;
	}
}
