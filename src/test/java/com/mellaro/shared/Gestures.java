package com.mellaro.shared;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.shared.stream.StreamClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.host.Host;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the phone UI connected to the device stand-in, its stream views, and fingers on a view. */
class Gestures {
    static final int TOUCH = 1, KEYBOARD = 2, MENU = 3;
    static final int ZOOM = 1, INPUT = 2, SOUND = 3;

    private final View view;
    private final float[][] points = new float[4][];
    private int count;
    private long down;
    private long time;

    Gestures(View view) {
        this.view = view;
    }

    /** Starts the device (data file lines overridden by the arguments) and the phone UI; waits for the stream. */
    static ActivityController<MainActivity> connectedPhone(String... device) throws Exception {
        Host.setUpPhone();
        Host.startDevice("stubs/device/device.properties", device);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        if (!Host.waitForLog("stream video", 20000) || !Host.waitUntil(() -> StreamClient.instance().isConnected(), 5000))
            throw new AssertionError("no stream");
        Host.waitUntil(() -> false, 300);
        return c;
    }

    /** A button of the preview bar (ZOOM, INPUT, SOUND). */
    static View bar(MainActivity a, int child) {
        return ((ViewGroup) a.findViewById(R.id.view_placeholder)).getChildAt(child);
    }

    /** A layer of the stream view (TOUCH, KEYBOARD, MENU). */
    static View stream(MainActivity a, int child) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.view_placeholder)).getChildAt(0)).getChildAt(child);
    }

    /** The window the user types into has focus (keys from the input method need it). */
    static void focus(View v) {
        ((ShadowViewRootImpl) Shadow.extract(v.getViewRootImpl())).callWindowFocusChanged(true);
    }

    /** The "input ..." lines of the device log. */
    static List<String> inputLines() {
        List<String> lines = new ArrayList<>();
        for (String line : Host.deviceLog())
            if (line.startsWith("input "))
                lines.add(line);
        return lines;
    }

    static long count(String fragment) {
        return inputLines().stream().filter(l -> l.contains(fragment)).count();
    }

    /** Lets the trackpad's tap delay and the menu's animation pass. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    Gestures down(float x, float y) {
        if (count == 0)
            down = time = SystemClock.uptimeMillis();
        points[count++] = new float[]{x, y};
        send(count == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, count - 1);
        return this;
    }

    /** Moves every finger by (dx, dy). */
    Gestures move(float dx, float dy) {
        for (int i = 0; i < count; i++) {
            points[i][0] += dx;
            points[i][1] += dy;
        }
        send(MotionEvent.ACTION_MOVE, 0);
        return this;
    }

    /** The next event comes ms later (a slow finger: no pointer acceleration). */
    Gestures later(long ms) {
        time += ms;
        return this;
    }

    /** Lifts the last finger down. */
    Gestures up() {
        send(count == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, count - 1);
        count--;
        return this;
    }

    Gestures tap(int fingers) {
        for (int i = 0; i < fingers; i++)
            down(100 + 40 * i, 100);
        for (int i = 0; i < fingers; i++)
            up();
        return this;
    }

    /** Events 40 ms apart: the trackpad skips events closer than 20 ms. */
    private void send(int action, int index) {
        time += 40;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        MotionEvent e = MotionEvent.obtain(down, time, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
