/*
 * Switches the streaming screen into and out of fullscreen with the zoom button, the quit button
 * and the on-stream menu's quit item. Each time it checks the views, the requested orientation and
 * the saved lastConnectedScreen. It rotates the configuration to check the preview's height.
 * Finally it restarts the activity with the Setting singleton cleared, so the stored fullscreen
 * state must be restored.
 */
package com.mellaro.shared;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.stream.MenuView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    /**
     * Fullscreen means the navigation is hidden, the quit button and touch layer are shown, and
     * lastConnectedScreen is 1; otherwise it is 0.
     */
    private static void assertFullscreen(MainActivity a, boolean on) {
        assertEquals(on ? View.INVISIBLE : View.VISIBLE, a.findViewById(R.id.nav_view).getVisibility());
        assertEquals(on ? View.VISIBLE : View.GONE, a.findViewById(R.id.button_quit1).getVisibility());
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, Gestures.stream(a, Gestures.TOUCH).getVisibility());
        assertEquals(on ? 1 : 0, Setting.instance().lastConnectedScreen);
    }

    /**
     * Adds the qualifier, applies it as a configuration change, then lets 200 ms pass for layout.
     */
    private static void rotate(ActivityController<MainActivity> c, String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        c.configurationChange();
        Host.waitUntil(() -> false, 200);
    }

    @Test
    public void zoomQuitAndMenuExitSwitchFullscreenAndTheNextStartRestoresIt() throws Exception {
        ActivityController<MainActivity> c = Gestures.connectedPhone();
        MainActivity a = c.get();
        View preview = a.findViewById(R.id.rl_preview);
        // The preview's height before zooming, compared again after leaving fullscreen in
        // portrait.
        int panel = preview.getHeight();

        Gestures.bar(a, Gestures.ZOOM).performClick();
        assertFullscreen(a, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        rotate(c, "land");
        // In landscape fullscreen the preview fills the root view.
        assertEquals(a.findViewById(R.id.rootView).getHeight(), preview.getHeight());

        a.findViewById(R.id.button_quit1).performClick();
        assertFullscreen(a, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        rotate(c, "port");
        assertEquals(panel, preview.getHeight());

        Gestures.bar(a, Gestures.ZOOM).performClick();
        // A three-finger tap on the touch layer opens the menu once the tap delay and the
        // animation have passed.
        new Gestures(Gestures.stream(a, Gestures.TOUCH)).tap(3);
        Gestures.settle();
        MenuView menu = (MenuView) Gestures.stream(a, Gestures.MENU);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(MenuView.MENU_QUIT).performClick();
        // The quit item leaves fullscreen after a delay, so this polls for up to 3 s.
        assertTrue(Host.waitUntil(() -> a.findViewById(R.id.nav_view).getVisibility() == View.VISIBLE, 3000));
        assertFullscreen(a, false);

        // Left in fullscreen, then started again with settings read back from storage.
        Gestures.bar(a, Gestures.ZOOM).performClick();
        c.pause().stop().destroy();
        // Clearing the private singleton makes the next activity read its settings from storage
        // instead of reusing the instance in memory.
        Field setting = Setting.class.getDeclaredField("_instance");
        setting.setAccessible(true);
        setting.set(null, null);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFullscreen(next, true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, next.getRequestedOrientation());
    }
}
