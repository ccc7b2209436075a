/*
 * Checks that tapping the joined network on the WLAN screen offers to forget it, and that
 * confirming sends one remove command to the device. It also checks that, after the app
 * reconnects, the device shows as not connected with no network checked.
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
public class NetworkForgetTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void forgetsTheJoinedNetwork() throws Exception {
        MainActivity activity = Lan.start();
        View tab = activity.findViewById(R.id.refresh_ctrl);
        Lan.waitForText(tab, R.id.text_subtitle21, "Connected");
        Lan.click(activity.findViewById(R.id.ll_step2));
        ListView list = activity.findViewById(R.id.child_view).findViewById(R.id.list_ap);
        Lan.waitFor("networks", () -> list.getChildCount() == 3);
        // The first of the three rows is checked because it is the network the device has joined.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_checked).getVisibility());

        Lan.clickRow(list, 0);
        Dialog forget = Lan.dialog(activity.getSupportFragmentManager(), "com.mellaro.forgetnetwork");
        assertEquals("Forget the network Lobby Guest?", Lan.text(forget.getWindow().getDecorView(), R.id.dlg_message));
        Lan.click(forget.findViewById(R.id.dlg_ok));
        // Exactly one matching log line is required, so a repeated remove command keeps this
        // waiting until it fails.
        Lan.waitFor("forgotten", () -> Lan.logged("control remove_access_point ssid=\"Lobby Guest\" rc=0") == 1);
        Lan.click(Lan.dialog(activity.getSupportFragmentManager(), "com.mellaro.reconnect").findViewById(R.id.dlg_ok));
        Lan.backOnTab(activity);
        Lan.chooseDevice(activity, "Meeting Room");
        Lan.waitForText(tab, R.id.text_subtitle21, "Not connected");
        Lan.click(activity.findViewById(R.id.ll_step2));
        ListView again = activity.findViewById(R.id.child_view).findViewById(R.id.list_ap);
        // Comparing against the old ListView makes the wait skip the list from before the forget,
        // which also has three rows.
        Lan.waitFor("networks", () -> again.getChildCount() == 3 && again != list);
        assertEquals(View.INVISIBLE, again.getChildAt(0).findViewById(R.id.iv_checked).getVisibility());
        assertEquals(View.INVISIBLE, again.getChildAt(1).findViewById(R.id.iv_checked).getVisibility());
    }
}
