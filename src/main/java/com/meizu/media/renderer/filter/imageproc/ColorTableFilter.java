/*
 * Recolors a source texture on the GPU by looking each pixel up in a color table image. init
 * builds two shader programs that share one vertex shader. Their fragment shaders differ only in
 * how they sample the source: a plain 2D texture or an external OES texture. prepare decodes the
 * table bitmap and uploads it once. render picks the program that matches the source texture's
 * target, binds the source and the table, and passes the strength and texture vertices stored by
 * setParameters. release frees the table texture and both programs, and a later init and prepare
 * rebuild them.
 */
package com.meizu.media.renderer.filter.imageproc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.gles.GLShaderProgram;
import com.meizu.media.renderer.gles.GLTexture;

public class ColorTableFilter implements Filter {

    /**
     * Serves GL_TEXTURE_2D sources, while mShaderProgramOES serves GL_TEXTURE_EXTERNAL_OES
     * sources; selectShaderProgramByTarget chooses between them.
     */
    private GLShaderProgram mShaderProgram;
    private GLShaderProgram mShaderProgramOES;
    private int mTableResID;
    private Resources mResources;
    private GLTexture mColorTableTexture;
    /**
     * Blend factor passed to the shader: 0 outputs the source color, and the default 1.0 outputs
     * only the table color.
     */
    private float mStrength = 1.0f;
    /**
     * Stays null until setParameters receives tex_vertices, and is handed to the program on every
     * render.
     */
    private float[] mTexVertices;

    public ColorTableFilter(Resources res, int resID) {
        mResources = res;
        mTableResID = resID;
    }

    /**
     * The texture matrix is applied to the texture coordinate padded to a vec4, so all of its
     * terms, including rotations, take effect.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 a_position;\n"
            + "attribute vec2 a_texcoord;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform mat4 utexMatrix;\n"
            + "uniform mat4 uMVPMatrix;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * a_position;\n"
            + "  v_texcoord = (utexMatrix * vec4(a_texcoord, 0.0, 1.0)).xy;\n"
            + "}\n";
    // Color pick algorithm
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D tex_sampler;\n"
            + "uniform sampler2D tex_frame;\n"
            + "uniform float strength;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(tex_sampler, v_texcoord);\n"
            + "  float dstep = 64.0;\n"
            + "  float d1 = dstep - 1.0;\n"
            + "  float total = dstep * dstep - 1.0;\n"
            + "  float scale = d1 * 255.0 / 256.0;\n"
            + "  float th0 = 1.0;\n"
            + "  float g = color.g * scale;\n"
            + "  float g0 = floor(g);\n"
            + "  float g1 = g0 + 1.0;\n"
            + "  float dg = g - g0;\n"
            + "  float b = color.b * scale;\n"
            + "  b = b + g0 / 5.0 ;\n"
            + "  if(b < th0) b = th0;\n"
            + "  if(b > d1 - th0) b = d1 - th0;\n"
            + "  float off0 =  (b + g0 * dstep) / total;\n"
            + "  float off1 =  (b + g1 * dstep) / total;\n"
            + "  vec2 p0 = vec2(off0, color.r);\n"
            + "  vec2 p1 = vec2(off1, color.r);\n"
            + "  vec4 dcolor0 = texture2D(tex_frame, p0);\n"
            + "  vec4 dcolor1 = texture2D(tex_frame, p1);\n"
            + "  vec4 colordst = dcolor0 * (1.0 - dg) + dcolor1 * dg;\n"
            + "  colordst = color * (1.0 - strength) + colordst * strength;\n"
            + "  gl_FragColor = vec4(colordst.rgb, 1.0);\n"
            + "}\n";
    /**
     * Same math as FRAGMENT_SHADER but samples the source as samplerExternalOES. Worked case with
     * green and blue at 0.5: scale is 63*255/256 ≈ 62.754, so g ≈ 31.377, g0 = 31, g1 = 32, dg ≈
     * 0.377. Blue gives b ≈ 31.377, plus 31/5 = 6.2, so b ≈ 37.577, clamped to [1, 62]. Then off0
     * = (37.577 + 31*64)/4095 ≈ 0.494 and off1 ≈ 0.509. Red is the table's y coordinate, the two
     * samples mix by dg, and alpha is forced to 1.0.
     */
    private static final String FRAGMENT_SHADER_OES =
           "#extension GL_OES_EGL_image_external : require\n"
           + "precision mediump float;\n"
           + "uniform samplerExternalOES tex_sampler;\n"
           + "uniform sampler2D tex_frame;\n"
           + "uniform float strength;\n"
           + "varying vec2 v_texcoord;\n"
           + "void main() {\n"
           + "  vec4 color = texture2D(tex_sampler, v_texcoord);\n"
           + "  float dstep = 64.0;\n"
           + "  float d1 = dstep - 1.0;\n"
           + "  float total = dstep * dstep - 1.0;\n"
           + "  float scale = d1 * 255.0 / 256.0;\n"
           + "  float th0 = 1.0;\n"
           + "  float g = color.g * scale;\n"
           + "  float g0 = floor(g);\n"
           + "  float g1 = g0 + 1.0;\n"
           + "  float dg = g - g0;\n"
           + "  float b = color.b * scale;\n"
           + "  b = b + g0 / 5.0 ;\n"
           + "  if(b < th0) b = th0;\n"
           + "  if(b > d1 - th0) b = d1 - th0;\n"
           + "  float off0 =  (b + g0 * dstep) / total;\n"
           + "  float off1 =  (b + g1 * dstep) / total;\n"
           + "  vec2 p0 = vec2(off0, color.r);\n"
           + "  vec2 p1 = vec2(off1, color.r);\n"
           + "  vec4 dcolor0 = texture2D(tex_frame, p0);\n"
           + "  vec4 dcolor1 = texture2D(tex_frame, p1);\n"
           + "  vec4 colordst = dcolor0 * (1.0 - dg) + dcolor1 * dg;\n"
           + "  colordst = color * (1.0 - strength) + colordst * strength;\n"
           + "  gl_FragColor = vec4(colordst.rgb, 1.0);\n"
           + "}\n";

    @Override
    public void init() {
        // Both programs are rebuilt together whenever either is missing, so the 2D and OES
        // programs always form a matching pair.
        if (mShaderProgram == null || mShaderProgramOES == null) {
            mShaderProgram = new GLShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            mShaderProgramOES = new GLShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);
        }
    }

    @Override
    public void prepare() {
        if (mColorTableTexture == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Keeps the decoded table at its stored pixel size, so no density scaling changes the
            // cell layout the shader's offsets assume.
            options.inScaled = false;
            Bitmap bmp = BitmapFactory.decodeResource(mResources, mTableResID, options);
            // If decoding fails the table stays null, and prepare tries again on the next render.
            if (bmp != null) {
                mColorTableTexture = GLTexture.createTextureFromBitmap(bmp);
                // The bitmap is recycled as soon as createTextureFromBitmap returns.
                bmp.recycle();
            }
        }
    }

    @Override
    public void render(GLTexture src_tex, int x, int y, int width,
            int height) {
        // A null source, or a target other than 2D or external OES, leaves shaderProgram null, and
        // nothing is drawn.
        GLShaderProgram shaderProgram = src_tex != null
                ? selectShaderProgramByTarget(src_tex.getTextureTarget()) : null;
        if (src_tex != null && shaderProgram != null) {
            prepare();
            // Drawing is skipped when the table failed to load or beginScene returns false, and
            // endScene is then not called.
            if (mColorTableTexture != null && shaderProgram.beginScene()) {
                shaderProgram.setViewport(x, y, width, height);
                // The source goes on texture unit 0 and the table on unit 1, matching the
                // tex_sampler and tex_frame uniforms.
                shaderProgram.setRenderTarget("tex_sampler", 0, src_tex.getTextureID(),
                        src_tex.getTextureTarget());
                shaderProgram.setRenderTarget("tex_frame", 1, mColorTableTexture.getTextureID(),
                        mColorTableTexture.getTextureTarget());
                shaderProgram.setHostValue("strength", mStrength);
                // other render params
                shaderProgram.setTexVertices(mTexVertices);
                shaderProgram.endScene();
            }
        }
    }

    /**
     * Returns null for any other target, and also before init or after release, because the fields
     * are null then.
     */
    protected GLShaderProgram selectShaderProgramByTarget(int target) {
        GLShaderProgram shaderProgram = null;
        switch (target) {
            case GLES20.GL_TEXTURE_2D:
                shaderProgram = mShaderProgram;
                break;
            case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                shaderProgram = mShaderProgramOES;
                break;
        }
        return shaderProgram;
    }

    @Override
    public void setParameters(String param, Object value) {
        // Unknown keys are ignored. A value of the wrong type makes the cast throw, and a null
        // strength fails when it is unboxed.
        if(TextUtils.equals(param, "tex_vertices")) {
            mTexVertices = (float[])value;
        } else if(TextUtils.equals(param, "strength")) {
            mStrength = (Float)value;
        }
    }

    @Override
    public void release() {
        // Each resource is nulled after it is freed, so a later init or prepare recreates it and a
        // repeated release does nothing.
        if (mColorTableTexture != null) {
            mColorTableTexture.recyle();
            mColorTableTexture = null;
        }
        if (mShaderProgram != null) {
            mShaderProgram.release();
            mShaderProgram = null;
        }
        if (mShaderProgramOES != null) {
            mShaderProgramOES.release();
            mShaderProgramOES = null;
        }
    }

}
