/*
 * Animates four rings that grow outward and fade in a loop. While attached, a runnable advances
 * each ring's radius every 33 ms and reposts itself, and detaching stops it. onDraw first fills
 * every ring, then strokes every ring. The rings are centred in the view in simple UI mode, and at
 * the bottom centre otherwise. Each ring's radius is held as a fraction of half the view width.
 */
package com.mellaro.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.Setting;

public class RadarView extends View {

    /**
     * Sets the array size and the starting spacing of 1/4.
     */
    private final int RING_NUM = 4;
    /**
     * Delay between frames in milliseconds, and also the time step added per frame.
     */
    private final int ANIMATION_INTERVAL = 33;

    private boolean rendering = false;
    private Paint paint = null;
    /**
     * Radius fractions, kept in ascending order with the smallest at index 0.
     */
    private float rings[] = new float[RING_NUM];

    private int old_width = 0;
    private int old_height = 0;

    /**
     * Milliseconds for a ring to grow from the centre to full radius.
     */
    private int duration = 4000;
    private int position = 0;

    public RadarView(Context context) {
        super(context);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        rendering = true;
        paint = new Paint();
        for (int i = 0; i < RING_NUM; i++) {
            // Spreads the rings evenly at 0, 0.25, 0.5 and 0.75 each time the view is attached.
            rings[i] = i / (float)RING_NUM;
        }
        paint.setStyle(Paint.Style.FILL);
        post(animationRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag stops the runnable from reposting, and removeCallbacks drops a frame
        // that is already queued.
        rendering = false;
        paint = null;
        removeCallbacks(animationRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        final int colorBg = UiUtils.getColor(getContext(), R.color.ring_background);
        final int colorBorder = UiUtils.getColor(getContext(), R.color.ring_border);

        if (Setting.instance().simpleUIMode) {
            // Drawn from the outermost ring inward so that smaller circles paint over larger ones.
            for (int i = RING_NUM - 1; i >= 0; i--) {
                float ratio = rings[i];

                paint.setColor(colorBg);
                paint.setStyle(Paint.Style.FILL);
                // setAlpha must follow setColor, which resets alpha; ratio 0 gives alpha 89 and
                // ratio 0.75 gives 22, so rings fade as they grow.
                paint.setAlpha((int) ((1.0f - ratio) * 0.35 * 255.0f));
                canvas.drawCircle(width / 2, height / 2, ratio * (width / 2), paint);
            }


            // A second pass strokes the borders so that no fill covers a border.
            for (int i = RING_NUM - 1; i >= 0; i--) {
                float ratio = rings[i];

                paint.setColor(colorBorder);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAlpha((int) ((1.0f - ratio) * 0.35 * 255.0f));
                paint.setStrokeWidth(UiUtils.getPixel(2));
                canvas.drawCircle(width / 2, height / 2, ratio * (width / 2), paint);
            }

        } else {
            for (int i = RING_NUM - 1; i >= 0; i--) {
                float ratio = rings[i];

                paint.setColor(colorBg);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha((int) ((1.0f - ratio) * 0.35 * 255.0f));
                // Centring on the bottom edge shows only the upper half of each circle.
                canvas.drawCircle(width / 2, height, ratio * (width / 2), paint);
            }

            for (int i = RING_NUM - 1; i >= 0; i--) {
                float ratio = rings[i];

                paint.setColor(colorBorder);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAlpha((int) ((1.0f - ratio) * 0.35 * 255.0f));
                paint.setStrokeWidth(UiUtils.getPixel(2));
                canvas.drawCircle(width / 2, height, ratio * (width / 2), paint);
            }
        }
    }

    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();

            position += ANIMATION_INTERVAL;
            // Each frame adds 33 / 4000 = 0.00825, about 121 frames per full sweep.
            float add = ANIMATION_INTERVAL / (float) duration;
            for (int i=0; i<RING_NUM; i++) {
                rings[i] += add;
            }

            // the outermost ring wraps around to become the innermost one
            float last = rings[RING_NUM - 1];
            // When the largest ring reaches 1, every ring shifts out one slot and the overflow
            // restarts in slot 0; e.g. 1.004 becomes 0.004, which keeps the array ascending.
            if (last >= 1.0f) {
                for (int i=RING_NUM - 1;i>0;i--) {
                    rings[i] = rings[i - 1];
                }
                rings[0] = last - 1.0f;
            }

            // The animation reposts only while the view is attached.
            if (rendering) {
                postDelayed(animationRunnable, ANIMATION_INTERVAL);
            }
        }
    };
}
