/*
 * TextureView that ties its surface lifecycle to its own RendererCore: surface creation
 * initializes the core, size changes resize it, and destruction releases it. In DYNAMIC mode the
 * core is also started with a shared core and stopped on teardown. While the view is activated,
 * update() calls from RenderManager, to which the view is registered as an observer, drive frames.
 * init must be called to register the surface listener before any of this happens.
 */
package com.meizu.media.renderer.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.meizu.media.renderer.core.RenderManager;
import com.meizu.media.renderer.core.RendererCore;
import com.meizu.media.renderer.render.BaseRender;

public class RenderView extends TextureView implements TextureView.SurfaceTextureListener,
        RenderManager.IRenderObserver {

    /**
     * In NORMAL mode the core is never started; in DYNAMIC mode it runs between surface creation
     * and destruction, and update() requests frames.
     */
    public static final int RENDER_MODE_TYPE_NORMAL = 1;
    public static final int RENDER_MODE_TYPE_DYNAMIC = 2;

    public interface RenderViewListener {
        public void onRenderViewCreated();
        public void onRenderViewDestroy();
    }

    protected final RendererCore mRendererCore = new RendererCore();
    protected boolean mIsActivateRender;
    protected RenderViewListener mListener;
    protected int mRenderModeType = RENDER_MODE_TYPE_NORMAL;
    /**
     * Core passed to startup, set by init; it stays null if init was never called.
     */
    protected RendererCore mSharedCore;

    public RenderView(Context context) {
        super(context);
    }

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
	
	/**
	 * Registers this view as the surface listener, so the surface callbacks, and with them the
	 * core's setup, start only after init.
	 */
	public void init(RendererCore core){
		mSharedCore = core;
		setSurfaceTextureListener(this);
		mIsActivateRender = true;
	}

    public void removeSurfaceTextureListener() {
        setSurfaceTextureListener(null);
    }

    public void setRender(BaseRender render){
        mRendererCore.setRender(render);
    }

    public void setRenderViewListener(RenderViewListener listener){
        mListener = listener;
    }

    /**
     * A change takes effect at once only while the core runs: NORMAL stops it and DYNAMIC calls
     * startup; otherwise the mode is applied at the next surface-available callback.
     */
    public void setRenderModeType(int modeType){
        if(mRenderModeType != modeType){
            mRenderModeType = modeType;
            if (mRendererCore.isRunning()){
                switch (mRenderModeType){
                    case RENDER_MODE_TYPE_NORMAL:
                        mRendererCore.stop();
                        break;
                    case RENDER_MODE_TYPE_DYNAMIC:
                        mRendererCore.startup(mSharedCore);
                        break;
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Registers with RenderManager first, then hands the surface and size to the core; startup
        // follows only in DYNAMIC mode.
        RenderManager.getInstance().addObserver(this);
        mRendererCore.init(surface, width, height);
        if(mRenderModeType == RENDER_MODE_TYPE_DYNAMIC){
            mRendererCore.startup(mSharedCore);
        }
        if(mListener != null){
            mListener.onRenderViewCreated();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Unregisters first so that no update() arrives during teardown, and notifies the listener
        // before the core stops and releases.
        RenderManager.getInstance().removeObserver(this);
        if(mListener != null){
            mListener.onRenderViewDestroy();
        }
        if(mRenderModeType == RENDER_MODE_TYPE_DYNAMIC){
            mRendererCore.stop();
        }
        mRendererCore.release();
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mRendererCore.setSceneSize(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public SurfaceTexture getSurfaceTexture(){
        // Returns the core's SurfaceTexture instead of the one TextureView holds.
        return mRendererCore.getSurfaceTexture();
    }

    public RendererCore getRendererCore() {
        return mRendererCore;
    }

    @Override
    public void setActivated(boolean activated) {
        // Stores the flag that update() checks before pushing a frame.
        mIsActivateRender = activated;
    }

    @Override
    public void update() {
        // Frames are pushed to the core only in DYNAMIC mode and while the view is activated.
        if(mRenderModeType == RENDER_MODE_TYPE_DYNAMIC && mIsActivateRender){
            mRendererCore.update();
        }
    }

}
