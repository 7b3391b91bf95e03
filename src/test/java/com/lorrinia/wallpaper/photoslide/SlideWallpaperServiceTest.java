package com.lorrinia.wallpaper.photoslide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import java.io.File;
import java.util.function.IntPredicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideWallpaperServiceTest {
    private File mRoot;
    private SlideWallpaperService mService;
    private WallpaperService.Engine mEngine;
    private Host.Surface mSurface;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mRoot = Environment.getExternalStorageDirectory();
    }

    private void save(String folder, long duration, long interval) {
        mService.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit()
                .putString("selected_path_1", new File(mRoot, folder).getPath())
                .putLong("picture_duration", duration).putLong("fade_interval", interval).commit();
    }

    /** Binds the wallpaper as the system does, with a 90x160 surface, and makes it visible. */
    private void start(String folder, long duration, long interval) {
        mService = Robolectric.setupService(SlideWallpaperService.class);
        save(folder, duration, interval);
        mEngine = mService.onCreateEngine();
        mSurface = Host.Surface.attach(mEngine, 90, 160);
        mEngine.onVisibilityChanged(true);
    }

    /** Runs frames, 20 s at most, until the centre of the surface passes the check. */
    private void waitFor(IntPredicate center) throws InterruptedException {
        for (int i = 0; i < 500 && !center.test(mSurface.center()); i++) {
            Host.advance(40);
        }
        assertTrue(center.test(mSurface.center()));
    }

    private void waitForPhoto() throws InterruptedException {
        waitFor(center -> center != Color.BLACK);
    }

    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 16
                && Math.abs(Color.green(color) - Color.green(expected)) < 16
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 16;
    }

    @Test
    public void slideshowFadesPhotosInCentredOnBlackAndCrossFades() throws Exception {
        Host.picture(new File(mRoot, "Show/red.png"), Color.RED, 40, 40);
        Host.picture(new File(mRoot, "Show/sub/blue.jpg"), Color.BLUE, 40, 40);
        start("Show", 5000, 2000);
        waitForPhoto();
        int faint = mSurface.center();
        assertTrue(Color.red(faint) + Color.blue(faint) < 64);
        Host.advance(2000);
        int first = mSurface.center();
        assertTrue(near(first, Color.RED) || near(first, Color.BLUE));
        assertEquals(Color.BLACK, mSurface.bitmap.getPixel(10, 10));
        // The next photo comes in half a fade before the first one's 5 s end: both are dim.
        Host.advance(2400);
        int crossing = mSurface.center();
        assertTrue(Color.red(crossing) + Color.blue(crossing) > 20);
        assertTrue(Color.red(crossing) < 128 && Color.blue(crossing) < 128);
        Host.advance(2100);
        int second = mSurface.center();
        assertTrue(near(second, Color.RED) || near(second, Color.BLUE));

        int frames = mSurface.frames;
        Host.advance(400);
        assertEquals(frames + 10, mSurface.frames);
        mEngine.onVisibilityChanged(false);
        frames = mSurface.frames;
        Host.advance(400);
        assertEquals(frames, mSurface.frames);
        mEngine.onVisibilityChanged(true);
        mEngine.onSurfaceDestroyed(mSurface);
        frames = mSurface.frames;
        Host.advance(400);
        assertEquals(frames, mSurface.frames);
    }

    @Test
    public void newFolderAndDurationApplyWhenVisibleAgain() throws Exception {
        Host.picture(new File(mRoot, "Red/red.png"), Color.RED, 40, 40);
        Host.picture(new File(mRoot, "Blue/blue.png"), Color.BLUE, 40, 40);
        start("Red", 5000, 1000);
        waitForPhoto();
        mEngine.onVisibilityChanged(false);
        save("Blue", 10000, 1000);
        mEngine.onVisibilityChanged(true);
        Host.advance(40);
        assertEquals(Color.BLACK, mSurface.center()); // the playing photo is dropped
        waitFor(center -> Color.blue(center) > 200);
        // Under the old 5 s the blue photo would be crossing over by now; under 10 s it is not.
        Host.advance(4000);
        assertTrue(near(mSurface.center(), Color.BLUE));
        Host.advance(4900);
        assertTrue(Color.blue(mSurface.center()) < 200);
    }

    @Test
    public void unmountClearsThePhotosAndMountBringsThemBack() throws Exception {
        Host.picture(new File(mRoot, "Red/red.png"), Color.RED, 40, 40);
        start("Red", 5000, 1000);
        waitForPhoto();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        mService.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mRoot)));
        Host.advance(80);
        assertEquals(Color.BLACK, mSurface.center());
        Host.advance(2000);
        assertEquals(Color.BLACK, mSurface.center());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mService.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mRoot)));
        waitForPhoto();
        Host.advance(1000);
        assertTrue(near(mSurface.center(), Color.RED));
    }

    @Test
    public void badFilesArePassedOverAndOtherNamesNeverListed() throws Exception {
        File folder = new File(mRoot, "Mixed");
        for (int i = 0; i < 6; i++) {
            Host.text(new File(folder, "broken" + i + ".jpg"));
        }
        Host.picture(new File(folder, "good.png"), Color.GREEN, 40, 40);
        Host.picture(new File(folder, "notes.txt"), Color.RED, 40, 40);
        Host.picture(new File(folder, "photo."), Color.RED, 40, 40);
        start("Mixed", 5000, 1000);
        boolean shown = false;
        for (int i = 0; i < 500; i++) {
            Host.advance(40);
            int center = mSurface.center();
            assertTrue(Color.red(center) < 16);
            // Once the good photo is up, a broken pick never leaves the screen black.
            assertTrue(!shown || Color.green(center) > 16);
            shown |= Color.green(center) > 240;
        }
        assertTrue(shown);
    }

    @Test
    public void decodeSamplesLargePicturesDownAndSmallOnesNotUp() throws Exception {
        // 400x300 on 90x160: the larger ratio 4.4 gives a sample of 4, a 100x75 bitmap.
        Host.picture(new File(mRoot, "Big/big.png"), Color.RED, 400, 300);
        start("Big", 5000, 1000);
        waitForPhoto();
        Host.advance(1000);
        assertTrue(near(mSurface.bitmap.getPixel(0, 80), Color.RED));
        assertTrue(near(mSurface.bitmap.getPixel(89, 80), Color.RED));
        assertEquals(Color.BLACK, mSurface.bitmap.getPixel(45, 40));
        assertTrue(near(mSurface.bitmap.getPixel(45, 43), Color.RED));
        mEngine.onVisibilityChanged(false);

        Host.picture(new File(mRoot, "Small/small.png"), Color.BLUE, 40, 40);
        start("Small", 5000, 1000);
        waitForPhoto();
        Host.advance(1000);
        assertTrue(near(mSurface.bitmap.getPixel(25, 60), Color.BLUE));
        assertEquals(Color.BLACK, mSurface.bitmap.getPixel(24, 60));
        assertEquals(Color.BLACK, mSurface.bitmap.getPixel(25, 59));
    }

    @Test
    public void nothingIsShownWithoutStorageOrPictures() throws Exception {
        Host.picture(new File(mRoot, "Red/red.png"), Color.RED, 40, 40);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start("Red", 5000, 1000);
        Host.advance(3000);
        assertEquals(Color.BLACK, mSurface.center());
        mEngine.onVisibilityChanged(false);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(mRoot, "Nothing").mkdirs();
        start("Nothing", 5000, 1000);
        Host.advance(3000);
        assertEquals(Color.BLACK, mSurface.center());
    }
}
