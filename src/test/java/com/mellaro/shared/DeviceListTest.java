/*
 * Opens the device list from a phone that is already streaming, checks the one listed device's
 * name and address, and picks it. After the pick the stream must close and open again, the chosen
 * device must become current, and the dialog must be gone and no longer registered as a QSCtl
 * listener.
 */
package com.mellaro.shared;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.DeviceListDialog;
import com.mellaro.shared.stream.StreamClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void choosingAListedDeviceStreamsToIt() throws Exception {
        MainActivity activity = Gestures.connectedPhone().get();

        activity.findViewById(R.id.button_list).performClick();
        // The condition is never true, so this only lets 500 ms pass for the dialog to fill.
        Host.waitUntil(() -> false, 500);
        DeviceListDialog dialog = (DeviceListDialog) activity.getSupportFragmentManager().findFragmentByTag("com.mellaro.devicedlg");
        ListView list = dialog.getDialog().findViewById(R.id.list_devices);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Meeting Room", ((TextView) row.findViewById(R.id.dialog_device_list_item_name)).getText().toString());
        assertEquals(Host.NET + ".2", ((TextView) row.findViewById(R.id.dialog_device_list_item_subtitle)).getText().toString());

        // With the current device marked invalid, the pick is expected to close the stream and
        // connect again, as the waits below check.
        Setting.instance().currentDevice.setInvalid();
        list.performItemClick(row, 0, 0);
        assertTrue(Host.waitForLog("stream closed", 10000));
        // Two hellos are expected: one from the first connection and one from the connection after
        // the pick.
        assertTrue(Host.waitUntil(() -> Lan.logged("stream hello") == 2 && StreamClient.instance().isConnected(), 10000));
        assertEquals("0c5e1a2b3c4d", Setting.instance().currentDevice.name);
        Host.waitUntil(() -> false, 300);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("com.mellaro.devicedlg"));
        // Reads the private listeners field by reflection; the dismissed dialog must no longer be
        // in it.
        assertFalse(ReflectionHelpers.<List<?>>getField(QSCtl.instance(), "listeners").contains(dialog));
    }
}
