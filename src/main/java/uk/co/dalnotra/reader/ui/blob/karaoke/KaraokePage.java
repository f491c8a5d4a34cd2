/*
 * Data holder for one parsed subtitle event, or several events merged into a displayed page: text,
 * an optional image, link spans and timings that tie times to character offsets.
 */
package uk.co.dalnotra.reader.ui.blob.karaoke;

import java.util.Vector;

public final class KaraokePage {
	public static final class LinkSpan {
		public int start = -1;
		public int length = -1;
		public String url;
		
		public LinkSpan(final int start, final int length, final String url) {
			this.start = start;
			this.length = length;
			this.url = url;
		}
	}
	
	public static final class Timing {
		public long timeMs = -1;
		/**
		 * Character offset into text; parsed events store where a {\k} tag sat, merged pages store
		 * where the timed segment ends.
		 */
		public int offset = -1;
		
		public Timing(final long timeMs, final int offset) {
			this.timeMs = timeMs;
			this.offset = offset;
		}
	}
	
	public String text;
	public String imagePath;
	public Vector<Timing> timings = new Vector<Timing>();
	public Vector<LinkSpan> links = new Vector<LinkSpan>();
	public long startTime = -1;
	public long endTime = -1;
	// compound drawable index of the image: 1 = above the text, 3 = below it
	public int imageAlign = 1;
	public boolean lineBreak = false;
	public boolean readItYourself = false;
	public String pageStyle = null;
}
