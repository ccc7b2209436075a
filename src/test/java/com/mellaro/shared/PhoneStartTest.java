/*
 * Starts the phone and the device from its properties file, then builds the main activity. It
 * checks the three bottom tabs in order, the visible preview and the home fragment in the content
 * area. It also checks that the device receives a discovery probe.
 */
package com.mellaro.shared;

import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {
    @After
    public void tearDown() throws Exception {
        Host.stopDevice();
    }

    @Test
    public void opensTheTabsAndThePreviewAndLooksForTheDevice() throws Exception {
        // Unlike the tests that use Gestures.connectedPhone, this one prepares the phone and the
        // device itself before building the activity.
        Host.setUpPhone();
        Host.startDevice("stubs/device/device.properties");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(3, tabs.size());
        assertEquals(R.id.navigation_home, tabs.getItem(0).getItemId());
        assertEquals(R.id.navigation_connectivity, tabs.getItem(1).getItemId());
        assertEquals(R.id.navigation_settings, tabs.getItem(2).getItemId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_preview).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_view) instanceof HomeFragment);
        // The probe must come from the .1 address on the host network within ten seconds.
        assertTrue(Host.waitForLog("discovery probe from " + Host.NET + ".1", 10000));
    }
}
