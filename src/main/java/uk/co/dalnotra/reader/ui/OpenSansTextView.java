/*
 * Text view that ignores the Typeface passed to setTypeface and loads an Open Sans asset through
 * TypefaceCache according to the style, using the lighter weights.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class OpenSansTextView extends AppCompatTextView {

    public OpenSansTextView(Context context) {
        super(context);
    }

    public OpenSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenSansTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // In the layout editor preview no typeface is set at all.
        if (!isInEditMode()) {
            // Bold maps to Regular, bold italic to Italic, italic to LightItalic, and normal or
            // any other style to Light, so bold text uses the Regular weight.
            if (style == Typeface.BOLD) {
                super.setTypeface(TypefaceCache.getTypeface(getContext().getAssets(),
                        "fonts/OpenSans-Regular.ttf"));
            } else if (style == Typeface.BOLD_ITALIC) {
                super.setTypeface(TypefaceCache.getTypeface(getContext().getAssets(),
                        "fonts/OpenSans-Italic.ttf"));
            } else if (style == Typeface.ITALIC) {
                super.setTypeface(TypefaceCache.getTypeface(getContext().getAssets(),
                        "fonts/OpenSans-LightItalic.ttf"));
            } else {
                super.setTypeface(TypefaceCache.getTypeface(getContext().getAssets(),
                        "fonts/OpenSans-Light.ttf"));
            }
        }
    }
}
