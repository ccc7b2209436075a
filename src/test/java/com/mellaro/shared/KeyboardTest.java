/*
 * Drives one connected phone session through three input paths and checks the exact order of the
 * input reports the device logs. The first path is the on-screen keyboard's input connection, the
 * second is physical key events dispatched to the activity, and the third is mouse motion events.
 * The two helpers build events with zero timestamps and device id 1. Each phase waits for its last
 * expected log line before the next starts, and the final assertion compares the whole sequence
 * from Gestures.inputLines().
 */
package com.mellaro.shared;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    /**
     * Builds a KeyEvent with no meta state and a keyboard source, so modifiers reach the device
     * only through the separate Ctrl and Alt key events.
     */
    private static void key(MainActivity a, int action, int code) {
        a.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD));
    }

    /**
     * Builds a one-pointer mouse event at the given x with a fixed y of 100, which is why every
     * expected mouse line has dy=0.
     */
    private static void mouse(MainActivity a, int action, float x, int buttons, float scroll) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties()};
        p[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords()};
        c[0].x = x;
        c[0].y = 100;
        c[0].setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
        a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, action, 1, p, c, 0, buttons, 1, 1, 1, 0, InputDevice.SOURCE_MOUSE, 0));
    }

    @Test
    public void onScreenAndPhysicalKeyboardsAndTheMouseReachTheDevice() throws Exception {
        MainActivity a = Gestures.connectedPhone().get();
        Gestures.bar(a, Gestures.INPUT).performClick();
        Gestures.bar(a, Gestures.ZOOM).performClick();

        // Two fingers tapped twice open the on-screen keyboard; its input method types and deletes.
        new Gestures(Gestures.stream(a, Gestures.TOUCH)).tap(2).tap(2);
        Gestures.settle();
        View keyboard = Gestures.stream(a, Gestures.KEYBOARD);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertTrue(keyboard.hasFocus());
        Gestures.focus(keyboard);
        InputConnection ime = keyboard.onCreateInputConnection(new EditorInfo());
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        // Committed text is reported one key per character: a lowercase i becomes keys=I, while
        // the uppercase X below adds mods=LShift.
        ime.commitText("i", 1);
        ime.commitText("X", 1);
        ime.commitText("7", 1);
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Even an empty delete reaches the device as a Backspace tap; waiting for that line, the
        // last of this phase, keeps the physical key reports after it in the log.
        ime.deleteSurroundingText(0, 0);
        assertTrue(Host.waitForLog("input key-tap keys=Backspace", 5000));
        keyboard.performClick();
        assertEquals(View.INVISIBLE, keyboard.getVisibility());

        // Each press or release sends the full held state: LCtrl, then LCtrl+LAlt, then with
        // Delete, then back down the same steps, ending in a plain release once Ctrl is up.
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT);
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT);
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL);
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL);
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT);
        key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT);
        // The first hover gives dx=0, and the second, ten pixels to the right, gives dx=10, so the
        // device gets movement relative to the previous position.
        mouse(a, MotionEvent.ACTION_HOVER_MOVE, 100, 0, 0);
        mouse(a, MotionEvent.ACTION_HOVER_MOVE, 110, 0, 0);
        mouse(a, MotionEvent.ACTION_BUTTON_PRESS, 110, MotionEvent.BUTTON_SECONDARY, 0);
        mouse(a, MotionEvent.ACTION_BUTTON_RELEASE, 110, 0, 0);
        // A vertical scroll of +1 is reported as wheel=-1; waiting for that line means all mouse
        // events are logged before the list is read.
        mouse(a, MotionEvent.ACTION_SCROLL, 110, 0, 1);
        assertTrue(Host.waitForLog("wheel=-1", 5000));

        // This compares the whole input log, so an extra, missing or reordered report from any
        // phase fails here.
        assertEquals(Arrays.asList("input key-tap keys=H", "input key-tap keys=I", "input key-tap mods=LShift keys=X",
                "input key-tap keys=7", "input key-tap keys=Enter", "input key-tap keys=Backspace",
                "input keyboard mods=LCtrl", "input keyboard mods=LCtrl+LAlt", "input keyboard mods=LCtrl+LAlt keys=Delete",
                "input keyboard mods=LCtrl+LAlt", "input keyboard mods=LCtrl", "input keyboard release",
                "input mouse buttons=none dx=0 dy=0 wheel=0", "input mouse buttons=none dx=10 dy=0 wheel=0",
                "input mouse buttons=right dx=0 dy=0 wheel=0", "input mouse buttons=none dx=0 dy=0 wheel=0",
                "input mouse buttons=none dx=0 dy=0 wheel=-1"), Gestures.inputLines());
    }
}
