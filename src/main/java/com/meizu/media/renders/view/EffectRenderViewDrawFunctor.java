/*
 * Draws camera preview frames inside a GL functor. Each onDraw binds an external OES texture and,
 * on the first frame only, creates a SurfaceTexture on it, hands it to the listener and draws
 * nothing. On later frames, draw type 0 latches the newest frame, copies it at half size into a
 * pooled frame buffer, optionally blurs it through a second buffer, and draws it with the chosen
 * filter; it then stores the copied texture in the shared effect context. Any other draw type
 * instead draws the texture held in that context. The setters only store values that the next
 * frame reads; onDraw and onTrimMemory lock on the instance.
 */
package com.meizu.media.renders.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import com.meizu.common.renderer.effect.FrameBuffer;
import com.meizu.common.renderer.effect.RenderInfo;
import com.meizu.common.renderer.effect.RenderManager;
import com.meizu.common.renderer.effect.RenderPipeline;
import com.meizu.common.renderer.effect.element.TextureElement;
import com.meizu.common.renderer.functor.DrawGLFunctor;
import com.meizu.common.renderer.functor.DrawInfo;
import com.meizu.media.renderer.gles.ExternalOESTexture;
import com.meizu.media.renders.filter.EffectRender;
import com.meizu.media.renders.filter.EffectRenderContext;
import com.meizu.media.renders.filter.EffectRenderFactroy;
import com.meizu.media.renders.filter.EffectRenderFactroy$EffectType;
import com.meizu.media.renders.filter.ExtTextureRender;

/**
 * 滤镜绘制类。
 */

public class EffectRenderViewDrawFunctor extends DrawGLFunctor {

    private Context mContext;
    /**
     * The external texture that the SurfaceTexture writes into; release frees its GL resource, but
     * the object is kept and bound again on the next frame.
     */
    private ExternalOESTexture mTexture;

    /**
     * Null until the first onDraw and again after release; while it is null, the next onDraw
     * creates a new one and tells the listener.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * The filter render for this frame, reselected from the pipeline by initRender on every
     * drawing frame.
     */
    private EffectRender mEffectRender;
    private EffectRenderViewDrawFunctor$Listener mListener;
    private int mDrawType = 0;//0:离屏渲染，1：屏幕渲染
    /**
     * Any nonzero value selects FT_TEXVERTICES.
     */
    private int mCameraType = 0; // 0:后置摄像头，1：前置摄像头

    // 后置摄像头纹理坐标
    private static final float[] BK_TEXVERTICES = { //沿着y轴镜像
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f };

    // 前置摄像头纹理坐标
    private static final float[] FT_TEXVERTICES = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f };

    /**
     * Reused by every draw pass and reset after each one, so that fields such as effectKey do not
     * carry over into the next pass.
     */
    private RenderInfo mRenderInfo = new RenderInfo();
    private TextureElement mTextureElement = new TextureElement();

    private EffectRenderFactroy$EffectType mCurrentEffectType = EffectRenderFactroy$EffectType.EFFECT_TYPE_NONE;
    /**
     * setEffectType writes only this field; initRender copies it to mCurrentEffectType on the draw
     * thread.
     */
    private EffectRenderFactroy$EffectType mNewEffectType = EffectRenderFactroy$EffectType.EFFECT_TYPE_NONE;

    /**
     * Identity until updateTransforMatrix first overwrites it with the SurfaceTexture's transform.
     */
    private float[] mTransformMatrix = new float[16]; // SurfaceTexture中转换矩阵

    private boolean mBlurEnable = false;

    /**
     * Creates only Java-side objects; the texture is bound to GL later, in onDraw.
     */
    public EffectRenderViewDrawFunctor(Context context) {
        mContext = context;
        mTexture = new ExternalOESTexture();
        Matrix.setIdentityM(mTransformMatrix, 0);
    }

    /**
     * 释放资源
     */
    public void release() {
        mSurfaceTexture = null;
        mTexture.freeGLResource();
        if (mEffectRender != null) {
            mEffectRender.release();
        }
        mEffectRender = null;
    }

    /**
     * On each call, first ensures that the "external" copy render exists, then resets to the NONE
     * filter render, creating and adding it to the pipeline only once. It then switches to the
     * requested type if that type differs. Renders are cached in the pipeline under their type
     * key, so later frames reuse the same instance.
     */
    private void initRender(RenderPipeline renderPipeline) {
        if (renderPipeline.getRender("external") == null) {
            renderPipeline.addRender(new ExtTextureRender(renderPipeline));
        }
        if (renderPipeline.getRender(EffectRenderFactroy$EffectType.EFFECT_TYPE_NONE.getType()) == null) {
            EffectRender render = EffectRenderFactroy.getInstance().getEffectRender(mContext, renderPipeline,
                    EffectRenderFactroy$EffectType.EFFECT_TYPE_NONE);
            renderPipeline.addRender(render);
            mEffectRender = render;
            mCurrentEffectType = EffectRenderFactroy$EffectType.EFFECT_TYPE_NONE;
        } else {
            mEffectRender = (EffectRender) renderPipeline.getRender(EffectRenderFactroy$EffectType.EFFECT_TYPE_NONE.getType());
            mCurrentEffectType = EffectRenderFactroy$EffectType.EFFECT_TYPE_NONE;
        }

            /*
             * 滤镜类型发生变化时，创建对应的滤镜绘制类
             */
        if (mCurrentEffectType != mNewEffectType) {
            mCurrentEffectType = mNewEffectType;
            if (renderPipeline.getRender(mCurrentEffectType.getType()) == null) {
                EffectRender render = EffectRenderFactroy.getInstance().getEffectRender(mContext, renderPipeline,
                        mCurrentEffectType);
                renderPipeline.addRender(render);
                mEffectRender = render;
            } else {
                mEffectRender = (EffectRender) renderPipeline.getRender(mCurrentEffectType.getType());
            }
        }
    }

    /**
     * Returns false on the frame that creates the SurfaceTexture, so that no drawing happens
     * before a producer can fill it. The texture must be bound before getId, because the
     * SurfaceTexture is built on that id.
     */
    private boolean updateSurfaceTexure(RenderPipeline renderPipeline) {
        mTexture.onBind(renderPipeline);
        if (mSurfaceTexture == null) {
            mSurfaceTexture = new SurfaceTexture(mTexture.getId());
            if (mListener != null) {
                mListener.onSurfaceTextureCreated(mSurfaceTexture);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onDraw(DrawInfo drawInfo) {
        // Shares the instance lock with onTrimMemory, so release cannot run in the middle of a
        // frame.
        synchronized (this) {

            RenderManager renderManager = RenderManager.getInstance();
            RenderPipeline renderPipeline = renderManager.getPipeline();
            renderPipeline.setDrawInfo(drawInfo);
            if (updateSurfaceTexure(renderPipeline)) {
                initRender(renderPipeline);
                if (mEffectRender != null) {
                    // mSourceBounds is not declared here, so it comes from DrawGLFunctor.
                    int width = mSourceBounds.width();
                    int height = mSourceBounds.height();

                    EffectRenderContext effectContext = EffectRenderFactroy.getInstance().getContext();

                    if (mDrawType == 0) { // 离屏渲染
                        // Both buffers are half the source size, rounded down by integer division;
                        // for example, 1080x1920 gives two 540x960 buffers.
                        FrameBuffer buffer1 = renderPipeline.getFrameBufferPool().obtain(
                                width / 2, height / 2);
                        FrameBuffer buffer2 = renderPipeline.getFrameBufferPool().obtain(
                                width / 2, height / 2);

                        mTextureElement.init(mTexture, 0, 0, width / 2, height / 2);

                        mRenderInfo.blend = false;
                        mRenderInfo.viewportWidth = width;
                        mRenderInfo.viewportHeight = height;
                        mRenderInfo.element = mTextureElement;
                        // Latches the newest camera frame and reads its transform before the copy
                        // pass uses mTransformMatrix.
                        updateTransforMatrix();
                        // save, identity and restore keep this pass's frame buffer and texture
                        // matrix out of the later passes.
                        renderPipeline.getState().save();
                        renderPipeline.getState().identity();
                        renderPipeline.getState().setFrameBuffer(buffer1.getId());
                        renderPipeline.getState().setTexMatrix(mTransformMatrix, 0);
                        renderPipeline.getRender("external").draw(mRenderInfo);
                        renderPipeline.getState().restore();
                        mRenderInfo.reset();

                        // With blur on, the half-size copy is filtered into buffer2 at half size.
                        // buffer2 is then drawn through the pipeline's default draw, stretched to
                        // full width and height at the source bounds.
                        if (mBlurEnable) {
                            mTextureElement.init(buffer1.getTexture(),
                                    mSourceBounds.left, mSourceBounds.top, width / 2, height / 2);
                            mRenderInfo.blend = false;
                            mRenderInfo.viewportWidth = drawInfo.viewportWidth;
                            mRenderInfo.viewportHeight = drawInfo.viewportHeight;
                            mRenderInfo.element = mTextureElement;
                            mRenderInfo.effectKey = "__blur";
                            renderPipeline.getState().save();
                            renderPipeline.getState().setFrameBuffer(buffer2.getId());
                            if (mCameraType == 0) {
                                mEffectRender.setParameters("tex_vertices", BK_TEXVERTICES);
                            } else {
                                mEffectRender.setParameters("tex_vertices", FT_TEXVERTICES);
                            }
                            // This is the render that initRender also stored in mEffectRender, so
                            // the tex_vertices set just above apply to it.
                            renderPipeline.getRender(mCurrentEffectType.getType()).draw(mRenderInfo);
                            renderPipeline.getState().restore();
                            mRenderInfo.reset();

                            mTextureElement.init(buffer2.getTexture(),
                                    mSourceBounds.left, mSourceBounds.top, width, height);
                            mRenderInfo.blend = false;
                            mRenderInfo.viewportWidth = drawInfo.viewportWidth;
                            mRenderInfo.viewportHeight = drawInfo.viewportHeight;
                            mRenderInfo.element = mTextureElement;
                            mRenderInfo.effectKey = "__blur";
                            renderPipeline.draw(mRenderInfo);
                            mRenderInfo.reset();
                        } else {
                            // Without blur, the half-size copy is filtered straight onto the
                            // current target, stretched to the full source size.
                            mTextureElement.init(buffer1.getTexture(),
                                    mSourceBounds.left, mSourceBounds.top, width, height);
                            mRenderInfo.blend = false;
                            mRenderInfo.viewportWidth = drawInfo.viewportWidth;
                            mRenderInfo.viewportHeight = drawInfo.viewportHeight;
                            mRenderInfo.element = mTextureElement;
                            mRenderInfo.effectKey = "__blur";
                            if (mCameraType == 0) {
                                mEffectRender.setParameters("tex_vertices", BK_TEXVERTICES);
                            } else {
                                mEffectRender.setParameters("tex_vertices", FT_TEXVERTICES);
                            }
                            renderPipeline.getRender(mCurrentEffectType.getType()).draw(mRenderInfo);
                            mRenderInfo.reset();
                        }
                        // Publishes the copied frame for the screen path, which runs when the draw
                        // type is not 0.
                        effectContext.setTexture(buffer1.getTexture());

                        // Both buffers go back to the pool, including buffer2 when blur is off and
                        // it was never drawn into.
                        renderPipeline.getFrameBufferPool().recycle(buffer1);
                        renderPipeline.getFrameBufferPool().recycle(buffer2);
                    } else { // 屏幕渲染

                        // The screen path latches no frame; it draws whatever texture the last
                        // offscreen pass stored in the shared context.
                        mTextureElement.init(effectContext.getTexture(),
                                mSourceBounds.left, mSourceBounds.top, width, height);
                        mRenderInfo.blend = false;
                        mRenderInfo.viewportWidth = drawInfo.viewportWidth;
                        mRenderInfo.viewportHeight = drawInfo.viewportHeight;
                        mRenderInfo.element = mTextureElement;
                        mRenderInfo.effectKey = "__none";
                        if (mCameraType == 0) {
                            mEffectRender.setParameters("tex_vertices", BK_TEXVERTICES);
                        } else {
                            mEffectRender.setParameters("tex_vertices", FT_TEXVERTICES);
                        }
                        renderPipeline.getRender(mCurrentEffectType.getType()).draw(mRenderInfo);
                        mRenderInfo.reset();
                    }
                    // Reached only after one of the two paths has drawn; it is skipped on the
                    // creation frame or when no render was found.
                    renderPipeline.finishDraw();
                }
            }
        }
    }

    public void setSize(int width, int height) {
        mTexture.setSize(width, height);
    }

    public void setListener(EffectRenderViewDrawFunctor$Listener listener) {
        mListener = listener;
    }

    /**
     * The change takes effect on the next onDraw, through initRender.
     */
    public void setEffectType(EffectRenderFactroy$EffectType effectType) {
        mNewEffectType = effectType;
    }

    /**
     * These setters take no lock, and onDraw reads each value when it next draws a frame.
     */
    public void setDrawType(int drawType) {
        mDrawType = drawType;
    }

    public void setCameraType(int cameraType) {
        mCameraType = cameraType;
    }

    public void setBlurEnable(boolean enable) {
        mBlurEnable = enable;
    }

    /**
     * Requires an existing SurfaceTexture and, per the Android SurfaceTexture contract, its GL
     * context current on the calling thread, since updateTexImage latches a frame into the
     * texture.
     */
    public void updateTransforMatrix() {
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTransformMatrix);
    }

    /**
     * At level 79 or above, and only if a SurfaceTexture exists, the listener is told before
     * release, so it can stop using the surface. The next onDraw then recreates the surface.
     */
    @Override
    public void onTrimMemory(int level) {
        synchronized (this) {
            super.onTrimMemory(level);
            if (level >= 79 && mSurfaceTexture != null) {
                if (mListener != null) {
                    mListener.onSurfaceTextureDestroyed(mSurfaceTexture);
                }
                release();
            }
        }
    }
}
