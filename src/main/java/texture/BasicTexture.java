/*
 * Base for GL textures, tracking size, format, the GL texture id and whether it is loaded for a
 * given canvas. Subclasses override prepare to create the GL object; bind and prepareAndCheckReady
 * call prepare before use, and prepare is expected to end with setLoadState(renderer, true). A
 * texture is ready only while it holds both a renderer and the loaded flag; release deletes the GL
 * texture through that renderer and clears both. setSize releases a loaded texture whose size
 * changes, so the next prepare builds it again. applyRectTransform maps the uvRect, with optional
 * flips, onto the canvas matrix.
 */
package texture;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.meizu.common.renderer.wrapper.GLES20Wrapper;

import javax.microedition.khronos.opengles.GL10;

import app.gl.GLCanvas;
import app.gl.GLResource;

/**
 * 这是所有纹理的基类
  */
public abstract class BasicTexture extends GLResource {

    /**
     * Logs with a new Exception so the warning carries the stack trace of whoever set the size;
     * either side above 3072 triggers it.
     */
    private  void warnIfTooLarge(){
        if (width > 3072 || height > 3072) {
            Log.w("glrenderer", String.format("Texture is %d x %d", width, height),new Exception());

        }
    }
    protected boolean dirty;
    protected boolean flipY;
    protected  GLCanvas renderer;
    protected boolean loaded;
    protected int format;
    protected int width=-1;
    protected int height=-1;
    protected int textureId=0;
    protected RectF uvRect=new RectF(0,0,1,1);
    /**
     * One scratch array shared by every texture for glGenTextures output; its value is valid only
     * until the next generation.
     */
    protected static int[] textureIds=new int[1];
    protected void prepare(GLCanvas renderer){
    }

    /**
     * Deletes the GL texture only if it was loaded, but always clears the renderer and loaded
     * flag, so a later prepare starts fresh.
     */
    @Override
    public void release(int flag,boolean isQueued) {
        if(isReady()){
         renderer.deleteTexture(getTextureId(),isQueued);
        }
        setLoadState(null,false);
    }

    protected void setLoadState(GLCanvas renderer,boolean loaded){
        this.renderer=renderer;
        this.loaded=loaded;
    }

    /**
     * Prepares first so a texture that is not yet loaded gets its GL object before it is bound.
     */
    public  void bind(GLCanvas renderer){
        prepare(renderer);
        GLES20Wrapper.glBindTexture(getTarget(),getTextureId());
    }
    public int getMemorySize(){
        // Counts 3 bytes per pixel for GL_RGB and 4 for any other format, e.g. 100 x 50 RGBA gives
        // 100*50*4 = 20000.
        return getWidth()*getHeight()*( (format== GLES20.GL_RGB) ? 3 : 4);
    }
    public int getFormat(){
        return format;
    }
    public int getHeight(){
        return height;
    }
    public  int getTextureId(){
        return textureId;
    }
    public int getTarget(){
        return GLES20.GL_TEXTURE_2D;
    }
    public int getWidth(){
        return width;
    }

    public  void bindAndSetParams(int target,int textureId){
        GLES20Wrapper.glBindTexture(target,textureId);
        GLES20Wrapper.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20Wrapper.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLES20Wrapper.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20Wrapper.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    }
    public  boolean isReady(){
        return renderer!=null&&loaded;
    }
    public boolean isFlipY(){
        return flipY;
    }
    public  boolean prepareAndCheckReady(GLCanvas canvas){
        prepare(canvas);
        return isReady();

    }
    public  void resetRect(){
        uvRect.set(0,0,1,1);
        dirty=false;
    }
    public void setFlipY(boolean b){
        flipY=b;
    }
   /**
    * A change of size while loaded drops the old GL texture, since its storage has the old
    * dimensions.
    */
   public  void setSize(int w,int h){
       if(isReady()&&(width!=w||height!=h)){
           release(80, false);
       }
       width=w;
       height=h;
       warnIfTooLarge();
   }
    /**
     * Changes the canvas matrix in place, and only when the rect is dirty or a flip is asked for.
     */
    public void applyRectTransform(GLCanvas canvas,boolean flipH,boolean flipV) {
        if (dirty || flipH || flipV) {
            float[] matrix = canvas.getState().getMatrix();
            // With uvRect (0,0,1,1) and flipH, left is 1 and width is -1, so u maps to 1 - u and
            // the image is mirrored.
            float left = flipH ? uvRect.right : uvRect.left;
            float top = flipV ? uvRect.bottom : uvRect.top;
            float width = flipH ? -uvRect.width() : uvRect.width();
            float height = flipV ? -uvRect.height() : uvRect.height();
            Matrix.translateM(matrix, 0, left, top, 0);
            Matrix.scaleM(matrix, 0, width, height, 1);
        }
    }
}
