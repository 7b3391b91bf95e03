/*
 * Runs SlideWallpaperService's engine on a 90x160 Host.Surface and checks what it draws only
 * through pixels, mostly the centre (45, 80). Photos and settings are written before the engine is
 * created, or changed while it is hidden to see when they take effect. Time moves only through
 * Host.advance, in 40 ms steps that also give the engine's worker threads time, and waitFor
 * repeats those steps until the centre matches. The tests cover fade-in and cross-fade, frame
 * pacing and stopping, folder and storage changes, scan cancelling, unreadable files, and how
 * pictures are sampled and turned when decoded.
 */
package com.lorrinia.wallpaper.photoslide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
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
    /**
     * Emulated storage root; every test folder is written under it.
     */
    private File mRoot;
    private SlideWallpaperService mService;
    private WallpaperService.Engine mEngine;
    private Host.Surface mSurface;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mRoot = Environment.getExternalStorageDirectory();
    }

    /**
     * Writes the same keys the settings screen saves, with the path of a folder under mRoot.
     */
    private void save(String folder, long duration, long interval) {
        mService.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit()
                .putString("selected_path_1", new File(mRoot, folder).getPath())
                .putLong("picture_duration", duration).putLong("fade_interval", interval).commit();
    }

    /** Binds the wallpaper as the system does, with a 90x160 surface, and makes it visible. */
    private void start(String folder, long duration, long interval) {
        // The service is made first because save uses its preferences, and the engine is made only
        // after the settings are written.
        mService = Robolectric.setupService(SlideWallpaperService.class);
        save(folder, duration, interval);
        mEngine = mService.onCreateEngine();
        mSurface = Host.Surface.attach(mEngine, 90, 160);
        mEngine.onVisibilityChanged(true);
    }

    /** Runs frames, 20 s at most, until the centre of the surface passes the check. */
    private void waitFor(IntPredicate center) throws InterruptedException {
        // 500 steps of 40 ms give the 20 s limit; the assertion that follows turns a timeout into
        // a failure.
        for (int i = 0; i < 500 && !center.test(mSurface.center()); i++) {
            Host.advance(40);
        }
        assertTrue(center.test(mSurface.center()));
    }

    private void waitForPhoto() throws InterruptedException {
        waitFor(center -> center != Color.BLACK);
    }

    /** Starts the wallpaper on the folder and runs it until its first photo has faded in. */
    private void showFully(String folder) throws InterruptedException {
        start(folder, 5000, 1000);
        waitForPhoto();
        // The extra 1000 ms covers the 1000 ms fade that start was given, so the photo ends at
        // full strength.
        Host.advance(1000);
    }

    private static boolean near(int color, int expected) {
        // Each colour channel must be within 15 either way, which absorbs JPEG loss and fades that
        // have not quite finished. Alpha is not compared.
        return Math.abs(Color.red(color) - Color.red(expected)) < 16
                && Math.abs(Color.green(color) - Color.green(expected)) < 16
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 16;
    }

    @Test
    public void slideshowFadesPhotosInCentredOnBlackAndCrossFades() throws Exception {
        Host.picture(new File(mRoot, "Show/red.png"), Color.RED, 40, 40);
        // blue.jpg sits in a subfolder, so it shows only if the scan goes into subfolders. Which
        // photo comes first is not fixed, so the checks accept either.
        Host.picture(new File(mRoot, "Show/sub/blue.jpg"), Color.BLUE, 40, 40);
        start("Show", 5000, 2000);
        waitForPhoto();
        int faint = mSurface.center();
        // Caught early in a 2000 ms fade-in, the photo is still faint over black: red plus blue
        // stays under 64.
        assertTrue(Color.red(faint) + Color.blue(faint) < 64);
        // The whole 2000 ms fade has passed.
        Host.advance(2000);
        int first = mSurface.center();
        assertTrue(near(first, Color.RED) || near(first, Color.BLUE));
        // A 40x40 photo is not scaled up on 90x160 and stays centred, so (10, 10) lies outside it
        // and is still black.
        assertEquals(Color.BLACK, mSurface.bitmap.getPixel(10, 10));
        // The next photo comes in half a fade before the first one's 5 s end: both are dim.
        Host.advance(2400);
        int crossing = mSurface.center();
        // Some colour shows, yet no channel reaches half, because neither photo is at full
        // strength during the crossing.
        assertTrue(Color.red(crossing) + Color.blue(crossing) > 20);
        assertTrue(Color.red(crossing) < 128 && Color.blue(crossing) < 128);
        // By now the crossing is over and the second photo is fully in.
        Host.advance(2100);
        int second = mSurface.center();
        assertTrue(near(second, Color.RED) || near(second, Color.BLUE));

        int frames = mSurface.frames;
        Host.advance(400);
        // 400 ms at one frame per 40 ms step makes 10 frames.
        assertEquals(frames + 10, mSurface.frames);
        mEngine.onVisibilityChanged(false);
        frames = mSurface.frames;
        Host.advance(400);
        // No frames are drawn while the wallpaper is hidden.
        assertEquals(frames, mSurface.frames);
        mEngine.onVisibilityChanged(true);
        // Once the surface is destroyed, no frames are drawn even while visible.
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
        // The engine is hidden before the settings change, as happens while the settings screen is
        // open.
        mEngine.onVisibilityChanged(false);
        save("Blue", 10000, 1000);
        mEngine.onVisibilityChanged(true);
        Host.advance(40);
        assertEquals(Color.BLACK, mSurface.center()); // the playing photo is dropped
        // The blue photo takes over from black.
        waitFor(center -> Color.blue(center) > 200);
        // Under the old 5 s the blue photo would be crossing over by now; under 10 s it is not.
        Host.advance(4000);
        assertTrue(near(mSurface.center(), Color.BLUE));
        // About 4.9 s later the photo is near its 10 s end, and blue has dropped below 200.
        Host.advance(4900);
        assertTrue(Color.blue(mSurface.center()) < 200);
    }

    @Test
    public void unmountClearsThePhotosAndMountBringsThemBack() throws Exception {
        Host.picture(new File(mRoot, "Red/red.png"), Color.RED, 40, 40);
        start("Red", 5000, 1000);
        waitForPhoto();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Both the storage state and the broadcast change, as they do on a device.
        mService.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mRoot)));
        // Two frame steps later the photo is already gone.
        Host.advance(80);
        assertEquals(Color.BLACK, mSurface.center());
        // Two seconds on, nothing has come back while storage is unmounted.
        Host.advance(2000);
        assertEquals(Color.BLACK, mSurface.center());
        // The folder changes while unmounted: mounting scans it again.
        new File(mRoot, "Red/red.png").delete();
        Host.picture(new File(mRoot, "Red/blue.png"), Color.BLUE, 40, 40);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mService.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mRoot)));
        // Only blue.png exists now, so blue showing proves the folder was scanned again when
        // storage was mounted.
        waitFor(center -> near(center, Color.BLUE));
    }

    @Test
    public void aScanCancelledInASubfolderAddsNoMoreFiles() throws Exception {
        // This engine is never attached to a surface or made visible, so only the scan runs.
        mService = Robolectric.setupService(SlideWallpaperService.class);
        SlideWallpaperService.SlideEngine engine = (SlideWallpaperService.SlideEngine) mService.onCreateEngine();
        // An instance of the inner task bound to this engine, whose mImageFiles it fills.
        SlideWallpaperService.SlideEngine.FilesPrepareTask scan = engine.new FilesPrepareTask();
        File folder = new File(mRoot, "Old");
        File inner = Host.picture(new File(folder, "sub/inner.png"), Color.RED, 4, 4);
        // Both files are real pictures, so only the cancel can keep them out of the list.
        File later = Host.picture(new File(folder, "later.png"), Color.RED, 4, 4);
        // Another folder is chosen while the scan is inside the subfolder, as checkPhotos() does.
        File sub = new File(folder, "sub") {
            @Override
            public File[] listFiles() {
                // Cancels while sub is being listed, that is, while the scan is inside the
                // subfolder. inner is still returned, so it stays out only if the scan checks for
                // cancellation.
                scan.cancel(true);
                return new File[] {inner};
            }
        };
        scan.execute(new File(folder.getPath()) {
            @Override
            public File[] listFiles() {
                // Fixes the order: sub first and then later, so later is reached only after the
                // cancel.
                return new File[] {sub, later};
            }
        });
        // idleUntil drives the main looper until the task reports FINISHED.
        Host.idleUntil(() -> scan.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(engine.mImageFiles.isEmpty());
    }

    @Test
    public void badFilesArePassedOverAndOtherNamesNeverListed() throws Exception {
        File folder = new File(mRoot, "Mixed");
        for (int i = 0; i < 6; i++) {
            // Six files named .jpg that hold only text.
            Host.text(new File(folder, "broken" + i + ".jpg"));
        }
        Host.picture(new File(folder, "good.png"), Color.GREEN, 40, 40);
        // Red pictures under names that do not count. Red never showing proves that they are never
        // listed.
        Host.picture(new File(folder, "notes.txt"), Color.RED, 40, 40);
        Host.picture(new File(folder, "photo."), Color.RED, 40, 40);
        start("Mixed", 5000, 1000);
        boolean shown = false;
        // 500 steps of 40 ms, 20 s in all, checked after every step.
        for (int i = 0; i < 500; i++) {
            Host.advance(40);
            int center = mSurface.center();
            assertTrue(Color.red(center) < 16);
            // Once the good photo is up, a broken pick never leaves the screen black.
            assertTrue(!shown || Color.green(center) > 16);
            // Green over 240 marks the good photo at full strength.
            shown |= Color.green(center) > 240;
        }
        assertTrue(shown);
    }

    @Test
    public void decodeSamplesLargePicturesDownAndSmallOnesNotUp() throws Exception {
        // 400x700 on 90x160: the smaller ratio 4.4 gives a sample of 4, a 100x175 bitmap that
        // covers the surface, with its 80 px red centre 20 px across.
        Bitmap big = Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // An 80x80 red square centred in the 400x700 picture, from x 160 to 240 and y 310 to 390.
        new Canvas(big).drawRect(160, 310, 240, 390, red);
        Host.picture(new File(mRoot, "Big/big.png"), big);
        showFully("Big");
        assertTrue(near(mSurface.center(), Color.RED));
        // Centring the 100x175 bitmap puts its red square at x 35-55 and y 70-90 on the surface,
        // so (45, 100) below it and (20, 80) to its left are blue.
        assertTrue(near(mSurface.bitmap.getPixel(45, 100), Color.BLUE));
        assertTrue(near(mSurface.bitmap.getPixel(20, 80), Color.BLUE));
        // The corners are blue because the sampled bitmap is larger than the surface on both
        // sides, so no black border is left.
        assertTrue(near(mSurface.bitmap.getPixel(0, 0), Color.BLUE));
        assertTrue(near(mSurface.bitmap.getPixel(89, 159), Color.BLUE));
        // Hidden before the next showFully, which makes a new service and engine.
        mEngine.onVisibilityChanged(false);

        Host.picture(new File(mRoot, "Small/small.png"), Color.BLUE, 40, 40);
        showFully("Small");
        // Not scaled up, the 40x40 photo is centred at x 25-64 and y 60-99, so (25, 60) is its
        // corner and (24, 60) and (25, 59) lie just outside it.
        assertTrue(near(mSurface.bitmap.getPixel(25, 60), Color.BLUE));
        assertEquals(Color.BLACK, mSurface.bitmap.getPixel(24, 60));
        assertEquals(Color.BLACK, mSurface.bitmap.getPixel(25, 59));
        mEngine.onVisibilityChanged(false);

        // A 40x20 photo that the media store records as turned by 90 degrees stands 20x40.
        Robolectric.buildContentProvider(TurnedMedia.class).create(MediaStore.AUTHORITY);
        Host.picture(new File(mRoot, "Turned/wide.png"), Color.GREEN, 40, 20);
        showFully("Turned");
        // Turned to 20x40 and centred, the photo covers x 35-54 and y 60-99. (45, 95) lies only in
        // that span, and (60, 80) lies only in the unturned span of x 25-64 and y 70-89.
        assertTrue(near(mSurface.bitmap.getPixel(45, 95), Color.GREEN));
        assertEquals(Color.BLACK, mSurface.bitmap.getPixel(60, 80));
    }

    /** The device's media store, here with every photo recorded as turned by 90 degrees. */
    public static class TurnedMedia extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets one row whose single value is 90, whatever its uri or selection,
            // which fits a projection of one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {90});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The other operations are not needed here and change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void nothingIsShownWithoutStorageOrPictures() throws Exception {
        Host.picture(new File(mRoot, "Red/red.png"), Color.RED, 40, 40);
        // With storage removed, nothing is drawn over 3 s even though Red holds a picture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start("Red", 5000, 1000);
        Host.advance(3000);
        assertEquals(Color.BLACK, mSurface.center());
        mEngine.onVisibilityChanged(false);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A folder with no files also stays black.
        new File(mRoot, "Nothing").mkdirs();
        start("Nothing", 5000, 1000);
        Host.advance(3000);
        assertEquals(Color.BLACK, mSurface.center());
    }
}
