/*
 * Drives the Connectivity tab's network list while the phone reaches the device over Bluetooth LE,
 * and checks both the list's rows and the device side that BlePhone exposes through its log and
 * joined state. The test rescans by pulling the list down, forgets the joined network through a
 * forget dialog and then a reconnect dialog, and joins a secured network with a password. openWlan
 * reopens step 2 and waits until the three networks are listed. row and click find a list entry by
 * the text of its name view.
 */
package com.mellaro.shared;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mellaro.shared.BlePhone.await;
import static com.mellaro.shared.BlePhone.device;
import static com.mellaro.shared.Lan.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BleWlanTest {
    @Test
    public void listsRescansForgetsAndJoinsOverBle() throws Exception {
        BlePhone.open();
        BlePhone.connect();
        FragmentManager fm = BlePhone.activity.getSupportFragmentManager();

        ListView list = openWlan();
        assertEquals(View.VISIBLE, row(list, "Lobby Guest").findViewById(R.id.iv_checked).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Office").findViewById(R.id.iv_secure).getVisibility());

        Lan.swipeDown(fm.findFragmentById(R.id.child_view).requireView().findViewById(R.id.refresh_ctrl));
        // The scan status alone is not enough: a "get ssids" line must also come after it, so the
        // list was read again once the rescan ended.
        await(() -> device.log.contains("ble scan_network status=0") && device.log.lastIndexOf("ble get ssids count=2") > device.log.indexOf("ble scan_network status=0"));

        click(list, "Lobby Guest");
        BlePhone.dialog(fm, "com.mellaro.forgetnetwork").requireView().findViewById(R.id.dlg_ok).performClick();
        BlePhone.dialog(fm, "com.mellaro.reconnect").requireView().findViewById(R.id.dlg_ok).performClick();
        // Confirming both dialogs leaves the device with no joined network.
        assertEquals(null, device.state.joined);

        // The list is opened again so that the forgotten network's check mark is read from fresh
        // rows.
        list = openWlan();
        assertEquals(View.INVISIBLE, row(list, "Lobby Guest").findViewById(R.id.iv_checked).getVisibility());
        click(list, "Office");
        View dialog = BlePhone.dialog(fm, "com.mellaro.apbrigde").requireView();
        ((EditText) dialog.findViewById(R.id.dlg_ap_password)).setText("office-pass-42");
        dialog.findViewById(R.id.dlg_ok).performClick();
        // This only looks the reconnect dialog up; the joined network is checked without
        // confirming it.
        BlePhone.dialog(fm, "com.mellaro.reconnect");
        assertEquals("Office", device.state.joined.ssid);
    }

    /** Step 2 of the Connectivity tab; returns its list once the device's networks are in it. */
    private static ListView openWlan() {
        final FragmentManager fm = BlePhone.activity.getSupportFragmentManager();
        // Waiting for another fragment first keeps the later wait from matching an Internet
        // fragment left over from an earlier visit.
        await(() -> !(fm.findFragmentById(R.id.child_view) instanceof InternetFragment));
        BlePhone.connectivity.requireView().findViewById(R.id.ll_step2).performClick();
        await(() -> fm.findFragmentById(R.id.child_view) instanceof InternetFragment && fm.findFragmentById(R.id.child_view).getView() != null);
        final ListView list = fm.findFragmentById(R.id.child_view).requireView().findViewById(R.id.list_ap);
        await(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    /**
     * Each position gets a new view from the adapter rather than a recycled one, so a row need not
     * be on screen; a name that is not listed fails the test.
     */
    private static View row(ListView list, String ssid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v, R.id.text_name).equals(ssid))
                return v;
        }
        throw new AssertionError(ssid + " not listed");
    }

    /**
     * Clicks every row with that name, and does nothing if none matches.
     */
    private static void click(ListView list, String ssid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v, R.id.text_name).equals(ssid))
                list.performItemClick(v, i, 0);
        }
    }
}
