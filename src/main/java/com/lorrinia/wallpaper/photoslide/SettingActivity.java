/*
 * Lets the user pick one image folder from external storage and two timings, then saves them to
 * the "wallpaper" preferences when the complete button is pressed. An AsyncTask lists top-level
 * folders that hold a jpg, jpeg or png at any depth, caching each folder's first image in static
 * maps that later screens reuse instead of rescanning. Tapping a folder with no image directly
 * inside pushes the current list and lists its cached subfolders, and Back pops it. Thumbnails
 * decode on a worker HandlerThread and are posted back to the list; the worker's handler exists
 * before any adapter, since adapters are only set after onCreate returns.
 */
package com.lorrinia.wallpaper.photoslide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Stack;

public class SettingActivity extends Activity implements View.OnClickListener {

	ListView mList;
	Handler mWorkHandler;
	/**
	 * Each entry is a list shown before a drill-down; Back pops it and refresh clears it.
	 */
	Stack<ArrayList<Pair<File, File>>> mBrowseRecord = new Stack<ArrayList<Pair<File, File>>>();
	Button mButton;
	private SeekBar mDurationBar;
	private SeekBar mIntervalBar;

	/**
	 * The one chosen folder, first read from preferences; null means nothing is checked.
	 */
	File mSelectedFile = null;
	/**
	 * Static, so it stays false for later screens in the same process once a scan has finished,
	 * and they reuse sFolders.
	 */
	static boolean sFirstTime = true;

	/**
	 * Maps a folder to the first image found in it or below it; filled only by scans made with
	 * createInfo true.
	 */
	static Hashtable<File, File> sFolders = new Hashtable<File, File>();
	/**
	 * Folders with an image directly inside; clicking one selects rather than drills down.
	 */
	static HashSet<File> sImmediateFolders = new HashSet<File>();
	HandlerThread mWorker = new HandlerThread("worker");
	/**
	 * Loaders posted but not yet finished, keyed by image, so onDestroy can drop the pending ones.
	 */
	Hashtable<File, ThumbLoader> mLoadTasks = new Hashtable<File, ThumbLoader>();

	class ImageFolderFetcher extends
			AsyncTask<File, Integer, ArrayList<Pair<File, File>>> {

		private ProgressDialog mDialog;
		/**
		 * True walks the tree and fills the static maps; false only looks folders up in sFolders,
		 * so unmapped folders are not listed.
		 */
		private boolean mCreateInfo;

		public ImageFolderFetcher(boolean createInfo) {
			super();
			mCreateInfo = createInfo;
		}

		@Override
		protected ArrayList<Pair<File, File>> doInBackground(File... params) {
			ArrayList<Pair<File, File>> result = new ArrayList<Pair<File, File>>();
			if (params != null) {
				int N = params.length;
				File parent, firstImage;
				for (int i = 0; i < N; i++) {
					parent = params[i];
					if (parent.isDirectory()) {
						if (mCreateInfo) {// first scanning
							if ((firstImage = getFirstImage(parent)) != null) {
								sFolders.put(parent, firstImage);
								result.add(Pair.create(parent, firstImage));
							}
						} else {// not first scanning
							if (sFolders.containsKey(parent)) {
								result.add(Pair.create(parent,
										sFolders.get(parent)));
							}
						}
					}
					// Uses i before it is counted, so with N=4 it shows 0, 25, 50, 75 and never
					// 100.
					publishProgress(Math.round(100f * i / N));
				}
			}
			return result;
		}

		/**
		 * Depth-first in listFiles order: the result is the first direct image or the first
		 * subfolder result, whichever is met first, and with createInfo it records every subfolder
		 * that has images.
		 */
		private File getFirstImage(File parent) {
			File firstImage = null;
			File[] children = parent.listFiles();
			if (children != null) {
				String extension;
				for (File child : children) {
					if (child.isFile()) {// if child is a plain file
						String filename = child.getName().toLowerCase();
						// With no dot, lastIndexOf gives -1, so begin is 0 and the whole name is
						// the extension; a trailing dot makes begin equal end and the file is
						// skipped. "A.JPG" lowercases to the extension "jpg".
						int begin = filename.lastIndexOf('.') + 1;
						int end = filename.length();
						if (begin < end) {
							extension = filename.substring(begin, end);
							if ((extension.startsWith("j") && (extension
									.equals("jpg") || extension.equals("jpeg")))
									|| extension.equals("png")) {
								// The containsKey test keeps only the folder's first direct image.
								if (mCreateInfo
										&& !sFolders.containsKey(parent)) {// this
									// is
									// this
									// folder's
									// first
									// image,
									// map
									// parent
									// &
									// image
									sImmediateFolders.add(parent);// a directory
									// has its
									// image
									// in it's
									// first
									// level

									sFolders.put(parent, child);// add this
									// folder to
									// local
									// memory for
									// later use
								}
								if (firstImage == null) {
									firstImage = child;
								}
							}
						}
					} else if (child.isDirectory()) {
						File firstChildImage = getFirstImage(child);
						if (firstChildImage != null) {
							// Stored so a later drill-down (createInfo false) can find this
							// subfolder.
							if (mCreateInfo && !sFolders.containsKey(child)) {
								sFolders.put(child, firstChildImage);// add this
								// folder to
								// local
								// memory
								// for later
								// use
							}
							if (firstImage == null) {// first image of this
								// folder is the first image
								// of it's first child folder
								firstImage = firstChildImage;
							}
						}
					}
				}
			}
			return firstImage;
		}

		@Override
		protected void onPostExecute(ArrayList<Pair<File, File>> result) {
			super.onPostExecute(result);
			// Set even when the screen is gone, as the static maps are already filled.
			sFirstTime = false;
			// mList is null once the screen is destroyed, with its dialog's window gone.
			if (mList == null) {
				return;
			}
			mDialog.dismiss();
			CheckAdapter ca = new CheckAdapter(result);
			mList.setAdapter(ca);
			mList.setOnItemClickListener(ca);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mDialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (mDialog != null) {
				mDialog.setMessage(getString(R.string.loading_message)
						+ values[0] + " %");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(SettingActivity.this,
					getString(R.string.loading_title), getString(R.string.loading_message) +"0 %",
					false);
			mDialog.setMax(100);
		}
	}

	class CheckAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

		private ArrayList<Pair<File, File>> mFolders;
		/**
		 * Per-adapter cache keyed by image file, emptied when the list detaches this adapter.
		 */
		private Hashtable<File, Bitmap> mThumbnails = new Hashtable<File, Bitmap>();

		@Override
		public int getCount() {
			return mFolders.size();
		}

		@Override
		public Object getItem(int position) {
			return mFolders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			CheckBox checkbox = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.folder_item,
						mList, false);
				checkbox = convertView.findViewById(R.id.checkbox);
			} else {
				checkbox = convertView.findViewById(R.id.checkbox);
			}
			TextView tv = convertView.findViewById(R.id.textview);
			Pair<File, File> pair = (Pair<File, File>) getItem(position);
			File parent = pair.first;
			tv.setText(parent.getName());
			// note: setChecked will make call back to checkChanged listener
			// make sure no listener is assigned to the checkbox
			checkbox.setOnCheckedChangeListener(null);
			// Only the row of mSelectedFile is checked; listeners are detached first so this does
			// not fire onCheckedChanged.
			checkbox.setChecked(parent.equals(mSelectedFile));
			checkbox.setOnCheckedChangeListener(this);
			ImageView iv = convertView.findViewById(R.id.thumbnail);
			// A recycled row would otherwise show another folder's thumbnail until the load
			// finishes.
			iv.setImageDrawable(null);// clear image in image view
			// cached image load from mThumbnail
			Bitmap bm = mThumbnails.get(pair.second);
			if (bm != null) {
				iv.setImageBitmap(bm);
			} else {
				// post a task to load
				scheduleThumbLoad(pair.second, mThumbnails);
			}
			return convertView;
		}

		public CheckAdapter(ArrayList<Pair<File, File>> result) {
			super();
			mFolders = result;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			File item = ((Pair<File, File>) getItem(position)).first;
			// item is leaf nor not
			if (!sImmediateFolders.contains(item)) {
				mBrowseRecord.push(mFolders);
				ImageFolderFetcher fetcher = new ImageFolderFetcher(false);
				fetcher.execute(item.listFiles());
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			mThumbnails.clear();
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// Rows are recycled, so the row's folder is looked up from the view at event time.
				int position = mList.getPositionForView(buttonView);
				File newFile = ((Pair<File, File>) mList
						.getItemAtPosition(position)).first;
				if (!newFile.equals(mSelectedFile)) {// previous choice is
					// replaced
					mSelectedFile = newFile;
					// Redraws so getView unchecks the row of the previous choice.
					notifyDataSetChanged();// previous choice need to change
					// its state to unchecked
				}
			} else {
				mSelectedFile = null;
			}
			// The button is enabled only while a folder is checked.
			mButton.setEnabled(isChecked);
		}
	}

	class ThumbLoader implements Runnable {

		private final Hashtable<File, Bitmap> mThumbnails;
		private File mFile;

		public ThumbLoader(Hashtable<File, Bitmap> thumbnails, File image) {
			mThumbnails = thumbnails;
			mFile = image;
		}

		@Override
		public void run() {
			// First pass reads only the size, so the sample size can be chosen before the pixels
			// are decoded.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(mFile.getAbsolutePath(), opt);
			int width_tmp = opt.outWidth, height_tmp = opt.outHeight;

			float thumb_size = 64;
			float required_scale_w = width_tmp / thumb_size, required_scale_h = height_tmp
					/ thumb_size;
			float required_scale = Math.max(required_scale_w,
					required_scale_h);

			if (required_scale < 1) {
				required_scale = 1;
			}

			// Rounds the scale up to a power of two. For 1000x600, scale is 15.625, log2 is about
			// 3.97, ceil gives 4, so 16 and about 62x37; images under 64 pixels get 1.
			opt.inSampleSize = (int) Math.pow(2, Math.ceil(Math
					.log(required_scale)
					/ Math.log(2)));

			opt.inJustDecodeBounds = false;

			Bitmap bmp = BitmapFactory.decodeFile(mFile.getAbsolutePath(), opt);
			// A failed decode is not cached and triggers no redraw.
			if (bmp != null) {
				mThumbnails.put(mFile, bmp);
			}

			// mList is null after onDestroy, so nothing is posted to a destroyed screen. It is read
			// once, as the UI thread may null it between a check and a use.
			ListView list = mList;
			if (list != null) {
				list.post(new ThumbPreparedNotifier(mFile, bmp != null));
			}
		}
	}

	class ThumbPreparedNotifier implements Runnable {

		private final File mFile;
		private boolean toNotify;

		public ThumbPreparedNotifier(File file, boolean toNotify) {
			mFile = file;
			this.toNotify = toNotify;
		}

		@Override
		public void run() {
			// Runs on the UI thread through post, the same thread that adds to mLoadTasks.
			finishThumbLoad(mFile);
			if (toNotify) {
				if (mList != null) {
					((CheckAdapter) mList.getAdapter()).notifyDataSetChanged();
				}
			}
		}
	}

	void scheduleThumbLoad(File image, Hashtable<File, Bitmap> thumbnails) {
		// An image already in the cache is not loaded again.
		if (!thumbnails.containsKey(image)) {
			ThumbLoader loader = new ThumbLoader(thumbnails, image);
			mLoadTasks.put(image, loader);
			mWorkHandler.post(loader);
		}
	}

	void finishThumbLoad(File image) {
		mLoadTasks.remove(image);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		SharedPreferences settings = getSharedPreferences("wallpaper",
				MODE_PRIVATE);
		// Defaults 15000 and 3000 map to progress 2 on each bar.
		long duration = settings
				.getLong("picture_duration", 15000L);
		long interval = settings.getLong("fade_interval", 3000L);

		String selectedFolder = settings.getString(
				"selected_path_1", null);
		if (selectedFolder != null) {
			mSelectedFile = new File(selectedFolder);
		}

		mList = findViewById(R.id.listview);
		mButton = findViewById(R.id.complete);
		mButton.setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		mDurationBar = findViewById(R.id.seek_duration);
		mDurationBar.setProgress(DurationUtil
				.getProgressFromDuration(duration));
		mIntervalBar = findViewById(R.id.seek_fade_interval);
		mIntervalBar.setProgress(IntervalUtil
				.getProgressFromInterval(interval));

		File extStorDir = Environment.getExternalStorageDirectory();
		ImageFolderFetcher fetcher = new ImageFolderFetcher(sFirstTime);
		fetcher.execute(extStorDir.listFiles());

		// The handler must exist before the fetcher's result sets an adapter, whose getView
		// schedules loads.
		mWorker.start();
		mWorkHandler = new Handler(mWorker.getLooper());
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;
		// Back restores the previous folder list while the stack has entries; otherwise the
		// default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mBrowseRecord.isEmpty()) {
			ArrayList<Pair<File, File>> result = mBrowseRecord.pop();
			CheckAdapter ca = new CheckAdapter(result);
			mList.setAdapter(ca);
			mList.setOnItemClickListener(ca);
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes loaders still queued; one already running ends on its own and checks mList
		// before posting.
		for (ThumbLoader task : mLoadTasks.values()) {
			mWorkHandler.removeCallbacks(task);
		}
		mWorker.quit();
		// Null tells fetchers, loaders and notifiers that the screen is gone.
		mList = null;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.complete) {
			SharedPreferences settings = getSharedPreferences("wallpaper",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// With nothing chosen, the previously saved path is kept.
			if (mSelectedFile != null) {
				editor.putString("selected_path_1", mSelectedFile
						.getAbsolutePath());
			}
			// Progress 2 on each bar gives 15000 ms duration and 3000 ms interval.
			long duration = DurationUtil.getDurationFromProgress(mDurationBar
					.getProgress());
			long interval = IntervalUtil.getIntervalFromProgress(mIntervalBar
					.getProgress());
			editor.putLong("picture_duration", duration);
			editor.putLong("fade_interval", interval);
			// commit writes synchronously, so the values are stored before finish.
			editor.commit();
			finish();
		} else if (id == R.id.refresh) {
			// Dropping the static maps and history makes the next scan rebuild them from the file
			// system.
			sFolders.clear();
			sImmediateFolders.clear();
			mBrowseRecord.clear();
			File extStorDir = Environment.getExternalStorageDirectory();
			ImageFolderFetcher fetcher = new ImageFolderFetcher(true);
			fetcher.execute(extStorDir.listFiles());
		}
	}
}
