/*
 * Runs all android.hardware.Camera work on the looper passed in, turning each public call into a
 * message that handleMessage executes against the one Camera it holds. Most calls are synchronous:
 * they close the ConditionVariable, send a message, and block until handleMessage opens it again
 * in its finally block; addCallbackBuffer and the two preview-callback setters only enqueue and
 * return. Parameters travel through the mCameraParameters field, written before a SET message and
 * read after a GET message finishes. Opening a camera comes first, since any other message that
 * arrives with no camera only releases the waiter.
 */
package com.meizu.media.effects.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

public class CameraDeviceHandler extends Handler {
	
	private final static int CAMERA_DEVICE_MSG_OPEN = 0;
	private final static int CAMERA_DEVICE_MSG_START_PREVIEW = 1;
	private final static int CAMERA_DEVICE_MSG_STOP_PREVIEW = 2;
	private final static int CAMERA_DEVICE_MSG_SET_PARAMETERS = 3;
	private final static int CAMERA_DEVICE_MSG_GET_PARAMETERS = 4;
	private final static int CAMERA_DEVICE_MSG_SET_PREVIEW_DISPLAY = 5;
	private final static int CAMERA_DEVICE_MSG_SET_PREVIEW_TEXTURE = 6;
	private final static int CAMERA_DEVICE_MSG_ADD_CALLBACK_BUFFER = 7;
	private final static int CAMERA_DEVICE_MSG_SET_PREVIEW_CALLBACK = 8;
	private final static int CAMERA_DEVICE_MSG_SET_PREVIEW_CALLBACK_WITH_BUFFER = 9;
	private final static int CAMERA_DEVICE_MSG_SET_DISPLAY_ORIENTATION = 10;
	private final static int CAMERA_DEVICE_MSG_CLOSE = 11;

	/**
	 * Gate that blocking calls close before sending and then wait on; handleMessage opens it after
	 * each message, and during takePicture the picture callback opens it instead.
	 */
	final ConditionVariable mSig;

	final CameraDevice device;

	Camera mCamera;

	private Camera.Parameters mCameraParameters;

	/**
	 * -1 while no camera is open; set on a successful open and reset to -1 on close or on a
	 * failure that drops the camera.
	 */
	private int mCameraID=-1;

	public CameraDeviceHandler(CameraDevice camera, Looper workLooper) {
		super(workLooper);
		mSig = new ConditionVariable();
		device = camera;
	}

	public void addCallbackBuffer(byte[] bytes) {
		obtainMessage(CAMERA_DEVICE_MSG_ADD_CALLBACK_BUFFER, bytes).sendToTarget();
	}

	public void closeCamera() {
		mSig.close();
		obtainMessage(CAMERA_DEVICE_MSG_CLOSE).sendToTarget();
		mSig.block();
	}

	public int getCameraID() {
		return mCameraID;
	}

	/**
	 * Returns the Parameters fetched on the handler thread; with no camera open the GET message is
	 * skipped and whatever mCameraParameters last held, possibly null, is returned.
	 */
	public Camera.Parameters getParameters() {
		mSig.close();
		obtainMessage(CAMERA_DEVICE_MSG_GET_PARAMETERS).sendToTarget();
		mSig.block();
		return mCameraParameters;
	}

	@Override
	public void handleMessage(Message inputMessage) {
		// Guards every message except OPEN: with no camera there is nothing to act on, so the
		// waiter is released and the message is dropped.
		if ((mCamera == null) && (inputMessage.what != CAMERA_DEVICE_MSG_OPEN)){
			mSig.open();
			return;
		} else {
			try {
			switch (inputMessage.what) {
				case CAMERA_DEVICE_MSG_OPEN:
					// Opening on the handler thread makes this looper the one Camera delivers its
					// callbacks on, including the picture callback that ends takePicture. If
					// Camera.open throws, the ID line is skipped.
					mCamera = Camera.open(((Integer)inputMessage.obj).intValue());
					mCameraID = ((Integer)inputMessage.obj).intValue();
					break;
				case  CAMERA_DEVICE_MSG_START_PREVIEW:
					mCamera.startPreview();
					break;
				case CAMERA_DEVICE_MSG_STOP_PREVIEW:
					mCamera.stopPreview();
					break;
				case CAMERA_DEVICE_MSG_SET_PARAMETERS:
					// Applies the Parameters that setParameters stored just before sending this
					// message.
					mCamera.setParameters(mCameraParameters);
					break;
				case CAMERA_DEVICE_MSG_GET_PARAMETERS:
					mCameraParameters = mCamera.getParameters();
					break;
				case CAMERA_DEVICE_MSG_SET_PREVIEW_DISPLAY:
					mCamera.setPreviewDisplay((SurfaceHolder) inputMessage.obj);
					break;
				case CAMERA_DEVICE_MSG_SET_PREVIEW_TEXTURE:
					mCamera.setPreviewTexture((SurfaceTexture) inputMessage.obj);
					break;
				case CAMERA_DEVICE_MSG_ADD_CALLBACK_BUFFER:
					mCamera.addCallbackBuffer((byte[])inputMessage.obj);
					break;
				case CAMERA_DEVICE_MSG_SET_PREVIEW_CALLBACK:
					mCamera.setPreviewCallback((Camera.PreviewCallback) inputMessage.obj);
					break;
				case CAMERA_DEVICE_MSG_SET_PREVIEW_CALLBACK_WITH_BUFFER:
					mCamera.setPreviewCallbackWithBuffer((Camera.PreviewCallback) inputMessage.obj);
					break;
				case CAMERA_DEVICE_MSG_SET_DISPLAY_ORIENTATION:
					mCamera.setDisplayOrientation(((Integer) inputMessage.obj).intValue());
					break;
				case CAMERA_DEVICE_MSG_CLOSE:
					mCamera.release();
					mCamera = null;
					mCameraID=-1;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (inputMessage.what != CAMERA_DEVICE_MSG_CLOSE && mCamera!=null){
					mCamera.release();
					mCamera = null;
					mCameraID=-1;
				}
			} finally {
				// Runs for every message, including the non-blocking ones, so the gate reopens
				// even after an exception.
				mSig.open();
			}
		}
	}

	public void openCamera(int id) {
		mSig.close();
		obtainMessage(CAMERA_DEVICE_MSG_OPEN, Integer.valueOf(id)).sendToTarget();
		mSig.block();
	}

	public void setDisplayOrientation(int degrees) {
		mSig.close();
		obtainMessage(CAMERA_DEVICE_MSG_SET_DISPLAY_ORIENTATION, Integer.valueOf(degrees)).sendToTarget();
		mSig.block();
	}

	public void setParameters(Camera.Parameters parameters) {
		// Stored before the message is sent; the handler thread reads this field when the SET
		// message runs.
		mCameraParameters = parameters;
		mSig.close();
		obtainMessage(CAMERA_DEVICE_MSG_SET_PARAMETERS).sendToTarget();
		mSig.block();
	}

	public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
		// The caller does not wait; the callback is queued behind earlier messages and installed
		// in order.
		obtainMessage(CAMERA_DEVICE_MSG_SET_PREVIEW_CALLBACK, previewCallback).sendToTarget();
	}

	public void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCallback) {
		obtainMessage(CAMERA_DEVICE_MSG_SET_PREVIEW_CALLBACK_WITH_BUFFER, previewCallback).sendToTarget();
	}

	public void setPreviewDisplay(SurfaceHolder holder) {
		mSig.close();
		obtainMessage(CAMERA_DEVICE_MSG_SET_PREVIEW_DISPLAY, holder).sendToTarget();
		mSig.block();
	}

	public void setPreviewTexture(SurfaceTexture surfaceTexture) {
		mSig.close();
		obtainMessage(CAMERA_DEVICE_MSG_SET_PREVIEW_TEXTURE, surfaceTexture).sendToTarget();
		mSig.block();
	}

	public void startPreview() {
		mSig.close();
		obtainMessage(CAMERA_DEVICE_MSG_START_PREVIEW).sendToTarget();
		mSig.block();
	}

	public void stopPreview() {
		mSig.close();
		obtainMessage(CAMERA_DEVICE_MSG_STOP_PREVIEW).sendToTarget();
		mSig.block();
	}

	/**
	 * Blocks until the JPEG callback has run. The posted Runnable does not pass through
	 * handleMessage, so on success the gate is opened by CameraDevicePictureCallback. Shutter and
	 * raw callbacks are null, so only the JPEG data reaches the callback.
	 */
	public void takePicture(final TakePictureCallback callback) {
		mSig.close();
		post(new Runnable() {
			public void run() {
				if (mCamera != null) {
					try {
						mCamera.takePicture(null, null, new CameraDevicePictureCallback(CameraDeviceHandler.this, callback));
					} catch (RuntimeException e) {
						e.printStackTrace();
						// no picture callback will come: release the waiting caller
						mSig.open();
					}
				} else
					// no camera: release the waiting caller, no picture callback will come
					mSig.open();
			}
		});
		mSig.block();
	}
}
