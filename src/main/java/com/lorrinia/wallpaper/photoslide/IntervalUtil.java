package com.lorrinia.wallpaper.photoslide;

public class IntervalUtil {

	/**
	 * convert interval to seek bar progress
	 * 
	 * @param interval
	 *            interval in milliseconds
	 * @return progress to set to a seekbar
	 */
	public static int getProgressFromInterval(long interval) {
		// Progress 0 means 1 s and each step adds 1 s, so 3000 ms gives 2.
		return (int) ((interval - 1 * 1000) / (1 * 1000));
	}

	/**
	 * convert seekbar progress to interval
	 * 
	 * @param progress
	 *            progress from a seekbar
	 * @return interval in milliseconds
	 */
	public static long getIntervalFromProgress(int progress) {
		return progress * 1 * 1000 + 1 * 1000;
	}
}
