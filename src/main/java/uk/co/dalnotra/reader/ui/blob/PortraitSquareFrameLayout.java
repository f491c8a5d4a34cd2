package uk.co.dalnotra.reader.ui.blob;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that will lay its content out in a square shaped box, adapted to
 * the limiting dimension of the space it was given
 */
public class PortraitSquareFrameLayout extends FrameLayout {
    public PortraitSquareFrameLayout(Context context) {
        super(context);
    }

    public PortraitSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PortraitSquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The basic idea of this class is that it will respect the boundaries it's given;
        // However, if given a UNSPECIFIED measure...
        // ...for the width it will expand to fit all available content horizontally
        // ...for the height, it will fit its content but never exceed the width.

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // AT_MOST counts as a set mode here, just like EXACTLY, so an AT_MOST limit is used as the
        // final size.
        final boolean hasWidthSpecMode = widthSpecMode != MeasureSpec.UNSPECIFIED;
        final boolean hasHeightSpecMode = heightSpecMode != MeasureSpec.UNSPECIFIED;

        int height = 0;
        int width = 0;

        // Children are measured only when a dimension is UNSPECIFIED, because only then does the
        // content decide the size. With both modes set, the given sizes are used and the loop is
        // skipped.
        if (!hasWidthSpecMode || !hasHeightSpecMode) {
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    // Margins are added to the measured size so the box also holds each child's
                    // margins.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    height = Math.max(height,
                                      child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                    width =
                        Math.max(width,
                                 child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                }
            }
        }

        // Now for the respect the given boundaries part
        if (!hasWidthSpecMode && !hasHeightSpecMode) {
            // Neither width nor height have set mode, use the larger content dimension as width;
            // the height stays the content height
            width = Math.max(height, width);
        } else if (!hasHeightSpecMode) {
            // Only height has undefined size, so we respect given width
            width = widthSpecSize;
            // Height is limited to the width
            height = Math.min(height, width);
        } else if (!hasWidthSpecMode) {
            // Only width has undefined size, so we respect given height
            height = heightSpecSize;
            // Width never drops below the height, so the box is at least square. For example,
            // content 120 wide under height 80 gives 120x80, and content 50 wide gives 80x80.
            width = Math.max(width, height);
        } else {
            // We have both, respect width, but limit to square shape
            width = widthSpecSize;
            // With both bounds known, a 300x500 space gives 300x300 and a 300x200 space stays
            // 300x200.
            height = Math.min(widthSpecSize, heightSpecSize);
        }

        // Guards against a negative size reaching makeMeasureSpec.
        height = Math.max(height, 0);
        width = Math.max(width, 0);
        // Children are measured again with EXACTLY specs, so they are laid out in the final box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
