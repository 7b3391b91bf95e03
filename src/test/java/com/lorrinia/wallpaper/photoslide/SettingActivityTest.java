/*
 * Drives SettingActivity through Robolectric against a small storage tree. Alpha holds a 200x100
 * PNG, Beta holds a JPEG one level down in inner, and Empty holds only a text file. The helpers
 * find list rows by their shown name, tap them or tick their checkbox, and then wait with shown()
 * until the list has laid out every adapter row, because rows are reached only through the list's
 * child views. The tests cover the scan and its progress dialog, browsing into subfolders and
 * back, the single choice of folder, saving to the "wallpaper" preferences on Done, refresh, and
 * the static cache that outlives a screen.
 */
package com.lorrinia.wallpaper.photoslide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Root of the emulated external storage; every test folder sits directly under it.
     */
    private File mRoot;
    /**
     * The preferences file the screen reads and writes, so tests can seed it before opening the
     * screen and inspect it afterwards.
     */
    private SharedPreferences mPrefs;
    private SettingActivity mActivity;
    /**
     * The folder list. Browsing replaces its adapter, and tap() detects that change by identity.
     */
    private ListView mList;

    @Before
    public void setUp() throws IOException {
        // The screen's caches are static and outlive one test.
        SettingActivity.sFolders.clear();
        SettingActivity.sImmediateFolders.clear();
        // A finished scan clears this flag, and the later tests reset it to true so that the next
        // open scans storage again instead of using the cache.
        SettingActivity.sFirstTime = true;
        // Storage counts as mounted unless a test says otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mRoot = Environment.getExternalStorageDirectory();
        mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("wallpaper", Context.MODE_PRIVATE);
        // Empty holds no picture, so no expected list includes it. Alpha holds its picture
        // directly, while Beta holds one only through inner.
        Host.picture(new File(mRoot, "Alpha/a.png"), Color.RED, 200, 100);
        Host.picture(new File(mRoot, "Beta/inner/b.jpg"), Color.BLUE, 30, 30);
        Host.text(new File(mRoot, "Empty/notes.txt"));
    }

    private void open() throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // scan begins here.
        mActivity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        mList = mActivity.findViewById(R.id.listview);
        shown();
    }

    /** Waits until the list shows every row of its adapter, laid out. */
    private void shown() throws InterruptedException {
        // Right after an adapter change the list can be empty or stale. No pending layout, with
        // equal child and item counts, means every row has a view, which names() and row() rely
        // on. This holds only while all the rows fit on the screen.
        Host.idleUntil(() -> mList.getAdapter() != null && !mList.isLayoutRequested()
                && mList.getChildCount() == mList.getCount());
    }

    /** The names the list shows, in order. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the child views rather than the adapter, so only rows that have been laid out
        // count.
        for (int i = 0; i < mList.getChildCount(); i++) {
            names.add(((TextView) mList.getChildAt(i).findViewById(R.id.textview)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // An unknown name gives index -1, getChildAt returns null, and the caller's next call
        // throws.
        return mList.getChildAt(names().indexOf(name));
    }

    /** Taps a row; returns whether another list came up. */
    private boolean tap(String name) throws InterruptedException {
        Object before = mList.getAdapter();
        int position = names().indexOf(name);
        mList.performItemClick(mList.getChildAt(position), position, position);
        // Allows up to 40 tries, about 200 ms, for a new adapter. Tapping a folder with nothing to
        // browse never replaces the adapter, so in that case this simply runs out.
        Host.idle(() -> mList.getAdapter() != before, 40);
        shown();
        return mList.getAdapter() != before;
    }

    private void check(String name) throws InterruptedException {
        // Clicks the checkbox itself rather than the row, so no browsing happens.
        row(name).findViewById(R.id.checkbox).performClick();
        shown();
    }

    private boolean checked(String name) {
        return ((CheckBox) row(name).findViewById(R.id.checkbox)).isChecked();
    }

    private void back() {
        // Sends both the down and the up event of a single key press.
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static List<String> sorted(List<String> names) {
        // A null comparator sorts in natural String order and in place, so the order in which the
        // scan found the folders does not matter.
        names.sort(null);
        return names;
    }

    @Test
    public void openShowsSavedSettingsAndScansFoldersUnderProgress() throws Exception {
        // 30000 ms and 4000 ms are expected to show below as seek-bar progress 5 and 3.
        mPrefs.edit().putLong("picture_duration", 30000).putLong("fade_interval", 4000)
                .putString("selected_path_1", new File(mRoot, "Alpha").getPath()).commit();
        List<Runnable> scans = new ArrayList<>();
        // Scan tasks are queued here instead of running, so the progress dialog can be seen before
        // any work is done.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        mActivity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Scanning folders: 0 %", shadowOf(dialog).getMessage().toString());

        // Runs the queued scans on the test thread. What they post back reaches the screen as
        // idleUntil drives the main looper.
        scans.forEach(Runnable::run);
        mList = mActivity.findViewById(R.id.listview);
        Host.idleUntil(() -> mList.getChildCount() == 2
                && ((ImageView) row("Alpha").findViewById(R.id.thumbnail)).getDrawable() != null);
        assertFalse(dialog.isShowing());
        // The dialog has closed with its message left at 67 % rather than 100 %. Three top folders
        // are scanned, Empty among them.
        assertEquals("Scanning folders: 67 %", shadowOf(dialog).getMessage().toString());
        assertEquals(Arrays.asList("Alpha", "Beta"), sorted(names()));
        assertTrue(checked("Alpha"));
        assertFalse(checked("Beta"));
        // Progress 5 stands for 30000 ms, and 3 stands for 4000 ms.
        assertEquals(5, ((SeekBar) mActivity.findViewById(R.id.seek_duration)).getProgress());
        assertEquals(3, ((SeekBar) mActivity.findViewById(R.id.seek_fade_interval)).getProgress());
        // 200x100 is sampled by 4, so no side is over 64 px.
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) row("Alpha").findViewById(R.id.thumbnail)).getDrawable();
        // 200 / 4 = 50 and 100 / 4 = 25.
        assertEquals(50, thumb.getBitmap().getWidth());
        assertEquals(25, thumb.getBitmap().getHeight());
    }

    @Test
    public void closingTheScreenDuringTheScanLeavesItAlone() throws Exception {
        List<Runnable> scans = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        // The activity goes all the way to destroy before any queued scan runs.
        Robolectric.buildActivity(SettingActivity.class).setup().pause().stop().destroy();
        scans.forEach(Runnable::run);
        // Delivers whatever the scans posted back to a screen that is already gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingActivity.sFirstTime); // the finished scan still fills the cache
    }

    @Test
    public void browseListsSubfoldersAndBackReturns() throws Exception {
        open();
        assertFalse(tap("Alpha")); // holds pictures directly: nothing to browse
        assertTrue(tap("Beta"));
        // Beta's only entry is inner, the subfolder that holds its picture.
        assertEquals(Arrays.asList("inner"), names());
        back();
        shown();
        assertEquals(Arrays.asList("Alpha", "Beta"), sorted(names()));
        // The first back returns to the top list instead of closing the screen.
        assertFalse(mActivity.isFinishing());
        back();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void checkingOneFolderUnchecksTheOtherAndUncheckingDisablesDone() throws Exception {
        open();
        View done = mActivity.findViewById(R.id.complete);
        check("Alpha");
        // Checking Beta after Alpha leaves only Beta checked.
        check("Beta");
        assertTrue(checked("Beta"));
        assertFalse(checked("Alpha"));
        // Done is enabled while a folder is checked; unchecking the only checked folder turns it
        // off.
        assertTrue(done.isEnabled());
        check("Beta");
        assertFalse(checked("Beta"));
        assertFalse(done.isEnabled());
    }

    @Test
    public void doneSavesFolderAndBarsAndCloses() throws Exception {
        open();
        check("Beta");
        ((SeekBar) mActivity.findViewById(R.id.seek_duration)).setProgress(7);
        ((SeekBar) mActivity.findViewById(R.id.seek_fade_interval)).setProgress(0);
        mActivity.findViewById(R.id.complete).performClick();
        assertEquals(new File(mRoot, "Beta").getAbsolutePath(), mPrefs.getString("selected_path_1", null));
        // Progress 7 saves 40000 ms, and progress 0 saves 1000 ms.
        assertEquals(40000, mPrefs.getLong("picture_duration", 0));
        assertEquals(1000, mPrefs.getLong("fade_interval", 0));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void doneWithNothingCheckedKeepsTheSavedFolder() throws Exception {
        open();
        mActivity.findViewById(R.id.complete).performClick();
        // With nothing checked, Done writes no path, yet it still saves the bar values, here the
        // defaults.
        assertNull(mPrefs.getString("selected_path_1", null));
        assertEquals(15000, mPrefs.getLong("picture_duration", 0)); // the defaults
        assertEquals(3000, mPrefs.getLong("fade_interval", 0));

        // A folder that does not exist on storage. Done with nothing checked must leave it as it
        // is.
        mPrefs.edit().putString("selected_path_1", "/gone").commit();
        open();
        mActivity.findViewById(R.id.complete).performClick();
        assertEquals("/gone", mPrefs.getString("selected_path_1", null));
    }

    @Test
    public void refreshRescansAndForgetsTheBrowseHistory() throws Exception {
        open();
        tap("Beta");
        // Gamma is written after the first scan, so only a rescan can list it.
        Host.picture(new File(mRoot, "Gamma/g.png"), Color.GREEN, 10, 10);
        mActivity.findViewById(R.id.refresh).performClick();
        // Refresh goes back to the top level, which now has three rows.
        Host.idleUntil(() -> mList.getChildCount() == 3);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), sorted(names()));
        back();
        // The browse history is gone: one back closes the screen, even though the test had gone
        // into Beta.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void reopeningListsFromTheCacheWithoutScanning() throws Exception {
        open();
        // Finishing the screen leaves the static caches filled.
        mActivity.finish();
        // Gamma is written only now, so its absence below shows that the second screen listed from
        // the cached scan.
        Host.picture(new File(mRoot, "Gamma/g.png"), Color.GREEN, 10, 10);
        open();
        assertEquals(Arrays.asList("Alpha", "Beta"), sorted(names()));
        tap("Beta");
        // The subfolder listing also comes from the cache.
        assertEquals(Arrays.asList("inner"), names());
    }

    @Test
    public void onlyJpgJpegAndPngNamesCount() throws Exception {
        Host.picture(new File(mRoot, "jpgs/a.jpg"), Color.RED, 10, 10);
        Host.picture(new File(mRoot, "upper/B.JPEG"), Color.RED, 10, 10);
        Host.picture(new File(mRoot, "trailing/c."), Color.RED, 10, 10);
        Host.picture(new File(mRoot, "other/d.gif"), Color.RED, 10, 10);
        Host.text(new File(mRoot, "nodot/readme"));
        open();
        // upper is listed through ".JPEG", so the extension match ignores case. trailing ("c."),
        // other (".gif") and nodot are left out, although trailing and other hold real pictures.
        assertEquals(Arrays.asList("Alpha", "Beta", "jpgs", "upper"), sorted(names()));
    }

    @Test
    public void noFoldersOrNoStorageListsNothing() throws Exception {
        File empty = new File(mRoot.getParentFile(), "empty-storage");
        empty.mkdirs();
        // A storage root with no folders gives no rows.
        ShadowEnvironment.setExternalStorageDirectory(empty.toPath());
        open();
        assertEquals(0, mList.getCount());

        // A root that does not exist. sFirstTime is reset so that this open scans again instead of
        // reusing the empty cache.
        ShadowEnvironment.setExternalStorageDirectory(new File(empty, "missing").toPath());
        SettingActivity.sFirstTime = true;
        open();
        assertEquals(0, mList.getCount());
    }
}
