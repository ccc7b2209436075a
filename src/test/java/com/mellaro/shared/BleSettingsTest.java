/*
 * Opens the device settings screen over BLE and checks that it loads the device's name, network
 * password, region and channel. It then saves a new name and passcode and reloads to check that
 * the screen shows what the device now holds.
 */
package com.mellaro.shared;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mellaro.shared.BlePhone.await;
import static com.mellaro.shared.BlePhone.device;
import static com.mellaro.shared.Lan.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BleSettingsTest {
    @Test
    public void loadsAndSavesTheDeviceSettingsOverBle() throws Exception {
        BlePhone.open();
        BlePhone.connect();
        final FragmentManager fm = BlePhone.activity.getSupportFragmentManager();
        // Step 3 opens DeviceSettingFragment in child_view, and the wait also needs the fragment's
        // view to exist.
        BlePhone.connectivity.requireView().findViewById(R.id.ll_step3).performClick();
        await(() -> fm.findFragmentById(R.id.child_view) instanceof DeviceSettingFragment && fm.findFragmentById(R.id.child_view).getView() != null);
        Fragment settings = fm.findFragmentById(R.id.child_view);
        final View screen = settings.requireView();
        await(() -> text(screen, R.id.text_name).equals("Meeting Room"));
        assertEquals("bridge1234", text(screen, R.id.text_network_password));
        // The region appears as its English name from WiFiBandUtils rather than the code US.
        assertEquals(WiFiBandUtils.getRegionName("US"), text(screen, R.id.text_country));
        assertEquals("6", text(screen, R.id.text_channel));

        ((EditText) screen.findViewById(R.id.text_name)).setText("Desk");
        ((EditText) screen.findViewById(R.id.text_device_passcode)).setText("2468");
        screen.findViewById(R.id.button_save).performClick();
        // Saving first asks for confirmation in a warning dialog held in the settings fragment's
        // child manager.
        BlePhone.dialog(settings.getChildFragmentManager(), "com.mellaro.warning").requireView().findViewById(R.id.dlg_ok).performClick();
        // The stub device's own state, not the screen, confirms that both values arrived.
        await(() -> device.state.title.equals("Desk") && device.state.passcode.equals("2468"));

        // a new load, with the passcode the app remembered, shows what the device now holds
        ((EditText) screen.findViewById(R.id.text_device_passcode)).setText("");
        // The reload starts with the passcode field empty, so it has to use the remembered 2468.
        Lan.swipeDown(screen.findViewById(R.id.refresh_ctrl));
        await(() -> text(screen, R.id.text_device_passcode).equals("2468"));
        assertEquals("Desk", text(screen, R.id.text_name));
        // No status=2 entry means no request was refused for a wrong passcode after the change.
        assertFalse(device.log.toString().contains("status=2"));
    }
}
