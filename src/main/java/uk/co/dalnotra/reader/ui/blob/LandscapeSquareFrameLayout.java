package uk.co.dalnotra.reader.ui.blob;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Takes its height from the spec and caps its width at the larger of that height and the
 * activity's visible height. Spec 1280×600 with an activity height of 720 gives 720×600.
 */
public class LandscapeSquareFrameLayout extends FrameLayout {
	public LandscapeSquareFrameLayout(Context context) {
		super(context);
	}

	public LandscapeSquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LandscapeSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * This is the root height minus the top of the visible frame. A root of 800 with a top of 48
	 * gives 752.
	 */
	private int getActivityHeight() {
		final View rootView = getRootView();
		final Rect displayFrame = new Rect();
		rootView.getWindowVisibleDisplayFrame(displayFrame);
		return rootView.getHeight() - displayFrame.top;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int maxWidth = 0;
		int maxHeight = 0;

		// Determine the maximum size of a child if one of our dimensions is specified with MeasureSpec.UNSPECIFIED
		if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);

				if (child.getVisibility() == View.GONE) {
					continue;
				}

				// Measure the child
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin
					+ lp.rightMargin);
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin
					+ lp.bottomMargin);
			}
		}

		// If a dimension is MeasureSpec.UNSPECIFIED, it takes the largest size that its children needed.
		// Otherwise, honour the given spec size.

		int width = (widthMode != MeasureSpec.UNSPECIFIED ? widthSize : maxWidth);
		int height = (heightMode != MeasureSpec.UNSPECIFIED ? heightSize : maxHeight);

		// Math.max keeps the height from going below 0.
		maxHeight = Math.max(height, 0);
		// Limit the width to the larger of the height and the height available to the activity
		maxWidth = Math.max(maxHeight, getActivityHeight());
		maxWidth = Math.min(width, maxWidth);

		// Both dimensions are passed as EXACTLY, so the base class sizes itself and its children
		// to the capped values.
		super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
}
