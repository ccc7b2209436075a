/*
 * Lists nine keys and key combinations, from Del to CtrlAltDel.
 */
package com.mellaro.shared.keyboard;

public enum BIOSKeyType {
    Del,
    Esc,
    F1,
    F2,
    F8,
    F10,
    F12,
    CtrlAltEsc,
    CtrlAltDel,
}
