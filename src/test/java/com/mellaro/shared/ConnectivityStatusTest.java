/*
 * Checks the Connectivity tab's status lines against the device started by Host. Another phone
 * then removes the bridged access point, and a pull to refresh must show "Not connected".
 */
package com.mellaro.shared;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityStatusTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void showsTheDeviceAndItsLinksAndRefreshesOnPull() throws Exception {
        MainActivity activity = Lan.start();
        View tab = activity.findViewById(R.id.refresh_ctrl);
        Lan.waitForText(tab, R.id.text_device, "Meeting Room");
        assertEquals("Connected", Lan.text(tab, R.id.text_subtitle21));
        assertEquals("Not secured", Lan.text(tab, R.id.text_subtitle31));

        assertEquals("rc=\"0\"", Lan.otherPhone("remove_access_point key=\"\" bssid=\"a4:2b:b0:11:22:01\" ssid=\"\""));
        Lan.swipeDown(tab);
        Lan.waitForText(tab, R.id.text_subtitle21, "Not connected");
        // There are two device_info reads: one when the tab opens and one from the pull.
        assertEquals(2, Lan.logged("control get device_info rc=0"));
    }
}
