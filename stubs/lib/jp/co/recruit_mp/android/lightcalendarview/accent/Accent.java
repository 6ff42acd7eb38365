// Stand-in for LightCalendarView's accent.Accent (the library is not served by any registry here):
// a mark drawn under a day's number.
package jp.co.recruit_mp.android.lightcalendarview.accent;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Accent {

    /** Horizontal space the mark takes. */
    public abstract float getWidth();

    /** Draws the mark centred on (cx, cy). */
    public abstract void draw(Canvas canvas, float cx, float cy, Paint paint);
}
