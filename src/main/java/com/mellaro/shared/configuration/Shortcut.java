/*
 * Record for a named key shortcut; the constructor stores the name, description and keycode array
 * exactly as given.
 */
package com.mellaro.shared.configuration;

public class Shortcut {
    public String description;
    public byte[] keycodes;
    public String name;

    public Shortcut(String name, String description, byte[] keycodes) {
        this.name = name;
        this.description = description;
        this.keycodes = keycodes;
    }
}
