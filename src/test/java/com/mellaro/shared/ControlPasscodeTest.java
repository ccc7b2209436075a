/*
 * Checks how the app recovers when the passcode it keeps for the device is wrong. Another phone
 * sets a new passcode, so the next load fails with rc=2 and opens the Authorization prompt. A
 * wrong answer fails again and brings the prompt back, and the right one loads and is stored under
 * the device name for later loads.
 */
package com.mellaro.shared;

import android.app.Dialog;
import android.view.View;

import com.mellaro.shared.configuration.Setting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ControlPasscodeTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void aWrongSavedPasscodeAsksAgainAndTheRightOneIsRetriedAndKept() throws Exception {
        MainActivity activity = Lan.start();
        View tab = activity.findViewById(R.id.refresh_ctrl);
        Lan.waitForText(tab, R.id.text_device, "Meeting Room");

        // Another phone gives the device the passcode 2468: the one this phone keeps (none) is now wrong.
        byte[] passcode = "2468".getBytes(StandardCharsets.UTF_8);
        QSKeys.getKey3(passcode, new byte[0]);
        assertEquals("rc=\"0\"", Lan.otherPhone("set device_info key=\"\" name=\"" + hex("Meeting Room")
                + "\" device_passcode=\"" + ByteUtils.bytesToHex(passcode) + "\" network_password=\"" + hex("bridge1234")
                + "\" country=\"US\" channel=\"6\""));

        Lan.swipeDown(tab);
        answer(activity, "9999");
        // The first pull fails because no passcode is kept, and 9999 fails too, which gives two
        // rc=2 lines.
        Lan.waitFor("asked again", () -> Lan.logged("control get device_info rc=2") == 2);
        answer(activity, "2468");
        // The count of 2 covers the load at start plus this retry.
        Lan.waitFor("loaded", () -> Lan.logged("control get device_info rc=0") == 2);
        assertEquals("2468", Setting.getCredential("0c5e1a2b3c4d"));

        Lan.swipeDown(tab);
        // The third load uses the kept passcode: no prompt appears and the rc=2 count stays at 2.
        Lan.waitFor("loaded with the kept passcode", () -> Lan.logged("control get device_info rc=0") == 3);
        assertEquals(2, Lan.logged("control get device_info rc=2"));
        assertEquals("Meeting Room", Lan.text(tab, R.id.text_device));
    }

    private static String hex(String s) {
        return ByteUtils.bytesToHex(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks the prompt's title, types the passcode, and waits until OK has closed the prompt.
     */
    private static void answer(MainActivity activity, String passcode) {
        Dialog prompt = Lan.dialog(activity.getSupportFragmentManager(), "com.mellaro.authenticate");
        assertEquals("Authorization", Lan.text(prompt.getWindow().getDecorView(), R.id.dlg_title));
        Lan.type(prompt.getWindow().getDecorView(), R.id.dlg_input, passcode);
        Lan.click(prompt.findViewById(R.id.dlg_ok));
        Lan.waitFor("closed", () -> !prompt.isShowing());
    }
}
