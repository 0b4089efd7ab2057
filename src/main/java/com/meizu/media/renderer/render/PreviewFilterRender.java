/*
 * Draws FilterContext's last texture to the view through a selected filter, using a static set of
 * texture coordinates chosen by rotation. setFilter only records the request; onRender swaps it
 * in, releasing the previous filter, and returns true only when it drew. onDestroyed releases the
 * filter in use and clears both references.
 */
package com.meizu.media.renderer.render;

import android.util.Log;

import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.filter.FilterContext;
import com.meizu.media.renderer.gles.GLTexture;

public class PreviewFilterRender extends BaseRender {
	  
  public final static float[] TEX_VERTICES_F = new float[]{
    0.0f, 1.0f, 
    0.0f, 0.0f,
    1.0f, 1.0f,
    1.0f, 0.0f,
  };
  
  
  public final static float[] TEX_VERTICES_90 = new float[]{
    
    1.0f, 0.0f, 
    1.0f, 1.0f,
    0.0f, 0.0f,
    0.0f, 1.0f,
     
  };
  
  
  public final static float[] TEX_VERTICES_B = new float[]{
    0.0f, 1.0f, 
    0.0f, 0.0f,
    1.0f, 1.0f,
    1.0f, 0.0f,
     
    
  };
    
  /**
   * Static and separate from the copy in FilterRender; it is shared by every instance and reset to
   * TEX_VERTICES_B by the constructor.
   */
  private static float[] mTexVertices = TEX_VERTICES_B;
  
  public PreviewFilterRender() {
    mTexVertices = TEX_VERTICES_B;
  }
  
  /**
   * Same mapping as FilterRender.getVertices: 90 selects TEX_VERTICES_90 and every other value
   * selects TEX_VERTICES_B.
   */
  public static float[] getVertices(int roation){
    Log.e("Tag","oriatation "+roation);
    if(true){
      switch (roation) {
      case 0:
          mTexVertices = TEX_VERTICES_B;
          break;
      case 90:
    	  mTexVertices = TEX_VERTICES_90;
          break;
      case 180:
          mTexVertices = TEX_VERTICES_B ;
          break;
      case 270:
          mTexVertices = TEX_VERTICES_B ;
          break;
      default:
          mTexVertices = TEX_VERTICES_B ;
          break;
      } 
    }
    return mTexVertices;
  }
	
	private Filter mNewFilter;
	private Filter mBaseFilter;
	
	private int mViewWidth;
	private int mViewHeight;
	
	private final float[] mTexMatrix = new float[16];
	
	public void setFilter(Filter filter){
		mNewFilter = filter;
	}
	  
	public void setTexVertices(float[] Vertices){
	    mTexVertices = Vertices;
	}
	@Override
	public boolean onCreated(int viewWidth, int viewHeight) {
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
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
		//need frist for the time, after this ,it will be synchronized state
		if(mBaseFilter != mNewFilter){
			if(mBaseFilter != null){
				mBaseFilter.release();
			}
			mBaseFilter = mNewFilter;
		}
		// Reads the last texture rather than the camera texture, and draws only when FilterContext
		// reports one.
		GLTexture texture = FilterContext.getInstance().getLastTexture();
		if(mBaseFilter != null && texture != null){
	        mBaseFilter.init();
	        // Unlike FilterRender, no utexMatrix parameter is passed here.
	        mBaseFilter.setParameters("tex_vertices", mTexVertices);
	        mBaseFilter.render(texture, 0, 0, mViewWidth, mViewHeight); 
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
		mNewFilter = null;		
		return false;
	}
	
}
