/*
 * Walks through the device settings screen, which is step 3 of the Connectivity tab. It checks the
 * values loaded from the device and edits the name, country and channel. Save must refuse a short
 * passcode and then a short network password; after that the test confirms the reboot warning and
 * checks the logged save. Reopening the screen from the tab must show the saved values.
 * openSettings and refused are the steps repeated along the way.
 */
package com.mellaro.shared;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void loadsChecksAndSavesTheDeviceSettings() throws Exception {
        activity = Lan.start();
        Lan.waitForText(activity.findViewById(R.id.refresh_ctrl), R.id.text_device, "Meeting Room");
        View screen = openSettings();
        Lan.waitForText(screen, R.id.text_name, "Meeting Room");
        assertEquals("United States", Lan.text(screen, R.id.text_country));
        assertEquals("6", Lan.text(screen, R.id.text_channel));
        assertEquals("bridge1234", Lan.text(screen, R.id.text_network_password));
        // No device passcode is set, so the field starts empty.
        assertEquals("", Lan.text(screen, R.id.text_device_passcode));

        Lan.type(screen, R.id.text_name, "Board Room");
        Lan.click(screen.findViewById(R.id.iv_country));
        Lan.pickFromPopup("Germany");
        assertEquals("Germany", Lan.text(screen, R.id.text_country));
        // Picking another country resets the channel to 1.
        assertEquals("1", Lan.text(screen, R.id.text_channel));
        Lan.click(screen.findViewById(R.id.iv_channel));
        Lan.pickFromPopup("11");
        assertEquals("11", Lan.text(screen, R.id.text_channel));

        Lan.type(screen, R.id.text_device_passcode, "abc");
        // The passcode is checked first and needs at least 4 characters, so "abc" fails; the
        // network password needs 8, so "abcdefg" fails.
        refused(screen, "The passcode must have at least 4 characters");
        Lan.type(screen, R.id.text_device_passcode, "abcd");
        Lan.type(screen, R.id.text_network_password, "abcdefg");
        refused(screen, "The network password must have at least 8 characters");
        Lan.type(screen, R.id.text_network_password, "abcdefgh");
        Lan.click(screen.findViewById(R.id.button_save));
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.child_view);
        // The warning lives in the settings fragment's child fragment manager, while the error
        // dialogs are held by the activity's manager.
        Dialog warning = Lan.dialog(settings.getChildFragmentManager(), "com.mellaro.warning");
        assertEquals("Saving the device settings reboots the device", Lan.text(warning.getWindow().getDecorView(), R.id.dlg_message));
        Lan.click(warning.findViewById(R.id.dlg_ok));
        // The log shows the passcode only as "set" and the region as a country code.
        Lan.waitFor("saved", () -> Lan.logged("control set device_info name=\"Board Room\" region=DE channel=11 passcode=set rc=0") == 1);

        Lan.click(screen.findViewById(R.id.button_back));
        Lan.backOnTab(activity);
        View again = openSettings();
        Lan.waitForText(again, R.id.text_name, "Board Room");
        assertTrue(again.isShown());
        assertEquals("Germany", Lan.text(again, R.id.text_country));
        assertEquals("11", Lan.text(again, R.id.text_channel));
        // The passcode and the network password come back as they were typed.
        assertEquals("abcd", Lan.text(again, R.id.text_device_passcode));
        assertEquals("abcdefgh", Lan.text(again, R.id.text_network_password));
    }

    /**
     * Returns the view of whatever fragment now fills the child view, so the click must already
     * have replaced that fragment.
     */
    private View openSettings() {
        Lan.click(activity.findViewById(R.id.ll_step3));
        return activity.getSupportFragmentManager().findFragmentById(R.id.child_view).getView();
    }

    /** Save shows the error and sends nothing. */
    private void refused(View screen, String error) {
        Lan.click(screen.findViewById(R.id.button_save));
        Dialog dialog = Lan.dialog(activity.getSupportFragmentManager(), "com.mellaro.error");
        assertEquals(error, Lan.text(dialog.getWindow().getDecorView(), R.id.dlg_message));
        Lan.click(dialog.findViewById(R.id.dlg_ok));
        // Counts every logged line containing set device_info, so any send before a valid save
        // fails here.
        assertEquals(0, Lan.logged("set device_info"));
    }
}
