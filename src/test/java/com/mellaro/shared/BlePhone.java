package com.mellaro.shared;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubs.ble.BleDevice;
import stubs.host.Host;

import static org.junit.Assert.assertTrue;

/** The steps the BLE tests share: the phone beside the BLE device, MainActivity's Connectivity tab, the device list. */
class BlePhone {
    static BleDevice device;
    static ActivityController<MainActivity> controller;
    static MainActivity activity;
    static ConnectivityFragment connectivity;

    /** The phone with the BLE device in range, on the Connectivity tab. */
    static void open() throws Exception {
        Host.setUpPhone();
        device = BleDevice.start("stubs/device/device.properties");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.navigation_connectivity).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_view) instanceof ConnectivityFragment);
        connectivity = (ConnectivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_view);
    }

    /** Taps the tab's device list button; returns the list once the BLE device is in it. */
    static ListView deviceList() {
        connectivity.requireView().findViewById(R.id.button_list).performClick();
        DialogFragment dialog = dialog(activity.getSupportFragmentManager(), "com.mellaro.devicedlg");
        final ListView list = dialog.requireView().findViewById(R.id.list_devices);
        await(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** Chooses the BLE device in the list. */
    static void choose() {
        ListView list = deviceList();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** Chooses the BLE device in the list and waits for the tab to show its name. */
    static void connect() {
        choose();
        await(() -> Lan.text(connectivity.requireView(), R.id.text_device).equals(device.state.title));
    }

    static <T extends DialogFragment> T dialog(final FragmentManager fm, final String tag) {
        await(() -> fm.findFragmentByTag(tag) != null && ((DialogFragment) fm.findFragmentByTag(tag)).getView() != null);
        @SuppressWarnings("unchecked")
        T dialog = (T) fm.findFragmentByTag(tag);
        return dialog;
    }

    static void await(BooleanSupplier condition) {
        assertTrue(Host.waitUntil(condition, 20000));
    }
}
