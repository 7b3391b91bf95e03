/*
 * Stands in for the device and the wallpaper system in the tests. It writes picture and
 * non-picture files onto storage, drives Robolectric's main looper while background work runs on
 * real threads, and supplies a surface that records every frame into a Bitmap. idle and idleUntil
 * poll a condition without moving the looper clock, while advance moves the clock on, so timed
 * animation progresses only through advance. Tests call Surface.attach before making an engine
 * visible.
 */
package com.lorrinia.wallpaper.photoslide;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper that does the host's part, as the wallpaper system and a device would: writes
 * picture files, runs the main looper while worker threads finish, and hands an engine a surface
 * backed by a Bitmap.
 */
class Host {

    /** Writes a picture of one solid colour, as PNG or, for a .jpg or .jpeg name, JPEG. */
    static File picture(File file, int color, int width, int height) throws IOException {
        // ARGB_8888 keeps the full colour, alpha included, before compression.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return picture(file, bitmap);
    }

    /** Writes a bitmap as PNG or, for a .jpg or .jpeg name, JPEG. */
    static File picture(File file, Bitmap bitmap) throws IOException {
        // Creates missing parent folders so that tests can name nested paths such as
        // "Beta/inner/b.jpg" directly. mkdirs returns false when the folders already exist, and
        // that result is ignored.
        file.getParentFile().mkdirs();
        // Lower-casing lets "B.JPEG" pick JPEG. Every other name, including "c." or "notes.txt",
        // is written as PNG, so a real picture can sit under a name that does not count as one.
        String name = file.getName().toLowerCase();
        Bitmap.CompressFormat format = name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 has no effect on PNG. JPEG still loses a little, so colours read back
            // from a .jpg can be slightly off.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** Writes a file that is not a picture. */
    static void text(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            // Plain text bytes, not image data.
            writer.write("not a picture");
        }
    }

    /**
     * Runs the main looper, without moving its clock, until the condition holds or the tries run
     * out, 5 ms apart; returns whether it holds.
     */
    static boolean idle(BooleanSupplier condition, int tries) throws InterruptedException {
        // The condition is checked before each pass, so a condition that already holds costs no
        // looper run. Each pass runs the looper and then sleeps 5 ms, which lets worker threads
        // post results for the next pass.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            // idle runs only tasks already due at the looper's current time; delayed posts stay
            // pending because the clock does not move.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the condition holds; fails after 5 s or so. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 tries with 5 ms sleeps, plus the time spent in idle, gives the limit of roughly 5
        // s.
        if (!idle(condition, 1000)) {
            throw new AssertionError("timed out");
        }
    }

    /** Moves the main looper's clock on in 40 ms steps, giving worker threads time between. */
    static void advance(long millis) throws InterruptedException {
        // For 100 ms the steps are 40, 40 and then 20: Math.min clips the last step, so the clock
        // moves exactly millis in total. Zero or negative millis does nothing.
        for (long done = 0; done < millis; done += 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(40, millis - done)));
            // The looper clock and real time are separate, so this short real sleep gives worker
            // threads time to run between clock steps.
            Thread.sleep(2);
        }
    }

    /** A surface that the wallpaper system would attach, drawn into a Bitmap. */
    static class Surface extends BaseSurfaceHolder {
        /**
         * Everything the engine draws lands in this bitmap, and tests read their pixels from it.
         */
        final Bitmap bitmap;
        /**
         * Counts lockCanvas calls, which is the number of frames the engine started.
         */
        int frames;

        Surface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The holder reports this frame size, matching the bitmap.
            setSurfaceFrameSize(width, height);
        }

        /** Gives the engine this surface and its size, as the system does once it is attached. */
        static Surface attach(WallpaperService.Engine engine, int width, int height) {
            Surface surface = new Surface(width, height);
            // Fills the engine's mSurfaceHolder field, which the system would otherwise set,
            // before the creation callbacks run.
            ReflectionHelpers.setField(engine, "mSurfaceHolder", surface);
            engine.onCreate(surface);
            // The size callback comes after onCreate, so the engine sees creation first and then
            // the size.
            engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
            return surface;
        }

        int center() {
            // The middle pixel, for example (45, 80) on a 90x160 surface. Tests judge which photo
            // shows, and how far it has faded, by this pixel.
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }

        @Override
        public Canvas lockCanvas() {
            // Each canvas draws straight into the one bitmap, so unlockCanvasAndPost has nothing
            // to copy.
            frames++;
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public void onUpdateSurface() {
        }

        @Override
        public void onRelayoutContainer() {
        }

        @Override
        public boolean onAllowLockCanvas() {
            // Locking is always allowed.
            return true;
        }

        @Override
        public boolean isCreating() {
            // Reports that the surface is not in the middle of being created.
            return false;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
