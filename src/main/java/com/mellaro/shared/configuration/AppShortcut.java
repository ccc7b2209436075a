/*
 * Pairs an int app and a name with a Shortcut list that starts empty, ready for adding.
 */
package com.mellaro.shared.configuration;

import java.util.ArrayList;
import java.util.List;

public class AppShortcut {
    public int app;
    public String name;
    public List<Shortcut> shortcuts;

    public AppShortcut(int app, String name) {
        this.shortcuts = new ArrayList<>();
        this.app = app;
        this.name = name;
    }
}
