// Stand-in for LightCalendarView's MonthView (the library is not served by any registry here):
// one month as a grid of day TextViews, Sunday first; days outside the month are blank. Tapping a
// day selects it. Accents are drawn under the day they are keyed to (matched by local calendar
// day, time of day ignored).
package jp.co.recruit_mp.android.lightcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.recruit_mp.android.lightcalendarview.accent.Accent;

public class MonthView extends LinearLayout {

    interface OnDayClickListener {
        void onDayClick(Date date);
    }

    private final List<DayView> days = new ArrayList<>();
    private Map<Date, ? extends Collection<? extends Accent>> accents = Collections.emptyMap();
    private OnDayClickListener onDayClickListener;
    private DayView selected;

    public MonthView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int cellHeight = (int) (40 * getResources().getDisplayMetrics().density);
        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                DayView day = new DayView(context);
                day.setOnClickListener(v -> select((DayView) v));
                week.addView(day, new LayoutParams(0, cellHeight, 1f));
                days.add(day);
            }
            addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public Map<Date, ? extends Collection<? extends Accent>> getAccents() {
        return accents;
    }

    public void setAccents(Map<Date, ? extends Collection<? extends Accent>> accents) {
        this.accents = accents;
        for (DayView day : days) {
            day.accents.clear();
        }
        for (Map.Entry<Date, ? extends Collection<? extends Accent>> e : accents.entrySet()) {
            DayView day = dayFor(e.getKey());
            if (day != null) {
                day.accents.addAll(e.getValue());
            }
        }
        for (DayView day : days) {
            day.invalidate();
        }
    }

    void setOnDayClickListener(OnDayClickListener listener) {
        onDayClickListener = listener;
    }

    /** Shows the month containing date; selection and accents are cleared. */
    void showMonth(Date month) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int first = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int length = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar today = Calendar.getInstance();
        for (int i = 0; i < days.size(); i++) {
            DayView day = days.get(i);
            int dayOfMonth = i - first + 1;
            day.accents.clear();
            day.setBackgroundColor(Color.TRANSPARENT);
            if (dayOfMonth < 1 || dayOfMonth > length) {
                day.date = null;
                day.setText("");
                day.setClickable(false);
                continue;
            }
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            day.date = cal.getTime();
            day.setText(String.valueOf(dayOfMonth));
            day.setClickable(true);
            day.setTypeface(null, sameDay(cal, today) ? Typeface.BOLD : Typeface.NORMAL);
        }
        selected = null;
        accents = Collections.emptyMap();
    }

    private void select(DayView day) {
        if (day.date == null) {
            return;
        }
        if (selected != null) {
            selected.setBackgroundColor(Color.TRANSPARENT);
        }
        selected = day;
        day.setBackgroundColor(0x3300897B);
        if (onDayClickListener != null) {
            onDayClickListener.onDayClick(day.date);
        }
    }

    private DayView dayFor(Date date) {
        Calendar wanted = Calendar.getInstance();
        wanted.setTime(date);
        Calendar cal = Calendar.getInstance();
        for (DayView day : days) {
            if (day.date != null) {
                cal.setTime(day.date);
                if (sameDay(cal, wanted)) {
                    return day;
                }
            }
        }
        return null;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** One day cell: its number, with its accents in a row below it. */
    private static class DayView extends TextView {

        final List<Accent> accents = new ArrayList<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Date date;

        DayView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float gap = 2 * getResources().getDisplayMetrics().density;
            float total = 0;
            for (Accent accent : accents) {
                total += accent.getWidth() + gap;
            }
            float x = (getWidth() - total + gap) / 2;
            float y = getHeight() * 0.85f;
            for (Accent accent : accents) {
                accent.draw(canvas, x + accent.getWidth() / 2, y, paint);
                x += accent.getWidth() + gap;
            }
        }
    }
}
