/*
 * Feeds discovery replies straight to the scan thread's reply handler through reflection and
 * checks how Setting's device list and current device change. A malformed reply adds nothing, and
 * a first reply adds a device and makes it current. A later reply with the same id updates that
 * device in place.
 */
package com.mellaro.shared;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    /** Hands a discovery reply to the scan thread's handler, as the native search does. */
    private static void echo(String reply, String ip) throws Exception {
        // The nested ScanThread is built through its private constructor with QSCtl.instance() as
        // the outer object, so only its handler is called.
        Class<?> scanThread = Class.forName("com.mellaro.shared.configuration.QSCtl$ScanThread");
        Constructor<?> constructor = scanThread.getDeclaredConstructor(QSCtl.class);
        constructor.setAccessible(true);
        Method echo = scanThread.getDeclaredMethod("echoFromDevice", String.class, int.class);
        echo.setAccessible(true);
        String[] octets = ip.split("\\.");
        int address = 0;
        for (int i = 3; i >= 0; i--)
            address = (address << 8) | Integer.parseInt(octets[i]);
        echo.invoke(constructor.newInstance(QSCtl.instance()), reply, address);
    }

    @Test
    public void repliesAddNewDevicesAndUpdateKnownOnes() throws Exception {
        Setting.setApplication(RuntimeEnvironment.getApplication());
        // Clearing the list makes the first valid reply a new device.
        Setting.instance().devices.clear();

        echo("not a reply", "10.1.2.3");
        assertTrue(Setting.instance().devices.isEmpty());

        echo("mds=\"Den [{...}]TV[{...}]\" id=\"A0B1C2\" model=\"HB-100\" version=\"1.4.2.17\" bridged=\"1\" secured=\"1\" ip=\"192.168.50.23\" apip=\"192.168.172.1\"", "10.1.2.3");
        DeviceInfo device = Setting.instance().devices.get(0);
        // The id is stored lower-cased as the name, and each [{...}] in the mds value becomes a
        // double quote in the title.
        assertEquals("a0b1c2", device.name);
        assertEquals("Den \"TV\"", device.title);
        assertEquals("10.1.2.3", device.ip);
        assertEquals("192.168.50.23", device.bip);
        assertEquals("192.168.172.1", device.apip);
        assertTrue(device.bridged && device.secured);
        assertEquals(4, device.version.minor);
        // a new device on another subnet than the current one becomes the default
        assertEquals("a0b1c2", Setting.instance().currentDevice.name);

        // The same id in lower case from another address updates the existing DeviceInfo instead
        // of adding a second entry, and the current device follows the new ip.
        echo("mds=\"Den\" id=\"a0b1c2\" bridged=\"0\" secured=\"0\"", "10.1.2.9");
        assertEquals(1, Setting.instance().devices.size());
        assertEquals("10.1.2.9", device.ip);
        assertEquals("Den", device.title);
        assertFalse(device.bridged || device.secured);
        assertEquals("10.1.2.9", Setting.instance().currentDevice.ip);
    }
}
