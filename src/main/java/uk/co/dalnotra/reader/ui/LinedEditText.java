/*
 * EditText that draws a ruled line just below each text line, filling the view's height when the
 * text is short and extending further when the text is longer.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import uk.co.dalnotra.reader.R;

public class LinedEditText extends AppCompatEditText {

    private Rect bounds = new Rect();
    private Paint linePaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setColor(ContextCompat.getColor(context, R.color.note_lines));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a height of 600 and a line height of 50 give 12 lines, raised to 15 if the text
        // has 15 lines.
        int lines = getHeight() / getLineHeight();

        if (getLineCount() > lines) {
            lines = getLineCount();
        }

        Rect r = bounds;
        Paint p = linePaint;

        // getLineBounds returns the first line's baseline and fills r with its edges; each later
        // line is drawn one line height lower.
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < lines; i++) {
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, p);
            baseline += getLineHeight();
        }

        // The text is drawn after the lines, so it sits on top of them.
        super.onDraw(canvas);
    }
}
