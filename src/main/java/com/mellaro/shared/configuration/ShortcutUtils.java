/*
 * Builds, once at class load, a fixed table that maps each OS type constant from StreamClient to a
 * list of per-application shortcut sets. Each set holds labelled shortcuts, each with a key text
 * and a byte sequence. Callers fetch the list for an OS with getApps, then pick one set by app id
 * with getApp. The static map is shared by all callers, and the static block fills it before any
 * method of the class can run.
 */
package com.mellaro.shared.configuration;

import com.mellaro.shared.stream.StreamClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShortcutUtils {
  /**
   * Keyed by OS type, and each value is a mutable list. getApps hands that list out directly, so a
   * caller that edits it changes the table for everyone.
   */
  private static HashMap<Integer, List<AppShortcut>> shortcuts = new HashMap<>();

  static{
    List<AppShortcut> apps = new ArrayList<>();
    // The list goes into the map before it is filled. The map keeps the reference, so the adds
    // below still show up through getApps.
    shortcuts.put(StreamClient.OS_TYPE_WINDOWS, apps);

    // The braces after each declaration form a plain block that only groups the adds. The order of
    // the add calls is the order of entries callers see in the list.
    AppShortcut win = new AppShortcut(StreamClient.APP_WINDOWS_GENERAL, "General"); {
      apps.add(win);
      win.shortcuts.add(new Shortcut("Task Manager", "", new byte[] {}));
      win.shortcuts.add(new Shortcut("Switch Windows", "", new byte[] {}));
      win.shortcuts.add(new Shortcut("Start Menu", "Win", new byte[] {113}));
      win.shortcuts.add(new Shortcut("Copy", "", new byte[] {}));
      win.shortcuts.add(new Shortcut("Paste", "", new byte[] {}));

      // Entries with an empty name, key text and byte array are still real list entries, so they
      // count in every position or index into the shortcut list.
      win.shortcuts.add(new Shortcut("", "", new byte[] {}));

      win.shortcuts.add(new Shortcut("File Explorer", "Win+E", new byte[] {}));
      win.shortcuts.add(new Shortcut("Desktop", "Win+D", new byte[] {}));
      win.shortcuts.add(new Shortcut("Snap to Left Monitor", "Win+D", new byte[] {}));
      win.shortcuts.add(new Shortcut("Snap to Right Monitor", "Win+D", new byte[] {}));
    }

    AppShortcut altium = new AppShortcut(StreamClient.APP_WINDOWS_ALTIUM_DESIGNER, "Altium Designer"); {
      apps.add(altium);
      altium.shortcuts.add(new Shortcut("Task Manager", "", new byte[] {}));
      altium.shortcuts.add(new Shortcut("Switch Windows", "", new byte[] {}));
      altium.shortcuts.add(new Shortcut("Start Menu", "Win", new byte[] {113}));
      altium.shortcuts.add(new Shortcut("Copy", "", new byte[] {}));
      altium.shortcuts.add(new Shortcut("Paste", "", new byte[] {}));
      altium.shortcuts.add(new Shortcut("", "", new byte[] {}));

      altium.shortcuts.add(new Shortcut("File Explorer", "Win+E", new byte[] {}));
      altium.shortcuts.add(new Shortcut("Desktop", "Win+D", new byte[] {}));
      altium.shortcuts.add(new Shortcut("Snap to Left Monitor", "Win+D", new byte[] {}));
      altium.shortcuts.add(new Shortcut("Snap to Right Monitor", "Win+D", new byte[] {}));
    }

    // Reassigning the local variable leaves the Windows list untouched in the map, and the Linux
    // sets go into a new list.
    apps = new ArrayList<>();
    shortcuts.put(StreamClient.OS_TYPE_LINUX, apps);
    AppShortcut android = new AppShortcut(StreamClient.APP_LINUX_GENERAL, "General"); {
      apps.add(android);
      android.shortcuts.add(new Shortcut("", "", new byte[] {41}));
      android.shortcuts.add(new Shortcut("", "", new byte[] {82}));
      android.shortcuts.add(new Shortcut("Down", "Down", new byte[] {81}));
      android.shortcuts.add(new Shortcut("Left", "Left", new byte[] {80}));
      android.shortcuts.add(new Shortcut("Right", "Right", new byte[] {79}));
    }
    AppShortcut apk = new AppShortcut(StreamClient.APP_LINUX_ANDROID, "Android"); {
      apps.add(apk);
      apk.shortcuts.add(new Shortcut("Back", "", new byte[] {41}));
      apk.shortcuts.add(new Shortcut("Home", "", new byte[] {}));
      apk.shortcuts.add(new Shortcut("Menu", "", new byte[] {}));
      apk.shortcuts.add(new Shortcut("Switch Task", "", new byte[] {}));
      apk.shortcuts.add(new Shortcut("Settings", "", new byte[] {}));
      apk.shortcuts.add(new Shortcut("Apps", "", new byte[] {}));
      apk.shortcuts.add(new Shortcut("Capture Screen", "Print", new byte[] {70}));
      apk.shortcuts.add(new Shortcut("Desktop", "Win+N", new byte[] {}));
      apk.shortcuts.add(new Shortcut("", "", new byte[] {82}));
      apk.shortcuts.add(new Shortcut("Down", "Down", new byte[] {}));
      apk.shortcuts.add(new Shortcut("Left", "Left", new byte[] {}));
      apk.shortcuts.add(new Shortcut("Right", "Right", new byte[] {}));
    }
    AppShortcut ubuntu = new AppShortcut(StreamClient.APP_LINUX_UBUNTU, "Ubuntu"); {
      apps.add(ubuntu);
      ubuntu.shortcuts.add(new Shortcut("", "", new byte[] {41}));
      ubuntu.shortcuts.add(new Shortcut("Activity Search", "Win", new byte[] {113}));
      ubuntu.shortcuts.add(new Shortcut("Terminal", "", new byte[] {}));
      ubuntu.shortcuts.add(new Shortcut("", "", new byte[] {82}));
      ubuntu.shortcuts.add(new Shortcut("Down", "Down", new byte[] {81}));
      ubuntu.shortcuts.add(new Shortcut("Left", "Left", new byte[] {80}));
      ubuntu.shortcuts.add(new Shortcut("Right", "Right", new byte[] {79}));

      ubuntu.shortcuts.add(new Shortcut("Lock Screen", "", new byte[] {}));
      ubuntu.shortcuts.add(new Shortcut("Show Desktop", "", new byte[] {}));
      ubuntu.shortcuts.add(new Shortcut("Previous Workspace", "", new byte[] {}));
      ubuntu.shortcuts.add(new Shortcut("Next Workspace", "", new byte[] {}));
    }

    apps = new ArrayList<>();
    shortcuts.put(StreamClient.OS_TYPE_MACOS, apps);
    // macOS gets a single General set, and this block adds no shortcuts to it.
    apps.add(new AppShortcut(StreamClient.APP_MACOS_GENERAL, "General"));
  }

  /**
   * Returns null for any OS type other than the three put in the static block, since HashMap.get
   * gives null for a missing key.
   */
  public static List<AppShortcut> getApps(int os) {
    return shortcuts.get(os);
  }

  /**
   * Scans the list in order and returns the first set whose app id matches, or null if none does.
   * apps must not be null, so passing getApps of an unknown OS type here throws a
   * NullPointerException.
   */
  public static AppShortcut getApp(List<AppShortcut> apps, int app) {
    for (AppShortcut shortcut : apps) {
      if (shortcut.app == app) {
        return shortcut;
      }
    }
    return null;
  }

  /**
   * The body is empty. Calling any static method forces class initialization, so this builds the
   * table at a moment the caller chooses.
   */
  public static void instance(){
  }
}
