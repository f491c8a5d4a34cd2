/*
 * SurfaceView that measures itself to the largest size inside the offered space that keeps the
 * videoWidth to videoHeight ratio. Callers set both public fields, and the ratio applies on the
 * next measure pass.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AspectRatioSurfaceView extends SurfaceView {
    public int videoHeight;
    public int videoWidth;

    public AspectRatioSurfaceView(Context context) {
        super(context);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidth = getDefaultSize(videoWidth, widthMeasureSpec);
        int newHeight = getDefaultSize(videoHeight, heightMeasureSpec);

        // If either video dimension is zero or negative, the default sizes are kept unchanged.
        if (videoWidth > 0 && videoHeight > 0) {
            // Example: 1000 by 1000 offered for a 1920 by 1080 video gives 1920*1000 > 1080*1000,
            // so the height becomes 1080*1000/1920 = 562 after integer division.
            if (videoWidth * newHeight > videoHeight * newWidth) {
                newHeight = videoHeight * newWidth / videoWidth;
            } else if (videoWidth * newHeight < videoHeight * newWidth) {
                newWidth = videoWidth * newHeight / videoHeight;
            }
        }

        setMeasuredDimension(newWidth, newHeight);
    }
}
