// A small replacement for the SegmentedProgressBar library, written for this project: a bar of segments, some filled.
package com.rachitgoyal.segmented;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the divisions as equal rectangles 2 dp apart, green where the index is in the enabled list
 * and grey elsewhere; a non-positive division count draws nothing.
 */
public class SegmentedProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int divisions = 1;
    private List<Integer> enabled = new ArrayList<>();

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDivisions(int divisions) {
        this.divisions = divisions;
        invalidate();
    }

    public void setEnabledDivisions(List<Integer> enabledDivisions) {
        enabled = enabledDivisions;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (divisions <= 0) return;
        float gap = 2 * getResources().getDisplayMetrics().density;
        float width = (getWidth() - getPaddingLeft() - getPaddingRight() - gap * (divisions - 1)) / divisions;
        for (int i = 0; i < divisions; i++) {
            paint.setColor(enabled.contains(i) ? 0xFF43A047 : 0xFFBDBDBD);
            float left = getPaddingLeft() + i * (width + gap);
            canvas.drawRect(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom(), paint);
        }
    }
}
