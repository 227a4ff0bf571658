// A small replacement for the CircularProgressIndicator library, written for this project: a ring filled to the progress, with the percentage inside.
package antonkozyriatskyi.circularprogressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressIndicator extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private double progress, max = 100;

    /**
     * The attribute set is only handed to View, so styling attributes in a layout are ignored and
     * the colours stay fixed, unlike the library, which reads them.
     */
    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(0xFF1E88E5);
    }

    public void setProgress(double current, double max) {
        progress = current;
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 12;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        oval.set(cx - size / 2 + stroke, cy - size / 2 + stroke, cx + size / 2 - stroke, cy + size / 2 - stroke);
        double fraction = max > 0 ? Math.max(0, Math.min(1, progress / max)) : 0;
        ring.setStrokeWidth(stroke);
        ring.setColor(0xFFE0E0E0);
        canvas.drawArc(oval, 0, 360, false, ring);
        ring.setColor(0xFF1E88E5);
        canvas.drawArc(oval, -90, (float) (360 * fraction), false, ring);
        text.setTextSize(size / 5);
        canvas.drawText(Math.round(fraction * 100) + "%", cx, cy - (text.descent() + text.ascent()) / 2, text);
    }
}
