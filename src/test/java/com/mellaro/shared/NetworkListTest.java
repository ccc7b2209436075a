/*
 * Opens the WLAN screen for a device joined to one network and checks each row's name, check mark,
 * lock and signal icon. It then pulls to refresh and checks that the device scans once, that the
 * list is fetched again and that the joined network stays on top.
 */
package com.mellaro.shared;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkListTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void listsTheDevicesNetworksJoinedFirstAndRescansOnPull() throws Exception {
        // joined: Office, the weaker of the two networks the device sees
        MainActivity activity = Lan.start("joined=a4:2b:b0:11:22:02");
        View tab = activity.findViewById(R.id.refresh_ctrl);
        Lan.waitForText(tab, R.id.text_device, "Meeting Room");
        Lan.click(activity.findViewById(R.id.ll_step2));
        View screen = activity.findViewById(R.id.child_view);
        ListView list = screen.findViewById(R.id.list_ap);
        Lan.waitFor("networks", () -> list.getChildCount() == 3);
        row(list, 0, "Office", View.VISIBLE, View.VISIBLE, R.drawable.wifi_signal_3);
        // Lobby Guest has the stronger signal icon yet comes second, because the joined network is
        // placed first even though it is weaker.
        row(list, 1, "Lobby Guest", View.INVISIBLE, View.INVISIBLE, R.drawable.wifi_signal_4);
        assertEquals("Other network", Lan.text(list.getChildAt(2), R.id.text_name));
        // The last row is the entry for an unlisted network and shows no signal icon.
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.iv_signal).getVisibility());

        Lan.swipeDown(screen.findViewById(R.id.refresh_ctrl));
        // The list fetch is counted twice: once for the first load and once after the rescan.
        Lan.waitFor("rescan and reload", () -> Lan.logged("control scan_network rc=0") == 1
                && Lan.logged("control get wlan_ap_list count=2") == 2);
        Lan.waitFor("list again", () -> list.getChildCount() == 3);
        row(list, 0, "Office", View.VISIBLE, View.VISIBLE, R.drawable.wifi_signal_3);
    }

    /**
     * Compares the signal icon by the drawable resource it was created from, read through the
     * Robolectric shadow, since the ImageView does not expose it.
     */
    private static void row(ListView list, int position, String name, int checked, int locked, int signal) {
        View row = list.getChildAt(position);
        assertEquals(name, Lan.text(row, R.id.text_name));
        assertEquals(checked, row.findViewById(R.id.iv_checked).getVisibility());
        assertEquals(locked, row.findViewById(R.id.iv_secure).getVisibility());
        assertEquals(signal, shadowOf(((ImageView) row.findViewById(R.id.iv_signal)).getDrawable()).getCreatedFromResId());
    }
}
