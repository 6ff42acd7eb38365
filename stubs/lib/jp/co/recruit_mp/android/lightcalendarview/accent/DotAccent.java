// Stand-in for LightCalendarView's accent.DotAccent (the library is not served by any registry
// here): a filled dot of the given radius (px) and colour.
package jp.co.recruit_mp.android.lightcalendarview.accent;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DotAccent extends Accent {

    private final float radius;
    private final int color;

    public DotAccent(float radius, int color) {
        this.radius = radius;
        this.color = color;
    }

    @Override
    public float getWidth() {
        return radius * 2;
    }

    @Override
    public void draw(Canvas canvas, float cx, float cy, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
