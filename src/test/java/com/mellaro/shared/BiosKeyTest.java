/*
 * Drives the BIOS key menu of Home step 2 against a stub device. A chosen key must repeat until
 * the dialog's OK button or Back stops it, and each stop must send one keyboard release and close
 * the dialog.
 */
package com.mellaro.shared;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mellaro.shared.dialog.BIOSKeyDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BiosKeyTest {
    /**
     * Device log line for a keyboard report with nothing held: type 0x01 followed by eight zero
     * bytes.
     */
    private static final String RELEASE = "stream command 01 00 00 00 00 00 00 00 00";

    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    /** Taps Home step 2, picks the key in its menu and returns the dialog once the key has repeated. */
    private static BIOSKeyDialog sendKey(MainActivity a, int item, String line) {
        ((ViewGroup) a.findViewById(R.id.home_step_content)).getChildAt(0).performClick();
        // The menu opens as a popup window, so its list comes from the latest popup rather than
        // from the activity's views.
        ListView keys = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(9, keys.getAdapter().getCount());
        keys.performItemClick(null, item, keys.getAdapter().getItemId(item));
        // Seeing the key's line twice shows that it repeats rather than being sent once.
        assertTrue(Host.waitUntil(() -> Gestures.count(line) >= 2, 5000));
        return (BIOSKeyDialog) a.getSupportFragmentManager().findFragmentByTag("com.mellaro.bioskey");
    }

    /** After the release command no more keys arrive. */
    private static void assertStopped(MainActivity a, int releases) {
        // Releases are counted over the whole device log, so the second stop expects 2.
        assertTrue(Host.waitUntil(() -> Host.deviceLog().stream().filter(RELEASE::equals).count() == releases
                && a.getSupportFragmentManager().findFragmentByTag("com.mellaro.bioskey") == null, 5000));
        int lines = Host.deviceLog().size();
        // A condition that never holds turns waitUntil into a 500 ms pause. If the log has the
        // same length afterwards, the repeat has stopped.
        Host.waitUntil(() -> false, 500);
        assertEquals(lines, Host.deviceLog().size());
    }

    @Test
    public void step2RepeatsTheChosenKeyUntilStopOrBack() throws Exception {
        // With asleep=true, the title asks the user to connect the HDMI output.
        MainActivity a = Gestures.connectedPhone("asleep=true").get();
        assertEquals(a.getString(R.string.connect_to_hdmi_output), ((TextView) a.findViewById(R.id.text_title)).getText().toString());

        // Menu item 8 sends LCtrl and LAlt with Delete; item 2, used below, sends F1.
        BIOSKeyDialog dialog = sendKey(a, 8, "input keyboard mods=LCtrl+LAlt keys=Delete");
        assertTrue(Host.waitForLog("input=on", 5000));
        dialog.getDialog().findViewById(R.id.dlg_ok).performClick();
        assertStopped(a, 1);

        dialog = sendKey(a, 2, "input keyboard keys=F1");
        dialog.getDialog().onBackPressed();
        assertStopped(a, 2);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("com.mellaro.bioskey"));
    }
}
