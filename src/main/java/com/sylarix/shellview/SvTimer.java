package com.sylarix.shellview;

/**
 * When the shell view shows again: the interval that the view's XML sets, and the time it was
 * last hidden, which leaving the view clears.
 */
public class SvTimer {

	/**
	 * Both fields are static: there is one interval and one hide time for the whole process,
	 * across activity instances.
	 */
	static float intervalTime;
	static long hideTime;

	public static void setIntervalTime(float intervalTime) {
		SvTimer.intervalTime = intervalTime;
	}

	public static void clearHideTime() {
		hideTime = 0;
	}
}
