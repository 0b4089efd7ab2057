/*
 * Static helpers for UTF-8 decoding, quiet closing, building JPEG paths under a camera folder in a
 * changeable work directory, and picking the camera size whose height is nearest a target,
 * preferring sizes within 0.1 of the target aspect ratio.
 */
package com.meizu.media.effects.utils;

import android.hardware.Camera;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Utils {
    
	private static final String CAMERA_FOLDER = "camera";
	private static String sWorkDirectory = "/sdcard";

	public static String byteToString(byte[] source){
		// Stays null if decoding throws, including when source is null.
		String result = null;
		try{
        	result = new String(source, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
	}
	
	/**
	 * A null argument is a no-op; any Throwable from close is logged, not rethrown.
	 */
	public static void closeSilently(Closeable c) {
        try {
            if (c == null) return;
            c.close();
        } catch (Throwable t) {
            Log.w("Utils", "close fail", t);
        }
    }
	
	public static String getDstPath() {
		return sWorkDirectory + "/" + CAMERA_FOLDER + "/" + "dst.jpg";
	}
	
	private static Date currentData = new Date();
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyyMMdd_HHmmss");
	/**
	 * Reuses one Date and one formatter. Names have one-second resolution, so two calls within the
	 * same second return the same path.
	 */
	public static String getNewPicturePath() {
		currentData.setTime(System.currentTimeMillis());
		return sWorkDirectory + "/" + CAMERA_FOLDER + "/IMG_"
				+ formatter.format(currentData) + ".jpg";
	}
	
	public static String getPath(String fileName){
		return sWorkDirectory + "/" + CAMERA_FOLDER + "/" + fileName + ".jpg";
	}
	
	public static String getSrcPath() {
		return sWorkDirectory + "/" + CAMERA_FOLDER + "/" + "src.jpg";
	}
	
	/**
	 * A null or empty list returns null. Ties on height distance keep the earlier size because the
	 * comparison is strict. Example: w=1440, h=1080 gives a target of 1.333; 1920x1080 (1.778) is
	 * skipped, 1280x960 is 120 off, and 1440x1080 is 0 off and wins.
	 */
	public static Camera.Size getOptimalPreviewSize(List sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Object size : sizes) {
            Camera.Size s = (Camera.Size) size;
            double ratio = (double) s.width / s.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(s.height - targetHeight) < minDiff) {
                optimalSize = s;
                minDiff = Math.abs(s.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Object size : sizes) {
                Camera.Size s = (Camera.Size) size;
                if (Math.abs(s.height - targetHeight) < minDiff) {
                    optimalSize = s;
                    minDiff = Math.abs(s.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }
	
	public static void initWorkDir() {
        File folder = new File(sWorkDirectory,CAMERA_FOLDER);
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdirs();
        }
    }
	
	/**
	 * The folder is created only when the path actually changes; initWorkDir covers the default
	 * directory.
	 */
	public static void setWorkDir(String sdcardpath) {
		if (!sWorkDirectory.equals(sdcardpath)) {
			sWorkDirectory = sdcardpath;
			File folder = new File(sWorkDirectory, CAMERA_FOLDER);
			if (!folder.exists() || !folder.isDirectory()) {
				folder.mkdirs();
			}
		}
	}
	
}
