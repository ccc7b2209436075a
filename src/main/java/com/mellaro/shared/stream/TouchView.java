/*
 * Turns finger gestures on this overlay view into remote mouse, scroll and menu actions for the
 * stream client. onTouchEvent builds one Touch per gesture, recording the most fingers seen and
 * the start and end times, and queues it in touches when the last finger lifts; touchRunnable then
 * classifies the queue TAP_INTERVAL ms later into clicks, a right click, the keyboard or the menu.
 * Movement past min_tap_width instead switches touchState to pointer move, scroll or long-press
 * drag, and each later move sends relative messages. Every accepted event is also forwarded to an
 * optional TouchHandler chosen in resetTouchHandler from the client's app type. The touches queue
 * is guarded by the view's own monitor.
 */
package com.mellaro.shared.stream;

import android.content.Context;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;

import com.mellaro.shared.UiUtils;
import com.mellaro.shared.Utils;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.touch.LinuxAndroidTouchHandler;
import com.mellaro.shared.touch.MacOSTouchHandler;
import com.mellaro.shared.touch.PhysicalInputHandler;
import com.mellaro.shared.touch.Touch;
import com.mellaro.shared.touch.TouchHandler;
import com.mellaro.shared.touch.WindowsAltiumDesignerTouchHandler;
import com.mellaro.shared.touch.WindowsGeneralTouchHandler;

import java.util.ArrayList;
import java.util.List;

public class TouchView extends FrameLayout {
    /**
     * onShowMenuView fires for a single three-finger tap (unless simple UI mode), a three-finger
     * cancel, or any lone gesture in simple UI mode; onShowKeyboard fires for a two-finger double
     * tap.
     */
    public interface OnTouchListener {
        void onShowMenuView();
        void onShowKeyboard();
    }

    private final String TAG = "TouchView";
    /**
     * Delay after the last finger is lifted before the collected taps are processed.
     */
    private static final int TAP_INTERVAL = 300;

    /**
     * In ms. A one-finger gesture that starts moving after this long becomes a drag with button 1,
     * and a lone gesture released after this long without moving is dropped rather than
     * classified.
     */
    private static final int LONG_PRESS_INTERVAL = 1000;
    /**
     * Stays NONE until movement passes min_tap_width. It is 1 for a one-finger pointer move, 2 for
     * a two-finger scroll and 3 for a one-finger long-press drag, and returns to NONE when a drag
     * ends.
     */
    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_MOVING_1 = 1;
    private static final int TOUCH_STATE_MOVING_2 = 2;
    private static final int TOUCH_STATE_MOVING_3 = 3;

    /**
     * Set to this in setupViews so the anonymous touchRunnable locks the same monitor as
     * resetTouches and onTouchEvent.
     */
    public TouchView mTouchView;

    /**
     * Movement threshold in pixels from the gesture's first point; below it the gesture still
     * counts as a tap.
     */
    private int min_tap_width;
    private int touchState;
    private long ptLastTimestamp;
    /**
     * Last position used during a drag; each move sends the delta from it and then overwrites it.
     */
    private PointF ptMovingLast;
    private PointF ptMovingStart;
    private PointF velocity;
    private VelocityTracker mVelocityTracker = null;
    /**
     * The gesture in progress. It is created on the first event after the previous gesture ended
     * and set to null when no finger remains or on cancel.
     */
    private Touch touch;
    /**
     * Finished gestures awaiting classification, one entry per tap, so a double tap holds two
     * entries.
     */
    private List<Touch> touches;
    private long tsTouch;
    private float scaledDensity;
    private TouchHandler mTouchHandler = null;
    /**
     * Set on any up or cancel and cleared on down, so a drag cannot start from moves that follow a
     * lift until another finger lands.
     */
    private boolean touchReleased;
    /**
     * Every queued gesture must have the same finger count (tapCount), and count is the number of
     * gestures. Example: two one-finger taps give tapCount 1 and count 2, so a double click is
     * sent. If the counts differ, tapCount stays 0 and nothing is sent.
     */
    private Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            int tapCount = 0;
            int count = 0;
            synchronized (mTouchView) {
                int firstTapCount = 0;
                boolean mixed = false;
                for (Touch t : touches) {
                    if (firstTapCount == 0)
                        firstTapCount = t.tapCount;
                    if (firstTapCount != t.tapCount) {
                        mixed = true;
                        break;
                    }
                    count++;
                }
                // touches with differing finger counts trigger no action
                if (!mixed)
                    tapCount = firstTapCount;

                // The queue is cleared before dispatch so later gestures start a new group; the
                // actions below use only the local tapCount and count.
                resetTouches();

                if (tapCount == 1) {
                    if (count == 1) {
                        mouseLeftClick();
                    }

                    if (count == 2) {
                        mouseLeftDoubleClick();
                    }
                }
            }

            // Two- and three-finger results are dispatched outside the lock; only the one-finger
            // clicks are sent while holding it.
            if (tapCount == 2) {
                if (count == 1) {
                    mouseRightClick();
                }

                if(count == 2){
                    if(listener!=null){
                        listener.onShowKeyboard();
                    }
                }
            }

            if (tapCount == 3) {
                if (count == 1) {
                    // 三指点击, 主菜单
                    if(listener!=null && !Setting.instance().simpleUIMode){
                        listener.onShowMenuView();
                    }
                }

                if (count == 2) {
                    // 三指双击, 放大模式
                    setZoomMode();
                }
            }
        }
    };
    /**
     * Builds one fixed 9-byte message, polls every 10 ms until the client allows input, then
     * enqueues the same array every 100 ms with no exit.
     */
    private Runnable inputRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] msg = new byte[9];
            msg[0] = 0x01;
            msg[msg.length-6] = 0x2C;
            StreamClient client = StreamClient.instance();

            // wait for allowing the input token
            while ((client.isAllowInput()==false)) {
               Utils.sleep(10);
            }

            while (true) {
                client.enqueueInput(msg);
                Utils.sleep(100);
            }
        }
    };


    public TouchView(Context context) {
        super(context);
        setupViews();
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public TouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public TouchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews();
    }

    /**
     * Closes and drops the current handler, then creates a new one only when the client allows
     * both input and touch. An app type not listed leaves it null, so changes to appType or
     * permissions take effect only when this runs again.
     */
    public void resetTouchHandler(){
        if(mTouchHandler!=null){
            mTouchHandler.close();
        }

        mTouchHandler = null;

        StreamClient client = StreamClient.instance();
        if (client.isAllowInput()==false || client.isAllowTouch()==false) {
            return;
        }

        switch (client.appType) {
            case StreamClient.APP_WINDOWS_GENERAL:
                mTouchHandler = new WindowsGeneralTouchHandler(this);
                break;
            case StreamClient.APP_WINDOWS_ALTIUM_DESIGNER:
                mTouchHandler = new WindowsAltiumDesignerTouchHandler(this);
                break;
            case StreamClient.APP_LINUX_GENERAL:
                mTouchHandler = new LinuxAndroidTouchHandler(this);
                break;
            case StreamClient.APP_LINUX_ANDROID:
            case StreamClient.APP_LINUX_UBUNTU:
                mTouchHandler = new LinuxAndroidTouchHandler(this);
                break;
            case StreamClient.APP_MACOS_GENERAL:
                mTouchHandler = new MacOSTouchHandler(this);
                break;
        }
    }
    public void setListener(OnTouchListener listener) {
        this.listener = listener;
    }

    /**
     * May be null; every call site checks before use.
     */
    private OnTouchListener listener;

    /**
     * Shared by all four constructors. The ARGB background has alpha 1 of 255, so the view is
     * almost invisible.
     */
    private void setupViews() {
        this.setBackgroundColor(0x01ff0000);
        min_tap_width = UiUtils.getPixel(20);
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        touches = new ArrayList<>();
        ptMovingLast = new PointF();
        ptMovingStart = new PointF();
        velocity = new PointF();

        mTouchView = this;
    }

    /**
     * On ACTION_UP and POINTER_UP the lifting pointer is still counted by getPointerCount, so one
     * is subtracted. Lifting one of two fingers gives 1, and lifting the last finger gives 0.
     */
    private int getPressedCount(MotionEvent event) {
        int action = event.getActionMasked();
        int count = event.getPointerCount();

        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP) {
            count--;
        }
        return count;
    }

    private void resetTouches() {
        synchronized (this) {
            touches.clear();
        }
    }

    /**
     * Like every mouse helper below, this sends nothing while the client allows touch; otherwise
     * it enqueues a 5-byte message of type 20 with button 1.
     */
    private void mouseLeftClick() {
        StreamClient client = StreamClient.instance();
        if(client.isAllowTouch()){
            return;
        }
        byte[] msg = new byte[5];
        msg[0] = 20;
        msg[1] = 1;
        client.enqueueInput(msg);
    }

        /**
         * A double click is the same one-click message enqueued twice in a row.
         */
        private void mouseLeftDoubleClick() {
            StreamClient client = StreamClient.instance();
            if(client.isAllowTouch()){
                return;
            }
        byte[] msg = new byte[5];
        msg[0] = 20;
        msg[1] = 1;
        client.enqueueInput(msg);
        client.enqueueInput(msg);
    }

    private void mouseRightClick() {
        StreamClient client = StreamClient.instance();
        if(client.isAllowTouch()){
            return;
        }
        byte[] msg = new byte[5];
        msg[0] = 20;
        msg[1] = 2;
        client.enqueueInput(msg);
    }

    /**
     * Deltas are clamped to ±127 to fit a signed byte, so a delta of 300 is sent as 127 and the
     * excess is not carried over. Type 2 is shared with the scroll messages, which leave bytes 1
     * to 3 at zero.
     */
    private void mouseMove(byte button, int deltaX, int deltaY) {
        StreamClient client = StreamClient.instance();
        if(client.isAllowTouch()){
            return;
        }
        if (deltaX > 127) deltaX = 127;
        if (deltaY > 127) deltaY = 127;
        if (deltaX < -127) deltaX = -127;
        if (deltaY < -127) deltaY = -127;

        byte[] msg = new byte[5];
        msg[0] = 2;
        msg[1] = button;
        msg[2] = (byte) deltaX;
        msg[3] = (byte) deltaY;
        Log.w(TAG, String.format("Move %d  %d", deltaX, deltaY));
        client.enqueueInput(msg);
    }

    /**
     * Each call sends one scroll step in byte 4, whatever the finger distance.
     */
    private void mouseScrollUp() {
        StreamClient client = StreamClient.instance();
        if(client.isAllowTouch()){
            return;
        }
        byte[] msg = new byte[5];
        msg[0] = 2;
        msg[4] = -1; // 0xFF
        client.enqueueInput(msg);
    }

    private void mouseScrollDown() {
        StreamClient client = StreamClient.instance();
        if(client.isAllowTouch()){
            return;
        }
        byte[] msg = new byte[5];
        msg[0] = 2;
        msg[4] = 0x01;  // DOWN
        client.enqueueInput(msg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int pressedCount = getPressedCount(event);
        int pointerIndex = event.getActionIndex();
        int pointerAction = event.getActionMasked();
        int id = event.getPointerId(pointerIndex);
        float eventX = event.getX();
        float eventY = event.getY();

        int remoteWidth = StreamClient.instance().getWidth();
        int remoteHeight = StreamClient.instance().getHeight();
        long ts = System.currentTimeMillis();

        // A new gesture cancels pending classification, so a quick second tap joins the queue.
        // Example: a tap, then another 200 ms later, gives two entries and a fresh 300 ms wait
        // after the second release.
        if (touch == null) {
            removeCallbacks(touchRunnable);
            touch = new Touch();
            touch.touchStartTime = ts;
            ptLastTimestamp = ts;
            tsTouch = ts;
            touch.x = eventX;
            touch.y = eventY;
        }

        // Keeps the most fingers down at once, so a two-finger tap counts as 2 even if the fingers
        // land one after the other.
        if (pressedCount > touch.tapCount)
            touch.tapCount = pressedCount;

        // Once the gesture is queued, touch is null for the rest of this call; the up branch below
        // reads touches, not touch.
        if (pressedCount == 0) {
            touch.touchEndTime = System.currentTimeMillis();
            synchronized (this) {
                touches.add(touch);
            }
            touch = null;
        } else {
            // A move within 20 ms of the gesture's last accepted event is dropped entirely, before
            // the handler and the velocity tracker see it; down and up events always pass.
            if (pointerAction == MotionEvent.ACTION_MOVE && touch.lastEventTime != 0 && event.getEventTime() - touch.lastEventTime < 20) {
                // skip high frequent touch event
                return true;
            } else {
                touch.lastEventTime = event.getEventTime();
            }
        }

        if(mTouchHandler!=null){
            mTouchHandler.simulateTouch(event);
        }

        switch (pointerAction) {
            // The tracker is obtained once and reused; clearing it on every down limits velocity
            // to the motion since the latest finger landed.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(event);

                touchReleased = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(event);
                // 单位px / ms
                mVelocityTracker.computeCurrentVelocity(1, 1);
                velocity.x = mVelocityTracker.getXVelocity(id);
                velocity.y = mVelocityTracker.getYVelocity(id);

                // Distance is measured from the gesture's start point on either axis. The crossing
                // event only records positions and sets the state, sending nothing. A three-finger
                // gesture leaves the state at NONE, so its movement sends nothing.
                if (Math.abs(eventX - touch.x) > min_tap_width ||
                        (Math.abs(eventY - touch.y) > min_tap_width)) {
                    if (touchState == TOUCH_STATE_NONE && !touchReleased) {
                        // 移动超过阈值
                        ptMovingStart.set(eventX, eventY);
                        ptMovingLast.set(eventX, eventY);
                        ptLastTimestamp = ts;

                        // One finger held past LONG_PRESS_INTERVAL before first crossing the
                        // threshold switches to the button-1 drag.
                        if (touch.tapCount == 1) {
                            touchState = TOUCH_STATE_MOVING_1;
                            if (ts - touch.touchStartTime > LONG_PRESS_INTERVAL) {
                                // 长按模式
                                touchState = TOUCH_STATE_MOVING_3;
                                Log.w(TAG, "Long Press");
                            }
                        }

                        if (touch.tapCount == 2) {
                            touchState = TOUCH_STATE_MOVING_2;
                        }
                        break;
                    }
                }

                // Later moves send the delta from the previous move, not from the start point.
                if (touchState != TOUCH_STATE_NONE) {
                    float deltaX = eventX - ptMovingLast.x;
                    float deltaY = eventY - ptMovingLast.y;

                    ptMovingLast.set(eventX, eventY);
                    ptLastTimestamp = ts;

                    if (touchState == TOUCH_STATE_MOVING_1) {
                        if (remoteWidth <= 0 && remoteHeight <= 0)
                            break;

                        // 移动很快的时候要加to上一个速度
                        Log.w(TAG, "velocity: " + velocity.toString());
                        // Because velocity is capped at 1, the factor |v| + 0.9 ranges from 1.0 to
                        // 1.9. Example: at 0.5 px/ms a 10 px delta becomes 14.
                        if (Math.abs(velocity.x) > 0.1)
                            deltaX *= Math.abs(velocity.x) + 1 - 0.1f;
                        if (Math.abs(velocity.y) > 0.1)
                            deltaY *= Math.abs(velocity.y) + 1 - 0.1f;

                        // Divides by the smaller view-to-remote ratio to turn view pixels into
                        // remote pixels. Example: a 1080 px wide view of a 1920 px remote gives
                        // 0.5625, so 10 px becomes 17.8, sent as 17 with the fraction dropped.
                        deltaX /= Math.min((float) getWidth() / (float) remoteWidth, (float) getHeight() / (float) remoteHeight);
                        deltaY /= Math.min((float) getWidth() / (float) remoteWidth, (float) getHeight() / (float) remoteHeight);

                        mouseMove((byte) 0, (int) deltaX, (int) deltaY);
                    }

                    if (touchState == TOUCH_STATE_MOVING_2) {
                        // Scaled to density-independent units. Only motion where |dy| exceeds |dx|
                        // + 1 scrolls, one step per accepted event; a finger moving down sends
                        // scroll down.
                        deltaX /= scaledDensity;
                        deltaY /= scaledDensity;
                        // 选竖直方向的滚动
                        if (Math.abs(deltaY) > Math.abs(deltaX) + 1) {
                            if (deltaY > 0) {
                                mouseScrollDown();
                            } else {
                                mouseScrollUp();
                            }
                        }
                    }

                    if (touchState == TOUCH_STATE_MOVING_3) {
                        // Without a positive remote size the scaling below cannot be computed, so
                        // the drag sends nothing.
                        if (remoteWidth <= 0 || remoteHeight <= 0)
                            break;

                        deltaX /= Math.min((float) getWidth() / (float) remoteWidth, (float) getHeight() / (float) remoteHeight);
                        deltaY /= Math.min((float) getWidth() / (float) remoteWidth, (float) getHeight() / (float) remoteHeight);

                        mouseMove((byte) 1, (int) deltaX, (int) deltaY);
                    }
                }

                break;
            // A cancel is not an up, so pressedCount is the full pointer count. With at most one
            // pointer, queued taps, the pending classification and any drag are all discarded.
            case MotionEvent.ACTION_CANCEL:
                touchReleased = true;
                touch = null;
                if (pressedCount == 3) {
                    if(listener!=null){
                        listener.onShowMenuView();
                    }
                }
                if (pressedCount <= 1) {
                    resetTouches();
                    removeCallbacks(touchRunnable);
                    if (touchState == TOUCH_STATE_MOVING_3) {
                        // end of long-press drag
                        StreamClient.instance().enqueueInput(new byte[]{
                                // no input msg
                        });
                    }
                    touchState = TOUCH_STATE_NONE;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                touchReleased = true;
                String msg = "";
                if(!TextUtils.isEmpty(msg)){
                    if(listener!=null){
                        listener.onShowMenuView();
                    }
                }
                // When the last finger lifts without having moved, classification is scheduled;
                // after a drag, the queued taps are discarded instead.
                if (pressedCount == 0) {
                    if (touchState == TOUCH_STATE_NONE) {
                        removeCallbacks(touchRunnable);
                        // A lone gesture of 1 to 3 fingers held past LONG_PRESS_INTERVAL returns
                        // before rescheduling, so a 1.5 s hold without movement sends no click.
                        // The simple-UI menu call above still fires first.
                        if (touches.size() == 1) {
                            if(Setting.instance().simpleUIMode){
                                if(listener!=null){
                                    listener.onShowMenuView();
                                }
                            }
                            if ((ts - touches.get(0).touchStartTime) > LONG_PRESS_INTERVAL
                                    && touches.get(0).tapCount >= 1
                                    && touches.get(0).tapCount <= 3
                                    ) {
                                resetTouches();

                                return true;
                            }
                        }

                        // Rescheduling restarts the 300 ms window, so each further tap extends it.
                        postDelayed(touchRunnable, TAP_INTERVAL);
                    } else {
                        resetTouches();
                        if (touchState == TOUCH_STATE_MOVING_3) {
                            // end of long-press drag
                            StreamClient.instance().enqueueInput(new byte[]{
                                    // no input msg
                            });
                        }
                        touchState = TOUCH_STATE_NONE;
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only events whose source equals exactly SOURCE_KEYBOARD are handled here, and they are
        // still passed to the default handling.
        if (event.getSource() == InputDevice.SOURCE_KEYBOARD) {
            PhysicalInputHandler.instance().processKeyboard(event);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getSource() == InputDevice.SOURCE_KEYBOARD){
            PhysicalInputHandler.instance().processKeyboard(event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void setZoomMode() {
    }
}
