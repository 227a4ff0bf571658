// A small replacement for the HorizontalCalendar library, written for this project: the scrolling row that holds the days.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class HorizontalCalendarView extends HorizontalScrollView {
    private View pending;

    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    void centre(View cell) {
        pending = cell;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pending != null) {
            scrollTo(pending.getLeft() + pending.getWidth() / 2 - getWidth() / 2, 0);
            pending = null;
        }
    }
}
