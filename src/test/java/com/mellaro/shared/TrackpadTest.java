/*
 * Plays touch gestures on the fullscreen picture and compares the device's input lines, in order,
 * with an expected list. Input starts off, so the first tap is logged as ignored and does not
 * appear in that list. After the input button turns input on, each gesture adds its lines, ending
 * with "input empty": single, double and two-finger taps, a tap after a cancelled long hold, a
 * one-finger drag, a two-finger scroll and a drag after a long hold.
 */
package com.mellaro.shared;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackpadTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void gesturesOnTheFullscreenPictureReachTheDeviceAsMouseInput() throws Exception {
        MainActivity a = Gestures.connectedPhone().get();
        Gestures.bar(a, Gestures.ZOOM).performClick();
        Gestures fingers = new Gestures(Gestures.stream(a, Gestures.TOUCH));
        // With input off the device performs nothing the trackpad sends.
        fingers.tap(1);
        Gestures.settle();
        // The ignored tap shows up only in this log line, which is why the list below starts with
        // the five clicks made after input is on.
        assertTrue(Host.waitForLog("stream input while input off ignored: input click left", 5000));
        Gestures.bar(a, Gestures.INPUT).performClick();
        // Turning input on is logged as a settings change carrying input=on.
        assertTrue(Host.waitForLog("stream settings fps=0 render=0 input=on", 5000));

        fingers.tap(1);
        Gestures.settle();
        // Two quick taps give two separate left clicks, and the two-finger tap after them gives a
        // right click.
        fingers.tap(1).tap(1);
        Gestures.settle();
        fingers.tap(2);
        Gestures.settle();
        // After a long hold that the system cancels, a tap is a click again.
        new Gestures(Gestures.stream(a, Gestures.TOUCH)).down(100, 100);
        Host.waitUntil(() -> false, 1100);
        Gestures.stream(a, Gestures.TOUCH).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 100, 100, 0));
        fingers.tap(1);
        Gestures.settle();
        // Past the 20 px threshold the pointer follows, scaled from the 320 px view to the 1920 px picture.
        fingers.down(100, 100).move(30, 0).later(500).move(5, 0).up();
        fingers.down(100, 100).down(140, 100).move(0, 30).move(0, 10).up().up();
        fingers.down(100, 100);
        // Holding one finger for 1100 ms before moving makes the move a drag with the left button
        // down, unlike the first drag, which reports buttons=none.
        Host.waitUntil(() -> false, 1100);
        fingers.move(30, 0).later(500).move(5, 0).up();
        // "input empty" is the last expected line, so waiting for it means every earlier line has
        // arrived before the list is compared.
        assertTrue(Host.waitForLog("input empty", 5000));

        assertEquals(Arrays.asList("input click left", "input click left", "input click left", "input click right", "input click left",
                "input mouse buttons=none dx=30 dy=0 wheel=0", "input mouse buttons=none dx=0 dy=0 wheel=1",
                "input mouse buttons=left dx=30 dy=0 wheel=0", "input empty"), Gestures.inputLines());
    }
}
