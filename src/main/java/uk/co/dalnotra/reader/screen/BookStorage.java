/*
 * Maps a book's folder name to files under a shared storage root, and opens those files as
 * streams, URIs or asset descriptors. The root depends on login state through
 * DeviceInfo.isLocalOnly. Because of that, each path method recomputes the root on every call
 * instead of keeping it.
 */
package uk.co.dalnotra.reader.screen;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class BookStorage {

	private Context context;
	public String folderName;

	public BookStorage(Context context, String folderName) {
		this.context = context;
		this.folderName = folderName;
	}

	public static File getStorageDirectory(Context context) {
		return DeviceInfo.isLocalOnly(context) ?
				Environment.getExternalStoragePublicDirectory("bear-devel") :
				context.getExternalFilesDir(null);
	}

	private File resolveFile(String fName) {
		return new File(getFolder(), fName);
	}

	public final AssetFileDescriptor openAssetDescriptor(String filename) throws FileNotFoundException {
		return context.getContentResolver().openAssetFileDescriptor(Uri.parse(getUri(filename)), "r");
	}

	public final File getFolder() {
		return new File(getStorageDirectory(context), folderName);
	}

	/**
	 * The stylesheet is picked by grade offset, so an offset of -1 opens
	 * assets/grade_offset-1.css; any IO failure returns an empty stream instead of throwing.
	 */
	public final InputStream openGradeStyles() {
		final int offset = ReaderPrefs.getGradeOffset(context);
		try {
			return new BufferedInputStream(openFile("assets/grade_offset" + offset + ".css"));
		} catch (IOException e) {
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	public final String getUri(String path) {
		// expand the single-slash file scheme into file:///
		return resolveFile(path).toURI().normalize().toString().replace("file:/", "file:///");
	}

	public final File getRecordingsDir() {
		final File ret = new File(new File(context.getExternalFilesDir(null), "var_"), "recordings");
		return new File(ret, folderName);
	}

	public final InputStream openFile(String path) throws FileNotFoundException {
		return new FileInputStream(resolveFile(path));
	}
}
