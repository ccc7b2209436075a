package com.mellaro.shared;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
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

        MessageDialog tip = BlePhone.dialog(BlePhone.connectivity.getChildFragmentManager(), "bluetooth_tip_dialog");
        assertEquals(BlePhone.activity.getString(R.string.bluetooth_is_connected), text(tip.requireView(), R.id.dlg_message));
        View tab = BlePhone.connectivity.requireView();
        assertEquals(BlePhone.activity.getString(R.string.set_device_passcode_to_protect_your_device), text(tab, R.id.text_subtitle32));
        assertTrue(BlePhone.device.log.contains("ble get device_info status=0"));

        // The Internet line follows the network the device has joined, as over the LAN.
        assertEquals(BlePhone.activity.getString(R.string.connected), text(tab, R.id.text_subtitle21));
        BlePhone.device.state.forget("a4:2b:b0:11:22:01", "Lobby Guest");
        Lan.swipeDown(tab.findViewById(R.id.refresh_ctrl));
        BlePhone.await(() -> BlePhone.activity.getString(R.string.not_connected).equals(text(tab, R.id.text_subtitle21)));

        // Leaving the app ends the link to the device.
        BlePhone.controller.pause().stop().destroy();
        BluetoothDevice peer = ((BluetoothManager) BlePhone.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(BlePhone.device.state.id.replaceAll("(..)(?!$)", "$1:").toUpperCase());
        assertFalse(shadowOf(shadowOf(peer).getBluetoothGatts().get(0)).isConnected());
    }
}
