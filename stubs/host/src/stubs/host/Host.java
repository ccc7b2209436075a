// Stand-in for the host's part under Robolectric (which plays Android): the device stand-in in its
// network namespace, what a user grants and switches on, the main looper run while the app's
// threads work, and a picture of the window.
package stubs.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /** This machine's side of the device's veth pair; the device is NET.2 (stubs/device/netns.sh). */
    public static final String NET = System.getenv("AVDEV_NET");

    private static Process device;
    private static File log;

    /**
     * Starts the device stand-in in its namespace (setUpPhone makes it) with the given data file,
     * each override ("key=value") replacing the file's line, and waits until it serves.
     */
    public static void startDevice(String dataFile, String... overrides) throws Exception {
        long n = System.nanoTime();
        if (overrides.length > 0) {
            List<String> lines = new ArrayList<>(Files.readAllLines(new File(dataFile).toPath(), StandardCharsets.UTF_8));
            lines.addAll(Arrays.asList(overrides));
            dataFile = "target/device-" + n + ".properties";
            Files.write(new File(dataFile).toPath(), lines, StandardCharsets.UTF_8);
        }
        log = new File("target/device-" + n + ".log");
        device = new ProcessBuilder("stubs/device/netns.sh", "run", "--data", dataFile, "--log", log.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (!waitForLog("device ready", 20000))
            throw new IllegalStateException("device stand-in did not start");
    }

    public static void stopDevice() throws Exception {
        if (device != null) {
            device.destroy();
            device.waitFor();
            device = null;
        }
    }

    private static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException(String.join(" ", command) + " failed");
    }

    public static List<String> deviceLog() {
        try {
            return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    public static boolean waitForLog(final String fragment, long ms) {
        return waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                for (String line : deviceLog())
                    if (line.contains(fragment))
                        return true;
                return false;
            }
        }, ms);
    }

    /** Runs the main looper, and its clock, while waiting for the app's threads. */
    public static boolean waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * The phone's network and what a user allows: Wi-Fi on this machine's side of the device's
     * veth pair, the permissions the app asks for, location on.
     */
    public static void setUpPhone() throws Exception {
        run("stubs/device/netns.sh", "up");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(NET + ".1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** A TV: its screen, and the UI mode that the app asks UiModeManager for. */
    public static void setUpTv() {
        RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void saveScreen(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
