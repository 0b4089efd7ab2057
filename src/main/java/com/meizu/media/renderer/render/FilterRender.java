/*
 * Draws each camera frame to the view in two passes on the GL thread. First a pass-through filter
 * copies the external camera texture into the current FilterContext texture through an offscreen
 * framebuffer. Then the selected filter draws the camera texture to the screen. onCreated must run
 * first to size the FilterContext textures and create the framebuffer, onRender swaps in any newly
 * set filter at the start of a frame, and onDestroyed releases the filters, the framebuffer and
 * the textures.
 */
package com.meizu.media.renderer.render;

import android.opengl.GLES11Ext;
import android.util.Log;

import com.meizu.media.renderer.core.RenderManager;
import com.meizu.media.renderer.core.RendererContext;
import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.filter.FilterContext;
import com.meizu.media.renderer.filter.FilterFactory;
import com.meizu.media.renderer.gles.GLES20Utils;
import com.meizu.media.renderer.gles.GLTexture;

public class FilterRender extends BaseRender {
	
	/**
	 * Each array holds four s,t texture-coordinate pairs handed to filters as the tex_vertices
	 * parameter; TEX_VERTICES_F has the same values as TEX_VERTICES_B.
	 */
	public static final float[] TEX_VERTICES_F = new float[]{ 
        0.0f, 1.0f, 
        0.0f, 0.0f,
        1.0f, 1.0f,
        1.0f, 0.0f,
    }; 
    public static final float[] TEX_VERTICES_B = new float[]{ 
        0.0f, 1.0f, 
        0.0f, 0.0f,
        1.0f, 1.0f,
        1.0f, 0.0f,
    }; 
    /**
     * Used only by the first pass in onRender, when the camera frame is copied into the
     * framebuffer texture.
     */
    public static final float[] TEX_VERTICES_O = new float[]{ 
        0.0f, 0.0f, 
        1.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 1.0f,
        
    }; 
    /**
     * Each pair is (1 - s, 1 - t) of the matching pair in TEX_VERTICES_B, so the sampled image is
     * turned half a turn.
     */
    public static final float[] TEX_VERTICES_90 = new float[]{
    	  
      1.0f, 0.0f, 
      1.0f, 1.0f,
      0.0f, 0.0f,
      0.0f, 1.0f,
  }; 
    /**
     * Static, so the choice is shared by every FilterRender and reset to TEX_VERTICES_B whenever
     * one is constructed; the screen pass in onRender reads it on each frame.
     */
    private static float[] mTexVertices = TEX_VERTICES_B;
    
    public FilterRender() {
        mTexVertices = TEX_VERTICES_B;
    }
    
    /**
     * Stores and returns the coordinates for a rotation in degrees: 90 gives TEX_VERTICES_90,
     * while 0, 180, 270 and any other value give TEX_VERTICES_B.
     */
    public static float[] getVertices(int roation ) {
    Log.i("tag","： "+ roation);
      if (true) {
        switch (roation) {
         case 0:
           mTexVertices = TEX_VERTICES_B;
           break;
         case 90:
           mTexVertices = TEX_VERTICES_90;
           break;
         case 180:
           mTexVertices = TEX_VERTICES_B;
           break;
         case 270:
           mTexVertices = TEX_VERTICES_B;
           break;
         default:
           mTexVertices = TEX_VERTICES_B;
           break;
        } 
      } 
      return mTexVertices;
    }
    
    
    
    /**
     * mNewFilter is the requested filter and mBaseFilter the one in use; onRender swaps them at
     * the start of a frame.
     */
    private Filter mNewFilter;
	private Filter mBaseFilter;
	/**
	 * Pass-through filter that copies the camera frame into the FilterContext texture before the
	 * selected filter runs.
	 */
	private Filter mNoneFilter = FilterFactory.getInstance().getFilter(null, FilterFactory.FilterType.FILTER_NONE);
	
	private int mViewWidth;
	private int mViewHeight;
	
	/**
	 * Refilled on each frame from the camera SurfaceTexture's transform matrix and passed to both
	 * passes.
	 */
	private final float[] mTexMatrix = new float[16];
	
	private GLTexture mPreviewTexture;
	private int mFrameBuffer;
	
	public void setTexVertices(float[] vertices){
		  mTexVertices = vertices;
	}
	
	
	/**
	 * Takes effect on the next onRender, which releases the filter that was in use.
	 */
	public void setFilter(Filter filter){
		mNewFilter = filter;
	}
	
	@Override
	public boolean onCreated(int viewWidth, int viewHeight) {
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		RendererContext context = RenderManager.getInstance().getRendererContext();
		FilterContext.getInstance().initTextures(context.getCameraPreviewWidth(), context.getCameraPreviewHeight());
		mFrameBuffer = GLES20Utils.createFramebuffer();
		return false;
	}

	@Override
	public boolean onSizeChanged(int viewWidth, int viewHeight) {
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		return false;
	}

	@Override
	public boolean onRender() {
		//need be frist for the time, after this ,it will be synchronized state
		if(mBaseFilter != mNewFilter){
			// The outgoing filter is released before the swap; setting null stops drawing until a
			// filter is set again.
			if(mBaseFilter != null){
				mBaseFilter.release();
			}
			mBaseFilter = mNewFilter;
		}
		RendererContext context = RenderManager.getInstance().getRendererContext();
		// Wraps the camera's external OES texture once; later frames reuse the same wrapper.
		if(mPreviewTexture == null && context != null){
			mPreviewTexture = new GLTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 
					context.getCameraPreviewTextureID(),
					context.getCameraPreviewWidth(), context.getCameraPreviewHeight());
		}
		GLTexture texture = FilterContext.getInstance().getCurrentTexture();
		// Returns false and draws nothing until a filter, a FilterContext texture and a renderer
		// context are all present.
		if(mBaseFilter != null && texture != null && context != null){			
			//step 1 : copy camera preview surface to FBO which used for next filter
			context.getCameraPreviewTexture().updateTexImage();			
	        // updateTexImage comes first so that the transform matrix matches the frame just
	        // latched.
	        context.getCameraPreviewTexture().getTransformMatrix(mTexMatrix);
	        GLES20Utils.setFramebuffer(mFrameBuffer, texture.getTextureID());
	        mNoneFilter.init();
	        mNoneFilter.setParameters("utexMatrix", mTexMatrix);
	        mNoneFilter.setParameters("tex_vertices", TEX_VERTICES_O);
	        mNoneFilter.render(mPreviewTexture, 0, 0, texture.getWidth(), texture.getHeight()); 
	        //step 2: draw the camera preview to screen through the selected filter
	        mBaseFilter.init();
	        // Binding framebuffer 0 sends the second pass to the view's surface at the full view
	        // size.
	        GLES20Utils.setFramebuffer(0, 0);
	        mBaseFilter.setParameters("utexMatrix", mTexMatrix);
	        mBaseFilter.setParameters("tex_vertices", mTexVertices);
	        mBaseFilter.render(mPreviewTexture, 0, 0, mViewWidth, mViewHeight); 
			return true;
		}		
		return false;
	}

	@Override
	public boolean onDestroyed() {
		if(mBaseFilter != null){
			mBaseFilter.release();
		}
		mBaseFilter = null;
		mNoneFilter.release();
		mPreviewTexture = null;
		mNewFilter = null;		
		// The zero check keeps a second onDestroyed from releasing the framebuffer again.
		if(mFrameBuffer != 0){
			GLES20Utils.releaseFramebuffer(mFrameBuffer);
			mFrameBuffer = 0;
		}
		FilterContext.getInstance().releaseTextures();
		return false;
	}
	
}
