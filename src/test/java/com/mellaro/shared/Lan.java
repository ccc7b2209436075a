package com.mellaro.shared;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.Host;

import static org.junit.Assert.assertTrue;

/** What the Connectivity tab's tests do as a user: start, tap, type, swipe, answer dialogs. */
class Lan {
    /** The phone UI against the device stand-in (its data file with overrides), on the Connectivity tab. */
    static MainActivity start(String... overrides) throws Exception {
        MainActivity activity = Gestures.connectedPhone(overrides).get();
        click(activity.findViewById(R.id.navigation_connectivity));
        return activity;
    }

    /** Waits until the tab's child screen is closed and hidden (its hiding is delayed). */
    static void backOnTab(MainActivity activity) {
        waitFor("back on the tab", () -> activity.findViewById(R.id.child_view).getVisibility() == View.GONE);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        assertTrue(what, Host.waitUntil(condition, 20000));
    }

    static void waitForText(View root, int id, String text) {
        waitFor(text, () -> text.equals(text(root, id)));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void click(View view) {
        assertTrue(view.performClick());
        Host.waitUntil(() -> true, 0);
    }

    /** How many lines of the device log contain the fragment. */
    static int logged(String fragment) {
        int n = 0;
        for (String line : Host.deviceLog())
            if (line.contains(fragment))
                n++;
        return n;
    }

    /** Waits for the dialog shown under this tag (the newest one) and gives its window. */
    static Dialog dialog(FragmentManager fm, String tag) {
        waitFor(tag, () -> {
            Fragment f = fm.findFragmentByTag(tag);
            return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing();
        });
        return ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    /**
     * Pull to refresh. SwipeRefreshLayout calls its listener when the spinner's view animation
     * ends, and Robolectric draws no frame to end it: so the pull ends in that call.
     */
    static void swipeDown(View view) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view, "mListener").onRefresh();
        Host.waitUntil(() -> true, 0);
    }

    /** A control command from another phone, to a device without a passcode; gives the reply. */
    static String otherPhone(String command) throws Exception {
        try (Socket socket = new Socket(Host.NET + ".2", 32465)) {
            socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /** Taps the Connectivity tab's device list button and chooses the device once the list shows it. */
    static void chooseDevice(MainActivity activity, String title) {
        click(activity.getSupportFragmentManager().findFragmentById(R.id.content_view).getView().findViewById(R.id.button_list));
        ListView list = dialog(activity.getSupportFragmentManager(), "com.mellaro.devicedlg").findViewById(R.id.list_devices);
        waitFor(title, () -> list.getChildCount() > 0 && title.equals(text(list.getChildAt(0), R.id.dialog_device_list_item_name)));
        clickRow(list, 0);
    }

    /** Picks the item with this title from the popup menu on top. */
    static void pickFromPopup(String title) {
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                clickRow(menu, i);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the popup menu");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the row of a list. */
    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Host.waitUntil(() -> true, 0);
    }
}
