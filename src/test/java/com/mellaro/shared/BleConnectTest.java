/*
 * Connects to the stub BLE device from the Connectivity tab and follows the link through its life.
 * It checks the tip dialog and passcode hint after the device-info read, and the Internet line
 * after the device forgets its network and the tab refreshes. It also checks that choosing the
 * device again replaces the first GATT link, and that destroying the activity disconnects the
 * link.
 */
package com.mellaro.shared;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.mellaro.shared.dialog.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mellaro.shared.Lan.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {
    @Test
    public void choosingTheBleDeviceConnectsAndShowsItsStatus() throws Exception {
        BlePhone.open();
        BlePhone.connect();

        // The tip dialog is in the tab's child fragment manager, not the activity's.
        MessageDialog tip = BlePhone.dialog(BlePhone.connectivity.getChildFragmentManager(), "bluetooth_tip_dialog");
        assertEquals(BlePhone.activity.getString(R.string.bluetooth_is_connected), text(tip.requireView(), R.id.dlg_message));
        View tab = BlePhone.connectivity.requireView();
        assertEquals(BlePhone.activity.getString(R.string.set_device_passcode_to_protect_your_device), text(tab, R.id.text_subtitle32));
        assertTrue(BlePhone.device.log.contains("ble get device_info status=0"));

        // The Internet line follows the network the device has joined, as over the LAN.
        assertEquals(BlePhone.activity.getString(R.string.connected), text(tab, R.id.text_subtitle21));
        // Lobby Guest is removed on the device side, and a pull-to-refresh makes the tab read the
        // state again.
        BlePhone.device.state.forget("a4:2b:b0:11:22:01", "Lobby Guest");
        Lan.swipeDown(tab.findViewById(R.id.refresh_ctrl));
        BlePhone.await(() -> BlePhone.activity.getString(R.string.not_connected).equals(text(tab, R.id.text_subtitle21)));

        // Choosing the device again opens a new link and closes the old one.
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0C:5E:1A:2B:3C:4D");
        BlePhone.choose();
        // A second GATT object on the same device means a new connection, and the first one must
        // then be closed.
        BlePhone.await(() -> shadowOf(d).getBluetoothGatts().size() == 2);
        assertTrue(shadowOf(shadowOf(d).getBluetoothGatts().get(0)).isClosed());

        // Leaving the app ends the link to the device.
        BlePhone.controller.pause().stop().destroy();
        // The newer link must no longer be connected once the activity is destroyed.
        assertFalse(shadowOf(shadowOf(d).getBluetoothGatts().get(1)).isConnected());
    }
}
