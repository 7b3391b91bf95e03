package com.lorrinia.wallpaper.photoslide;

public class DurationUtil {

	/**
	 * convert duration to seek bar progress
	 * 
	 * @param duration
	 *            duration in milliseconds
	 * @return progress to set to a seekbar
	 */
	public static int getProgressFromDuration(long duration) {
		// Progress 0 means 5 s and each step adds 5 s, so 15000 ms gives 2.
		return (int) ((duration - 5 * 1000) / (5 * 1000));
	}

	/**
	 * convert seekbar progress to duration
	 * 
	 * @param progress
	 *            progress from a seekbar
	 * @return duration in milliseconds
	 */
	public static long getDurationFromProgress(int progress) {
		return progress * 5 * 1000 + 5 * 1000;
	}
}
