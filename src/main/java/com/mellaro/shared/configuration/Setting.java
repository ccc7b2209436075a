/*
 * Process-wide settings singleton backed by the "settings" SharedPreferences. It also holds a
 * 16-byte local key used for credential files under the cache directory, and a counted wake lock.
 * setApplication must run before instance(), because the constructor reads _mainApp to load
 * preferences, create directories and read or create the key. The constructor then writes the
 * loaded values straight back. The static credential helpers and setWake use _instance and
 * mSettingPath, so they depend on instance() having run first. save() persists the current fields
 * once the singleton exists.
 */
package com.mellaro.shared.configuration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.mellaro.shared.QSKeys;
import com.mellaro.shared.R;
import com.mellaro.shared.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class Setting {
    public static final int APP_ID_CLOUD = 1;
    public static final int APP_ID_DSLR = 0;
    public static boolean DEBUG = false;
    public static final String EMULATOR = "";
    /**
     * Starts at a fixed value; the constructor replaces it with a Canvas's maximum bitmap width
     * times its maximum bitmap height.
     */
    public static int MAX_SCREEN_WIDTH = 2560000;
    private static final String TAG = Setting.class.getSimpleName();
    public static final int VIEW_MODE_GRID = 1;
    public static final int VIEW_MODE_LIST = 0;
    public static final int VIEW_MODE_PREVIEW = 2;
    private static Activity _activity = null;
    private static Setting _instance = null;
    private static Application _mainApp = null;
    public static int applicationId = 0;
    /**
     * Internal cache directory path set by loadSettings; it stays null until instance() runs, and
     * getDataDir and the credential paths are built from it.
     */
    private static String mSettingPath;
    public static float screenDensity;
    public static int viewMode;
    /**
     * Net count of setWake(true) calls over setWake(false); the wake lock is held while it is
     * above 0.
     */
    private static int wakeCounter;
    private static PowerManager.WakeLock wakeLock;
    private long lastCleaningTime;
    /**
     * 16 bytes read or generated by loadSettings and passed to QSKeys.getDataByLocalKey whenever a
     * credential file is read or written.
     */
    public byte[] localKey;
    public boolean renameFileExtension;
    public boolean showHiddenFiles;
    public boolean showHint1;
    public boolean showHint2;
    public boolean showHint3;
    private String wanBssid;
    private String wanPassword;
    public boolean autoFitDeviceScreenRatio = false;
    public long lastConnectedTimestamp = 0;
    public int lastConnectedScreen = 0;
    public int lastVideoWidth = 0;
    public int lastVideoHeight = 0;
    public int fps = 30;
    public int renderMode = 0;
    public boolean isInMultiWindowMode = false;
    public boolean vrMode = false;
    public boolean simpleUIMode = false;
    public List<DeviceInfo> devices = new ArrayList<>();
    public DeviceInfo currentDevice = new DeviceInfo();
    public String lastIp = null;
    public String appVersion = "";
    public boolean firstUse;
    public FileSortType fileSortType;
    public Version firmwareVersion;
    public Version kernelVersion;

    public enum FileSortType {
        Name,
        Size,
        Date,
        Type
    }

    public enum FileType {
        Unknown,
        Subtitle,
        Audio,
        Audio_Ex,
        Video,
        Video_Ex,
        Picture,
        Picture_Ex,
        PDF,
        Word,
        Excel,
        PowerPoint,
        Keynotes,
        Pages,
        Numbers,
        Text,
        Html,
        Zip,
        Apk,
        Contacts,
        Calendar,
        Directory,
        Picture_Raw
    }

    public enum MusicRepeatType {
        None,
        All,
        One
    }

    public enum TransitionType {
        Random,
        MoveIn,
        Push,
        Reveal,
        Fade
    }

    /**
     * Order matters. The field defaults are set first, then loadSettings overwrites them from
     * storage, MAX_SCREEN_WIDTH is computed, and saveSettings writes everything back, including
     * the current appVersion.
     */
    private Setting() {
        screenDensity = _mainApp.getResources().getDisplayMetrics().scaledDensity;
        this.firstUse = true;
        this.fileSortType = FileSortType.Name;
        this.firmwareVersion = new Version();
        this.kernelVersion = new Version();
        loadSettings();
        Canvas canvas = new Canvas();
        MAX_SCREEN_WIDTH = canvas.getMaximumBitmapWidth() * canvas.getMaximumBitmapHeight();
        saveSettings();
    }

    public static boolean setWake(boolean wake) {
        try {
            // Locks on _instance: before instance() it is null, so the exception is caught, false
            // is returned and the counter stays unchanged.
            synchronized (_instance) {
                if (wake) {
                    wakeCounter++;
                } else {
                    wakeCounter--;
                }
                // Clamps extra releases: two true calls followed by three false calls leave 0, and
                // the next true call acquires the lock again.
                if (wakeCounter < 0) {
                    wakeCounter = 0;
                }
                // The lock is created only when the count is above 0 and none is held; with no
                // application set, the count still rises but no lock is taken.
                if (wakeCounter > 0 && wakeLock == null && _mainApp != null) {
                    wakeLock = ((PowerManager) _mainApp.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wakeLock.acquire();
                }
                if (wakeCounter == 0 && wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void turnScreenOn(boolean screenOn) {
        // Needs setActivity to have been given a non-null activity first.
        Window w = getActivity().getWindow();
        if (screenOn) {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Only writes the loaded lastCleaningTime back to preferences; any exception is ignored.
     */
    public void clearCache() {
        try {
            SharedPreferences.Editor editor = _mainApp.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
            editor.putLong("lastCleaningTime", this.lastCleaningTime);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public static String getDocumentPath() {
        File sdcardDeviceFile = Environment.getExternalStorageDirectory();
        if (sdcardDeviceFile == null) {
            return "/";
        }
        return sdcardDeviceFile.getPath();
    }

    public static String getCredential(String name) {
        File file = new File(mSettingPath + "/Credentials/" + name);
        try {
            if (file.exists()) {
                // Reads the whole file into a buffer of its length, passes that buffer through
                // QSKeys with the local key, and decodes the buffer as UTF-8. A missing file or
                // any exception returns an empty string.
                byte[] data = new byte[(int) file.length()];
                try (FileInputStream is = new FileInputStream(file)) {
                    is.read(data);
                }
                QSKeys.getDataByLocalKey(data, _instance.localKey);
                return new String(data, Charset.forName("UTF-8"));
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static boolean saveCredential(String name, String content) {
        File file = new File(mSettingPath + "/Credentials/" + name);
        try {
            // The old file is always deleted first, so null or empty content leaves no file and
            // returns true. Otherwise the UTF-8 bytes go through the same QSKeys call before being
            // written, and any exception returns false.
            if (file.exists()) {
                file.delete();
            }
            if (TextUtils.isEmpty(content)) {
                return true;
            }
            file.createNewFile();
            byte[] data = content.getBytes(Charset.forName("UTF-8"));
            QSKeys.getDataByLocalKey(data, _instance.localKey);
            try (FileOutputStream os = new FileOutputStream(file)) {
                os.write(data);
                os.flush();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Uri getDeviceUri() {
        Uri uri = Uri.parse("http://127.1.1.1/");
        // Falls back to a fixed default URI when there is no current device or its name is empty;
        // otherwise the URI is built from the device name.
        return (this.currentDevice == null || TextUtils.isEmpty(this.currentDevice.name)) ? uri : Uri.parse("hfs://" + this.currentDevice.name + "/");
    }

    public static Application getApplication() {
        if (_mainApp == null) {
            // Fall back to the current application obtained through reflection
            try {
                // Returns null if the reflective lookup fails; the result is not stored in
                // _mainApp, so each call repeats the lookup.
                return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return _mainApp;
    }

    public static void setApplication(Application application) {
        _mainApp = application;
        if (_mainApp != null) {
            // DEBUG follows the debuggable flag of the application.
            DEBUG = (_mainApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static Activity getActivity() {
        return _activity;
    }

    public static void setActivity(Activity activity) {
        _activity = activity;
    }

    public static String appName() {
        return UiUtils.getString(null, R.string.app_name);
    }

    /**
     * The constructor dereferences _mainApp, so this must follow setApplication.
     */
    public static Setting instance() {
        if (_instance == null) {
            _instance = new Setting();
        }
        return _instance;
    }

    public static String getVersion() {
        try {
            // A missing package returns "1.0.0"; other exceptions, such as a null _mainApp, are
            // not caught here.
            return _mainApp.getPackageManager().getPackageInfo(_mainApp.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.0.0";
        }
    }

    private void loadSettings() {
        try {
            // Credentials go under the internal cache directory and Videos under the external
            // cache directory; both are created if absent.
            mSettingPath = _mainApp.getCacheDir().getPath();
            File dirCredentials = new File(mSettingPath + "/Credentials/");
            if (!dirCredentials.exists()) {
                dirCredentials.mkdirs();
            }
            File dirVideos = new File(_mainApp.getExternalCacheDir() + "/Videos/");
            if (!dirVideos.exists()) {
                dirVideos.mkdirs();
            }
            this.localKey = new byte[16];
            File file = new File(mSettingPath + "/Credentials/key");
            // The key file must be exactly 16 bytes. If it is missing or any other length, a fresh
            // SecureRandom key replaces it; otherwise the stored 16 bytes are read back.
            if (!file.exists() || file.length() != 16) {
                new SecureRandom().nextBytes(this.localKey);
                file.delete();
                file.createNewFile();
                try (FileOutputStream os = new FileOutputStream(file)) {
                    os.write(this.localKey);
                    os.flush();
                }
            } else {
                try (FileInputStream is = new FileInputStream(file)) {
                    is.read(this.localKey);
                }
            }
            SharedPreferences settings = _mainApp.getSharedPreferences("settings", Context.MODE_PRIVATE);
            this.firstUse = settings.getBoolean("firstUse", true);
            this.showHiddenFiles = settings.getBoolean("showHiddenFiles", true);
            this.wanBssid = settings.getString("wanBssid", "");
            this.wanPassword = settings.getString("wanPassword", "");
            // These defaults apply only when a key is absent: lastCleaningTime becomes the current
            // time, fps becomes 0 instead of the field's 30, and lastVideoWidth becomes 1. The
            // constructor then saves them, so they are persisted on the first run.
            this.lastCleaningTime = settings.getLong("lastCleaningTime", System.currentTimeMillis());
            this.kernelVersion = Version.version(settings.getString("kernelVersion", "0.0.0.0"));
            this.firmwareVersion = Version.version(settings.getString("firmwareVersion", "0.0.0.0"));
            this.fps = settings.getInt("fps", 0);
            this.renderMode = settings.getInt("renderMode", 0);
            this.lastConnectedScreen = settings.getInt("lastConnectedScreen", 0);
            this.lastConnectedTimestamp = settings.getLong("lastConnectedTimestamp", 0);
            this.lastVideoHeight = settings.getInt("lastVideoHeight", 0);
            this.lastVideoWidth = settings.getInt("lastVideoWidth", 1);
            this.vrMode = settings.getBoolean("vrMode", false);
            this.currentDevice.load(settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String uri2Str(Uri uri) {
        return uri == null ? "" : uri.toString();
    }

    private void saveSettings() {
        try {
            // The version is stored under appVersion in preferences; the appVersion field itself
            // is not changed.
            String version = getVersion();
            SharedPreferences.Editor editor = _mainApp.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
            editor.putBoolean("firstUse", this.firstUse);
            editor.putBoolean("showHiddenFiles", this.showHiddenFiles);
            editor.putString("wanBssid", this.wanBssid);
            editor.putString("wanPassword", this.wanPassword);
            editor.putString("appVersion", version);
            editor.putString("firmwareVersion", this.firmwareVersion.toString());
            editor.putString("kernelVersion", this.kernelVersion.toString());
            editor.putInt("fps", this.fps);
            editor.putInt("renderMode", this.renderMode);
            editor.putInt("lastConnectedScreen", this.lastConnectedScreen);
            editor.putLong("lastConnectedTimestamp", this.lastConnectedTimestamp);
            editor.putInt("lastVideoWidth", this.lastVideoWidth);
            editor.putInt("lastVideoHeight", this.lastVideoHeight);
            editor.putBoolean("vrMode", this.vrMode);
            // currentDevice adds its own keys to the same editor, so a single commit stores
            // everything.
            this.currentDevice.save(editor);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until instance() has created the singleton.
     */
    public static void save() {
        if (_instance != null) {
            _instance.saveSettings();
        }
    }

    public void createDirectory(String path) {
        File dir = new File(path);
        List<File> dirs = new ArrayList<>();
        // Walks up until it reaches an existing ancestor, then creates the missing ones top down.
        // For example, if only /a exists, /a/b/c collects [c, b], then creates b and then c.
        while (!dir.exists()) {
            dirs.add(dir);
            dir = dir.getParentFile();
        }
        for (int i = dirs.size() - 1; i >= 0; i--) {
            dirs.get(i).mkdir();
        }
    }

    /**
     * Deletes any existing destination and creates its parent directories. It then copies in
     * 1024-byte chunks until read returns 0 or -1, and the finally block closes both streams even
     * on the early return.
     */
    public void copyFile(String src, String dest) throws IOException {
        File srcFile = new File(src);
        File destFile = new File(dest);
        if (destFile.exists()) {
            destFile.delete();
        }
        createDirectory(destFile.getParent());
        FileInputStream fis = new FileInputStream(srcFile);
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];
        try {
            fos = new FileOutputStream(destFile);
            while (true) {
                int length = fis.read(buffer);
                if (length <= 0) {
                    return;
                }
                fos.write(buffer, 0, length);
            }
        } finally {
            fis.close();
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Built from getDataDir, so these paths depend on loadSettings having set mSettingPath.
     */
    public String getFileCacheDir() {
        return getDataDir() + "/AppCache/";
    }

    public String getTemporaryDir() {
        return getDataDir() + "/Tmp";
    }

    public static String getDataDir() {
        return mSettingPath;
    }
}
