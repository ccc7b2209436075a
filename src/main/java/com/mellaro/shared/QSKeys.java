/*
 * Declares static native methods, each taking an input and an output byte array; their bodies are
 * native code.
 */
package com.mellaro.shared;

public class QSKeys  {
    public static native void getDataByLocalKey(byte[] data, byte[] dataOut);
    public static native void getKey1(byte[] data, byte[] dataOut);
    public static native void getKey2(byte[] data, byte[] dataOut);
    public static native void getKey3(byte[] data, byte[] dataOut);
}
