/*
 * A TextureView whose SurfaceTexture lifecycle drives a RendererCore. When the surface appears, it
 * registers an observer with the RendererManager singleton, initializes the core with a
 * ratio-scaled height, and in dynamic mode starts the core with the optional shared core. On
 * destruction it unregisters and releases the core. Changes to the mode or the shared core take
 * effect at once only when the core's status is nonzero; otherwise they wait for the next surface.
 */
package com.meizu.media.effects.renderer.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.meizu.media.effects.renderer.core.RendererCore;
import com.meizu.media.effects.renderer.core.RendererManager;
import com.meizu.media.effects.renderer.core.RendererManager.IRendererObserver;
import com.meizu.media.effects.renderer.render.BaseRender;

public class RenderView extends TextureView implements TextureView.SurfaceTextureListener{

	public static final int RENDER_MODE_TYPE_NORMAL = 1;
	public static final int RENDER_MODE_TYPE_DYNAMIC = 2;
	
	/**
	 * Multiplies the surface height passed to the core; for example, height 1920 with ratio 0.75
	 * gives 1440. Set it with setRatio before the surface becomes available, since the scaling
	 * happens only there.
	 */
	private float mRotaio;
	
	protected boolean mIsActivateRender;
	protected final RendererCore mRendererCore = new RendererCore();
	protected RendererCore mSharedRendererCore;
	protected RenderView.RenderViewListener mListener;
	protected int mRenderModeType = RENDER_MODE_TYPE_NORMAL;
	/**
	 * Registered with RendererManager while the surface exists; it renders a new core frame only
	 * while mIsActivateRender is true.
	 */
	protected IRendererObserver mObserver = new IRendererObserver(){
		@Override
		public void update() {
			if (!mIsActivateRender) {
        		return;
        	}
			if (null != mRendererCore) {
				mRendererCore.update();
			}
		}
	};

	public interface RenderViewListener {
		void onRenderViewCreated();

		void onRenderViewDestroy();
	}

	public RenderView(Context context) {
		super(context);
		initRenderView();
	}
	
	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRenderView();
	}
	
	public RenderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initRenderView();
	}
	
	public RendererCore getRendererCore() {
		return mRendererCore;
	}
	
	public RendererCore getSharedRendererCore() {
		return mSharedRendererCore;
	}
	
	/**
	 * Returns the core's texture instead of the TextureView's own one; CameraPreviewRenderView
	 * gives this texture to the camera.
	 */
	@Override
    public SurfaceTexture getSurfaceTexture() {
        return mRendererCore.getSurfaceTexture();
    }
	
	protected void initRenderView() {
		setSurfaceTextureListener(this);
		mIsActivateRender = true;
	}
	
	@Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		RendererManager.getInstance().addObserver(mObserver);
		// The core receives the scaled height but the unscaled width.
		height = (int)((float)height*mRotaio);
		mRendererCore.init(surface, width, height);
		if (RENDER_MODE_TYPE_DYNAMIC == mRenderModeType) {
			mRendererCore.startup(mSharedRendererCore);
		}
		if (mListener != null) {
			mListener.onRenderViewCreated();
		}
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    	
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    	RendererManager.getInstance().removeObserver(mObserver);
    	mRendererCore.release();
    	if (mListener != null) {
			mListener.onRenderViewDestroy();
		}
    	// Under the TextureView contract, false means the view does not release the SurfaceTexture
    	// itself.
    	return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    	
    }
    
    /**
     * Only gates observer-driven updates through mObserver.
     */
    @Override
    public void setActivated(boolean activated) {
    	mIsActivateRender = activated;
    	if (mIsActivateRender) {
    	}
    }
    
    public void setBaseRender(BaseRender baseRender) {
    	mRendererCore.setRender(baseRender);
    }
    
    public void setRatio(float rotaio) {
    	mRotaio = rotaio;
    }
    
    /**
     * The new value is stored even while the core status is 0, so the next
     * onSurfaceTextureAvailable applies it. An unknown value throws only after it has been stored
     * and only when the core status is nonzero.
     */
    public void setRenderModeType(int renderModeType) {
    	if (mRenderModeType == renderModeType) {
    		return;
    	}
    	mRenderModeType = renderModeType;
    	if (0 == mRendererCore.getStatus()) {
    		return;
    	}
    	switch (mRenderModeType) {
    		case RENDER_MODE_TYPE_NORMAL:
    			mRendererCore.stop();
    		break;
    		case RENDER_MODE_TYPE_DYNAMIC:
    			mRendererCore.startup(mSharedRendererCore);
    		break;
    		default:
    			throw new RuntimeException("setRenderModeType is failed!!");
    	}
    }
    
    public void setRenderViewListener(RenderView.RenderViewListener listener) {
    	mListener = listener;
    }
    
    public void setSharedRendererCore(RendererCore rendererCore) {
    	// Compares by identity. In dynamic mode a running core is stopped and restarted so that it
    	// uses the new shared core.
    	if (mSharedRendererCore == rendererCore) {
    		return;
    	}
    	mSharedRendererCore = rendererCore;
    	if (0 == mRendererCore.getStatus()) {
    		return;
    	}
		if (RENDER_MODE_TYPE_DYNAMIC == mRenderModeType) {
			mRendererCore.stop();
			mRendererCore.startup(mSharedRendererCore);
		}
    }
    
    /**
     * Initializes the core from an externally supplied texture without registering the observer or
     * calling the listener; pair it with surfaceTextureDestroyed.
     */
    public void surfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		mRendererCore.init(texture, width, height);
		if (RENDER_MODE_TYPE_DYNAMIC == mRenderModeType) {
			mRendererCore.startup(mSharedRendererCore);
		}
    }

    public void surfaceTextureDestroyed(SurfaceTexture texture) {
    	mRendererCore.release();
    }
}
