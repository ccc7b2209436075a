/*
 * Opens the overlay menu with a three-finger tap and works through its buttons. It toggles input
 * and audio, which the device log reports as stream settings, enables touch, sends shortcuts and
 * switches the app and OS that decide which shortcuts are listed. It ends by closing the menu from
 * its backdrop and checking that, in touch mode, a tap reaches the device as a single touch point
 * and never as a click.
 */
package com.mellaro.shared;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mellaro.shared.stream.MenuView;
import com.mellaro.shared.stream.StreamClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OverlayMenuTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void menuSwitchesInputAudioTouchModeAndOsAndSendsTheChosenAppsShortcuts() throws Exception {
        MainActivity a = Gestures.connectedPhone().get();
        Gestures.bar(a, Gestures.SOUND).performClick();
        // The sound bar button turns audio on while input stays off; the menu buttons below flip
        // both.
        assertTrue(Host.waitForLog("stream settings fps=0 render=0 input=off audio=on", 5000));
        Gestures.bar(a, Gestures.ZOOM).performClick();
        Gestures fingers = new Gestures(Gestures.stream(a, Gestures.TOUCH));
        MenuView menu = (MenuView) Gestures.stream(a, Gestures.MENU);
        fingers.tap(3);
        Gestures.settle();
        assertEquals(View.VISIBLE, menu.getVisibility());

        menu.getChildAt(MenuView.MENU_INPUT).performClick();
        menu.getChildAt(MenuView.MENU_AUDIO).performClick();
        assertTrue(Host.waitForLog("stream settings fps=0 render=0 input=on audio=off", 5000));
        menu.getChildAt(MenuView.MENU_TOUCH).performClick();
        assertTrue(StreamClient.instance().isAllowTouch());

        // Windows (the default) with its general app: Start Menu is the Win key alone.
        menu.getChildAt(MenuView.MENU_SHORTCUT).performClick();
        // The shortcut panel is the menu's eighth child, and its rows list is the panel's third
        // child.
        ViewGroup shortcuts = (ViewGroup) menu.getChildAt(7);
        ListView rows = (ListView) shortcuts.getChildAt(2);
        assertEquals(View.VISIBLE, shortcuts.getVisibility());
        rows.performItemClick(null, 2, 0);
        assertTrue(Host.waitForLog("input key-tap mods=LGUI", 5000));
        // The panel's first child switches the list from shortcuts to apps; the default OS offers
        // two apps, and row 1 selects the second.
        shortcuts.getChildAt(0).performClick();
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, 0);
        assertEquals(StreamClient.APP_WINDOWS_ALTIUM_DESIGNER, StreamClient.instance().appType);

        menu.getChildAt(MenuView.MENU_OS).performClick();
        assertEquals(View.INVISIBLE, shortcuts.getVisibility());
        // Opening the OS panel hides the shortcut panel.
        assertEquals(View.VISIBLE, menu.getChildAt(9).getVisibility());
        menu.findViewById(R.id.iv_os_linux).performClick();
        assertEquals(StreamClient.OS_TYPE_LINUX, StreamClient.instance().getOSType());
        // Choosing another OS also resets the app type to that OS's general app.
        assertEquals(StreamClient.APP_LINUX_GENERAL, StreamClient.instance().appType);
        menu.getChildAt(MenuView.MENU_SHORTCUT).performClick();
        rows.performItemClick(null, 2, 0);
        assertTrue(Host.waitForLog("input key-tap keys=Down", 5000));
        shortcuts.getChildAt(0).performClick();
        // For this OS the app list has a third row, which selects another app type.
        rows.performItemClick(null, 2, 0);
        assertEquals(StreamClient.APP_LINUX_UBUNTU, StreamClient.instance().appType);

        // The backdrop closes the menu, its buttons folding away from where they rest; in touch
        // mode a tap on Linux is a single touch point.
        float restX = menu.getChildAt(MenuView.MENU_INPUT).getX();
        menu.performClick();
        // Right after the backdrop tap, the input button is still within 2 pixels of its resting
        // x, so the fold starts from where the buttons rest; the menu hides only when it ends,
        // hence the wait.
        assertEquals(restX, menu.getChildAt(MenuView.MENU_INPUT).getX(), 2);
        assertTrue(Host.waitUntil(() -> menu.getVisibility() != View.VISIBLE, 3000));
        fingers.down(160, 100).up();
        assertTrue(Host.waitForLog("input touch-single id=0 x=2047 y=2047", 5000));
        assertTrue(Host.waitForLog("input touch-single release", 5000));
        // There must be no click lines at all, because with touch allowed the tap is sent only as
        // touch-single reports.
        assertEquals(0, Gestures.count("input click"));
    }
}
