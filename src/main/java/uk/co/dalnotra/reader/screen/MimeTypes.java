package uk.co.dalnotra.reader.screen;

import android.webkit.MimeTypeMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MimeTypes {

	private static final Map<String, String> mimeOverrides;

	static {
		Map<String, String> map = new HashMap<String, String>();
		map.put("epub", "application/epub+zip");
		mimeOverrides = Collections.unmodifiableMap(map);
	}

	/**
	 * The platform answer wins and the override table is only consulted on null. An extension
	 * unknown to both gives null. Lookup uses ext exactly as given.
	 */
	public static String getMimeType(String ext) {
		// fall back to our own table when the platform does not know the extension
		final MimeTypeMap mtm = MimeTypeMap.getSingleton();
		String ret = mtm.getMimeTypeFromExtension(ext);
		if (ret == null) {
			ret = mimeOverrides.get(ext);
		}
		return ret;
	}
}
