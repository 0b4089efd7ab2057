/*
 * Binds a camera device's preview to the renderer core's SurfaceTexture and switches between two
 * modes. In normal mode the camera draws straight into that texture at orientation 90 and frame
 * arrivals are ignored. In dynamic mode the renderer core is started with the shared core,
 * orientation is 0, and each new frame notifies RendererManager observers. setCameraDevice must be
 * called before the surface becomes available, because onSurfaceTextureAvailable uses
 * mCameraDevice without a null check.
 */
package com.meizu.media.effects.renderer.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.meizu.media.effects.camera.CameraDevice;
import com.meizu.media.effects.renderer.core.RendererManager;
import com.meizu.media.effects.utils.Utils;

import java.util.List;

public class CameraPreviewRenderView extends RenderView implements SurfaceTexture.OnFrameAvailableListener {

	private List mSupportedPreviewSizes;
	private Camera.Size mPreviewSize;
	private List mSupportedPictureSizes;
	private Camera.Size mPictureSize;
	private CameraDevice mCameraDevice;
	
	public CameraPreviewRenderView(Context context) {
		super(context);
	}
	
	public CameraPreviewRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CameraPreviewRenderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Toggles between the two modes. It writes mRenderModeType directly instead of calling
	 * setRenderModeType, so it starts or stops the renderer core itself. Preview is stopped and
	 * the texture detached first, then the new texture and orientation are applied and preview is
	 * restarted.
	 */
	public void changeRenderMode() {
		if (null == mCameraDevice) {
			return;
		}
		mCameraDevice.stopPreview();
		mCameraDevice.setPreviewTexture(null);
		switch (mRenderModeType) {
			case RENDER_MODE_TYPE_NORMAL:
				// The core is started before getSurfaceTexture is read, because in this class that
				// texture comes from the core and not from the view.
				mRendererCore.startup(mSharedRendererCore);
				SurfaceTexture surfaceTexture = getSurfaceTexture();
				surfaceTexture.setOnFrameAvailableListener(this);
				mCameraDevice.setPreviewTexture(surfaceTexture);
				mCameraDevice.setDisplayOrientation(0);
				mRenderModeType = RENDER_MODE_TYPE_DYNAMIC;
			break;
			case RENDER_MODE_TYPE_DYNAMIC:
				// The frame listener stays attached after leaving dynamic mode; onFrameAvailable
				// checks the mode, so it then does nothing.
				mRendererCore.stop();
				mCameraDevice.setPreviewTexture(getSurfaceTexture());
				mCameraDevice.setDisplayOrientation(90);
				mRenderModeType = RENDER_MODE_TYPE_NORMAL;
			break;
			default:
			break;
		}
		mCameraDevice.startPreview();
	}

	@Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// Only dynamic mode forwards frames; RenderView's observer then calls the core's update if
		// rendering is activated.
		if (RENDER_MODE_TYPE_DYNAMIC == mRenderModeType) {
	        RendererManager.getInstance().notifyAllObservers();
		}
    }
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// super must run first: it initializes the renderer core with this surface, which
		// getSurfaceTexture below depends on, and registers the observer.
		super.onSurfaceTextureAvailable(surface, width, height);
		
        Camera.Parameters parameters = mCameraDevice.getParameters();
        mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
        mPreviewSize = Utils.getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
    	parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        
        mSupportedPictureSizes = parameters.getSupportedPictureSizes();
        // Picture size uses the same height-and-ratio matching against the view dimensions as the
        // preview size.
        mPictureSize = Utils.getOptimalPreviewSize(mSupportedPictureSizes, width, height);
    	parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
    	mCameraDevice.setParameters(parameters);

    	// The renderer context receives the chosen camera preview size, not the view size.
    	RendererManager.getInstance().getRendererContext().setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        
		switch (mRenderModeType) {
			case RENDER_MODE_TYPE_NORMAL:
				mCameraDevice.setPreviewTexture(getSurfaceTexture());
				mCameraDevice.setDisplayOrientation(90);
			break;
			case RENDER_MODE_TYPE_DYNAMIC:
				SurfaceTexture surfaceTexture = getSurfaceTexture();
				surfaceTexture.setOnFrameAvailableListener(this);
				mCameraDevice.setPreviewTexture(surfaceTexture);
				mCameraDevice.setDisplayOrientation(0);
			break;
			default:
			break;
		}
		mCameraDevice.startPreview();
	}
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The listener is detached while the core's texture is still available, before super
		// releases the core.
		SurfaceTexture surfaceTexture = getSurfaceTexture();
		if (null != surfaceTexture) {
			surfaceTexture.setOnFrameAvailableListener(null);
		}
		return super.onSurfaceTextureDestroyed(surface);
	}
	
	public void setCameraDevice(CameraDevice cameraDevice) {
		mCameraDevice = cameraDevice;
	}
}
