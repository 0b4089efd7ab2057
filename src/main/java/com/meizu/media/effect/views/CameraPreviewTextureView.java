/*
 * A ViewGroup holding one TextureView whose surface receives the effect-rendered camera preview.
 * When that surface becomes available it starts an EGL thread and hands it the surface; the draw
 * functor, run from dispatchDraw, creates the camera SurfaceTexture and records the GL context to
 * share. refresh posts a frame render, and a destroyed surface closes EGL synchronously before the
 * UI handler quits the thread. Fields without private are read and written directly by the handler
 * and functor classes.
 */
package com.meizu.media.effect.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.meizu.media.effect.gles.GLFramebuffer;
import com.meizu.media.effect.gles.GLTexture;
import com.meizu.media.effect.render.BaseRender;
import com.meizu.media.effect.render.RenderFactory;
import com.meizu.media.effect.render.RenderFactory$RenderType;

import javax.microedition.khronos.egl.EGLContext;

public class CameraPreviewTextureView extends ViewGroup implements TextureView.SurfaceTextureListener{
	/**
	 * Client listener that receives the created, updated and destroyed events relayed from the EGL
	 * thread; the view itself listens to the inner TextureView.
	 */
	TextureView.SurfaceTextureListener mListener;
	
	private CameraPreviewTextureView$CameraPreviewTextureViewDrawFunctor mDrawFunctor;
    CameraPreviewTextureView$CameraPreviewTextureViewEGLHandler mEGLHandler;
    CameraPreviewTextureView$CameraPreviewTextureViewHandler mHandler;
    
    HandlerThread mEGLHandlerThread;
    /**
     * Size in portrait order: onSurfaceTextureAvailable puts the shorter side in mViewWidth.
     */
    int mViewWidth;
    int mViewHeight;
    
    GLTexture mPreviewTexture;
    GLFramebuffer mFramebuffer;
    /**
     * Three copy targets filled in turn by the sub-effect pass; mTempTextureID is the next slot
     * and stays in the range 0 to 2.
     */
    GLTexture[] mTempTextures = new GLTexture[3];
    int mTempTextureID = 0;
    /**
     * SurfaceTexture built on the preview texture by the draw functor; it is separate from the
     * TextureView's surface, which becomes the EGL window.
     */
    SurfaceTexture mSurfaceTexture;
    boolean mNeedDoSubEffect;
    // Transform matrix of the preview SurfaceTexture.
    float[] mTexMatrix = new float[16];
    private TextureView mTextureView;
    /**
     * mRender is the renderer in use on the EGL thread, mNewRender is the one asked for by
     * setRender and swapped in at the next frame, and mNoneRender serves only the sub-effect copy.
     */
    BaseRender mRender;
	BaseRender mNewRender;
	BaseRender mNoneRender;
	/**
	 * Context that was current when the draw functor made the preview texture, kept so a later
	 * startup can share with it.
	 */
	EGLContext mSharedContext;
	
	/**
	 * Messages 1 to 4 go to the EGL handler thread, and 5 to 7 go to the UI handler.
	 */
	private static final int MSG_TYPE_INIT         = 0x01;
    private static final int MSG_TYPE_STARTUP      = 0x02;
    private static final int MSG_TYPE_UPDATE       = 0x03;
    private static final int MSG_TYPE_CLOSE        = 0x04;
    
    private static final int MSG_TYPE_CREATE_SURFACE =0x05;
    private static final int MSG_TYPE_UPDATE_SURFACE =0x06;
    private static final int MSG_TYPE_DESTROY_SURFACE =0x07;
    
    /**
     * Corners of a full clip-space quad; TEX_VERTICES gives the matching texture coordinates
     * corner by corner.
     */
    final static float[] POS_VERTICES =
    	    {
    	        -1.0f, -1.0f, //
    	        1.0f, -1.0f, //
    	        -1.0f, 1.0f, //
    	        1.0f, 1.0f, //
    	    };
    	final static float[] TEX_VERTICES =
    	    {
    	        0.0f, 0.0f, //
    	        1.0f, 0.0f, //
    	        0.0f, 1.0f, //
    	        1.0f, 1.0f, //
    	    };
    public CameraPreviewTextureView(Context context) {
        super(context);
        initCameraPreviewTextureView();
    }

    public CameraPreviewTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCameraPreviewTextureView();
    }

    public CameraPreviewTextureView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	initCameraPreviewTextureView();
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // On its first pass the functor creates the preview texture and SurfaceTexture, and it
        // sends startup if the EGL thread already exists.
        mDrawFunctor.draw(canvas);
    }

    /*
     * @see android.view.TextureView#getBitmap()
     */
    public Bitmap getBitmap() {
        return mTextureView.getBitmap();
    }

    /*
     * @see android.view.TextureView#getBitmap(int, int)
     */
    public Bitmap getBitmap(int width, int height) {
        return mTextureView.getBitmap(width, height);
    }

    /*
     * @see android.view.TextureView#getBitmap(android.graphics.Bitmap)
     */
    public Bitmap getBitmap(Bitmap bitmap) {
        return mTextureView.getBitmap(bitmap);
    }

    public BaseRender getRender(){
    	return mNewRender;
    }

    public SurfaceTexture getSurfaceTexture() {
        // Returns the camera SurfaceTexture once the functor has made it, and the TextureView's
        // own one before that.
        return mSurfaceTexture == null ? mTextureView.getSurfaceTexture() : mSurfaceTexture;
    }

    /*
     * @see android.view.TextureView#getTransform(android.graphics.Matrix)
     */
    public Matrix getTransform(Matrix transform) {
        return mTextureView.getTransform(transform);
    }

    /**
     * Performs the initial initialization.
     */
    protected void initCameraPreviewTextureView() {
        mDrawFunctor = new CameraPreviewTextureView$CameraPreviewTextureViewDrawFunctor(this);
        mHandler = new CameraPreviewTextureView$CameraPreviewTextureViewHandler(this, this);
        mTextureView = new TextureView(this.getContext());
        mTextureView.setSurfaceTextureListener(this);

        addView(mTextureView);
        mNoneRender = RenderFactory.getInstance().getRender(this.getContext(), RenderFactory$RenderType.NONE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places the children left to right and starts a new row when the next child would pass
        // the measured width; the row moves down by the height of the child that wraps.
        final int width = getMeasuredWidth();
        final int count = getChildCount();
        int l_new = l, t_new = t;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (l_new + childWidth > width) {
            	l_new = l;
            	t_new += childHeight;
            }
            child.layout(l_new, t_new, l_new + childWidth, t_new + childHeight);
            l_new += childWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A 1920 by 1080 surface becomes 1080 by 1920; equal sides keep both values.
        if (width < height) {
            mViewWidth = width;
            mViewHeight = height;
        }
        else {
        	mViewWidth = height;
        	mViewHeight = width;
        }

        // Each available surface gets a new EGL thread, which the UI handler quits on the
        // destroyed message.
        mEGLHandlerThread = new HandlerThread("CameraPreviewTextureView");
        mEGLHandlerThread.start();
        mEGLHandler = new CameraPreviewTextureView$CameraPreviewTextureViewEGLHandler(this, mEGLHandlerThread.getLooper());
        if (mEGLHandler != null) {
            mEGLHandler.sendMessageSync(MSG_TYPE_INIT, surface);

            // If the functor has not drawn yet, mSurfaceTexture is null and the functor sends
            // startup itself on its first draw.
            if (mSurfaceTexture != null) {
                mEGLHandler.sendMessageSync(MSG_TYPE_STARTUP, mSharedContext);
            }
        }
        EffectRenderContext.getInstance().setViewSize(mViewWidth, mViewHeight);

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mEGLHandler != null) {
        	// Pending updates are dropped so no frame renders after close, and the call below
        	// waits until EGL is torn down. Returning true lets the TextureView release its
        	// SurfaceTexture.
        	mEGLHandler.removeMessages(MSG_TYPE_UPDATE);
        	mEGLHandler.sendMessageSync(MSG_TYPE_CLOSE);
        }

        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Queues one asynchronous frame render, which is ignored before startup and after close.
     */
    public void refresh() {
        if (mEGLHandler != null) {
        	mEGLHandler.sendEmptyMessage(MSG_TYPE_UPDATE);
        }
    }

    /*
     * @see android.view.TextureView#setTransform(android.graphics.Matrix)
     */
    public void setTransform(Matrix transform) {
        mTextureView.setTransform(transform);
    }
    
    /**
     * Only records the request; the EGL thread swaps it in and releases the old renderer at the
     * next frame.
     */
    public void setRender(RenderFactory$RenderType renderType){
    	mNewRender = RenderFactory.getInstance().getRender(this.getContext(), renderType);
    }
    
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        mListener = listener;
    }
    
    /**
     * Read on the EGL thread at each frame to turn the quarter-size copy pass on or off.
     */
    public void setNeedDoSubEffect(boolean b){
    	mNeedDoSubEffect = b;
    }
}
