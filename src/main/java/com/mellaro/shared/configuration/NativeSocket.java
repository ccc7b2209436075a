/*
 * Wraps a socket that lives in native code, known on the Java side only by the long handle in
 * nativePtr. The constructor gets the handle from nativeNewSocket, and each connect, read and
 * write call passes it to the matching native method, whose int result is returned as is. close
 * hands the handle to nativeClose and then sets it to 0, and finalize calls close as well. The int
 * and host forms of connect return their own codes before the native call is reached.
 */
package com.mellaro.shared.configuration;

import com.mellaro.shared.ByteUtils;

import java.net.Inet4Address;

public class NativeSocket {
    private static final String TAG = NativeSocket.class.getSimpleName();
    /**
     * Handle from nativeNewSocket; close sets it to 0, and later calls pass that 0 to the native
     * methods.
     */
    private long nativePtr;

    public NativeSocket() {
        this.nativePtr = nativeNewSocket();
    }

    private native void nativeClose(long nativePtr);

    private native int nativeConnect(long nativePtr, int dst, int dstPort, int timeoutInMillisecond);

    private native long nativeNewSocket();

    private native int nativeRead(long nativePtr, byte[] data, int offset, int length, int timeoutInMillisecond);

    private native int nativeWrite(long nativePtr, byte[] data, int offset, int length, int timeoutInMillisecond);

    public void close() {
        nativeClose(this.nativePtr);
        this.nativePtr = 0;
    }

    /**
     * ip is an IPv4 address packed into an int; 0 returns 1 at once, and any other value returns
     * nativeConnect's code.
     */
    public int connect(int ip, int port, int timeoutInMillisecond) {
        if (ip == 0) {
            return 1;
        }
        return nativeConnect(this.nativePtr, ip, port, timeoutInMillisecond);
    }

    public int connect(String host, int port, int timeoutInMillisecond) {
        try {
            // The host is resolved and cast to Inet4Address, and its 4 address bytes are packed
            // from offset 0 by ByteUtils.bytesToInt; a failed lookup or a non-IPv4 result that
            // fails the cast returns -1.
            return connect(ByteUtils.bytesToInt(((Inet4Address) Inet4Address.getByName(host)).getAddress(), 0), port, timeoutInMillisecond);
        } catch (Exception e) {
            return -1;
        }
    }

    public int read(byte[] data, int offset, int length, int timeoutInMillisecond) {
        return nativeRead(this.nativePtr, data, offset, length, timeoutInMillisecond);
    }

    /**
     * Covers the whole array; the one-argument read and write use a 5000 ms timeout.
     */
    public int read(byte[] data, int timeoutInMillisecond) {
        return read(data, 0, data.length, timeoutInMillisecond);
    }

    public int read(byte[] data) {
        return read(data, 5000);
    }

    public int write(byte[] data, int offset, int length, int timeoutInMillisecond) {
        return nativeWrite(this.nativePtr, data, offset, length, timeoutInMillisecond);
    }

    public int write(byte[] data, int timeoutInMillisecond) {
        return write(data, 0, data.length, timeoutInMillisecond);
    }

    public int write(byte[] data) {
        return write(data, 5000);
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs close when the object is collected, so nativeClose is reached even without an
        // explicit close call.
        close();
        super.finalize();
    }
}
