/*
 * Draws a texture through an OpenGL ES shader that reflects the part of the image past a chosen
 * line back over the other side, on either the horizontal or the vertical texture axis. init
 * compiles two programs that share one vertex shader: one for GL_TEXTURE_2D and one for external
 * OES textures. render picks the program that matches the texture's target, binds the texture,
 * uploads the mirror line and the texture vertices, and draws. Values given to setParameters take
 * effect on the next render. Before init, and after release, render draws nothing because no
 * program is selected.
 */
package com.meizu.media.renderer.filter.imageproc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.gles.GLShaderProgram;
import com.meizu.media.renderer.gles.GLTexture;

public class MirrorFilter implements Filter {
    /**
     * Positions go through uMVPMatrix. s and t are each pushed through utexMatrix on their own, as
     * (s,0,0,1) and (0,t,0,1), so only the matching diagonal term and the translation affect each
     * coordinate, and any s–t mixing in the matrix is dropped.
     */
    private static final String VERTEX_SHADER =
        "attribute vec4 a_position;\n" +
        "attribute vec2 a_texcoord;\n" +
        "varying vec2 v_texcoord;\n" +
        "uniform mat4 utexMatrix;\n" +
        "uniform mat4 uMVPMatrix;\n" +
        "void main() {\n" +
        "  gl_Position = uMVPMatrix * a_position;\n" +
        "  vec4 sPlane = vec4(a_texcoord.s, 0.0, 0.0, 1.0);\n" +
        "  vec4 tPlane = vec4(0.0, a_texcoord.t, 0.0, 1.0);\n" +
        "  v_texcoord.s = (utexMatrix * sPlane).s;\n" +
        "  v_texcoord.t = (utexMatrix * tPlane).t;\n" +
        "}\n";
    /**
     * A coordinate past the line is reflected about it: with center_x 0.5, x 0.8 becomes 2*0.5-0.8
     * = 0.2, so the right half repeats the left half flipped. A line at 1.0 leaves coordinates in
     * 0..1 unchanged.
     */
    private static final String FRAGMENT_SHADER =
        "precision mediump float;\n" +
        "uniform sampler2D tex_sampler;\n" +
        "uniform float center_x;\n" +
        "uniform float center_y;\n" +
        "varying vec2 v_texcoord;\n" +
        "void main() {\n" +
        "  vec2 v_texcoord2 = v_texcoord;\n" +
        "  if(v_texcoord2.x > center_x) {\n" +
        "    v_texcoord2.x = 2.0 * center_x - v_texcoord2.x;\n" +
        "  }\n" +
        "  if(v_texcoord2.y > center_y) {\n" +
        "    v_texcoord2.y = 2.0 * center_y - v_texcoord2.y;\n" +
        "  }\n" +
        "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
        "}\n";
    /**
     * Same reflection, but sampling through samplerExternalOES, which requires the image-external
     * extension.
     */
    private static final String FRAGMENT_SHADER_OES =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES tex_sampler;\n" +
        "uniform float center_x;\n" +
        "uniform float center_y;\n" +
        "varying vec2 v_texcoord;\n" +
        "void main() {\n" +
        "  vec2 v_texcoord2 = v_texcoord;\n" +
        "  if(v_texcoord2.x > center_x) {\n" +
        "    v_texcoord2.x = 2.0 * center_x - v_texcoord2.x;\n" +
        "  }\n" +
        "  if(v_texcoord2.y > center_y) {\n" +
        "    v_texcoord2.y = 2.0 * center_y - v_texcoord2.y;\n" +
        "  }\n" +
        "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
        "}\n";

    private GLShaderProgram mShaderProgram;
    private GLShaderProgram mShaderProgramOES;
    private float[] mTexVertices;
    /**
     * With these defaults, coordinates in 0..1 are never mirrored on x, and t values above 0.5 are
     * reflected about 0.5.
     */
    private float mCenterX = 1f;
    private float mCenterY = 0.5f;

    @Override
    public void init() {
        // Both programs are created together, so render later finds a program for either supported
        // target.
        if(mShaderProgram == null || mShaderProgramOES == null) {
            mShaderProgram = new GLShaderProgram(VERTEX_SHADER,FRAGMENT_SHADER);
            mShaderProgramOES = new GLShaderProgram(VERTEX_SHADER,FRAGMENT_SHADER_OES);
        }
    }

    @Override
    public void prepare() {
    }

    @Override
    public void setParameters(String key, Object value) {
        // TextUtils.equals compares by content and is false for a null key, so null or unknown
        // keys are ignored. The value must be a float[] here and a Float for the center keys, or
        // the cast throws.
        if(TextUtils.equals(key,"tex_vertices")) {
            mTexVertices = (float[])value;
        }  else if(TextUtils.equals(key,"center_x")) {
            // Mirroring on one axis disables it on the other
            float valueX = (float)value;
            // Clamps into 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
            if(valueX < 0) {
                valueX = 0;
            } else if(valueX > 1) {
                valueX = 1;
            }
            mCenterX = valueX;
            mCenterY = 1;
        } else if(TextUtils.equals(key,"center_y")) {
            float valueY = (float)value;
            if(valueY < 0) {
                valueY = 0;
            } else if(valueY > 1) {
                valueY = 1;
            }
            mCenterY = valueY;
            mCenterX = 1;
        }
    }

    @Override
    public void render(GLTexture texture,int offsetX,int offsetY,int width,int height) {
        // A null texture, or a target other than the two handled ones, gives no program, and the
        // frame is skipped.
        GLShaderProgram shaderProgram = texture != null ? selectShaderProgramByTarget(texture.getTextureTarget()) : null;
        if(texture != null && shaderProgram != null) {
            prepare();
            // The texture, uniforms and vertices are supplied only between beginScene and
            // endScene. If beginScene returns false, nothing is set or drawn.
            if(shaderProgram.beginScene()) {
                shaderProgram.setViewport(offsetX,offsetY,width,height);
                // Binds the texture as tex_sampler on texture unit 0, using the texture's own
                // target.
                shaderProgram.setRenderTarget("tex_sampler",0,texture.getTextureID(),texture.getTextureTarget());
                shaderProgram.setHostValue("center_x",mCenterX);
                shaderProgram.setHostValue("center_y",mCenterY);
                shaderProgram.setTexVertices(mTexVertices);
                shaderProgram.endScene();
            }
        }
    }

    @Override
    public void release() {
        // Nulling each field lets repeated release calls skip programs already freed, and lets
        // init build new ones afterwards.
        if(mShaderProgram != null) {
            mShaderProgram.release();
            mShaderProgram = null;
        }
        if(mShaderProgramOES != null) {
            mShaderProgramOES.release();
            mShaderProgramOES = null;
        }
    }

    /**
     * Any other target yields null, which render treats as nothing to draw.
     */
    protected GLShaderProgram selectShaderProgramByTarget(int target) {
        GLShaderProgram ret = null;
        switch(target) {
            case GLES20.GL_TEXTURE_2D:
                ret = mShaderProgram;
                break;
            case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                ret = mShaderProgramOES;
                break;
        }
        return ret;
    }
}
