/*
 * Plots a list of rates as a line chart labelled in MB/s: a dark box, four labelled grid lines, a
 * polyline through the samples, a label at the peak and a border. reload copies the new values
 * under the view's lock and requests a redraw that can come from any thread. onDraw copies the
 * list under the same lock, so drawing never iterates the list while it is being replaced.
 */
package com.mellaro.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

import com.mellaro.shared.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SpeedView extends View {
    /**
     * Read and written only inside synchronized(this).
     */
    private List<Double> rates = new ArrayList<>();

    public SpeedView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
    }

    /**
     * Copies the caller's values; the caller's list is not kept.
     */
    public void reload(List<Double> rates) {
        synchronized (this) {
            this.rates.clear();
            this.rates.addAll(rates);
        }

        // postInvalidate allows calls from threads other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Size borderSize = new Size(canvas.getWidth(), canvas.getHeight());
        double top = UiUtils.getPixel(20);
        double leftRight = UiUtils.getPixel(10);
        // The box is inset by top above and below, and by leftRight on each side.
        double bottom = borderSize.getHeight() - top;
        double width = borderSize.getWidth() - 2 * leftRight;
        double height = borderSize.getHeight() - 2 * top;

        List<Double> bufferedRates = new ArrayList<>();
        synchronized (this) {
            bufferedRates.addAll(rates);
        }

        // With no samples nothing is drawn at all, not even the box or the border.
        if (bufferedRates.size() == 0) {
            return;
        }

        Paint paint = new Paint();
        paint.setColor(0xff1F1F1F);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect((float) leftRight, (float)top, (float)(borderSize.getWidth() - leftRight), (float)bottom, paint);

        // get() cannot fail here because the list is known to be non-empty.
        double maxRate = bufferedRates.stream().max((o1, o2) -> o1.compareTo(o2)).get();
        paint.setStrokeWidth(UiUtils.getPixel(1));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff353F45);
        // The top of the scale is the peak rounded up, at least 1. A peak of 3.2 gives grid lines
        // at 4.00, 3.00, 2.00 and 1.00.
        double maxRateCeil = Math.max(1, Math.ceil(maxRate));

        // The top grid line sits 80% of the plot height above the bottom, leaving the upper fifth
        // for the peak label.
        double horizontalGridSpacing = 0.8 * height;

        // The x step divides the width, minus a small allowance, by the sample count; the last
        // point sits at (n - 1) steps, so the line ends short of the right edge.
        double verticalGridSpacing = (width - UiUtils.getPixel(10)) / bufferedRates.size();

        Size textSize = new Size(0, 0);

        float textWindowWidth = (float) UiUtils.getPixel(9);


        Rect textBounds = new Rect();
        float fontSize = (float)(textWindowWidth);

        paint.setTextSize(fontSize);

        for (int i = 0; i < 4; i++) {
            double gridLineValue = (4 - i) * maxRateCeil / 4.0;
            String gridLineValueString = String.format("%.2f MB/s", gridLineValue);

            paint.getTextBounds(gridLineValueString, 0, 0, textBounds);

            // With height 200, the lines for i = 0..3 fall 40, 80, 120 and 160 below top; zero
            // would be at the box bottom and gets no line.
            double gridLineValueY = top + height - horizontalGridSpacing + i * horizontalGridSpacing / 4;
            canvas.drawText(gridLineValueString, 0, gridLineValueString.length(), (float)(leftRight + UiUtils.getPixel(4)),
                    (float)(gridLineValueY + UiUtils.getPixel(4)), paint);

            canvas.drawLine((float)leftRight,
                    (float)gridLineValueY,
                    (float)(leftRight + width),
                    (float)gridLineValueY,
                    paint
            );
        }


        paint.setColor(0xff91D1C2);
        paint.setStyle(Paint.Style.STROKE);

        try {
            // Four floats per segment (x0, y0, x1, y1), as drawLines expects.
            float[] dataPoints = new float[bufferedRates.size() * 4];

            for (int i = 0; i < bufferedRates.size(); i++) {
                double rate = bufferedRates.get(i);

                int index = i * 4;
                dataPoints[index + 0] = (float) (i * verticalGridSpacing + leftRight);
                // The value scales against the rounded maximum, then flips from the bottom; e.g.
                // rate 2, ceiling 4 and height 200 give 80 up, so y = top + 120.
                dataPoints[index + 1] = (float) (rate / maxRateCeil * horizontalGridSpacing);
                dataPoints[index + 1] = (float) (top + height - dataPoints[index + 1]);

                // Each segment first collapses onto its own point, so sample 0 stays a zero-length
                // segment.
                dataPoints[index + 2] = dataPoints[index + 0];
                dataPoints[index + 3] = dataPoints[index + 1];

                // each segment starts where the previous one ended
                if (i > 0) {
                    int lastIndex = (i - 1) * 4;
                    dataPoints[index + 0] = dataPoints[lastIndex + 2];
                    dataPoints[index + 1] = dataPoints[lastIndex + 3];
                }

                // A label is placed, centred and raised, above every sample equal to the peak, so
                // repeated peaks are labelled more than once.
                if (rate == maxRate) {
                    String rateValueString = String.format("%.2f MB/s", rate);
                    paint.getTextBounds(rateValueString, 0, rateValueString.length(), textBounds);

                    canvas.drawText(rateValueString,
                            (float)(dataPoints[index + 2] - textBounds.width() / 2),
                            (float)(dataPoints[index + 3] - textBounds.height() / 2 - UiUtils.getPixel(4)),
                            paint
                            );

                }
            }
            canvas.drawLines(dataPoints, paint);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The paint is still in stroke style, so the box is outlined over everything drawn before
        // it.
        paint.setColor(0xff6E6F70);
        canvas.drawRect((float)leftRight, (float)top, (float)(borderSize.getWidth() - leftRight), (float)bottom, paint);
    }
}
