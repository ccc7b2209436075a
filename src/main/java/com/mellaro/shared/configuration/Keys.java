/*
 * Named byte constants for keyboard keys. Most groups are consecutive runs, so a key's code equals
 * the first code of its run plus the key's position in it.
 */
package com.mellaro.shared.configuration;

public class Keys {
    /**
     * Letters run consecutively from A at 0x04 to Z at 0x1D, so letter n, counting A as 0, is 0x04
     * + n. For example, C is 0x04 + 2 = 0x06.
     */
    public static final byte A=0x04;
    public static final byte B=0x05;
    public static final byte C=0x06;
    public static final byte D=0x07;
    public static final byte E=0x08;
    public static final byte F=0x09;
    public static final byte G=0x0A;
    public static final byte H=0x0B;
    public static final byte I=0x0C;
    public static final byte J=0x0D;
    public static final byte K=0x0E;
    public static final byte L=0x0F;
    public static final byte M=0x10;
    public static final byte N=0x11;
    public static final byte O=0x12;
    public static final byte P=0x13;
    public static final byte Q=0x14;
    public static final byte R=0x15;
    public static final byte S=0x16;
    public static final byte T=0x17;
    public static final byte U=0x18;
    public static final byte V=0x19;
    public static final byte W=0x1A;
    public static final byte X=0x1B;
    public static final byte Y=0x1C;
    public static final byte Z=0x1D;
    /**
     * Digits 1 to 9 are 0x1E to 0x26, and 0 follows 9 at 0x27. So digit d from 1 to 9 is 0x1D + d;
     * for example, 5 is 0x22.
     */
    public static final byte Digit_1=0x1E;
    public static final byte Digit_2=0x1F;
    public static final byte Digit_3=0x20;
    public static final byte Digit_4=0x21;
    public static final byte Digit_5=0x22;
    public static final byte Digit_6=0x23;
    public static final byte Digit_7=0x24;
    public static final byte Digit_8=0x25;
    public static final byte Digit_9=0x26;
    public static final byte Digit_0=0x27;
    /**
     * The editing keys follow the digits with no gap, from Enter at 0x28 to Space at 0x2C.
     */
    public static final byte Enter=0x28;
    public static final byte Esc=0x29;
    public static final byte Backspace=0x2A;
    public static final byte Tab=0x2B;
    public static final byte Space=0x2C;

    public static final byte Minus=0x2D;
    public static final byte Plus=0x2E;
    public static final byte OpenBracket=0x2F;
    public static final byte CloseBracket=0x30;
    public static final byte Backslash=0x31;
    /**
     * 0x32 is skipped between Backslash and Semicolon. The (byte) casts below change nothing,
     * because every value stays under 0x80 and so is positive as a signed byte.
     */
    public static final byte Semicolon=0x33;
    public static final byte Quotation=(byte) 0x34;
    public static final byte Tilde=(byte) 0x35;
    public static final byte Comma=(byte) 0x36;
    public static final byte Dot=(byte) 0x37;
    public static final byte Slash=(byte) 0x38;
    public static final byte CapsLock=(byte) 0x39;

    /**
     * F1 to F12 are consecutive, so Fn is 0x39 + n; for example, F10 is 0x43.
     */
    public static final byte F1=(byte) 0x3A;
    public static final byte F2=(byte) 0x3B;
    public static final byte F3=(byte) 0x3C;
    public static final byte F4=(byte) 0x3D;
    public static final byte F5=(byte) 0x3E;
    public static final byte F6=(byte) 0x3F;
    public static final byte F7=(byte) 0x40;
    public static final byte F8=(byte) 0x41;
    public static final byte F9=(byte) 0x42;
    public static final byte F10=(byte) 0x43;
    public static final byte F11=(byte) 0x44;
    public static final byte F12=(byte) 0x45;

    /**
     * Print to PageDown continue the run from 0x46 to 0x4E, straight after F12.
     */
    public static final byte Print=(byte) 0x46;
    public static final byte Scroll=(byte) 0x47; //ScrollLock
    public static final byte Pause=(byte) 0x48; //Break
    public static final byte Insert=(byte) 0x49;
    public static final byte Home=(byte) 0x4A;
    public static final byte PageUp=(byte) 0x4B;
    public static final byte Del=(byte) 0x4C;
    public static final byte End=(byte) 0x4D;
    public static final byte PageDown=(byte) 0x4E;

    /**
     * The arrow keys run Right, Left, Down, Up from 0x4F to 0x52.
     */
    public static final byte Right=(byte) 0x4F;
    public static final byte Left=(byte) 0x50;
    public static final byte Down=(byte) 0x51;
    public static final byte Up=(byte) 0x52;
    public static final byte NumLock=(byte) 0x53;

    public static final byte NumDivide=(byte) 0x54;
    public static final byte NumMultiply=(byte) 0x55;
    public static final byte NumMinus=(byte) 0x56;
    public static final byte NumPlus=(byte) 0x57;
    public static final byte NumEnter=(byte) 0x58;

    /**
     * Keypad digits run from Num1 at 0x59 to Num9 at 0x61, then Num0 at 0x62 and NumDot at 0x63.
     * This is the same 1-to-9-then-0 order as the top row.
     */
    public static final byte Num1=(byte)0x59;
    public static final byte Num2=(byte)0x5A;
    public static final byte Num3=(byte)0x5B;
    public static final byte Num4=(byte)0x5C;
    public static final byte Num5=(byte)0x5D;
    public static final byte Num6=(byte)0x5E;
    public static final byte Num7=(byte)0x5F;
    public static final byte Num8=(byte) 0x60;
    public static final byte Num9=(byte) 0x61;
    public static final byte Num0=(byte) 0x62;
    public static final byte NumDot=(byte) 0x63;

    /**
     * The modifiers are declared out of value order. Each side runs Ctrl, Win, Alt, Shift, with
     * the left keys starting at 0x70 and the right keys at 0x74, so each right key is its left key
     * plus 4.
     */
    public static final byte LeftCtrl=(byte) 0x70;
    public static final byte LeftShift=(byte) 0x73;
    public static final byte LeftAlt=(byte) 0x72;
    public static final byte LeftWin=(byte) 0x71;
    public static final byte RightCtrl=(byte) 0x74;
    public static final byte RightShift=(byte) 0x77;
    public static final byte RightAlt=(byte) 0x76;
    public static final byte RightWin=(byte) 0x75;

}
