/*
 * Process-wide camera front that sorts the device's cameras into back-facing and other IDs, then
 * forwards camera operations to a CameraDeviceHandler running on its own looper thread. The
 * handler owns the Camera object and its state, while this class only holds the ID lists and the
 * handler reference. Callers open a camera by ID first; until then the handler drops the forwarded
 * requests and returns at once.
 */
package com.meizu.media.effects.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class CameraDevice {

	/**
	 * Integer camera IDs whose facing is CAMERA_FACING_BACK, filled once in the constructor and
	 * returned as-is by the getter.
	 */
	private final List mCameraFaceBackIDs;

	/**
	 * IDs of every camera that is not back-facing; any facing other than back lands here.
	 */
	private final List mCameraFaceFrontIDs;

	private CameraDeviceHandler mHandler;

	private static CameraDevice sInstance = null;

	protected CameraDevice() {
		int numOfCameras = Camera.getNumberOfCameras();
		mCameraFaceBackIDs = new ArrayList();
		mCameraFaceFrontIDs = new ArrayList();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Example: three cameras reporting back, front, back give a back list of [0, 2] and a
		// front list of [1]. One CameraInfo is reused, since getCameraInfo overwrites it on each
		// pass.
		for (int id = 0; id < numOfCameras; id++) {
			Camera.getCameraInfo(id, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				mCameraFaceBackIDs.add(id);
			} else {
				mCameraFaceFrontIDs.add(id);
			}
		}
		// The handler takes its looper from this thread, so all Camera work, including
		// Camera.open, is queued off the caller's thread.
		final HandlerThread thread = new HandlerThread("Camera Device Handler Thread");
        thread.start();//创建独立的线程
        mHandler = new CameraDeviceHandler(this, thread.getLooper());
	}

	/**
	 * Creates the single instance on the first call; later calls return the same object with the
	 * camera lists from that first scan.
	 */
	public static CameraDevice getInstance() {
		if (sInstance == null) {
			sInstance = new CameraDevice();
		}
		return sInstance;
	}

	public void addCallbackBuffer(byte[] bytes) {
		if (mHandler != null) {
			mHandler.addCallbackBuffer(bytes);
		}
	}

	public void closeCamera() {
		if (mHandler != null) {
			mHandler.closeCamera();
		}
	}

	public List getCameraFaceBackIDs() {
		return mCameraFaceBackIDs;
	}

	public List getCameraFaceFrontIDs() {
		return mCameraFaceFrontIDs;
	}

	public Camera.Parameters getParameters() {
		return mHandler != null ? mHandler.getParameters() : null;
	}

	public boolean isBkCamera() {
		// Looks up the handler's current ID in the back list. With no camera open that ID is -1,
		// which neither list holds, so the result is false.
		return mHandler != null ? mCameraFaceBackIDs.contains(mHandler.getCameraID()) : false;
	}

	public void openCamera(int cameraId) {
		if (mHandler != null) {
			mHandler.openCamera(cameraId);
		}
	}

	public void setDisplayOrientation(int degrees) {
		if (mHandler != null) {
			mHandler.setDisplayOrientation(degrees);
		}
	}

	public void setParameters(Camera.Parameters parstms) {
		if (mHandler != null) {
			mHandler.setParameters(parstms);
		}
	}

	public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
		if (mHandler != null) {
			mHandler.setPreviewCallback(previewCallback);
		}
	}

	public void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCallback) {
		if (mHandler != null) {
			mHandler.setPreviewCallbackWithBuffer(previewCallback);
		}
	}

	public void setPreviewDisplay(SurfaceHolder holder) {
		if (mHandler != null) {
			mHandler.setPreviewDisplay(holder);
		}
	}

	public void setPreviewTexture(SurfaceTexture surfaceTexture) {
		if (mHandler != null) {
			mHandler.setPreviewTexture(surfaceTexture);
		}
	}

	public void startPreview() {
		if (mHandler != null) {
			mHandler.startPreview();
		}
	}

	public void stopPreview() {
		if (mHandler != null) {
			mHandler.stopPreview();
		}
	}

	public void switchCamera(int cameraId) {
	}

	public void takePicture(TakePictureCallback takePictureCallback) {
		if (mHandler != null) {
			mHandler.takePicture(takePictureCallback);
		}
	}
}
