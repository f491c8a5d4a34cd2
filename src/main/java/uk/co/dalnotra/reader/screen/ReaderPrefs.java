/*
 * Reads and writes settings in the "reader" shared preferences: auth token, service endpoint, app
 * version, sync times and the text grade offset. The grade offset defaults to a value derived from
 * the system font scale and is clamped to a range set in resources. Type mismatches in stored
 * values fall back to defaults instead of throwing.
 */
package uk.co.dalnotra.reader.screen;

import android.content.Context;
import android.content.SharedPreferences;

import uk.co.dalnotra.reader.R;

public final class ReaderPrefs {

	// offset from -2 to +2 derived from the system font scale;
	// the bigger the font scale, the higher the offset.
	public static int getFontScaleOffset(final Context ctx) {
		// Worked values: 0.85 gives -2, 0.95 gives -1, 1.0 gives 0, 1.2 gives 1 and 1.5 gives 2;
		// scales from 0.99 to 1.1 inclusive map to 0.
		float value = ctx.getResources().getConfiguration().fontScale;
		if (value < 0.9f)
			return -2;
		if (value < 0.99f)
			return -1;
		if (value > 1.4f)
			return 2;
		if (value > 1.1f)
			return 1;
		return 0;
	}

	/**
	 * Get the current font size adjustment
	 *
	 * @return the current font size adjustment on a scale from -N to +N
	 */
	public static int getGradeOffset(final Context context) {
		return clampGradeOffset(context.getSharedPreferences("reader", Context.MODE_PRIVATE), context);
	}

	/**
	 * Example with a semi-range of 2: a stored 5 returns 2 and a stored -3 returns -2; with
	 * nothing stored, the font-scale offset is clamped the same way.
	 */
	public static int clampGradeOffset(final SharedPreferences prefs, final Context ctx) {
		final int ret;
		try {
			final int limit = ctx.getResources().getInteger(R.integer.pager_grade_semi_range);
			final int gradeOffset = prefs.getInt("grade-offset", getFontScaleOffset(ctx));
			if (gradeOffset < limit * -1) {
				ret = limit * -1;
			} else if (gradeOffset > limit) {
				ret = limit;
			} else {
				ret = gradeOffset;
			}
		} catch (ClassCastException ex) {
			// stored preference is not an int
			return getFontScaleOffset(ctx);
		}
		return ret;
	}

	public static void setAppVersion(final Context context, final int version) {
		final SharedPreferences prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
		prefs.edit().putInt("app-version", version).apply();
	}

	public static void setMobapiEndpoint(final Context context, final String endpoint) {
		final SharedPreferences prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
		prefs.edit().putString("mobapi-endpoint", endpoint).apply();
	}

	/**
	 * A full sync writes the same instant to both timestamps, while a partial sync touches only
	 * tracking-part-sync.
	 */
	public static void recordSyncTime(final Context context, final boolean isFull) {
		final long now = System.currentTimeMillis();
		final SharedPreferences.Editor edit = context.getSharedPreferences("reader", Context.MODE_PRIVATE).edit();
		edit.putLong("tracking-part-sync", now);
		if (isFull) {
			edit.putLong("tracking-full-sync", now);
		}
		edit.apply();
	}


	public static String getAuthToken(final Context context) {
		try {
			return context.getSharedPreferences("reader", Context.MODE_PRIVATE)
					.getString("auth-token", null);
		} catch (ClassCastException ex) {
			// stored preference is not a string
			return null;
		}
	}

	public static String getMobapiEndpoint(final Context context) {
		String defaultUrl = context.getString(R.string.mobapi_base_url);
		return context.getSharedPreferences("reader", Context.MODE_PRIVATE)
				.getString("mobapi-endpoint", defaultUrl);
	}
}
