/*
 * Gives the stub device a passcode the app does not know, so choosing the device first gets a
 * wrong-passcode answer and the authorization prompt. Entering 1357 must then lead to a successful
 * device-info read.
 */
package com.mellaro.shared;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mellaro.shared.BlePhone.await;
import static com.mellaro.shared.BlePhone.device;
import static com.mellaro.shared.Lan.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlePasscodeTest {
    @Test
    public void aWrongPasscodeBringsThePromptAndTheEnteredOneConnects() throws Exception {
        BlePhone.open();
        // Set before choosing, so the first device-info request is refused.
        device.state.passcode = "1357";
        BlePhone.choose();

        View prompt = BlePhone.dialog(BlePhone.activity.getSupportFragmentManager(), "com.mellaro.authenticate").requireView();
        assertEquals(BlePhone.activity.getString(R.string.authorization), text(prompt, R.id.dlg_title));
        ((EditText) prompt.findViewById(R.id.dlg_input)).setText("1357");
        prompt.findViewById(R.id.dlg_ok).performClick();
        // the retry is not waited for on the UI thread: the click returns before the device answers it
        assertFalse(device.log.contains("ble get device_info status=0"));

        // Waiting for the device name to appear on the tab covers the retry that runs off the UI
        // thread.
        await(() -> text(BlePhone.connectivity.requireView(), R.id.text_device).equals("Meeting Room"));
        // The log order shows that the refused request came before the one that succeeded.
        int wrong = device.log.indexOf("ble command 0x10 status=2 (wrong passcode)");
        assertTrue(wrong >= 0 && wrong < device.log.indexOf("ble get device_info status=0"));
    }
}
