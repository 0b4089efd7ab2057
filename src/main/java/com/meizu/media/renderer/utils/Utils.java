/*
 * Static helpers for a camera app. They choose a preview size that fits a target aspect and
 * height, build JPEG paths under a camera folder in a shared work directory, close streams without
 * throwing, and decode bytes as UTF-8. All path helpers read the same static directory, so
 * setWorkDir affects every later path.
 */
package com.meizu.media.renderer.utils;

import android.hardware.Camera;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Utils {
	
	private static final String CAMERA_FOLDER = "camera";
	/**
	 * Base directory for all generated paths; changed through setWorkDir.
	 */
	private static String sWorkDirectory = "/sdcard";
	
    private static Date currentData = new Date(); 
    private static  final SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMdd_HHmmss");
    
    /**
     * Picks the size whose height is nearest h in up to three passes: aspect within 0.1 of w/h,
     * then within 0.17, then any aspect. Ties keep the earlier size because the test is strict.
     * Example: w=1920, h=1080 gives a target of about 1.78; 1280x720 passes with diff 360, but
     * 1920x1080 wins with diff 0, while 1440x1080 (1.33) is skipped in the first two passes. A
     * null list returns null, and an empty list returns null after all three passes.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        final double ASPECT_TOLERANCE_EX = 0.17;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;
        Camera.Size optimalSize = null;//记录最佳PREVIEW SIZE
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;
        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;//规定的比例关系,如果不适合则continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {//推测分辨率等级
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        
        if(optimalSize == null){///如果找不到当前设备合适的PREVIEWSIZE，扩大长宽比例申请发范围
        	 minDiff = Double.MAX_VALUE;
        	 for (Camera.Size size : sizes) {
                 double ratio = (double) size.width / size.height;
                 if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE_EX) continue;
                 if (Math.abs(size.height - targetHeight) < minDiff) {
                     optimalSize = size;
                     minDiff = Math.abs(size.height - targetHeight);
                 }
             }
        }
        
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
        	 minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {//选出离设定分辨率最近的
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
	
	/**
	 * Only a changed path updates the directory and creates its camera subfolder; passing the
	 * current path does nothing.
	 */
	public static void setWorkDir(String path) {
		if (!sWorkDirectory.equals(path)) {
			sWorkDirectory = path;
			File cameraDir = new File(sWorkDirectory, CAMERA_FOLDER);
			if (!cameraDir.exists() || !cameraDir.isDirectory()) {
				cameraDir.mkdirs();
			}
		}

	}

	public static void initWorkDir() {
		File cameraDir = new File(sWorkDirectory, CAMERA_FOLDER);
		if (!cameraDir.exists() || !cameraDir.isDirectory()) {
			cameraDir.mkdirs();
		}
	}

	public static String getPath(String substring) {
		return sWorkDirectory + "/" + CAMERA_FOLDER + "/" + substring + ".jpg";
	}
	
	/**
	 * Reuses one shared Date for the timestamp, so two calls within the same second return the
	 * same path.
	 */
	public static String getNewPicturePath() {
		currentData.setTime(System.currentTimeMillis());
		 return sWorkDirectory + "/" + CAMERA_FOLDER + "/" +"IMG_"+ formatter.format(currentData) + ".jpg";
	}

	public static String getSrcPath() {
		return sWorkDirectory + "/" + CAMERA_FOLDER + "/" + "src" + ".jpg";
	}

	public static String getDstPath() {
		return sWorkDirectory + "/" + CAMERA_FOLDER + "/" + "dst" + ".jpg";
	}
	
	  /**
     * Close a closable object without any complain; failures are only logged.
     */
    public static void closeSilently(Closeable c) {
        // A null argument is ignored; any failure from close, even an Error, is logged and not
        // rethrown.
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            Log.w("Utils", "close fail", t);
        }
    }
    
    /**
     * Decodes as UTF-8; any exception, including the one from a null array, is printed and null is
     * returned.
     */
    public static String byteToString(byte [] data){
        String str = null;
        try {
            str = new String(data,"utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        } 
       return str;
    }

}
