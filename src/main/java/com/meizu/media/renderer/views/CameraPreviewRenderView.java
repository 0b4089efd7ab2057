/*
 * Shows the camera preview through a SurfaceTexture-backed view in one of two modes held in the
 * inherited mRenderModeType. In mode 1 the camera draws straight into the view's surface texture
 * at display orientation 90. In mode 2 the inherited renderer core is started, this view listens
 * for new frames and forwards them to RenderManager observers, and orientation is 0. The camera
 * device must be set through setCameraDevice before the surface becomes available, because
 * onSurfaceTextureAvailable configures sizes and starts the preview. changeRenderMode, pauseView
 * and resumeView stop and restart the preview around each switch.
 */
package com.meizu.media.renderer.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.meizu.media.effects.camera.CameraDevice;
import com.meizu.media.renderer.core.RenderManager;
import com.meizu.media.renderer.utils.Utils;

import java.util.List;

public class CameraPreviewRenderView extends RenderView implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Must be set before onSurfaceTextureAvailable runs, which uses it without a null check.
     */
    private CameraDevice mCameraDevice;
    private List mSupportedPreviewSizes;
    private List mSupportedPictureSizes;
    private Camera.Size mPreviewSize;
    private Camera.Size mPictureSize;

    public CameraPreviewRenderView(Context context) {
        super(context);
    }

    public CameraPreviewRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPreviewRenderView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // mode 2: frames go through the renderer core
        if (mRenderModeType == 2) {
            RenderManager.getInstance().notifyAllObservers();
        }
    }

    public void changeRenderMode() {
        if (mCameraDevice != null) {
            // Preview is stopped and the texture detached first, so the texture, listener and
            // orientation can be reset before startPreview.
            mCameraDevice.stopPreview();
            mCameraDevice.setPreviewTexture(null);
            // Swaps between the modes: 1 becomes 2 and 2 becomes 1. Any other value restarts the
            // preview with no texture attached.
            switch (mRenderModeType) {
                case 1:
                    mRendererCore.startup(mSharedCore);
                    SurfaceTexture surfaceTexture = getSurfaceTexture();
                    surfaceTexture.setOnFrameAvailableListener(this);
                    mCameraDevice.setPreviewTexture(surfaceTexture);
                    mCameraDevice.setDisplayOrientation(0);
                    mRenderModeType = 2;
                    break;
                case 2:
                    mRendererCore.stop();
                    mCameraDevice.setPreviewTexture(getSurfaceTexture());
                    mCameraDevice.setDisplayOrientation(90);
                    mRenderModeType = 1;
                    break;
            }
            mCameraDevice.startPreview();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
            int width, int height) {
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        Camera.Parameters params = mCameraDevice.getParameters();
        mSupportedPreviewSizes = params.getSupportedPreviewSizes();
        // Sizes are chosen against the view's current width and height, and the picture size uses
        // the same helper as the preview size.
        mPreviewSize = Utils.getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
        params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

        mSupportedPictureSizes = params.getSupportedPictureSizes();
        mPictureSize = Utils.getOptimalPreviewSize(mSupportedPictureSizes, width, height);
        params.setPictureSize(mPictureSize.width, mPictureSize.height);
        mCameraDevice.setParameters(params);
        // Publishes the preview size to the shared renderer context before preview starts, so
        // renderers can read it from the first frame on.
        RenderManager.getInstance().getRendererContext()
                .setCameraPreviewSize(mPreviewSize.width, mPreviewSize.height);
        switch (mRenderModeType) {
            case 1:
                mCameraDevice.setPreviewTexture(getSurfaceTexture());
                mCameraDevice.setDisplayOrientation(90);
                break;
            case 2:
                SurfaceTexture surface = getSurfaceTexture();
                surface.setOnFrameAvailableListener(this);
                mCameraDevice.setPreviewTexture(surface);
                mCameraDevice.setDisplayOrientation(0);
                break;
            default:
                break;
        }
        mCameraDevice.startPreview();

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        SurfaceTexture surface = getSurfaceTexture();
        // Clears the listener so onFrameAvailable is not called after the surface is gone.
        if (surface != null)
            surface.setOnFrameAvailableListener(null);
        return super.onSurfaceTextureDestroyed(surfaceTexture);
    }

    public void setCameraDevice(CameraDevice cameramanager) {
        mCameraDevice = cameramanager;
    }

    public void pauseView() {
        // Acts only while the renderer core reports running. It stops the core before stopping the
        // camera preview.
        if (mCameraDevice != null && mRendererCore.isRunning()) {
            mRendererCore.stop();
            mCameraDevice.stopPreview();
            mCameraDevice.setPreviewTexture(null);

        }
    }

    public void resumeView() {
        // Acts only when the core reports running. Mode 2 restarts the core and listener before
        // reattaching the texture and starting the preview.
        if (mCameraDevice != null && mRendererCore.isRunning()) {
            switch (mRenderModeType) {
                case 1:
                    mCameraDevice.setPreviewTexture(getSurfaceTexture());
                    mCameraDevice.setDisplayOrientation(90);
                    break;
                case 2:
                    mRendererCore.startup(mSharedCore);
                    SurfaceTexture surface = getSurfaceTexture();
                    if (mRenderModeType == 2) {
                        surface.setOnFrameAvailableListener(this);
                    }
                    mCameraDevice.setDisplayOrientation(0);
                    mCameraDevice.setPreviewTexture(surface);
                    break;
            }
            mCameraDevice.startPreview();
        }
    }

}
