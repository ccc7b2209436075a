// Stand-in for the phone or TV that starts the app: Robolectric launches the activity as the
// launcher would, lets it find and stream from the device stand-in for a few seconds, then saves a
// picture of the window to target/screens/<ui>.png and says what it shows.
// Run: mvn -q test -Dtest=Start -Dui=phone|tv (see README).
package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mellaro.shared.MainActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.SimpleMainActivity;
import com.mellaro.shared.configuration.Setting;
import com.mellaro.shared.stream.AurgaPlaceholderView;
import com.mellaro.shared.stream.StreamClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String ui = System.getProperty("ui", "phone");
        if (ui.equals("tv"))
            Host.setUpTv();
        Host.setUpPhone();
        Host.startDevice(System.getProperty("device", "stubs/device/device.properties"));
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (next != null)
                activity = Robolectric.buildActivity(SimpleMainActivity.class, next).setup().get();
            Host.waitUntil(() -> StreamClient.instance().getWidth() > 0, 15000);
            Host.waitUntil(() -> false, 1000);

            File png = new File("target/screens/" + ui + ".png");
            Host.saveScreen(activity, png);
            AurgaPlaceholderView preview = activity.findViewById(R.id.view_placeholder);
            View picture = preview.getSurfaceView();
            System.out.println("screen: " + png);
            System.out.println("activity: " + activity.getClass().getSimpleName());
            System.out.println("device: " + Setting.instance().currentDevice.title + " at " + Setting.instance().currentDevice.ip);
            System.out.println("connected: " + StreamClient.instance().isConnected()
                    + ", picture " + StreamClient.instance().getWidth() + "x" + StreamClient.instance().getHeight()
                    + ", preview " + preview.getWidth() + "x" + preview.getHeight()
                    + (preview.getVisibility() == View.VISIBLE ? " shown" : " hidden")
                    + " with the picture at " + picture.getWidth() + "x" + picture.getHeight());
            System.out.println("device log:");
            for (String line : Host.deviceLog())
                System.out.println("  " + line);
        } finally {
            Host.stopDevice();
        }
    }
}
