/*
 * Caches typefaces loaded from assets by file name, so each one is created once per process and
 * then shared by every caller.
 */
package uk.co.dalnotra.reader.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class TypefaceCache {
    
    private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(AssetManager assets, String name) {
        // The check and the insert run under one lock, so two threads cannot both create the same
        // typeface.
        synchronized (typefaces) {
            if (!typefaces.containsKey(name)) {
                Typeface t = Typeface.createFromAsset(assets, name);
                typefaces.put(name, t);
            }
            return typefaces.get(name);
        }
    }
}
