/*
 * Checks the hand-off to TV mode and what the menu key does there. Built after the TV setup,
 * MainActivity starts SimpleMainActivity with forceMode true and has no navigation view. Until a
 * device streams, the TV activity shows both connect panels, and the menu key opens the device
 * list, which back closes. Once streaming, the same key opens the overlay menu found by
 * overlayMenu, and back hides it.
 */
package com.mellaro.shared;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.stream.MenuView;
import com.mellaro.shared.stream.StreamClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvStartTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    private static void press(SimpleMainActivity tv, int key) {
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // The 300 ms pause after each press lets the UI react before the caller checks it.
        Host.waitUntil(() -> false, 300);
    }

    /**
     * Searches the stream view's children for the MenuView instead of relying on a fixed index,
     * and fails the test when none is found.
     */
    private static View overlayMenu(SimpleMainActivity tv) {
        ViewGroup aurgaView = (ViewGroup) ((ViewGroup) tv.findViewById(R.id.view_placeholder)).getChildAt(0);
        for (int i = 0; i < aurgaView.getChildCount(); i++)
            if (aurgaView.getChildAt(i) instanceof MenuView)
                return aurgaView.getChildAt(i);
        throw new AssertionError("no overlay menu");
    }

    @Test
    public void tvModeHandsOffAndMenuOpensTheDeviceListOrTheOverlayMenu() throws Exception {
        Host.setUpTv();
        Host.setUpPhone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(SimpleMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("forceMode", false));
        // The navigation view is absent from MainActivity's layout once it has handed off to the
        // TV activity.
        assertNull(main.findViewById(R.id.nav_view));

        SimpleMainActivity tv = Robolectric.buildActivity(SimpleMainActivity.class, next).setup().get();
        // With no device started yet, both the connect-device and the HDMI panels are visible.
        assertEquals(View.VISIBLE, tv.findViewById(R.id.rl_connect_device).getVisibility());
        assertEquals(View.VISIBLE, tv.findViewById(R.id.rl_connect_hdmi).getVisibility());

        // Before any stream, MENU opens the device list dialog, which must be showing; BACK must
        // then remove the fragment altogether.
        press(tv, KeyEvent.KEYCODE_MENU);
        Fragment list = tv.getSupportFragmentManager().findFragmentByTag("com.mellaro.devicedlg");
        assertTrue(list instanceof DeviceListDialog && ((DeviceListDialog) list).getDialog().isShowing());
        press(tv, KeyEvent.KEYCODE_BACK);
        assertNull(tv.getSupportFragmentManager().findFragmentByTag("com.mellaro.devicedlg"));

        // The device starts only now, after the TV activity is up, so the connection is made while
        // the TV screen is showing.
        Host.startDevice("stubs/device/device.properties");
        assertTrue(Host.waitUntil(() -> StreamClient.instance().getWidth() > 0, 20000));
        assertEquals(View.INVISIBLE, tv.findViewById(R.id.rl_connect_device).getVisibility());
        assertEquals(View.VISIBLE, tv.findViewById(R.id.view_placeholder).getVisibility());

        // While streaming, MENU opens the overlay menu instead of the list; hiding it after BACK
        // is awaited for up to 3 s.
        press(tv, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, overlayMenu(tv).getVisibility());
        press(tv, KeyEvent.KEYCODE_BACK);
        assertTrue(Host.waitUntil(() -> overlayMenu(tv).getVisibility() != View.VISIBLE, 3000));
    }
}
