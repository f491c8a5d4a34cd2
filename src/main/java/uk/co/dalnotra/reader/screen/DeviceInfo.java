/*
 * Gathers device and session helpers: screen and image sizes, login state and the login redirect,
 * build details, database export and a persistent device id. Login state comes from the reader
 * preferences. isLocalOnly, which BookStorage uses to pick its storage root, is true only when a
 * bypass sign-in holds without an auth token. The device id is cached in a static field and in its
 * own preferences file, so it is computed at most once per install unless that file is cleared.
 */
package uk.co.dalnotra.reader.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

import uk.co.dalnotra.reader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

import uk.co.dalnotra.reader.core.PublicationHost;
import uk.co.dalnotra.reader.navigation.Holder;
import uk.co.dalnotra.reader.ui.login.LoginActivity;

public final class DeviceInfo {

	private static String deviceId = null;

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * inJustDecodeBounds makes decodeStream read only the image header into options, so no pixels
	 * are allocated; any exception, including a missing file, gives -1, and getImageWidth follows
	 * the same path.
	 */
	public static int getImageHeight(PublicationHost controller, String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		int h;
		try {
			InputStream in = controller.getPublication().openFile(imagePath);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			h = options.outHeight;
		} catch (Exception e) {
			h = -1;
		}
		return h;
	}

	public static int getImageWidth(PublicationHost controller, String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		int w;
		try {
			InputStream in = controller.getPublication().openFile(imagePath);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			w = options.outWidth;
		} catch (Exception e) {
			w = -1;
		}
		return w;
	}

	public static void ensureLoggedIn(Activity currentActivity) {
		if (!isLoggedIn(currentActivity)) {
			startLogin(currentActivity);
		}
	}

	public static void setKeepScreenOn(Activity mActivity, boolean on) {
		if (on) {
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Passes the package name to LoginActivity and finishes the caller, so the screen that needed
	 * a login is removed from the back stack.
	 */
	public static void startLogin(Activity currentActivity) {
		Intent loginIntent = new Intent(currentActivity, LoginActivity.class);
		loginIntent.putExtra("packageName", currentActivity.getPackageName());
		currentActivity.startActivity(loginIntent);
		currentActivity.finish();
	}

	/**
	 * True when an auth token is stored, or after a "bypass" sign-in, which keeps no token.
	 */
	public static boolean isLoggedIn(final Context context) {
		final Holder.Sentinel entry = Holder.sentinel;
		new Holder();
		return ReaderPrefs.getAuthToken(context) != null
				|| context.getSharedPreferences("reader", Context.MODE_PRIVATE).getBoolean("bypass", false);
	}

	public static String getBuildInfo(final Activity act) {
		final StringBuilder sb = new StringBuilder();
		sb.append(act.getString(R.string.build_info_text)).append("\n");
		final String pkgName = act.getPackageName();
		sb.append(pkgName).append("\n");
		sb.append(ReaderUtils.getAppVersionInfo());
		sb.append("Mobapi endpoint: ").append(ReaderPrefs.getMobapiEndpoint(act)).append("\n");
		final File folder = BookStorage.getStorageDirectory(act);
		sb.append("Modules location: ").append(folder.toString()).append("\n");
		if (act.getResources().getBoolean(R.bool.institution_code_is_preset))
			sb.append("Institution: ").append(act.getString(R.string.preset_institution_code)).append("\n");
		return sb.toString();
	}

	public static boolean hasAuthToken(Context context) {
		return ReaderPrefs.getAuthToken(context) != null;
	}

	/**
	 * Example: with the bypass flag set and no token this is true; with a stored token it is false
	 * whatever the flag says.
	 */
	public static boolean isLocalOnly(Context context) {
		return isLoggedIn(context) && !hasAuthToken(context);
	}

	/**
	 * Copies info.db into the public bear-devel directory, the same folder getStorageDirectory
	 * uses in local-only mode; copyStream closes the output, and any IO failure is silently
	 * dropped.
	 */
	public static void exportDatabase(final Context context) {
		try {
			FileInputStream iis = new FileInputStream(context.getDatabasePath("info.db"));
			try {
				File path = Environment.getExternalStoragePublicDirectory("bear-devel");
				path.mkdirs();
				final OutputStream ois = new FileOutputStream(path + "/info.db");
				copyStream(iis, ois);
			} finally {
				iis.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Synchronized so concurrent first calls cannot each generate and store a different id. A
	 * stored id wins. Otherwise a usable android id gives a stable "A:"-prefixed name-based UUID,
	 * and every other case falls through to a random "R:"-prefixed UUID; both are uppercased and
	 * persisted.
	 */
	public static synchronized String getDeviceId(Context context) {
		if (deviceId == null) {
			final SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
			String id = prefs.getString("device_id", null);
			if (id != null) {
				deviceId = id;
			} else {
				final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				final String AMAMA_FIXED_ANDROID_ID = "9774d56d682e549c";
				// turn the android id into an rfc4122 version 3 (md5) uuid
				if (androidId != null && !androidId.equals(AMAMA_FIXED_ANDROID_ID)) {
					try {
						deviceId = "A:" + UUID.nameUUIDFromBytes(androidId.getBytes("utf-8")).toString().toUpperCase(Locale.ENGLISH);
						prefs.edit().putString("device_id", deviceId).apply();
						return deviceId;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				deviceId = "R:" + UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
				prefs.edit().putString("device_id", deviceId).apply();
				return deviceId;
			}
		}
		return deviceId;
	}

	/**
	 * Both streams are closed once the copy ends or fails.
	 */
	private static void copyStream(InputStream iStream, OutputStream oStream) throws IOException {
		// Reads in 8192-byte chunks; read returns -1 only at end of stream, and a short read
		// writes just ctRead bytes.
		byte[] pBuff = new byte[8192];
		int ctRead;
		try {
			while ((ctRead = iStream.read(pBuff)) != -1) {
				oStream.write(pBuff, 0, ctRead);
			}
			oStream.flush();
		} finally {
			iStream.close();
			oStream.close();
		}
	}

	public static PublicationHost getPublicationHost(Context context) {
		return ReaderUtils.unwrapContext(context, PublicationHost.class);
	}
}
