/*
 * Inflates every XML file in the layout resource folder, looking up each one's resource id by
 * reflection on the generated R.layout class from the file name. The two static instances are
 * reset and the app installed once, before the loop.
 */
package com.welvirel.tl.ss.music;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.query.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    // Every layout inflates with the classes its views are cast to (a fresh activity each, for the <fragment> tags).
    @Test
    public void everyLayoutInflates() throws Exception {
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        Host.install();
        // The path is relative to the working directory, so the test must run from the module
        // root. list returns null if the folder is missing.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            try {
                // getField throws NoSuchFieldException, a checked exception, which leaves the
                // method directly instead of reaching the catch below.
                int id = R.layout.class.getField(name).getInt(null);
                // The FrameLayout supplies layout parameters, and with attach set to false the
                // inflated view is not added to it.
                assertNotNull(LayoutInflater.from(activity).inflate(id, new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                // Runtime failures from inflation are rethrown tagged with the layout's name.
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
