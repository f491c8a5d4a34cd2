/*
 * Button that ignores the Typeface passed to setTypeface and instead loads an Open Sans font from
 * the app assets through TypefaceCache, chosen by the style argument.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class OpenSansButton extends Button {

    public OpenSansButton(Context context) {
        super(context);
    }

    public OpenSansButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenSansButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // In the layout editor nothing is set, so the view keeps whatever typeface it already has.
        if (!isInEditMode()) {
            // Bold maps to OpenSans-Bold, bold italic to BoldItalic, italic to Italic, and normal
            // or any other style to Regular.
            if (style == Typeface.BOLD) {
                super.setTypeface(TypefaceCache.getTypeface(getContext().getAssets(),
                        "fonts/OpenSans-Bold.ttf"));
            } else if (style == Typeface.BOLD_ITALIC) {
                super.setTypeface(TypefaceCache.getTypeface(getContext().getAssets(),
                        "fonts/OpenSans-BoldItalic.ttf"));
            } else if (style == Typeface.ITALIC) {
                super.setTypeface(TypefaceCache.getTypeface(getContext().getAssets(),
                        "fonts/OpenSans-Italic.ttf"));
            } else {
                super.setTypeface(TypefaceCache.getTypeface(getContext().getAssets(),
                        "fonts/OpenSans-Regular.ttf"));
            }
        }
    }
}
