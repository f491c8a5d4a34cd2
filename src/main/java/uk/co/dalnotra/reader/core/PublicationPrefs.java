/*
 * Opens the private SharedPreferences file named "pub." plus the given id, so each id gets its own
 * file.
 */
package uk.co.dalnotra.reader.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class PublicationPrefs {
    public SharedPreferences prefs;

    public PublicationPrefs(Context context, String id) {
        prefs = context.getSharedPreferences("pub." + id, Context.MODE_PRIVATE);
    }
}
