/*
 * Bridges a Camera JPEG callback to a TakePictureCallback, then opens the handler's gate to
 * release the thread blocked in CameraDeviceHandler.takePicture.
 */
package com.meizu.media.effects.camera;

import android.hardware.Camera;

class CameraDevicePictureCallback implements Camera.PictureCallback {
	
	final CameraDeviceHandler camera;
	
	private TakePictureCallback mCb;
	
	public CameraDevicePictureCallback(CameraDeviceHandler camera, TakePictureCallback cb) {
		this.camera = camera;
		mCb = cb;
	}

	public void onPictureTaken(byte[] bytes, Camera camera) {
		try{
		if (mCb != null)
			mCb.onTakePictureCallback(bytes);
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
		// In finally so the waiting caller is freed even when the callback throws or is null.
		this.camera.mSig.open(); 
		}
	}
}
