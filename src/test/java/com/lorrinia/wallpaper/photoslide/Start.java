/*
 * Copies the pictures in first, because both the settings scan and the slideshow read them from
 * external storage. The wallpaper service and its settings activity are found through the
 * WallpaperService intent and the service's WallpaperInfo, never by class name, so the run follows
 * whatever the manifest declares. When a folder is chosen, Done saves it before the service is
 * created, so the wallpaper starts with that folder. Apart from a wait timing out, nothing is
 * asserted; progress goes to standard output, and the results go to PNG files.
 */
package com.lorrinia.wallpaper.photoslide;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: does the host's part, as Android would, and no more. Copies -Dpictures=DIR onto
 * external storage, finds the wallpaper as the picker does, opens its settings screen and saves
 * it as a PNG (with -Dfolder=NAME it then checks that folder and taps Done), then binds the
 * wallpaper to a phone-sized surface, runs the slideshow and saves frames under target/start.
 * Run: mvn -q test -Dtest=Start -Dpictures=DIR [-Dfolder=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The default relative path "pictures" is resolved against the working directory.
        Path pictures = Paths.get(System.getProperty("pictures", "pictures"));
        try (Stream<Path> files = Files.walk(pictures)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Maps each walked path to the same relative place under storage. The walk starts
                // with the pictures folder itself, which maps onto the storage root.
                Path target = root.toPath().resolve(pictures.relativize(file).toString());
                // Files.walk visits a folder before its contents, so each directory exists before
                // any file is copied into it.
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // Storage is marked as mounted only after the copy is complete.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File out = new File("target/start");
        out.mkdirs();

        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo service = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        // WallpaperInfo reads the service's wallpaper meta-data, which is where the settings
        // activity's name comes from.
        WallpaperInfo info = new WallpaperInfo(context, service);

        Intent settings = new Intent().setClassName(info.getPackageName(), info.getSettingsActivity());
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.getSettingsActivity()).asSubclass(Activity.class), settings).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        Host.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getCount());
        // Thumbnails appear after the rows do. This waits up to 400 tries, about 2 s, but the
        // screenshot is taken either way.
        Host.idle(() -> thumbnailsShown(list), 400);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole window, decor included, into a bitmap the size of the screen.
        screen.draw(new Canvas(shot));
        System.out.println("Settings screen: " + save(shot, new File(out, "settings.png")));

        String folder = System.getProperty("folder");
        // A null folder skips the loop. A matching row has its checkbox clicked and then Done,
        // which closes the screen.
        for (int i = 0; folder != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (folder.equals(((TextView) row.findViewById(R.id.textview)).getText().toString())) {
                row.findViewById(R.id.checkbox).performClick();
                activity.findViewById(R.id.complete).performClick();
                System.out.println("Chose " + folder);
            }
        }

        // The service class comes from the resolved entry, so it is the same service the picker
        // found.
        WallpaperService wallpaper = Robolectric.setupService(
                Class.forName(service.serviceInfo.name).asSubclass(WallpaperService.class));
        WallpaperService.Engine engine = wallpaper.onCreateEngine();
        Host.Surface surface = Host.Surface.attach(engine, 360, 640);
        engine.onVisibilityChanged(true);
        // Twenty steps of one second each, saved as frame-01.png through frame-20.png.
        for (int second = 1; second <= 20; second++) {
            Host.advance(1000);
            save(surface.bitmap, new File(out, String.format("frame-%02d.png", second)));
        }
        System.out.println("Wallpaper frames, one a second: " + out.getAbsolutePath() + "/frame-*.png");
    }

    private static boolean thumbnailsShown(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row whose thumbnail has no drawable yet means loading is not finished.
            if (((ImageView) list.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static String save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG keeps the frame without loss; the quality value has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file.getAbsolutePath();
    }
}
