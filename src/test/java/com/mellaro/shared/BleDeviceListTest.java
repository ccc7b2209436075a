/*
 * Opens the device list from the Connectivity tab with the stub BLE device in range. It checks
 * that the row shows the name, hides the subtitle and uses the Bluetooth icon. It then checks that
 * closing the list with Back leaves no BLE scan running.
 */
package com.mellaro.shared;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mellaro.shared.Lan.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceListTest {
    @Test
    public void listsTheBleDeviceWithTheBluetoothIcon() throws Exception {
        BlePhone.open();
        ListView list = BlePhone.deviceList();

        // Builds row 0 straight from the adapter rather than from laid-out list children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Meeting Room", text(row, R.id.dialog_device_list_item_name));
        assertEquals(View.GONE, row.findViewById(R.id.dialog_device_list_item_subtitle).getVisibility());
        ImageView icon = row.findViewById(R.id.dialog_device_list_item_icon);
        // getCreatedFromResId reports which drawable resource the icon was loaded from.
        assertEquals(R.drawable.list_item_icon_bluetooth, shadowOf(icon.getDrawable()).getCreatedFromResId());

        FragmentManager fm = BlePhone.activity.getSupportFragmentManager();
        ((DialogFragment) fm.findFragmentByTag("com.mellaro.devicedlg")).getDialog().onBackPressed();
        // The dialog goes away asynchronously, so the test waits for its tag to clear.
        BlePhone.await(() -> fm.findFragmentByTag("com.mellaro.devicedlg") == null);
        BluetoothManager bm = (BluetoothManager) BlePhone.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // No scan callback left means that closing the list stopped the scan.
        assertTrue(shadowOf(bm.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
