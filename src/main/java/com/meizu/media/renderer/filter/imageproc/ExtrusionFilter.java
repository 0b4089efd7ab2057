/*
 * Bulges or pinches the picture around a center point by scaling each pixel's offset from that
 * center by a power of its squared distance. It holds one program for 2D textures and one for
 * external OES textures over a shared vertex shader, picks one by the input texture's target, and
 * pushes its stored fields as uniforms on each render. A negative strength also sets a pending
 * zoom of 0, which the next render replaces with the smaller of width/height and height/width.
 */
package com.meizu.media.renderer.filter.imageproc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.gles.GLShaderProgram;
import com.meizu.media.renderer.gles.GLTexture;

/**
 * pow(x, y) 等于x的y次幂
 * float x;
 * float y;
 * float factor;
 * float dis = x*x + y*y;
 * factor = pow(dis, strength)*zoom;
 * float new_x = factor * x;
 * float new_y = factor * y;
 */
public class ExtrusionFilter implements Filter {
    /**
     * Exponent applied to the squared distance. Where that distance is below 1, positive values
     * sample nearer the center and magnify, while negative values sample farther out. A value of 0
     * with zoom 1 leaves coordinates unchanged.
     */
    private float mStrength = 0.2f;
    /**
     * Scale applied to the sampled offset. It is 1 for a non-negative strength and 0 after a
     * negative one, until render derives it from the viewport.
     */
    private float mZoom = 1f;
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;
    private float[] mTexVertices;

    private GLShaderProgram mShaderProgram;
    private GLShaderProgram mShaderProgramOES;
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
     * Here dist is the squared distance. With strength 0.2, zoom 1 and an x offset of 0.1, dist =
     * 0.01 and pow(0.01, 0.2) is about 0.40, so the pixel shows content from offset 0.04, which
     * enlarges the middle. With strength -0.2 the factor is about 2.5 before zoom.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
                    "uniform sampler2D tex_sampler;\n" +
                    "uniform float strength;\n" +
                    "uniform float zoom;\n" +
                    "uniform float center_x;\n" +
                    "uniform float center_y;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  float dx = v_texcoord.x - center_x;\n" +
                    "  float dy = v_texcoord.y - center_y;\n" +
                    "  float dist = dx * dx + dy * dy;\n" +
                    "  float factor = pow(dist, strength) * zoom;\n" +
                    "  vec2 v_texcoord2 = vec2(dx * factor + center_x, dy * factor + center_y);\n" +
                    "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
                    "}\n";

    /**
     * Same math for external OES textures, which need the extension line and samplerExternalOES.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES tex_sampler;\n" +
                    "uniform float strength;\n" +
                    "uniform float zoom;\n" +
                    "uniform float center_x;\n" +
                    "uniform float center_y;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  float dx = v_texcoord.x - center_x;\n" +
                    "  float dy = v_texcoord.y - center_y;\n" +
                    "  float dist = dx * dx + dy * dy;\n" +
                    "  float factor = pow(dist, strength) * zoom;\n" +
                    "  vec2 v_texcoord2 = vec2(dx * factor + center_x, dy * factor + center_y);\n" +
                    "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
                    "}\n";

    @Override
    public void init() {
        // Builds both programs. Once both exist, further calls do nothing; release() sets them to
        // null so that init() can build them again.
        if (mShaderProgram == null || mShaderProgramOES == null) {
            mShaderProgram = new GLShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            mShaderProgramOES = new GLShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);
        }
    }

    @Override
    public void setParameters(String name, Object obj) {
        // Unknown keys are ignored. Values are unboxed with a (float) cast, so any non-Float
        // object throws ClassCastException.
        if (TextUtils.equals(name, "tex_vertices")) {
            mTexVertices = (float[]) obj;
        } else if (TextUtils.equals("strength", name)) {
            mStrength = (float) obj;
            // zoom为0时在render中按宽高比重新计算
            mZoom = (mStrength < 0) ? 0 : 1;
        } else if (TextUtils.equals("center_x", name)) {
            float value = (float) obj;
            // Center values are clamped to [0,1]; strength has no limit.
            if (value < 0) {
                value = 0;
            } else if (value > 1) {
                value = 1;
            }
            mCenterX = value;
        } else if (TextUtils.equals("center_y", name)) {
            float value = (float) obj;
            if (value < 0) {
                value = 0;
            } else if (value > 1) {
                value = 1;
            }
            mCenterY = value;
        }
    }

    @Override
    public void prepare() {
    }

    @Override
    public void render(GLTexture originalTexture, int offsetX, int offsetY, int width, int height) {
        // A null texture, an unsupported target or programs not yet built leave sp null, and
        // nothing is drawn.
        GLShaderProgram sp = originalTexture != null
                ? selectShaderProgramByTarget(originalTexture.getTextureTarget()) : null;
        if (originalTexture != null && sp != null) {
            prepare();
            if (sp.beginScene()) {
                sp.setViewport(offsetX, offsetY, width, height);
                sp.setRenderTarget("tex_sampler", 0, originalTexture.getTextureID(),
                        originalTexture.getTextureTarget());
                sp.setHostValue("strength", mStrength);
                // Computed once after each negative strength. 1920x1080 gives 1.78, which is
                // inverted to 0.5625, and 1080x1920 gives 0.5625 directly, so zoom ends up at most
                // 1. A zero width or height keeps zoom at 0, which makes every pixel sample the
                // center.
                if (mZoom == 0 && width * height != 0) {
                    mZoom = width / (float) height;
                    if (mZoom > 1) {
                        mZoom = height / (float) width;
                    }
                }
                sp.setHostValue("zoom", mZoom);
                sp.setHostValue("center_x", mCenterX);
                sp.setHostValue("center_y", mCenterY);
                sp.setTexVertices(mTexVertices);
                sp.endScene();
            }
        }
    }

    @Override
    public void release() {
        if (mShaderProgram != null) {
            mShaderProgram.release();
            mShaderProgram = null;
        }
        if (mShaderProgramOES != null) {
            mShaderProgramOES.release();
            mShaderProgramOES = null;
        }
    }

    protected GLShaderProgram selectShaderProgramByTarget(int textureTarget) {
        switch (textureTarget) {
            case GLES20.GL_TEXTURE_2D:
                return mShaderProgram;
            case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                return mShaderProgramOES;
            default:
                return null;
        }
    }
}
