/*
 * Exercises the input rules of the stream client: physical keys and mouse, the on-screen keyboard,
 * and touch and stylus through the Windows and macOS handlers. Each event goes through the
 * StreamClient singleton to the device started by Host. assertInput compares the device's "input"
 * log lines with the exact list expected. The client field connects before each test body runs,
 * and tearDown stops the client and then the device.
 */
package com.mellaro.shared;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.stream.InvisibleKeyboardView;
import com.mellaro.shared.stream.StreamClient;
import com.mellaro.shared.stream.TouchView;
import com.mellaro.shared.touch.MacOSTouchHandler;
import com.mellaro.shared.touch.PhysicalInputHandler;
import com.mellaro.shared.touch.WindowsGeneralTouchHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Input packet rules, each sent over a stream session with the device stand-in, which logs what arrived. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    /**
     * JUnit creates a new instance for each test, so each test starts the device and a session of
     * its own.
     */
    private final StreamClient client = connect();

    /**
     * A failure to start becomes an AssertionError, because a field initializer cannot throw a
     * checked exception; Setting and the native library are set up before the client is configured
     * and started.
     */
    private static StreamClient connect() {
        try {
            Host.setUpPhone();
            Host.startDevice("stubs/device/device.properties");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Setting.setApplication(RuntimeEnvironment.getApplication());
        System.loadLibrary("core");
        StreamClient c = StreamClient.instance();
        c.setIp(Host.NET + ".2");
        c.setAllowInput(true);
        c.start();
        // The client keeps its state from an earlier session: wait for this one's picture.
        assertTrue(Host.waitForLog("stream video 1920x1080", 15000));
        // The condition is never true, so this only pauses 300 ms.
        Host.waitUntil(() -> false, 300);
        return c;
    }

    @After
    public void tearDown() throws Exception {
        client.stop();
        Host.stopDevice();
    }

    /**
     * Waits until at least as many lines as expected have arrived, then 200 ms more, so that any
     * extra lines also show up and fail the exact comparison.
     */
    private static void assertInput(String... lines) {
        Host.waitUntil(() -> Gestures.inputLines().size() >= lines.length, 5000);
        Host.waitUntil(() -> false, 200);
        assertEquals(Arrays.asList(lines), Gestures.inputLines());
    }

    private static void key(int action, int code, int repeat) {
        PhysicalInputHandler.instance().processKeyboard(new KeyEvent(0, 0, action, code, repeat, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD));
    }

    /**
     * Builds one mouse pointer at (x, y) with the given button state and vertical scroll.
     */
    private static void mouse(int action, float x, float y, int buttons, float scroll) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties()};
        p[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords()};
        c[0].x = x;
        c[0].y = y;
        c[0].setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
        PhysicalInputHandler.instance().processMouse(MotionEvent.obtain(0, 0, action, 1, p, c, 0, buttons, 1, 1, 1, 0, InputDevice.SOURCE_MOUSE, 0));
    }

    @Test
    public void physicalKeysAreHeldWithTheirModifiersUntilReleasedAndNothingGoesOutWithoutInput() {
        // Nothing is sent while input is off: the expected list starts with the Shift press, not
        // with A or the click.
        client.setAllowInput(false);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        mouse(MotionEvent.ACTION_BUTTON_PRESS, 0, 0, MotionEvent.BUTTON_PRIMARY, 0);
        client.setAllowInput(true);

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        // A repeat of A sends the same report again.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_META_RIGHT, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0);
        // Volume up sends no line.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_META_RIGHT, 0);
        // Releasing the last held key sends "release" instead of an empty key list.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F5, 0);
        // At most six keys are held: the seventh is left out.
        for (int code = KeyEvent.KEYCODE_1; code <= KeyEvent.KEYCODE_7; code++)
            key(KeyEvent.ACTION_DOWN, code, 0);
        // Each release drops one key; releasing 6 empties the list, and releasing 7, which was
        // never held, sends one more release.
        for (int code = KeyEvent.KEYCODE_1; code <= KeyEvent.KEYCODE_7; code++)
            key(KeyEvent.ACTION_UP, code, 0);

        // Movement is the change since the last hover, clamped to a byte; exiting forgets the position.
        mouse(MotionEvent.ACTION_HOVER_MOVE, 0, 0, 0, 0);
        // Going from (0,0) to (500,-300) gives a change of 500 and -300, clamped to 127 and -127.
        mouse(MotionEvent.ACTION_HOVER_MOVE, 500, -300, 0, 0);
        mouse(MotionEvent.ACTION_HOVER_EXIT, 500, -300, 0, 0);
        // The exit sends no line, and afterwards this hover reports 0,0 instead of a move back
        // from (500,-300).
        mouse(MotionEvent.ACTION_HOVER_MOVE, 0, 0, 0, 0);
        mouse(MotionEvent.ACTION_BUTTON_PRESS, 0, 0, MotionEvent.BUTTON_TERTIARY, 0);
        // A scroll of -1 is reported as wheel=1, with the sign turned around.
        mouse(MotionEvent.ACTION_SCROLL, 0, 0, 0, -1);

        List<String> expected = new ArrayList<>(Arrays.asList("input keyboard mods=LShift", "input keyboard mods=LShift keys=A",
                "input keyboard mods=LShift keys=A", "input keyboard mods=LShift+RGUI keys=A", "input keyboard mods=LShift+RGUI keys=A+F5",
                "input keyboard mods=RGUI keys=A+F5", "input keyboard mods=RGUI keys=F5", "input keyboard keys=F5", "input keyboard release",
                "input keyboard keys=1", "input keyboard keys=1+2", "input keyboard keys=1+2+3", "input keyboard keys=1+2+3+4",
                "input keyboard keys=1+2+3+4+5", "input keyboard keys=1+2+3+4+5+6", "input keyboard keys=1+2+3+4+5+6",
                "input keyboard keys=2+3+4+5+6", "input keyboard keys=3+4+5+6", "input keyboard keys=4+5+6",
                "input keyboard keys=5+6", "input keyboard keys=6", "input keyboard release", "input keyboard release",
                "input mouse buttons=none dx=0 dy=0 wheel=0", "input mouse buttons=none dx=127 dy=-127 wheel=0",
                "input mouse buttons=none dx=0 dy=0 wheel=0", "input mouse buttons=middle dx=0 dy=0 wheel=0",
                "input mouse buttons=none dx=0 dy=0 wheel=1"));
        assertInput(expected.toArray(new String[0]));
    }

    @Test
    public void onScreenKeyboardMapsKeysToUsagesAndShift() {
        InvisibleKeyboardView keyboard = new InvisibleKeyboardView(RuntimeEnvironment.getApplication());
        int[][] keys = {{KeyEvent.KEYCODE_A, 0}, {KeyEvent.KEYCODE_Z, KeyEvent.META_SHIFT_ON}, {KeyEvent.KEYCODE_1, 0},
                {KeyEvent.KEYCODE_9, 0}, {KeyEvent.KEYCODE_0, 0}, {KeyEvent.KEYCODE_ENTER, 0}, {KeyEvent.KEYCODE_DEL, 0},
                {KeyEvent.KEYCODE_SPACE, 0}, {KeyEvent.KEYCODE_PLUS, 0}, {KeyEvent.KEYCODE_AT, 0}, {KeyEvent.KEYCODE_POUND, 0},
                {KeyEvent.KEYCODE_STAR, 0}, {KeyEvent.KEYCODE_MINUS, 0}, {KeyEvent.KEYCODE_BACKSLASH, 0},
                {KeyEvent.KEYCODE_APOSTROPHE, 0}, {KeyEvent.KEYCODE_PERIOD, 0}, {KeyEvent.KEYCODE_SLASH, 0},
                {KeyEvent.KEYCODE_TAB, 0}};
        for (int[] k : keys)
            keyboard.onKeyDown(k[0], new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, k[0], 0, k[1]));
        // An ACTION_UP event given to onKeyDown adds no line.
        keyboard.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 0, 0));

        // Shifted symbols go out as LShift with the usage of another key: plus as 0x2e, @ as 2, #
        // as 3 and * as 8.
        assertInput("input key-tap keys=A", "input key-tap mods=LShift keys=Z", "input key-tap keys=1", "input key-tap keys=9",
                "input key-tap keys=0", "input key-tap keys=Enter", "input key-tap keys=Backspace", "input key-tap keys=Space",
                "input key-tap mods=LShift keys=0x2e", "input key-tap mods=LShift keys=2", "input key-tap mods=LShift keys=3",
                "input key-tap mods=LShift keys=8", "input key-tap keys=0x2d", "input key-tap keys=0x31",
                "input key-tap keys=0x34", "input key-tap keys=0x37", "input key-tap keys=0x38");
    }

    /**
     * Builds one event with a pointer for each (x, y) pair, all with the same tool and pressure;
     * the action carries pointer index n-1, so the last point is the one acting.
     */
    private static MotionEvent touch(int action, int tool, float pressure, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = tool;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
            c[i].pressure = pressure;
        }
        return MotionEvent.obtain(0, 0, action | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, p, c, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void touchPointsAreScaledToThePictureInsideItsBars() {
        // A 960x960 view shows the 1920x1080 picture at half size, 960x540 between bars of 210.
        View view = new View(RuntimeEnvironment.getApplication());
        // The three finger points below are the picture's top-left, centre and bottom-right, and
        // they are sent as 0, 2047 and 4095 on each axis.
        view.layout(0, 0, 960, 960);
        client.setAllowTouch(true);
        client.setOSType(StreamClient.OS_TYPE_WINDOWS);
        WindowsGeneralTouchHandler windows = new WindowsGeneralTouchHandler(view);
        // Three fingers in one event go out as count=3 with ids 0 to 2.
        windows.simulateTouch(touch(MotionEvent.ACTION_POINTER_DOWN, MotionEvent.TOOL_TYPE_FINGER, 1, 0, 210, 480, 480, 960, 750));
        // A pressure of 0.5 is sent as 511, and lifting the stylus sends a release line.
        windows.simulateTouch(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 0.5f, 480, 480));
        windows.simulateTouch(touch(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_STYLUS, 0, 480, 480));
        // On macOS one point goes out, a point in the bars pulled to the picture's edge.
        client.setOSType(StreamClient.OS_TYPE_MACOS);
        // (480,100) lies in the top bar, so it is sent as x=2047 at the centre and y=0 at the top
        // edge.
        new MacOSTouchHandler(view).simulateTouch(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 1, 480, 100));

        assertInput("input touch count=3 [id=0 x=0 y=0] [id=1 x=2047 y=2047] [id=2 x=4095 y=4095]",
                "input stylus x=10620 y=7990 pressure=511 buttons=0 tilt=0,0", "input stylus release",
                "input touch-single id=0 x=2047 y=0");
    }

    @Test
    public void touchModeSendsEveryFingerDownOrUpAndLeavesOutTheOneLifting() {
        TouchView pad = new TouchView(RuntimeEnvironment.getApplication());
        pad.layout(0, 0, 960, 960);
        client.setAllowTouch(true);
        client.setOSType(StreamClient.OS_TYPE_WINDOWS);
        client.appType = StreamClient.APP_WINDOWS_GENERAL;
        // The touch handler is chosen again after the OS and app type have been set.
        pad.resetTouchHandler();
        // A second finger 10 ms after the first still goes out; a cancelled gesture releases all.
        new Gestures(pad).down(0, 210).later(-30).down(960, 750);
        // Cancel sends an empty touch report, count=0.
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, MotionEvent.TOOL_TYPE_FINGER, 1, 0, 210, 960, 750));
        // The first of two fingers lifts: the other one is sent.
        MotionEvent up = touch(MotionEvent.ACTION_POINTER_UP, MotionEvent.TOOL_TYPE_FINGER, 1, 0, 210, 960, 750);
        // setAction clears the pointer index that touch() put in, so pointer 0 is the one lifting
        // and only pointer 1 is sent.
        up.setAction(MotionEvent.ACTION_POINTER_UP);
        new WindowsGeneralTouchHandler(pad).simulateTouch(up);
        client.setOSType(StreamClient.OS_TYPE_MACOS);
        // macOS sends the remaining finger as a single touch with id 1.
        new MacOSTouchHandler(pad).simulateTouch(up);

        assertInput("input touch count=1 [id=0 x=0 y=0]", "input touch count=2 [id=0 x=0 y=0] [id=1 x=4095 y=4095]",
                "input touch count=0", "input touch count=1 [id=1 x=4095 y=4095]", "input touch-single id=1 x=4095 y=4095");
    }
}
