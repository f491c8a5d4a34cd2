/*
 * Keeps publication cover bitmaps as PNG files named after the code, in the app's external files
 * directory. loadCoverIcon reads only that local copy and returns null when it is missing or
 * unreadable. downloadCoverIcon fetches through PublicationIconFetcher and, on success, writes the
 * file that later loads read. Write failures are ignored, so the fetched bitmap is still returned
 * when caching fails.
 */
package uk.co.dalnotra.reader.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.mobapi.PublicationIconFetcher;

public final class CoverIcon {

	public static Bitmap loadCoverIcon(final String code) {
		Bitmap ret = null;
		try {
			final File file = coverFile(code);
			final InputStream str = new FileInputStream(file);
			try {
				ret = BitmapFactory.decodeStream(str);
			}
			finally {
				str.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return ret;
	}

	public static Bitmap downloadCoverIcon(final String code) {
		final Bitmap ret = PublicationIconFetcher.fetchIcon(code);
		if (ret != null) {
			final File file = coverFile(code);
			try {
				final OutputStream str = new FileOutputStream(file);
				try {
					ret.compress(Bitmap.CompressFormat.PNG, 100, str);
				}
				finally {
					str.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

	private static File coverFile(String code) {
		return new File(BearApplication.getInstance().getExternalFilesDir(null), code + ".png");
	}
}
