/*
 * Follows a phone through a device that starts asleep. Once connected with no picture (video 0x0),
 * the home screen shows the HDMI prompt; tapping it wakes the device, and the preview appears with
 * a 1920 by 1080 aspect. When the device stops, the screen falls back to the connect prompt until
 * discovery finds a restarted device again. homeTitle reads the title text each of these states is
 * checked against.
 */
package com.mellaro.shared;

import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.mellaro.shared.stream.AurgaPlaceholderView;
import com.mellaro.shared.stream.StreamClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    private static String homeTitle(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void connectsShowsTheHdmiPromptWakesTheDeviceAndRescansWhenDropped() throws Exception {
        Host.setUpPhone();
        // Starts the device with asleep=true; the "stream video 0x0" line awaited below is what
        // the connected but sleeping device logs.
        Host.startDevice("stubs/device/device.properties", "asleep=true");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View connectDevice = activity.findViewById(R.id.rl_connect_device);
        View connectHdmi = activity.findViewById(R.id.rl_connect_hdmi);
        AurgaPlaceholderView preview = activity.findViewById(R.id.view_placeholder);

        // The connect-device panel turning invisible marks the connection; the 20 s limit covers
        // discovery and connecting.
        assertTrue(Host.waitUntil(() -> connectDevice.getVisibility() == View.INVISIBLE, 20000));
        assertTrue(Host.waitForLog("stream video 0x0", 5000));
        // A 300 ms pause lets the UI apply the 0x0 size before the prompt, preview and title are
        // checked.
        Host.waitUntil(() -> false, 300);
        assertEquals(View.VISIBLE, connectHdmi.getVisibility());
        assertEquals(View.INVISIBLE, preview.getVisibility());
        assertEquals(activity.getString(R.string.connect_to_hdmi_output), homeTitle(activity));

        // Tapping the HDMI prompt must send a wake, after which the preview becomes visible and
        // the prompt hides.
        connectHdmi.performClick();
        assertTrue(Host.waitForLog("stream wake", 5000));
        assertTrue(Host.waitUntil(() -> preview.getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.INVISIBLE, connectHdmi.getVisibility());
        assertEquals(activity.getString(R.string.gestures_fullscreen), homeTitle(activity));
        SurfaceView picture = preview.getSurfaceView();
        assertTrue(Host.waitUntil(() -> picture.getWidth() > 0, 3000));
        // The surface keeps the picture's shape: 1920 / 1080 is about 1.778, and width over height
        // must be within 0.02 of that.
        assertEquals(1920.0 / 1080, (double) picture.getWidth() / picture.getHeight(), 0.02);

        // Stopping the device mid-test brings the connect panel back. A device restarted without
        // asleep must then be found by a discovery probe and stream 1920 wide; tearDown stops it
        // again.
        Host.stopDevice();
        assertTrue(Host.waitUntil(() -> connectDevice.getVisibility() == View.VISIBLE, 10000));
        assertEquals(activity.getString(R.string.connect_to_aurgaviewer), homeTitle(activity));
        Host.startDevice("stubs/device/device.properties");
        assertTrue(Host.waitForLog("discovery probe", 15000));
        assertTrue(Host.waitUntil(() -> StreamClient.instance().getWidth() == 1920, 15000));
    }
}
