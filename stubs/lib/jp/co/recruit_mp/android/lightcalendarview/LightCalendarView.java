// Stand-in for LightCalendarView's LightCalendarView (the library is not served by any registry
// here): a weekday header over one MonthView, usable from layout XML. It starts on the current
// month; a horizontal swipe or setMonthCurrent moves between months within monthFrom..monthTo
// (12 months either side of the current one). Each month shown is reported through
// onMonthSelected (the first once the view is attached), each tapped day through onDateSelected.
// Dates passed are at local midnight, the month's as its first day.
package jp.co.recruit_mp.android.lightcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public class LightCalendarView extends LinearLayout {

    public interface OnStateUpdatedListener {
        void onMonthSelected(Date date, MonthView view);

        void onDateSelected(Date date);
    }

    private final MonthView monthView;
    private final Date monthFrom;
    private final Date monthTo;
    private Date monthCurrent;
    private OnStateUpdatedListener listener;
    private final GestureDetector swipe;

    public LightCalendarView(Context context) {
        this(context, null);
    }

    public LightCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(names[d]);
            header.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        monthView = new MonthView(context);
        monthView.setOnDayClickListener(date -> {
            if (listener != null) {
                listener.onDateSelected(date);
            }
        });
        addView(monthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        monthCurrent = firstOfMonth(new Date(), 0);
        monthFrom = firstOfMonth(monthCurrent, -12);
        monthTo = firstOfMonth(monthCurrent, 12);
        monthView.showMonth(monthCurrent);

        swipe = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                setMonthCurrent(firstOfMonth(monthCurrent, velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public Date getMonthTo() {
        return monthTo;
    }

    /** Shows the month containing date (kept within monthFrom..monthTo) and reports it. */
    public void setMonthCurrent(Date date) {
        Date month = firstOfMonth(date, 0);
        if (month.before(monthFrom) || month.after(monthTo)) {
            return;
        }
        monthCurrent = month;
        monthView.showMonth(month);
        if (listener != null) {
            listener.onMonthSelected(monthCurrent, monthView);
        }
    }

    public void setOnStateUpdatedListener(OnStateUpdatedListener listener) {
        this.listener = listener;
        // Posted: runs once the view is attached, after the caller's setup.
        post(() -> {
            if (this.listener != null) {
                this.listener.onMonthSelected(monthCurrent, monthView);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        swipe.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private static Date firstOfMonth(Date date, int addMonths) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MONTH, addMonths);
        return cal.getTime();
    }
}
