/*
 * Reads SSA/ASS subtitle events into KaraokePage objects and merges runs of them into pages.
 * parseSubtitles scans the [Events] section, maps columns by the Format line, turns each Dialogue
 * or Comment line's times into milliseconds and hands its text to parseLine. parseLine decodes
 * karaoke timing tags, line breaks and links, or marker commands on comment lines. mergePages
 * joins consecutive events for KaraokeTextView, shifting offsets and reshaping timings into
 * segment ends.
 */
package uk.co.dalnotra.reader.ui.blob.karaoke;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

import uk.co.dalnotra.reader.ui.blob.karaoke.KaraokePage.LinkSpan;
import uk.co.dalnotra.reader.ui.blob.karaoke.KaraokePage.Timing;

@SuppressLint("DefaultLocale")
public final class SsaParser {
	
	/**
	 * Reads H:MM:SS.CC with a one-digit hour and centiseconds: "0:01:23.45" gives 60000 + 23000 +
	 * 450 = 83450 ms. A string shorter than ten characters, such as an absent field, throws.
	 */
	private static long parseTimestamp(final String str) {
		return (long)Integer.parseInt(str.substring(0, 1)) * 3600000 +
			(long)Integer.parseInt(str.substring(2, 4)) * 60000 +
			(long)Integer.parseInt(str.substring(5, 7)) * 1000 +
			(long)Integer.parseInt(str.substring(8, 10)) * 10;
	}
	
	public static Vector<KaraokePage> parseSubtitles(final InputStream ssaStream) throws IOException {
		final Vector<KaraokePage> out = new Vector<KaraokePage>();
		
		final BufferedReader input = new BufferedReader(new InputStreamReader(ssaStream, "UTF-8"));
		try {
			boolean inEvents = false;
			
			final String[] defaultFormat = "Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text".split(",");
			int startIdx = 1;
			int endIdx = 2;
			int textIdx = defaultFormat.length - 1;
			
			String s;
			while ((s = input.readLine()) != null) {
				if (s.trim().toLowerCase().equals("[events]")) {
					inEvents = true;
				} else if (inEvents) {
					final String whitespaceTrimStr = s.trim().toLowerCase();
					if (whitespaceTrimStr.startsWith("format:")) {
						if (s.length() > 10) {
							// Column names are read after the first eight characters of the raw
							// line, the length of "format: ".
							final String[] tokens = s.toLowerCase().substring(8).split(",");
							for (int i = 0; i < tokens.length; i++) {
								if (tokens[i].trim().toLowerCase().equals("start")) {
									startIdx = i;
								} else if (tokens[i].trim().toLowerCase().equals("end")) {
									endIdx = i;
								} else if (tokens[i].trim().toLowerCase().equals("text")) {
									textIdx = i;
								}
							}
						}
					} else {
						boolean isCommentLine = false;
						String[] tokens;
						if (whitespaceTrimStr.startsWith("dialogue:")) {
							// Prefix lengths include one following space; the -1 limit keeps empty
							// trailing fields so that column positions stay aligned.
							tokens = s.substring(10).split(",", -1);
						} else if (whitespaceTrimStr.startsWith("comment:")) {
							isCommentLine = true;
							tokens = s.substring(9).split(",", -1);
						} else {
							continue;
						}
						
						String startTm = "";
						String endTm = "";
						String msgStr = "";
						// The text column and every later field are joined back with commas, since
						// subtitle text may itself hold commas: fields "Hi" and " you" give "Hi,
						// you".
						for (int i = 0; i < tokens.length; i++) {
							if (i == startIdx) {
								startTm = tokens[i].trim();
							} else if (i == endIdx) {
								endTm = tokens[i].trim();
							} else if (i == textIdx) {
								msgStr = tokens[i];
							} else if (i > textIdx) {
								msgStr += ","+tokens[i];
							}
						}
						
						final KaraokePage pageText = new KaraokePage();
						pageText.startTime = SsaParser.parseTimestamp(startTm);
						pageText.endTime = SsaParser.parseTimestamp(endTm);
						// startTime must be set first, because parseLine adds each karaoke
						// duration onto it.
						SsaParser.parseLine(msgStr, isCommentLine, pageText);

						out.add(pageText);
					}
				}
			}
		} finally {
			try {
				input.close();
			} catch (final IOException e) {
				// swallowed exception
			}
		}
		
		return out;
	}
	
	/**
	 * Joins page texts with one space between them, none after a paragraph break, and drops the
	 * final trailing space. Start time comes from the first page with text and end time from the
	 * last; readItYourself is set if any page has it, and the last pageStyle wins.
	 */
	public static KaraokePage mergePages(final List<KaraokePage> texts) {
		final KaraokePage combined = new KaraokePage();
		
		int offset = 0;
		final StringBuffer buff = new StringBuffer();
		for (final KaraokePage text : texts) {
			if (text.text != null) {
				if (combined.startTime == -1) {
					combined.startTime = text.startTime;
				}
				combined.endTime = text.endTime;
			}
			if (text.readItYourself) {
				combined.readItYourself = true;
			}
			if (text.pageStyle != null) {
				combined.pageStyle = text.pageStyle;
			}
			// Only the first image is kept, and the page supplying it adds nothing else.
			if ((combined.imagePath == null) && (text.imagePath != null)) {
				combined.imagePath = text.imagePath;
				combined.imageAlign = text.imageAlign;
			}
			// break markers contribute nothing to the merged page
			else if (!text.lineBreak) {
				// Turns parsed timings (time after each {\k} duration, offset where the tag sat)
				// into segments that start at the previous time and end at the next tag: "{\k30}Hi
				// {\k50}there" from 1000 parses to (1300,0),(1800,3) and merges to
				// (1000,3),(1300,8).
				if (text.timings.size() > 0) {
					for (int i=0;i < text.timings.size();i++) {
						final Timing timing = new Timing(-1, -1);

						// Calculate offset //
						if (i < text.timings.size() - 1) {
							timing.offset = text.timings.get(i+1).offset + offset;
						} else {
							timing.offset = text.text.length() + offset;
						}

						// Calculate timestamp //
						if (i >0) {
							timing.timeMs = text.timings.get(i-1).timeMs;
						} else {
							timing.timeMs = text.startTime;
						}

						combined.timings.add(timing);
					}


				} else {
					// An untimed page becomes one segment from its start time to the end of its
					// text; a null-text marker adds a zero-length one.
					combined.timings.add(new Timing(text.startTime, offset + (text.text != null ? text.text.length() : 0)));
				}

				if (text.links.size() > 0) {
					for (int i=0;i < text.links.size();i++) {
						final LinkSpan src_link = text.links.get(i);
						final LinkSpan link = new LinkSpan(src_link.start + offset, src_link.length, src_link.url);

						combined.links.add(link);
					}
				}

				if (text.text != null) {
					buff.append(text.text);

					if (!text.text.equals("\n\n")) {
						buff.append(' ');
					}
				}

				offset = buff.length();
			}

		}
		if (buff.toString().endsWith(" ")) {
			buff.setLength(buff.length() - 1);
		}
		combined.text = buff.toString();

		return combined;
	}
	
	/**
	 * Removes trailing {...} blocks first, so "Hi {note}" becomes "Hi". Comment lines set markers
	 * on the page; dialogue text is decoded into plain text with timings and links.
	 */
	private static void parseLine(String msgStr, final boolean isCommentLine, final KaraokePage currentPage) {
		final StringBuffer str = new StringBuffer();
		
		while (msgStr.endsWith("}")) {
			// Remove any {} including content from the msgStr!
			String substr = null;
			int brace_start = -1;

			for (int i = msgStr.length() - 1; i >= 0; i--) {
				if (msgStr.charAt(i) == '{') {
					brace_start = i;
					break;
				}
			}

			if (brace_start != -1) {
				substr = msgStr.substring(0, brace_start);
				substr = substr.trim();

				msgStr = substr;
			} else {
				break;
			}
		}
		
		if (isCommentLine) {

			if (msgStr.trim().toLowerCase().startsWith("image:")) {
				final int image_colon = msgStr.indexOf(":");
				final int second_pipe = msgStr.indexOf("|", "image:".length());
				// For "image:pic.png|bottom" the path is "pic.png" and the alignment becomes 3
				// (below); without a pipe the path runs to the end and the image stays above. Any
				// exception clears the image.
				if (image_colon != -1) {
					try {
						int imgEnd = second_pipe != -1 ? second_pipe : msgStr.trim().length();

						currentPage.imagePath = msgStr.substring(image_colon+1, imgEnd);

						final String strAfter = msgStr.substring(second_pipe+1,msgStr.length());
						if (strAfter.trim().toLowerCase().startsWith("bottom")) {
							currentPage.imageAlign = 3;
						}
					}
					catch (final Exception e) {
						currentPage.imagePath = null;
					}
				}
			} else if (msgStr.trim().toLowerCase().startsWith("break")) {
				currentPage.lineBreak = true;
			} else if (msgStr.trim().toLowerCase().startsWith("parabreak")) {
				currentPage.text = "\n\n";
			} else if (msgStr.trim().toLowerCase().startsWith("start_read_it_yourself")) {
				currentPage.readItYourself = true;
			} else if (msgStr.trim().toLowerCase().startsWith("page_style:")) {
				currentPage.pageStyle = msgStr.substring("page_style:".length(), msgStr.length()).trim();
			}

		} else {
			long lastTime = currentPage.startTime;
			// {\kNN} adds NN*10 ms to the running time and records it at the current output
			// length; each branch leaves i on the last character it consumed, so the loop
			// increment moves past it.
			for (int i = 0; i < msgStr.length(); i++) {
				if (msgStr.substring(i).startsWith("{\\k")) {
					final int idx = msgStr.indexOf('}', i+3);
					lastTime += (Integer.parseInt(msgStr.substring(i+3, idx)) * 10);
					currentPage.timings.add(new Timing(lastTime, str.length()));
					i += idx - i;
				} else if (msgStr.substring(i).startsWith("\\N")) {
					str.append('\n');
					i++;
				} else if (msgStr.substring(i).startsWith("[[")) {
					final int m = msgStr.indexOf(':', i+"[[".length());
					final int e = msgStr.indexOf("]]", m);
					final String title = msgStr.substring(i+"[[".length(), m);
					final String urlStr = msgStr.substring(m+1, e);

					currentPage.links.add(new LinkSpan(str.length(), title.length(), urlStr));
					str.append(title);

					// leave i on the last ']' so the loop increment steps past the link
					i += (e + 1) - i;
				} else {
					str.append(msgStr.charAt(i));
				}
			}

			currentPage.text = str.toString();
		}
	}
}
