/*
 * Wraps a native photo-rendering object identified by a long handle that is created from a filter
 * directory. Setters for filter type, quality, mode and beauty strengths, and the stream-to-stream
 * process call, each forward to native code only while the handle is valid. After release, or if
 * creation returned 0, every call is a no-op. Both native libraries load when the class
 * initializes.
 */
package com.meizu.media.effects.features;

import java.io.InputStream;
import java.io.OutputStream;

public class PhotoProcess {
	
    public static final int PHOTO_PROCESS_MODE_FILTER = 1;
    public static final int PHOTO_PROCESS_MODE_FACE_BEAUTY = 2;
    private static final int HANDLE_INVALID = 0;
    private static final int WORKING_STORAGE_SIZE = 4096;
    /**
     * A single 4096-byte scratch buffer, shared by every instance and passed to each nativeProcess
     * call.
     */
    private static final byte[] sWorkStorage = new byte[WORKING_STORAGE_SIZE];
    
	static {
		System.loadLibrary("photo_process");
		System.loadLibrary("image_codec");
	}

	/**
	 * 0 marks no native object; release resets the handle to 0, so a second release does nothing.
	 */
	private long mHandle = HANDLE_INVALID;
	
    private native long nativePhotoRenderCreate(String filterDir);

    private native void  nativeRelease(long handle);

    private native void  nativeSetFilterType(long handle, String type);
    
    private native void  nativeSetQuality(long handle, int quality);
    
    private native void  nativeSetProcessMode(long handle, int mode);
    
    private native void nativeProcess(long handle,
			InputStream is, OutputStream os, byte[] workingBuffer);

	private native void nativeSetSmoothingStrength(long handle, int value);
	
	private native void nativeSetEyeEnlargementStrength(long handle, int value);
	
	private native void nativeSetEyeCirclesRemovalStrength(long handle, int value);

	private native void nativeSetSlimmingStrength(long handle, int value);
	
	private native void nativeSetToningStrength(long handle, int value);
	
	public PhotoProcess(String filtersDir) {
		mHandle = nativePhotoRenderCreate(filtersDir);
	}
	
	public void process(final InputStream is, final OutputStream os) {
		// With an invalid handle this returns without calling native code, so nothing is written
		// to os.
		if(mHandle != HANDLE_INVALID) {
			nativeProcess(mHandle, is, os, sWorkStorage);
		}			
	}
	
	public void release() {
		if(mHandle != HANDLE_INVALID) {
			nativeRelease(mHandle);
			mHandle = HANDLE_INVALID;
		}
	}
	
	public void setEyeCirclesRemovalStrength(int value) {
		if(mHandle != HANDLE_INVALID) {
			nativeSetEyeCirclesRemovalStrength(mHandle, value);
		}		
	}
	
	public void setEyeEnlargementStrength(int value) {
		if(mHandle != HANDLE_INVALID) {
			nativeSetEyeEnlargementStrength(mHandle, value);
		}		
	}
	
	public void setFilterType(String type) {
		if(mHandle != HANDLE_INVALID) {
			nativeSetFilterType(mHandle, type);
		}
	}
	
	public void setProcessMode(int mode) {
		// Expects one of the PHOTO_PROCESS_MODE constants, 1 for filter or 2 for face beauty; the
		// value is passed through unchecked.
		if(mHandle != HANDLE_INVALID) {
			nativeSetProcessMode(mHandle, mode);
		}		
	}

	public void setQuality(int quality) {
		if(mHandle != HANDLE_INVALID) {
			nativeSetQuality(mHandle, quality);
		}
	}

	public void setSlimmingStrength(int value) {
		if(mHandle != HANDLE_INVALID) {
			nativeSetSlimmingStrength(mHandle, value);
		}		
	}

	public void setSmoothingStrength(int value) {
		if(mHandle != HANDLE_INVALID) {
			nativeSetSmoothingStrength(mHandle, value);
		}		
	}
	
	public void setTonningStrength(int value) {
		if(mHandle != HANDLE_INVALID) {
			nativeSetToningStrength(mHandle, value);
		}		
	}
}
