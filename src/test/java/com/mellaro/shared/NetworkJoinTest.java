/*
 * Joins three networks in turn from a device that starts with none joined. The open one is joined
 * by tapping its row, the secured one through the password dialog after a wrong password, and the
 * unlisted one through the same dialog with its name typed in. After each join the test waits for
 * the device's log line and chooses the device again before reopening the WLAN screen, so every
 * check reads a freshly opened list.
 */
package com.mellaro.shared;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetworkJoinTest {
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void joinsAnOpenASecuredAndAnUnlistedNetwork() throws Exception {
        // The empty joined override leaves the device on no network, hence Not connected.
        activity = Lan.start("joined=");
        View tab = activity.findViewById(R.id.refresh_ctrl);
        Lan.waitForText(tab, R.id.text_device, "Meeting Room");
        assertEquals("Not connected", Lan.text(tab, R.id.text_subtitle21));

        ListView list = openWlan();
        assertEquals("Lobby Guest", Lan.text(list.getChildAt(0), R.id.text_name));
        // The open network joins straight away with no dialog, and its log line carries no ip,
        // unlike the two secured joins below.
        Lan.clickRow(list, 0);
        reconnect("control set access_point ssid=\"Lobby Guest\" rc=0");
        Lan.waitForText(tab, R.id.text_subtitle21, "Connected");

        list = openWlan();
        assertEquals("Office", Lan.text(list.getChildAt(1), R.id.text_name));
        Lan.clickRow(list, 1);
        Dialog dialog = Lan.dialog(activity.getSupportFragmentManager(), "com.mellaro.apbrigde");
        Lan.type(dialog.getWindow().getDecorView(), R.id.dlg_ap_password, "office7");
        Lan.click(dialog.findViewById(R.id.dlg_ok));
        // The refused password leaves the same dialog open with its hint shown, so the second
        // password is typed into that dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.text_hint).getVisibility());
        Lan.type(dialog.getWindow().getDecorView(), R.id.dlg_ap_password, "office-pass-42");
        Lan.click(dialog.findViewById(R.id.dlg_ok));
        reconnect("control set access_point ssid=\"Office\" rc=0 ip=10.20.0.57");

        list = openWlan();
        // Once joined, the network is listed first and checked.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_checked).getVisibility());
        assertEquals("Office", Lan.text(list.getChildAt(0), R.id.text_name));
        // Row 2 is the entry for a network not in the scan; its dialog also asks for the network
        // name.
        Lan.clickRow(list, 2);
        dialog = Lan.dialog(activity.getSupportFragmentManager(), "com.mellaro.apbrigde");
        Lan.type(dialog.getWindow().getDecorView(), R.id.dlg_ap_ssid, "Lab Hidden");
        Lan.type(dialog.getWindow().getDecorView(), R.id.dlg_ap_password, "lab-secret-7");
        Lan.click(dialog.findViewById(R.id.dlg_ok));
        reconnect("control set access_point ssid=\"Lab Hidden\" rc=0 ip=172.16.8.40");
        list = openWlan();
        // The joined network is not among the scanned ones, so neither scanned row is checked.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iv_checked).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.iv_checked).getVisibility());
    }

    /** Opens the WLAN screen from step 2 and waits for its rows. */
    private ListView openWlan() {
        Lan.click(activity.findViewById(R.id.ll_step2));
        ListView list = activity.findViewById(R.id.child_view).findViewById(R.id.list_ap);
        Lan.waitFor("networks", () -> list.getChildCount() == 3 && list.getChildAt(0).findViewById(R.id.text_subtitle).getVisibility() == View.VISIBLE);
        return list;
    }

    /** After a join the app lets go of the device: the device log, the message, back, choose it again. */
    private void reconnect(String logged) {
        // Each caller passes a line naming its own network, so exactly one match means this join
        // and not an earlier one.
        Lan.waitFor(logged, () -> Lan.logged(logged) == 1);
        Lan.click(Lan.dialog(activity.getSupportFragmentManager(), "com.mellaro.reconnect").findViewById(R.id.dlg_ok));
        Lan.backOnTab(activity);
        Lan.chooseDevice(activity, "Meeting Room");
    }
}
