/*
 * Wraps a native stream client whose handle, nativePtr, comes from streamClientInit when the
 * single instance is first requested. Most public methods forward straight to a static native
 * function with that handle, so input, audio and video permissions live on the native side. In
 * Java the class keeps the listener list, the last IP, the connection flag, the video size, the OS
 * and app type, and the screen metrics. Private methods such as onConnected, onVideoSizeChanged
 * and showAuthenticationDialog are not called by this class's own code. They update that state,
 * notify listeners, rescan devices through QSCtl, or prompt for a passcode that is saved per
 * device and then authenticated.
 */
package com.mellaro.shared.stream;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mellaro.shared.ByteUtils;
import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.SingleInputDialog;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

public class StreamClient {
    private static StreamClient _instance = null;

    private boolean mIsTablet = false;

    public static native void fillStylus(Object stylus, byte[] lparam);

    public interface OnStreamClientListener {
        void onConnected(boolean connected);

        void onStreamClientStatusChanged();

        void onViewSizeChanged(int w, int h);
    }

    /**
     * The physical width of the screen, in millimetres.
     */
    private int mPhysicalScreenWidth;

    /**
     * The physical height of the screen, in millimetres.
     */
    private int mPhysicalScreenHeight;

    /**
     * The width of the screen, in pixels.
     */
    private int mScreenWidth;

    /**
     * The height of the screen, in pixels.
     */
    private int mScreenHeight;

    /**
     * Holds the address as the int that ByteUtils.bytesToInt builds from the four IPv4 bytes.
     */
    private int _ip;
    /**
     * The handle returned by streamClientInit and passed to every native call. It is assigned only
     * in the constructor.
     */
    private long nativePtr;

    /**
     * Creates the native client first, because changeFPS and changeRenderMode both pass nativePtr.
     * It then applies the saved frame rate and render mode.
     */
    private StreamClient() {
        nativePtr = streamClientInit(this);
        changeFPS(Setting.instance().fps);
        changeRenderMode(Setting.instance().renderMode);
    }

    public void pause() {

    }

    public void resume() {

    }

    public void changeFPS(int fps) {
        streamClientChangeFPS(nativePtr, fps);
    }

    /**
     * Resolves the string with getByName, which also accepts a host name, and packs the four
     * address bytes into an int. On any failure the stack trace is printed and the previous
     * address is kept.
     */
    public void setIp(String ip) {
        try {
            byte[] addr = Inet4Address.getByName(ip).getAddress();
            int _addr = ByteUtils.bytesToInt(addr, 0);

            setIp(_addr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAllowInput() {
        return streamClientIsAllowInput(nativePtr);
    }

    /**
     * Touch permission is held only in Java. Input, audio and video permissions are read from and
     * written to the native client instead.
     */
    private boolean allowTouch = false;

    public boolean isAllowTouch() {
        return allowTouch;
    }

    public void setAllowTouch(boolean allowTouch) {
        this.allowTouch = allowTouch;
    }

    /**
     * Each allow setter updates the native flag first, then calls onStreamClientStatusChanged on
     * every listener, so the getters already return the new value.
     */
    public void setAllowInput(boolean allowInput) {
        streamClientSetAllowInput(nativePtr, allowInput);

        for (OnStreamClientListener l : listeners) {
            l.onStreamClientStatusChanged();
        }
    }

    public boolean isAllowAudio() {
        return streamClientIsAllowAudio(nativePtr);
    }

    public boolean isAllowVideo() {
        return streamClientIsAllowVideo(nativePtr);
    }

    public void setAllowAudio(boolean allowAudio) {
        streamClientSetAllowAudio(nativePtr, allowAudio);

        for (OnStreamClientListener l : listeners) {
            l.onStreamClientStatusChanged();
        }
    }

    public void setAllowVideo(boolean allowVideo) {
        streamClientSetAllowVideo(nativePtr, allowVideo);

        for (OnStreamClientListener l : listeners) {
            l.onStreamClientStatusChanged();
        }
    }

    public void setSurface(Surface surface) {
        streamClientSetSurface(nativePtr, surface);
    }

    public void setSurfaceSize(int w, int h) {
        streamClientSetSurfaceSize(nativePtr, w, h);
    }

    private native static boolean streamClientChangeRenderMode(long ptr, int mode);

    public void changeRenderMode(int mode) {
        streamClientChangeRenderMode(nativePtr, mode);
    }

    public int getIp() {
        return _ip;
    }

    /**
     * addListener and removeListener lock on the list itself. onConnected and onVideoSizeChanged
     * iterate it while holding the same lock.
     */
    private List<OnStreamClientListener> listeners = new ArrayList<>();

    public void addListener(OnStreamClientListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeListener(OnStreamClientListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Creates the singleton on the first call, which also initialises the native client and
     * applies the saved settings. Later calls return the same object.
     */
    public static StreamClient instance() {
        if (_instance == null) {
            _instance = new StreamClient();
        }
        return _instance;
    }

    public void release() {
        streamClientDeinit(nativePtr);
    }

    private void setIp(int ip) {
        _ip = ip;

        streamClientSetIp(nativePtr, ip);
    }

    public void start() {
        streamClientStart(nativePtr);
    }

    public void stop() {
        streamClientStop(nativePtr);
    }

    public boolean testing = false;

    /**
     * Sends the whole array. The two-argument form passes an explicit length alongside the array.
     */
    public void enqueueCommand(byte[] command) {

        enqueueCommand(command, command.length);
    }

    public void enqueueCommand(byte[] command, int length) {
        streamClientEnqueueCommand(nativePtr, command, length);
    }

    /**
     * Same pattern for input reports, such as the keyboard reports built by InvisibleKeyboardView.
     */
    public void enqueueInput(byte[] input) {
        enqueueInput(input, input.length);
    }

    public void enqueueInput(byte[] input, int length) {
        streamClientEnqueueInput(nativePtr, input, length);
    }

    public void play() {
        streamClientPlay(nativePtr);
    }

    public void refresh() {
        streamClientRefresh(nativePtr);
    }

    public void wakeup() {
        streamClientWakeUpDevice(nativePtr);
    }

    public void changeResolution(int w, int h, int mbps, int quality) {
        streamClientChangeResolution(nativePtr, w, h, mbps, quality);
    }

    public void stopPlaying() {
        streamClientStopPlaying(nativePtr);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * The last video size reported through onVideoSizeChanged. Both values are 0 until the first
     * report.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Stores the new size before notifying listeners, so a listener calling getWidth or getHeight
     * sees the values it was passed.
     */
    private void onVideoSizeChanged(int w, int h) {
        mWidth = w;
        mHeight = h;

        synchronized (listeners) {
            for (OnStreamClientListener l : listeners) {
                l.onViewSizeChanged(w, h);
            }
        }
    }

    private static native long streamClientInit(StreamClient client);

    private static native void streamClientDeinit(long ptr);

    private static native long streamClientSetIp(long ptr, int ip);

    private static native void streamClientStart(long ptr);

    private static native void streamClientStop(long ptr);

    private static native void streamClientEnqueueCommand(long ptr, byte[] command, int length);

    private static native void streamClientEnqueueInput(long ptr, byte[] input, int length);

    private static native void streamClientPlay(long ptr);

    private static native boolean streamClientChangeResolution(long ptr, int w, int h, int mbps, int quality);

    private static native boolean streamClientWakeUpDevice(long ptr);

    private static native void streamClientStopPlaying(long ptr);

    private static native void streamClientRefresh(long ptr);

    private static native boolean streamClientIsAllowInput(long ptr);

    private static native boolean streamClientIsAllowAudio(long ptr);

    private static native boolean streamClientIsAllowVideo(long ptr);

    private static native void streamClientSetAllowInput(long ptr, boolean val);

    private static native void streamClientSetAllowVideo(long ptr, boolean val);

    private static native void streamClientSetAllowAudio(long ptr, boolean val);

    private static native void streamClientSetSurface(long ptr, Surface surface);

    private static native void streamClientSetSurfaceSize(long ptr, int w, int h);

    private static native void streamClientAuthenticate(long ptr, String secret);

    private void autoAdjustResolution() {
    }

    private void authenticate(String passcode) {
        streamClientAuthenticate(nativePtr, passcode);
    }

    /**
     * Builds a secured single-input dialog titled with the authorization string. On confirm, the
     * entered passcode arrives as the tag, is saved under the current device's name, and is then
     * sent to the native client. Cancel does nothing.
     */
    private Runnable dlgRunnable = new Runnable() {

        @Override
        public void run() {
            FragmentActivity activity = (FragmentActivity) Setting.getActivity();
            FragmentManager fm = activity.getSupportFragmentManager();
            SingleInputDialog dlg = new SingleInputDialog();
            dlg.title = UiUtils.getString(activity, R.string.authorization);
            dlg.secured = true;
            dlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog dialog, Object tag) {
                    String passcode = (String) tag;
                    Setting.saveCredential(Setting.instance().currentDevice.name, passcode);
                    authenticate(passcode);
                }

                @Override
                public void onCancel(MessageDialog dialog) {
                }
            });
            dlg.show(fm, "com.mellaro.authenticate");
        }
    };

    /**
     * Posts the dialog runnable to the activity's root view, so the dialog is built on the UI
     * thread whichever thread calls this.
     */
    private void showAuthenticationDialog() {
        View root = ((FragmentActivity) Setting.getActivity()).findViewById(android.R.id.content).getRootView();

        root.post(dlgRunnable);
    }

    /**
     * Reads back the passcode that the dialog's confirm handler stored under the current device's
     * name.
     */
    private String loadPasscode() {
        return Setting.getCredential(Setting.instance().currentDevice.name);
    }

    private boolean mConnected = false;

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Updates the Java flag and QSCtl's copy before notifying listeners. On disconnect it also
     * starts a new device scan.
     */
    private void onConnected(boolean connected) {
        mConnected = connected;

        QSCtl.instance().deviceConnected = connected;

        if (connected == false) {
            QSCtl.instance().scan();
        }
        synchronized (listeners) {
            for (OnStreamClientListener l : listeners) {
                l.onConnected(connected);
            }
        }
    }

    private static native boolean streamClientChangeFPS(long ptr, int fps);

    /**
     * Clears QSCtl's default device info and rescans, without changing mConnected or notifying
     * listeners.
     */
    private void onServerDisconnected() {
        QSCtl.instance().setDefaultDeviceInfo(null);
        QSCtl.instance().scan();
    }

    public static final int OS_TYPE_WINDOWS = 0;
    public static final int OS_TYPE_MACOS = 1;
    public static final int OS_TYPE_LINUX = 2;

    /**
     * 0: WIN
     * 1: OSX
     * 2: Linux
     */
    private int osType = OS_TYPE_WINDOWS;

    public int getOSType() {
        return osType;
    }

    public void setOSType(int osType) {
        this.osType = osType;
    }

    /**
     * Values for the public appType field, grouped by operating system. appType starts at
     * APP_WINDOWS_GENERAL.
     */
    public static final int APP_WINDOWS_GENERAL = 0;
    public static final int APP_WINDOWS_ALTIUM_DESIGNER = 1;

    public static final int APP_LINUX_GENERAL = 2;
    public static final int APP_LINUX_ANDROID = 3;
    public static final int APP_LINUX_UBUNTU = 4;

    public static final int APP_MACOS_GENERAL = 5;

    public int appType = APP_WINDOWS_GENERAL;

    /**
     * The device counts as a tablet when the configuration's screen size class is large or above.
     * Physical size in millimetres is real pixels times 25.4 divided by densityDpi, truncated. For
     * example, 1080 pixels at 420 dpi gives 25.4 * 1080 / 420 = 65.3, which is stored as 65.
     */
    public void setupScreenInfo(Activity activity) {
        mIsTablet = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // Pixel size comes from the app's display metrics; getRealMetrics fills a new object so the
        // resources' own one keeps the app's size.
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;

        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        mPhysicalScreenWidth = (int) (25.4 * metrics.widthPixels / metrics.densityDpi);
        mPhysicalScreenHeight = (int) (25.4 * metrics.heightPixels / metrics.densityDpi);
    }
}
