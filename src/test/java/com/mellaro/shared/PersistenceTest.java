/*
 * Changes two settings with a connected phone, then tears down the activity and the stream. It
 * then rebuilds the Setting singleton to show that the values and the current device are read back
 * from storage. Finally it starts a new activity that reaches the device again.
 */
package com.mellaro.shared;

import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.stream.StreamClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void settingsAndTheCurrentDeviceSurviveARestart() throws Exception {
        // the phone last used another device, whose hotspot is on record
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("currentDevice.name", "0a1b2c3d4e5f").putString("currentDevice.apssid", "Den Hotspot").commit();
        ActivityController<MainActivity> first = Gestures.connectedPhone();
        Setting.instance().fps = 60;
        Setting.instance().renderMode = 2;
        first.pause().stop().destroy();
        StreamClient.instance().stop();
        // the old process's threads end with it: its first scan would find the reloaded device
        // unseen for two minutes and drop it
        assertTrue(Host.waitUntil(() -> !QSCtl.instance().isScanning(), 10000));

        // a new process reads everything back from storage
        Field instance = Setting.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Clearing the private singleton field makes the next Setting.instance() call build a new
        // object, as a fresh process would.
        instance.set(null, null);
        assertEquals(60, Setting.instance().fps);
        assertEquals(2, Setting.instance().renderMode);
        // The device stored before the run has been replaced by the one the phone connected to,
        // and the recorded hotspot name is now empty.
        assertEquals("0c5e1a2b3c4d", Setting.instance().currentDevice.name);
        assertEquals("Meeting Room", Setting.instance().currentDevice.title);
        assertEquals(Host.NET + ".2", Setting.instance().currentDevice.ip);
        assertEquals("", Setting.instance().currentDevice.apssid);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly two hello lines are expected across the whole log, the second coming from the
        // newly built activity.
        assertTrue(Host.waitUntil(() -> Lan.logged("stream hello") == 2, 10000));
    }
}
