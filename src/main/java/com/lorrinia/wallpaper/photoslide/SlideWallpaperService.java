/*
 * Runs a live wallpaper that cross-fades through randomly picked JPEG and PNG photos found under a
 * folder stored in shared preferences. When the engine becomes visible it reads the timings and
 * folder. A background scan then posts each image file back through the handler, so the file list
 * is changed from callbacks and not from the scan's worker thread. checkToStart either decodes a
 * random file in the background or promotes a decoded bitmap to the current photo. draw repaints
 * every 40 ms while visible, fading the old photo out under the new one, and storage broadcasts
 * drop everything on eject or unmount and rescan on mount.
 */
package com.lorrinia.wallpaper.photoslide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

public class SlideWallpaperService extends WallpaperService {
    /**
     * Created with the service, so posted runnables run on that thread; it carries file adds from
     * the scan and the 40 ms redraw loop.
     */
    final Handler mHandler = new Handler();

    @Override
    public Engine onCreateEngine() {
        return new SlideEngine();
    }

    class SlideEngine extends Engine {
        /**
         * Milliseconds that each photo's lifetime spans, fades included; checkPhotos replaces this
         * and FADE_INTERVAL from preferences whenever the engine becomes visible or storage
         * mounts.
         */
        long PICTURE_DURATION = 15000;
        long FADE_INTERVAL = 3000;

        private final Paint mPaint = new Paint();
        /**
         * Posted by draw so that draw calls itself again; removed whenever the engine hides, loses
         * its surface or is destroyed.
         */
        Runnable drawTask = new Runnable() {
            public void run() {
                draw();
            }
        };
        private boolean isVisible;
        /**
         * Folder the current file list came from; null makes checkPhotos rescan even if the
         * preference is unchanged.
         */
        String mSelectedPath = null;
        ArrayList<File> mImageFiles = new ArrayList<File>();
        Random mPhotoChooser = new Random();
        int mWidth = 0;
        int mHeight = 0;
        /**
         * Decoded bitmaps waiting to become mCurrentPlaying, oldest first.
         */
        LinkedList<Bitmap> mBitmapQueue = new LinkedList<Bitmap>();
        /**
         * Photo that is fading in or showing; mFadingPhoto is the one it replaced, still fading
         * out underneath it.
         */
        private PlayingPhoto mCurrentPlaying;
        private PlayingPhoto mFadingPhoto;
        /**
         * Decodes started but not yet delivered; a non-empty list stops checkToStart from starting
         * another.
         */
        ArrayList<PhotoPrepareTask> mInDutyTasks = new ArrayList<PhotoPrepareTask>();
        private FilesPrepareTask mFileTask;
        private long mStartTime;

        SlideEngine() {

        }

        private MediaStateReceiver mReceiver;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            mPaint.setAntiAlias(true);
            mStartTime = SystemClock.elapsedRealtime();
            // Media broadcasts carry the storage's file: URI as data, so the filter needs that
            // scheme to match them.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addDataScheme("file");
            mReceiver = new MediaStateReceiver();
            registerReceiver(mReceiver, filter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(drawTask);
            mInDutyTasks.clear();
            mBitmapQueue.clear();
            unregisterReceiver(mReceiver);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // The surface size drives both centering in PlayingPhoto.draw and the decode sample
            // size.
            mWidth = width;
            mHeight = height;
            draw();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            isVisible = false;
            mHandler.removeCallbacks(drawTask);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            isVisible = visible;
            if (visible) {
                String state = Environment.getExternalStorageState();
                // Without readable storage nothing is loaded, but draw still runs to restart the
                // frame loop.
                if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    checkPhotos();
                }
                draw();
            } else {
                mHandler.removeCallbacks(drawTask);
            }
        }

        /**
         * Advances the pipeline by one step. With nothing decoded and nothing decoding it starts a
         * decode; with a bitmap queued and no current photo it promotes the oldest one, which draw
         * starts timing on its next frame. Called after each file add, each finished decode, each
         * handoff and each visible check.
         */
        private void checkToStart() {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                if (mBitmapQueue.isEmpty() && mInDutyTasks.isEmpty()) {
                    prepareNextBitmap();
                } else if (!mBitmapQueue.isEmpty()) {
                    if (mCurrentPlaying == null) {
                        mCurrentPlaying = new PlayingPhoto();
                        mCurrentPlaying.bitmap = mBitmapQueue.removeFirst();
                    }
                }
            }
        }

        /**
         * Drops queued bitmaps and the record of running decodes, and recycles both shown bitmaps,
         * so draw paints only black until storage returns.
         */
        void checkToStop() {
            mInDutyTasks.clear();
            mBitmapQueue.clear();
            if (mFileTask != null) {
                mFileTask.cancel(true);
            }
            // Storage may come back with other files, so the folder is scanned again then.
            mSelectedPath = null;
            if (mCurrentPlaying != null) {
                mCurrentPlaying.bitmap.recycle();
                mCurrentPlaying = null;
            }
            if (mFadingPhoto != null) {
                mFadingPhoto.bitmap.recycle();
                mFadingPhoto = null;
            }
        }

        /**
         * Picks a file uniformly at random, so repeats are possible; does nothing until the scan
         * has found at least one file.
         */
        protected void prepareNextBitmap() {
            if (!mImageFiles.isEmpty()) {
                int index = mPhotoChooser.nextInt(mImageFiles.size());
                File imageFile = mImageFiles.get(index);
                new PhotoPrepareTask().execute(imageFile);
            }
        }

        /**
         * Runs on the handler so the list grows on the same thread that reads it; the first file
         * added starts the first decode through checkToStart.
         */
        class PhotoAdder implements Runnable {
            private File mFile;

            public PhotoAdder(File imageFile) {
                mFile = imageFile;
            }

            public void run() {
                mImageFiles.add(mFile);
                checkToStart();
            }

        }

        private void checkPhotos() {
            // Re-read on each call, so changes to timings or folder take effect the next time the
            // wallpaper is shown or storage mounts.
            SharedPreferences pref = SlideWallpaperService.this.getSharedPreferences("wallpaper", MODE_PRIVATE);
            PICTURE_DURATION = pref.getLong("picture_duration", 15 * 1000);
            FADE_INTERVAL = pref.getLong("fade_interval", 3 * 1000);
            String path = pref.getString("selected_path_1", null);
            if (path != null) {

                // A new folder discards the current photo and file list and restarts the scan; an
                // unchanged one just resumes the pipeline.
                if (!path.equals(mSelectedPath)) {
                    if (mCurrentPlaying != null) {
                        mCurrentPlaying.bitmap.recycle();
                        mCurrentPlaying = null;
                    }
                    mImageFiles.clear();
                    mSelectedPath = path;
                    if (mFileTask != null) {
                        mFileTask.cancel(true);
                    }
                    mFileTask = new FilesPrepareTask();
                    mFileTask.execute(new File(mSelectedPath));
                } else {
                    checkToStart();
                }
            }
        }

        /**
         * One photo's timeline: draw sets startTime on its first frame, and expectedStopTime is
         * startTime plus PICTURE_DURATION.
         */
        class PlayingPhoto {
            Bitmap bitmap;
            long startTime = -1;
            long expectedStopTime = -1;
            AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

            public void draw(Canvas c, long upTimeMillis) {
                float time = upTimeMillis - startTime;
                float alpha = 1f;
                // Fades in over the first FADE_INTERVAL and out over the last one; with defaults,
                // 1500 ms in gives 1500 / 3000 = 0.5, which the interpolator maps to 0.5, so alpha
                // is 127.
                if (time < FADE_INTERVAL) {
                    time = time / FADE_INTERVAL;
                    alpha = interpolator.getInterpolation(time);
                } else if (time > PICTURE_DURATION - FADE_INTERVAL) {
                    time = PICTURE_DURATION - time;
                    // Past the stop time the remainder goes negative and is held at zero, which is
                    // fully transparent.
                    if (time < 0) {
                        time = 0;
                    }
                    time = time / FADE_INTERVAL;
                    alpha = interpolator.getInterpolation(time);
                }
                alpha = alpha * 255f;
                mPaint.setAlpha((int) alpha);

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Centered without scaling; a bitmap larger than the surface gets negative offsets
                // and is cropped equally on both sides, so a bitmap 4000 wide on a 1080-wide
                // surface gives left = -1460.
                int left = (mWidth - width) / 2;
                int top = (mHeight - height) / 2;
                c.drawBitmap(bitmap, left, top, mPaint);
            }

        }

        /**
         * Paints one frame and schedules the next. The fading photo is drawn first so the current
         * one blends over it, and it is recycled once past its stop time.
         */
        void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    c.drawColor(Color.BLACK);
                    long uptimeMillis = SystemClock.uptimeMillis();
                    if (mFadingPhoto != null) {
                        mFadingPhoto.draw(c, uptimeMillis);
                        if (mFadingPhoto.expectedStopTime < uptimeMillis) {
                            mFadingPhoto.bitmap.recycle();
                            mFadingPhoto = null;

                        }
                    }
                    if (mCurrentPlaying != null) {
                        // First frame of a newly promoted photo: its clock starts now and the next
                        // photo's decode begins, leaving the whole display time to decode it.
                        if (mCurrentPlaying.startTime == -1) {
                            mCurrentPlaying.startTime = uptimeMillis;
                            mCurrentPlaying.expectedStopTime = mCurrentPlaying.startTime + PICTURE_DURATION;
                            prepareNextBitmap();
                        }
                        mCurrentPlaying.draw(c, uptimeMillis);
                        // Handoff happens halfway through the fade-out, at 13500 ms with defaults.
                        // The old photo keeps fading for 1500 ms, while checkToStart promotes the
                        // next queued bitmap, if any, to fade in over it.
                        if ((mCurrentPlaying.expectedStopTime - FADE_INTERVAL / 2) < uptimeMillis) {
                            mFadingPhoto = mCurrentPlaying;
                            mCurrentPlaying = null;
                            checkToStart();
                        }
                    }
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
            // Removing first keeps a single pending frame even though lifecycle callbacks also
            // call draw; 1000 / 25 is 40 ms, about 25 frames a second.
            mHandler.removeCallbacks(drawTask);
            if (isVisible) {
                mHandler.postDelayed(drawTask, 1000 / 25);
            }
        }

        class PhotoPrepareTask extends AsyncTask<File, Void, Bitmap> {
            /**
             * Registering in the constructor marks the decode as pending from the moment
             * prepareNextBitmap creates it, before it runs.
             */
            public PhotoPrepareTask() {
                mInDutyTasks.add(this);
            }

            @Override
            protected Bitmap doInBackground(File... params) {
                File file = params[0];
                int orientation = 0;

                // Looks up the media store's rotation for this exact path; a file not indexed
                // there keeps orientation 0.
                Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, MediaStore.Images.ImageColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                        orientation = cursor.getInt(columnIndex);
                    }
                    cursor.close();
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                // A photo stored turned by 90 or 270 degrees stands with its sides swapped.
                int width = orientation % 180 == 0 ? opts.outWidth : opts.outHeight;
                int height = orientation % 180 == 0 ? opts.outHeight : opts.outWidth;

                // The smaller ratio is used so the decoded image still covers the screen on both
                // axes. A 4000x3000 file on a 1080x1920 surface gives min(3.70, 1.56) = 1.56, a
                // sample of 1, and the whole 4000x3000 bitmap.
                float scaleW = (float) width / mWidth;
                float scaleH = (float) height / mHeight;
                float scale = Math.min(scaleW, scaleH);
                if (scale < 1) {
                    scale = 1;
                }

                // Largest power-of-two sample size that keeps the image at least screen-sized
                double exp = Math.floor(Math.log(scale) / Math.log(2));
                // A scale of 3.0 gives floor(log2 3) = 1 and a sample of 2; any scale below 2
                // gives 1.
                int sample = (int) Math.pow(2, exp);
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = sample;
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                // The media store's orientation turns the photo upright.
                if (bitmap != null && orientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    // Rotation yields a new bitmap whose sides are swapped as computed above for
                    // 90 and 270 degrees.
                    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A failed decode adds nothing, so checkToStart finds the queue empty and, if no
                // other decode is pending, tries another random file.
                mInDutyTasks.remove(this);
                if (result != null) {
                    mBitmapQueue.addLast(result);
                }
                checkToStart();
            }

        }

        class FilesPrepareTask extends AsyncTask<File, Void, Void> {
            @Override
            protected Void doInBackground(File... params) {
                File folder = params[0];
                checkImages(folder);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mFileTask = null;
            }

            /**
             * Walks the tree depth first; folders that cannot be listed give null and are skipped.
             */
            private void checkImages(File folder) {
                File[] files = folder.listFiles();
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    // cancel(true) marks the task cancelled. Checking here stops every level of the
                    // recursive scan early.
                    if (isCancelled()) {
                        break;
                    }
                    if (file.isFile()) {
                        String fileName = file.getName().toLowerCase();
                        // With no dot, extStart is 0 and the whole name is tested; a name ending
                        // in a dot has nothing after it and is skipped. Upper-case extensions
                        // match because of the toLowerCase above.
                        int extStart = fileName.lastIndexOf('.') + 1;
                        int length = fileName.length();

                        if (extStart < length) {
                            String ext = fileName.substring(extStart, length);
                            if (ext.startsWith("j") && (ext.equals("jpg") || ext.equals("jpeg")) || ext.equals("png")) {
                                // Posted instead of added here, because this runs on the task's
                                // worker thread.
                                mHandler.post(new PhotoAdder(file));
                            }
                        }
                    } else if (file.isDirectory()) {
                        checkImages(file);
                    }
                }
            }
        }

        class MediaStateReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("debug", "receive");
                if (intent == null)
                    return;

                String action = intent.getAction();
                if (action == null)
                    return;

                // Eject or unmount empties everything; mount re-reads preferences and, with
                // mSelectedPath cleared by checkToStop, rescans the folder.
                if (action.equals(Intent.ACTION_MEDIA_EJECT) 
			|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    checkToStop();
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    checkPhotos();
                }
                Log.e("debug", "action : " + action);
            }

        }
    }
}
