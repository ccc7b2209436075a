/*
 * Draws three dashed lines that form a triangle: a base near the bottom edge and two sides meeting
 * at the top centre, each in its own colour. All colours start from the link_off resource, and
 * each setter repaints. Stroke width, dash length and gap length are read from dimension resources
 * on every draw.
 */
package com.mellaro.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mellaro.shared.R;

public class LinkView extends View {
    private int color1;
    private int color2;
    private int color3;

    public LinkView(Context context) {
        super(context);
        setup();
    }

    public LinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public LinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public LinkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    private void setup() {
        // All three lines start in the same colour until a setter is called.
        color1 = getResources().getColor(R.color.link_off);
        color2 = getResources().getColor(R.color.link_off);
        color3 = getResources().getColor(R.color.link_off);
    }

    public void setColor1(int color) {
        this.color1 = color;
        invalidate();
    }

    public void setColor2(int color) {
        this.color2 = color;
        invalidate();
    }

    public void setColor3(int color) {
        this.color3 = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // These are the canvas's dimensions, not the view's measured size.
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color1);
        // The stroke width is also used as the base's inset from the bottom, cast to int, so the
        // centred stroke stays inside the view; e.g. 3.5 gives an inset of 3.
        float width1 = getResources().getDimension(R.dimen.connectivity_link_radius);
        paint.setStrokeWidth(width1);
        // The pattern alternates one dash and one gap, and phase 0 makes each line begin with a
        // dash at its first point.
        float[] array = {getResources().getDimension(R.dimen.connectivity_link_dash), getResources().getDimension(R.dimen.connectivity_link_gap)};
        paint.setPathEffect(new DashPathEffect(array, 0));
        canvas.drawLine(0, height - (int)width1, width, height - (int)width1, paint);

        paint.setColor(color2);
        // The left side runs from the base's left end up to the apex; width / 2 is integer
        // division, so a width of 101 puts the apex at 50.
        canvas.drawLine(0, height - (int)width1, width / 2, 0, paint);

        paint.setColor(color3);
        canvas.drawLine(width / 2, 0, width, height - (int)width1, paint);

    }
}
