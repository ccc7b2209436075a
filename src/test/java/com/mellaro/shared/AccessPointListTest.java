/*
 * Checks that QSCtl.getAPList parses a stub device's network list into AccessPoint objects ordered
 * by signal. It also checks that AccessPoint ordering puts a connected network ahead of stronger
 * ones, whatever order the list arrives in.
 */
package com.mellaro.shared;

import com.mellaro.shared.configuration.AccessPoint;
import com.mellaro.shared.configuration.QSCtl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccessPointListTest {
    @After
    public void tearDown() throws Exception {
        // Stops the stub device so the next test starts its own.
        Host.stopDevice();
    }

    @Test
    public void parsesTheDevicesListStrongestFirstAndPutsTheJoinedOneFirst() throws Exception {
        System.loadLibrary("core");
        Host.setUpPhone();
        // the device lists them weakest first; one name is not ASCII and has quotes and spaces
        Host.startDevice("stubs/device/device.properties",
                "network.1=Lobby Guest|a4:2b:b0:11:22:01|false|30|1|6||false|192.168.50.23",
                "network.3=Café \"Ost\" 2|a4:2b:b0:11:22:03|true|55|2|149|pw-cafe-99|false|172.16.8.40");
        // The two extra entries join the networks from the properties file; Office is not among
        // them and comes from that file.
        List<AccessPoint> aps = QSCtl.instance().getAPList(Host.NET + ".2", "");

        // Signals of 72, 55 and 30 give Office, then the cafe, then Lobby.
        assertEquals(3, aps.size());
        AccessPoint office = aps.get(0), cafe = aps.get(1), lobby = aps.get(2);
        assertEquals("Office", office.ssid);
        assertEquals("a4:2b:b0:11:22:02", office.bssid);
        assertTrue(office.secured);
        assertEquals(72, office.signal);
        assertEquals(3, office.signalLevel);
        assertEquals(36, office.channel);
        // The name with non-ASCII, quote and space characters comes through unchanged.
        assertEquals("Café \"Ost\" 2", cafe.ssid);
        assertEquals(149, cafe.channel);
        assertEquals("Lobby Guest", lobby.ssid);
        assertFalse(lobby.secured);
        assertEquals(30, lobby.signal);

        // as the WLAN screen marks the device's network and sorts again
        lobby.connected = true;
        // Once connected is set, Lobby's signal of 30 no longer matters, and it sorts ahead of
        // Office at 72.
        Collections.sort(aps);
        assertEquals(lobby, aps.get(0));
        assertEquals(office, aps.get(1));
        assertEquals(cafe, aps.get(2));
        // An item compares equal to itself.
        assertEquals(0, lobby.compareTo(lobby));

        // a list that comes unsorted, as over BLE
        aps = new ArrayList<>(Arrays.asList(cafe, lobby, office));
        // Sorting from Cafe, Lobby, Office still ends with Lobby, Office, so the result depends
        // only on the items.
        Collections.sort(aps);
        assertEquals(lobby, aps.get(0));
        assertEquals(office, aps.get(1));
    }
}
