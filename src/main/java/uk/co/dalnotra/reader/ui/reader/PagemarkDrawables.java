/*
 * Builds pagemark icons as two layers: a background shape, tinted with the inactive colour when
 * asked, with the given icon tinted white and centred on top. DrawableCache keeps separate maps
 * for normal and inactive drawables, chosen by the same flag that createPagemarkIcon takes, so
 * callers can store built icons per key and state.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;

import uk.co.dalnotra.reader.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for dealing with Drawables shown for pagemarks.
 */
final class PagemarkDrawables {

    static LayerDrawable createPagemarkIcon(Context context, int iconResId, boolean isInactive) {
        int colorWhite = ContextCompat.getColor(context, R.color.white);

        Drawable icon = AppCompatResources.getDrawable(context, R.drawable.pagemark_icon_bg);
        if (isInactive) {
            // Colour with "inactive" colour
            int colorInactive = ContextCompat.getColor(context, R.color.material_inactive_icon);
            // mutate gives this drawable its own state, so the colour filter does not spread to
            // other drawables loaded from the same resource.
            icon.mutate();
            icon.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }
        Drawable iconOverlay = AppCompatResources.getDrawable(context, iconResId);
        // The overlay is always tinted white, whether or not the icon is inactive.
        iconOverlay.mutate();
        iconOverlay.setColorFilter(colorWhite, PorterDuff.Mode.SRC_IN);

        Drawable[] layers = { icon, iconOverlay };
        int overlaySize = context.getResources().getDimensionPixelSize(R.dimen.reader_pagemark_icon_layer_width);
        // Centres the overlay at the configured size within the background. For example, a
        // background 48 wide and size 24 give (48 - 24) / 2 = 12 per side. A background narrower
        // than the size gives a negative inset.
        int overlayInset = (icon.getIntrinsicWidth() - overlaySize) / 2;

        LayerDrawable drawable = new LayerDrawable(layers);
        // Index 1 is the overlay; the background at index 0 keeps its full bounds.
        drawable.setLayerInset(1, overlayInset, overlayInset, overlayInset, overlayInset);
        return drawable;
    }

    static final class DrawableCache {
        Context context;
        private Map<Integer, Drawable> normalCache;
        private Map<Integer, Drawable> inactiveCache;

        DrawableCache(Context context) {
            this.context = context;
            this.normalCache = new HashMap<>();
            this.inactiveCache = new HashMap<>();
        }

        /**
         * Returns the live map itself, so puts by the caller fill this cache.
         */
        final Map<Integer, Drawable> getCache(boolean isInactive) {
            return isInactive ? inactiveCache : normalCache;
        }
    }
}
