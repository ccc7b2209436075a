/*
 * Checks two storage rules of the configuration package under Robolectric. Credentials saved per
 * device name read back unchanged, are not written to disk as their plain UTF-8 text, and read
 * back empty once cleared or never saved. A DeviceInfo is valid only with name, title and a
 * non-empty ip, survives a round trip through SharedPreferences, and gets a fixed ip when cloned
 * from a device whose ip is empty.
 */
package com.mellaro.shared;

import android.content.SharedPreferences;

import com.mellaro.shared.configuration.DeviceInfo;
import com.mellaro.shared.configuration.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest {
    @Test
    public void credentialsAreStoredEncodedPerDeviceAndAnEmptyOneClears() throws Exception {
        // Loads the native "core" library and hands Setting the Robolectric application before the
        // first instance() call, so every credential call below runs after this setup.
        System.loadLibrary("core");
        Setting.setApplication(RuntimeEnvironment.getApplication());
        Setting.instance();
        // Two device names get separate credentials, so saving the second must not overwrite the
        // first; the "ö" checks that non-ASCII text round-trips.
        assertTrue(Setting.saveCredential("dev1", "pass wörd"));
        assertTrue(Setting.saveCredential("dev2", "other"));
        assertEquals("pass wörd", Setting.getCredential("dev1"));
        assertEquals("other", Setting.getCredential("dev2"));
        // Reads the raw file Credentials/<device name> under the data directory and expects its
        // bytes, read as UTF-8, to differ from the passcode: the file holds an encoded form, not
        // the plain text.
        byte[] stored = Files.readAllBytes(new File(Setting.getDataDir(), "Credentials/dev1").toPath());
        assertFalse(new String(stored, "UTF-8").equals("pass wörd"));

        // Saving the empty string still returns true and then reads back as empty, the same result
        // as a name that was never saved.
        assertTrue(Setting.saveCredential("dev1", ""));
        assertEquals("", Setting.getCredential("dev1"));
        assertEquals("", Setting.getCredential("never-saved"));
    }

    @Test
    public void aDeviceIsValidWithNameTitleAndAddressAndSavesAndLoads() {
        DeviceInfo device = new DeviceInfo();
        // A fresh DeviceInfo is invalid, but setting only name and title makes it valid, so its
        // default ip passes the check that an empty ip fails.
        assertFalse(device.isValid());
        device.name = "a0b1c2";
        device.title = "Den";
        assertTrue(device.isValid());
        device.ip = "";
        assertFalse(device.isValid());
        device.ip = "10.1.2.3";
        device.bridged = true;
        device.countryCode = "DE";

        // Saves into a preferences file named "test" and commits before a second DeviceInfo loads
        // from the same preferences, so the load sees the written values.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
        SharedPreferences.Editor editor = prefs.edit();
        device.save(editor);
        editor.commit();
        DeviceInfo loaded = new DeviceInfo();
        loaded.load(prefs);
        assertTrue(loaded.isValid());
        assertEquals("Den", loaded.title);
        assertEquals("10.1.2.3", loaded.ip);
        assertEquals("DE", loaded.countryCode);
        assertTrue(loaded.bridged);

        // setInvalid turns a loaded, valid device invalid again.
        loaded.setInvalid();
        assertFalse(loaded.isValid());
        DeviceInfo copy = new DeviceInfo();
        device.ip = "";
        copy.clone(device);
        assertEquals("127.1.1.1", copy.ip);
    }
}
