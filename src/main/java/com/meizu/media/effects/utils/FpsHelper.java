/*
 * Estimates frame rate by counting getFPS calls in static shared state and returning the count
 * from the last completed one-second window.
 */
package com.meizu.media.effects.utils;

public class FpsHelper {

	private static int mFps = 0;
	private static int mLastFps = 0;
	private static long mTempFpsTime = 0;
	
	public static int getFPS() {
		long currentTime;
		
		mFps++;
        currentTime = System.currentTimeMillis();
        // The first call after reset sees mTempFpsTime 0, so it rolls over at once and returns 1.
        if (currentTime - mTempFpsTime >= 1000) {
        	mLastFps = mFps;
        	mTempFpsTime = currentTime;
        	mFps = 0;
        }
        return mLastFps;
	}
	
	public static void printFps() {
	}
	
	public static void reset() {
		mFps = 0;
		mLastFps = 0;
		mTempFpsTime = 0;
	}
}
