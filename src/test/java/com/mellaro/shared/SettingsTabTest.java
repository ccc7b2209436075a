/*
 * Drives the settings tab of a connected phone and checks each switch against the device's log and
 * the "settings" preferences. Taps on the frame-rate switch step fps from automatic to 30 and then
 * 60. Taps on the render switch step render through 0, 1, 2 and back to 0. Each change must appear
 * in a "stream settings" log line before the next tap, and the fit-ratio switch toggles
 * Setting.autoFitDeviceScreenRatio on and off.
 */
package com.mellaro.shared;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.mellaro.shared.configuration.Setting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void frameRateAndRenderModeReachTheDeviceAndAreSavedAndFitRatioSwitches() throws Exception {
        MainActivity a = Gestures.connectedPhone().get();
        a.findViewById(R.id.navigation_settings).performClick();
        // A condition that is never true turns waitUntil into a plain 300 ms pause, which gives
        // the tab time to show before its views are read.
        Host.waitUntil(() -> false, 300);
        TextView fps = a.findViewById(R.id.text_fps);
        TextView render = a.findViewById(R.id.text_render);
        // Before any tap the frame-rate label shows the auto string.
        assertEquals(a.getString(R.string.auto), fps.getText().toString());
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);

        // Each tap waits for its own log line, so the next tap starts from a confirmed value: auto
        // goes to 30, then 30 goes to 60.
        a.findViewById(R.id.sw_fps).performClick();
        assertTrue(Host.waitForLog("stream settings fps=30 render=0", 5000));
        a.findViewById(R.id.sw_fps).performClick();
        assertTrue(Host.waitForLog("stream settings fps=60 render=0", 5000));
        assertEquals("60Hz", fps.getText().toString());
        // The chosen rate is stored as the int 60 under "fps"; the default of -1 makes a missing
        // key fail the check.
        assertEquals(60, saved.getInt("fps", -1));

        a.findViewById(R.id.sw_render).performClick();
        assertTrue(Host.waitForLog("stream settings fps=60 render=1", 5000));
        a.findViewById(R.id.sw_render).performClick();
        assertTrue(Host.waitForLog("stream settings fps=60 render=2", 5000));
        assertEquals(a.getString(R.string.render_vulkan), render.getText().toString());
        assertEquals(2, saved.getInt("renderMode", -1));
        // A third tap wraps render from 2 back to 0, and the label returns to the basic string.
        a.findViewById(R.id.sw_render).performClick();
        assertTrue(Host.waitForLog("stream settings fps=60 render=0", 5000));
        assertEquals(a.getString(R.string.render_basic), render.getText().toString());

        a.findViewById(R.id.sm_fit_video_ratio).performClick();
        assertTrue(Setting.instance().autoFitDeviceScreenRatio);
        a.findViewById(R.id.sm_fit_video_ratio).performClick();
        assertEquals(false, Setting.instance().autoFitDeviceScreenRatio);
    }
}
