/*
 * Builds an icon drawable by stacking a glyph, tinted with the primary colour, over a background
 * drawable, and provides a small cache that the pager adapter fills with one such icon per
 * pagemark type.
 */
package uk.co.dalnotra.reader.ui.pager;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;

import uk.co.dalnotra.reader.R;

import java.util.HashMap;
import java.util.Map;

import uk.co.dalnotra.reader.database.PagemarkStore;

final class PageIconFactory {
    /**
     * Maps each pagemark type to its built icon and is filled lazily by the pager adapter; context
     * is what createIcon receives when a type has no entry yet.
     */
    static final class IconCache {

        Context context;

        Map<PagemarkStore.Mark, Drawable> drawablesByType;

        IconCache(Context context) {
            this.context = context;
            this.drawablesByType = new HashMap<>();
        }
    }

    static Drawable createIcon(Context context, int glyphRes, int backgroundRes) {
        int iconColourRes = R.color.material_primary;
        int iconColour = ContextCompat.getColor(context, iconColourRes);
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_size);
        Drawable background = AppCompatResources.getDrawable(context, backgroundRes);
        Drawable icon = AppCompatResources.getDrawable(context, glyphRes);
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same glyph resource.
        icon.mutate();
        icon.setColorFilter(iconColour, PorterDuff.Mode.SRC_IN);
        // Centres the glyph inside the icon. For example, an icon size of 40 px and a glyph 24 px
        // wide give an inset of (40 - 24) / 2 = 8 px on every side of layer 1.
        int iconInset = (iconSize - icon.getIntrinsicWidth()) / 2;
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { background, icon });
        layerDrawable.setLayerInset(1, iconInset, iconInset, iconInset, iconInset);
        return layerDrawable;
    }


}
