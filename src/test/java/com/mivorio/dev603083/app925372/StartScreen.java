package com.mivorio.dev603083.app925372;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the screen named by -Dscreen (Audio491209 by default) as a device launches it,
 * and writes a picture of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio491209");
        Class<? extends Activity> screen = Class.forName(DeviceHost.PREFIX + name).asSubclass(Activity.class);
        Activity activity = new DeviceHost().launch(screen).get();
        File picture = DeviceHost.screenshot(activity, new File("target/screens/" + name + ".png"));
        System.out.println(name + " started; its screen is in " + picture.getAbsolutePath());
    }
}
