/*
 * Starts the device, registers a detection listener, then launches the activity and waits until
 * discovery makes the announced device the current one. It checks the fields taken from the
 * announcement and that the connectivity IP is the LAN address. It also checks that the listener
 * heard of the device on the main thread.
 */
package com.mellaro.shared;

import android.os.Looper;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.IDeviceDetectedListener;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void theAnnouncedDeviceIsListedAndBecomesTheDefault() throws Exception {
        Host.setUpPhone();
        Host.startDevice("stubs/device/device.properties");
        final List<DeviceInfo> reported = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        // Registered before the activity starts so that the first report is not missed; the
        // listener records each device and the thread it arrived on.
        QSCtl.instance().addListener(new IDeviceDetectedListener() {
            public void deviceStateChanged(DeviceInfo device) {
                reported.add(device);
                threads.add(Thread.currentThread());
            }

            public void startDetectingDevice() {
            }

            public void endDetectingDevice() {
            }
        });
        Robolectric.buildActivity(MainActivity.class).setup();

        // Both waits allow up to 15 s; waitUntil's result is asserted so that a timeout fails the
        // test.
        assertTrue(Host.waitUntil(() -> Setting.instance().currentDevice.isValid(), 15000));
        DeviceInfo device = Setting.instance().devices.get(0);
        assertEquals("0c5e1a2b3c4d", device.name);
        assertEquals("Meeting Room", device.title);
        assertEquals(Host.NET + ".2", device.ip);
        assertEquals("192.168.50.23", device.bip);
        // bip is a second address, and the device is marked as bridged.
        assertTrue(device.bridged);
        assertEquals(17, device.version.revision);
        assertEquals(device.name, Setting.instance().currentDevice.name);
        // The address used for connectivity is the LAN one, not bip.
        assertEquals(Host.NET + ".2", device.getConnectivityIP(RuntimeEnvironment.getApplication()));
        assertTrue(Host.waitUntil(() -> !reported.isEmpty(), 15000));
        assertEquals("Meeting Room", reported.get(0).title);
        // listeners touch views: they hear of the device on the main thread
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
    }
}
