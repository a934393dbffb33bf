package com.mivorio.dev603083.app925372;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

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
        // The name is appended to DeviceHost.PREFIX; a class that is not an Activity throws
        // ClassCastException here.
        Class<? extends Activity> screen = Class.forName(DeviceHost.PREFIX + name).asSubclass(Activity.class);
        DeviceHost host = new DeviceHost();
        Activity activity = host.launch(screen).get();
        // The list shows once the playlist manager has tried the feeds, which takes as long as
        // the network takes to answer or fail.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // An adapter set with no items yet does not count as shown; 60000 is the limit handed to
        // runUntil.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 60000);
        // Relative to the working directory of the test run.
        File picture = DeviceHost.screenshot(activity, new File("target/screens/" + name + ".png"));
        System.out.println(name + " started; its screen is in " + picture.getAbsolutePath());
    }
}
