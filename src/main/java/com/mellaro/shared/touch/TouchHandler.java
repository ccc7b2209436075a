package com.mellaro.shared.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Base for touch handlers; holds the view used for sizing, plus stylus mode and last-event time
 * kept between calls.
 */
public abstract class TouchHandler {

    protected View mView;
    public TouchHandler(View v){
        mView = v;
    }

    protected boolean mUseStylus = false;
    protected long tsTouch;

    /**
     * On an up action the lifting pointer is still in the event, so it is left out; a final
     * ACTION_UP or a cancel gives 0.
     */
    protected int getPressedCount(MotionEvent event) {
        int pressed = 0;
        int action = event.getActionMasked();
        int num_ptr = event.getPointerCount();
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP) {
            pressed = num_ptr - 1;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pressed = 0;
        } else {
            pressed = num_ptr;
        }
        return pressed;
    }

    /**
     * The event's pointer index for the i-th pressed finger: a lifting pointer is still in the
     * event, so it is skipped and the pointers after it move up.
     */
    protected int getPressedIndex(MotionEvent event, int i) {
        return event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && i >= event.getActionIndex() ? i + 1 : i;
    }

    public abstract void simulateTouch(MotionEvent e);
    public abstract void close();
}
