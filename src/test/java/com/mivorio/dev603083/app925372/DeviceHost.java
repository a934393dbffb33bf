package com.mivorio.dev603083.app925372;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part when the app runs under Robolectric: it launches a screen as the launcher
 * does, runs the services the app starts and binds, describes each media source to the player as
 * a device would play it, and lets the loopers and worker threads run.
 */
final class DeviceHost {
    static final String PREFIX = "com.mivorio.dev603083.app925372.";
    /** How long the player takes each source to last, in ms. */
    static final int CLIP_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, made on first use and reused, so starts and binds reach the
     * same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Raised for each start that pump delivers, so every onStartCommand gets a new start id.
     */
    private int startId;
    /** The media source the player opened last. */
    DataSource lastPlayed;

    DeviceHost() {
        // Each run is a new app process: what earlier tests left in static fields is cleared.
        clearStatic(AudioCacheService.class, "cacheRegistry");
        clearStatic(AudioService.class, "waiting");
        clearStatic(Audio491209_PlaylistManager.class, "currentPlaylist");
        clearStatic(Audio491212_PlaylistManager.class, "currentPlaylist");
        clearStatic(Audio491217_PlaylistManager.class, "currentPlaylist");
        clearStatic(Audio501153_PlaylistManager.class, "playlist");
        // Every source opened is recorded, and every source lasts CLIP_MILLIS, 2000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            lastPlayed = source;
            return new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0);
        });
        // A descriptor stands for the file it is open on, so a clip's tags can be described by path.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // The descriptor's number comes from its private "fd" field, and /proc/self/fd/<n>
            // links to the open file. A source on /x/a.ogg at offset 0 becomes "/x/a.ogg@0". This
            // needs a /proc file system.
            try {
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))) + "@" + offset;
            } catch (ReflectiveOperationException | IOException e) {
                // Any failure ends the test instead of leaving the source undescribed.
                throw new IllegalStateException(e);
            }
        });
        // A device of the app's target: mounted external storage, and the API 28 media store, which
        // takes file paths (Robolectric's own media provider refuses them as a scoped one would).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", null);
        // Both AudioService actions bind to the one instance that service() keeps.
        bindable(AudioService.class, "audio.action.START");
        bindable(AudioService.class, "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets a screen bind the service with an intent of this action. */
    private void bindable(Class<? extends Service> serviceClass, String action) {
        // Must equal the intent the screen binds with: same action, same component, no data.
        Intent intent = new Intent(PREFIX + action, null, app, serviceClass);
        // onBind runs once, now, and its binder answers every later bind with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // The cast holds because each class maps only to an instance built from that class.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    /** Gives a bundled clip, stored whole in the app's package, the tags a device reads from it. */
    static void describeTags(String asset, String title, String artist, String album, String year) throws IOException {
        // Read as ISO-8859-1 so each byte becomes one char, and indexOf gives the clip's byte
        // offset in the file. The offset is -1 if the clip is not stored whole.
        File apk = new File("target/resources.ap_").getAbsoluteFile();
        String packed = new String(Files.readAllBytes(apk.toPath()), StandardCharsets.ISO_8859_1);
        String clipBytes = new String(Files.readAllBytes(Paths.get("src/main/assets", asset)), StandardCharsets.ISO_8859_1);
        // Same "path@offset" form that the descriptor transform makes, so these tags match the
        // source the player opens.
        DataSource clip = DataSource.toDataSource(apk + "@" + packed.indexOf(clipBytes));
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Launches the screen from the launcher and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs started services and the main looper until the condition holds (or 5 s pass). */
    boolean runUntil(BooleanSupplier condition) {
        return runUntil(condition, 5000);
    }

    boolean runUntil(BooleanSupplier condition, long millis) {
        // Wall-clock time, because worker threads run in real time. The condition is checked after
        // every pump, and false is returned once the time is up.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep();
        }
        return false;
    }

    /** Runs started services, worker threads and the main looper for a short while. */
    void settle() {
        // Ten rounds of pump and a 20 ms sleep give worker threads about 200 ms. The last pump
        // delivers what they posted.
        for (int i = 0; i < 10; i++) {
            pump();
            sleep();
        }
        pump();
    }

    private void pump() {
        Intent intent;
        do {
            // The looper is idled before each lookup, so services started by looper work are run
            // in the same loop.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            // Starts without a component are taken off the queue but not run.
            if (intent != null && intent.getComponent() != null) {
                try {
                    Class<? extends Service> serviceClass =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // The loop ends only when no start is queued, so a service that starts another
                    // keeps it going.
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        } while (intent != null);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** Draws the screen's window into a PNG file and returns it. */
    static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // A fixed 720 x 1280 window, so screenshots do not depend on the device configuration.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the output folders if they are missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
