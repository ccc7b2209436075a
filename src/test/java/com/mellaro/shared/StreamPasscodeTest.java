/*
 * Checks the passcode flow against a device started with passcode 2468. A wrong answer in the
 * authentication dialog is refused and the dialog is asked for again. The right answer connects
 * and is stored for the device name in encoded form. A restarted stream client then connects with
 * the stored passcode without showing the dialog. The answer helper fills in and confirms the
 * dialog it finds by its fragment tag.
 */
package com.mellaro.shared;

import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.SingleInputDialog;
import com.mellaro.shared.stream.StreamClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StreamPasscodeTest {
    /**
     * Fragment tag under which the passcode dialog is looked up.
     */
    private static final String TAG = "com.mellaro.authenticate";

    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    private static void answer(MainActivity activity, String passcode) {
        // Waits up to 15 s for the dialog, types the passcode, presses OK, then waits up to 3 s
        // for the fragment to go, so the next call finds a new dialog rather than this one.
        assertTrue(Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(TAG) != null, 15000));
        SingleInputDialog dialog = (SingleInputDialog) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        dialog.dlg_input.setText(passcode);
        dialog.getDialog().findViewById(R.id.dlg_ok).performClick();
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(TAG) == null, 3000);
    }

    @Test
    public void asksForThePasscodeUntilRightAndRemembersIt() throws Exception {
        Host.setUpPhone();
        // Starts the device from its properties file with passcode=2468 given as the extra
        // setting.
        Host.startDevice("stubs/device/device.properties", "passcode=2468");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first answer is wrong, so the device logs "stream auth wrong" and the dialog comes
        // back; the second answer is right.
        answer(activity, "1111");
        assertTrue(Host.waitForLog("stream auth wrong", 5000));
        answer(activity, "2468");
        assertTrue(Host.waitUntil(() -> StreamClient.instance().isConnected(), 10000));
        String device = Setting.instance().currentDevice.name;
        assertEquals("2468", Setting.getCredential(device));
        // The credential file sits in the cache directory under Credentials/<device name>, and its
        // bytes must not read as the plain passcode.
        byte[] stored = Files.readAllBytes(new File(activity.getCacheDir(), "Credentials/" + device).toPath());
        assertFalse("2468".equals(new String(stored, "UTF-8")));

        // Restarting the client makes it authenticate again; exactly two "stream auth ok" lines
        // and no dialog show that it used the stored passcode.
        StreamClient.instance().stop();
        StreamClient.instance().start();
        assertTrue(Host.waitUntil(() -> Lan.logged("stream auth ok") == 2 && StreamClient.instance().isConnected(), 10000));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(TAG));
    }
}
