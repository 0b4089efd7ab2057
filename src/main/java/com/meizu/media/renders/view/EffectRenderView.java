/*
 * Draws camera frames through EffectRenderViewDrawFunctor and follows a TextureView-style
 * SurfaceTextureListener contract. The functor reports surface creation and destruction through
 * the Listener callbacks. The view records the surface and posts messages to its Handler, which
 * forwards them to the listener on the handler's thread. Each new frame posts a message that
 * invalidates the view, so onDraw runs the functor's draw. Camera, draw type, blur and effect
 * settings pass straight to the functor.
 */
package com.meizu.media.renders.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.meizu.media.renders.filter.EffectRenderFactroy$EffectType;

import java.lang.ref.WeakReference;

public class EffectRenderView extends View  implements EffectRenderViewDrawFunctor$Listener{
    public static final int CAMERA_TYPE_B = 0;
    public static final int CAMERA_TYPE_F = 1;

    public static final int DRAW_TYPE_PREVIEW = 0;
    public static final int DRAW_TYPE_NORMAL = 1;

    /**
     * Before each send, pending messages with the same code are removed, so a burst of events
     * leaves at most one queued.
     */
    private static final int MSG_NEW_SURFACETEXTURE = 0;
    private static final int MSG_DESTROY_SURFACETEXTURE = 1;
    private static final int MSG_ON_FRAMEAVAILABLE = 2;

    EffectRenderViewDrawFunctor mFunctor;
    TextureView.SurfaceTextureListener mListener;
    private EffectRenderView$EffectRenderViewListener mEffectViewListener;
    SurfaceTexture mSurfaceTexture;

    public EffectRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFunctor = new EffectRenderViewDrawFunctor(context);
        mFunctor.setListener(this);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * Runs whenever the SurfaceTexture has a new frame. It is registered only when the new-surface
     * message is handled.
     */
    final SurfaceTexture.OnFrameAvailableListener mUpdateListener =
            new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            mHandler.removeMessages(MSG_ON_FRAMEAVAILABLE);
            mHandler.sendEmptyMessage(MSG_ON_FRAMEAVAILABLE);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeMessages(MSG_DESTROY_SURFACETEXTURE);
        mHandler.sendEmptyMessage(MSG_DESTROY_SURFACETEXTURE);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        mFunctor.draw(canvas);
    }

    public void setCameraType(int type) {
        mFunctor.setCameraType(type);
    }

    public void setBlurEnable(boolean enable) {
        mFunctor.setBlurEnable(enable);
    }

    public void setDrawType(int type) {
        mFunctor.setDrawType(type);
    }

    public void setEffectType(EffectRenderFactroy$EffectType effectType) {
        mFunctor.setEffectType(effectType);
    }

    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        mListener = listener;
    }

    public void setEffectViewListener(EffectRenderView$EffectRenderViewListener listener) {
        mEffectViewListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if(mSurfaceTexture == null || mListener == null) {
            return;
        }

        mSurfaceTexture.setDefaultBufferSize(getWidth(),getHeight());
        mFunctor.setSize(getWidth(), getHeight());
        mListener.onSurfaceTextureSizeChanged(mSurfaceTexture, getWidth(), getHeight());
        invalidate();
    }

    /**
     * Created while the view is constructed, so it binds to the constructing thread's Looper, and
     * every listener callback below runs on that thread.
     */
    MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the view through a WeakReference so queued messages don't keep it alive; once the view
     * is collected, messages are dropped. Overriding dispatchMessage means every message is
     * handled directly.
     */
    static class MyHandler extends Handler {
        WeakReference mView;
        MyHandler(EffectRenderView view) {
            mView = new WeakReference(view);
        }

        @Override
        public void dispatchMessage(Message msg) {
            EffectRenderView view = (EffectRenderView)mView.get();
            if(view == null) {
                return ;
            }
            switch (msg.what) {
                case MSG_NEW_SURFACETEXTURE: {
                        // Reads mSurfaceTexture when the message is handled, not when it was
                        // posted. The listener hears first, and then the buffer is sized to the
                        // view and frame callbacks start.
                        if(view.mListener != null) {
                            view.mListener.onSurfaceTextureAvailable(view.mSurfaceTexture, view.getWidth(), view.getHeight());
                        }
                        if(view.mSurfaceTexture != null) {
                            view.mSurfaceTexture.setDefaultBufferSize(view.getWidth(), view.getHeight());
                            view.mSurfaceTexture.setOnFrameAvailableListener(view.mUpdateListener);
                        }
                    }
                    break;
                case MSG_DESTROY_SURFACETEXTURE: {
                        if(view.mListener != null) {
                            view.mListener.onSurfaceTextureDestroyed(view.mSurfaceTexture);
                        }
                        // The null check makes a repeated destroy release only once, but the
                        // listener is still told each time, possibly with null. The functor's
                        // lock, which its onDraw holds, keeps this from running mid-draw.
                        synchronized (view.mFunctor) {
                            if(view.mSurfaceTexture != null) {
                                view.mSurfaceTexture.release();
                                view.mFunctor.release();
                                view.mSurfaceTexture = null;
                            }
                        }
                    }
                    break;
                case MSG_ON_FRAMEAVAILABLE: {
                        // Without a listener, the view redraws only while it holds a surface. With
                        // a listener, it redraws even after the surface is released.
                        if(view.mListener != null) {
                            view.mListener.onSurfaceTextureUpdated(view.mSurfaceTexture);
                            view.invalidate();
                        } else if(view.mSurfaceTexture != null) {
                            view.invalidate();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
        mHandler.removeMessages(MSG_NEW_SURFACETEXTURE);
        mHandler.sendEmptyMessage(MSG_NEW_SURFACETEXTURE);
        if(mEffectViewListener != null) {
            mEffectViewListener.onSurfaceTextureReady();
        }
    }

    @Override
    public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        mHandler.removeMessages(MSG_DESTROY_SURFACETEXTURE);
        mHandler.sendEmptyMessage(MSG_DESTROY_SURFACETEXTURE);
    }
}
