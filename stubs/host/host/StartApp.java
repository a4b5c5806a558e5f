package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands for the user tapping the app's icon on the device: {@code mvn -q -Pstart test}. It sets up
 * the device (Host.install: permissions, media library, MediaPlayer), launches the manifest's
 * MAIN/LAUNCHER activity, lets the main looper and background work run for two seconds, prints the
 * texts the screen shows ([text] for buttons; an open dialog and the last toast after it) and saves
 * a screenshot of the window to target/start.png (build.dir/start.png when -Dbuild.dir is given).
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = Host.install();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String name = launch.getComponent().getClassName();
        Class<? extends Activity> launcher;
        try {
            launcher = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher activity " + name + " is not in the build yet.");
            return;
        }
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Each round moves the main looper's clock 100 ms but lets background threads run only 50
        // ms of real time, so the main thread sees 2 s and other threads about 1 s, where on a
        // device both share one clock.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        System.out.println("Screen of " + name + ":");
        View window = activity.getWindow().getDecorView();
        print(window);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        File png = new File(System.getProperty("build.dir", "target"), "start.png");
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            System.out.println("  " + (view instanceof Button ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Robolectric's runner; while the manifest's application class is not in the build, it starts a plain Application. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass, defaultInjector().bind(GlobalConfigProvider.class, Runner::config).build());
        }

        private static Config config() {
            try (InputStream in = Runner.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
                Properties build = new Properties();
                build.load(in);
                Class.forName(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File(build.getProperty("android_merged_manifest")))
                        .getElementsByTagName("application").item(0).getAttributes().getNamedItem("android:name").getNodeValue());
                return new Config.Builder().build();
            } catch (ClassNotFoundException e) {
                return new Config.Builder().setApplication(Application.class).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
