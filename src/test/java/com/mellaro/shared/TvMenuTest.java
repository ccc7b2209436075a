/*
 * Builds the phone activity in TV mode, follows the activity it launches and checks the overlay
 * menu opened with the menu key. The first button turns input on and the second switches audio
 * off. The third cycles the frame rate through 30, 60 and back to automatic, storing 60 in
 * "settings" on the way. The fourth hides the menu and opens the device list dialog. A key whose
 * source carries both keyboard and D-pad bits must still reach the computer as a keystroke.
 */
package com.mellaro.shared;

import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.stream.MenuView;
import com.mellaro.shared.stream.StreamClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvMenuTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void tvMenuSwitchesInputAudioAndFrameRateAndSearchOpensTheDeviceList() throws Exception {
        Host.setUpTv();
        Host.setUpPhone();
        Host.startDevice("stubs/device/device.properties");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow application hands back the Intent MainActivity started, and
        // SimpleMainActivity is built with it, extras included.
        Intent next = shadowOf(main.getApplication()).getNextStartedActivity();
        SimpleMainActivity tv = Robolectric.buildActivity(SimpleMainActivity.class, next).setup().get();
        // A stream width above zero marks the stream as running.
        assertTrue(Host.waitUntil(() -> StreamClient.instance().getWidth() > 0, 20000));

        // A full MENU press, down then up, opens the menu; settle runs before its visibility is
        // read.
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Gestures.settle();
        // The stream view is the placeholder's first child, and the menu is that view's child at
        // index Gestures.MENU.
        ViewGroup aurga = (ViewGroup) ((ViewGroup) tv.findViewById(R.id.view_placeholder)).getChildAt(0);
        MenuView menu = (MenuView) aurga.getChildAt(Gestures.MENU);
        assertEquals(View.VISIBLE, menu.getVisibility());

        // In the TV UI the buttons are input, audio, frame rate and search.
        menu.getChildAt(0).performClick();
        assertTrue(Host.waitForLog("stream settings fps=0 render=0 input=on audio=on", 5000));
        // A keyboard whose source has the D-pad bit as well still types on the computer.
        int source = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD;
        // Down and up events for A with device id 1 and the combined source; the computer must log
        // the key A.
        tv.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 1, 0, 0, source));
        tv.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 1, 0, 0, source));
        assertTrue(Host.waitForLog("input keyboard keys=A", 5000));
        menu.getChildAt(1).performClick();
        assertTrue(Host.waitForLog("stream settings fps=0 render=0 input=on audio=off", 5000));
        menu.getChildAt(2).performClick();
        // Only the start of the line is expected here, and the space after the rate keeps "fps=30"
        // from also fitting a longer number.
        assertTrue(Host.waitForLog("stream settings fps=30 ", 5000));
        menu.getChildAt(2).performClick();
        assertTrue(Host.waitForLog("stream settings fps=60 ", 5000));
        assertEquals(60, RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getInt("fps", -1));
        // A third tap returns to automatic, which Setting holds as fps 0, the same value the
        // earlier log lines show as fps=0.
        menu.getChildAt(2).performClick();
        assertEquals(0, Setting.instance().fps);

        // The search button hides the menu and opens the device list under the
        // "com.mellaro.devicedlg" tag.
        menu.getChildAt(3).performClick();
        Gestures.settle();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertTrue(tv.getSupportFragmentManager().findFragmentByTag("com.mellaro.devicedlg") instanceof DeviceListDialog);
    }
}
