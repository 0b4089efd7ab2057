/*
 * Swirls the picture: texture coordinates within a radius of a center point are rotated about that
 * point, most strongly at the center and fading to no rotation at the edge. Two shader programs
 * share one vertex shader and differ only in sampler type, one for ordinary 2D textures and one
 * for external OES textures. render picks between them by the input texture's target.
 * setParameters stores values in fields, and each render pushes them as uniforms together with the
 * texture-coordinate vertices.
 */
package com.meizu.media.renderer.filter.imageproc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.gles.GLShaderProgram;
import com.meizu.media.renderer.gles.GLTexture;

/**
 * 以(center_x, center_y)为中心，在radius范围内按距离旋转纹理坐标：
 * angle = strength * ((radius - dist) / radius)^2
 */
public class DistortedFilter implements Filter {
    /**
     * Holds the squared value when set through setParameters, and the shader compares the plain
     * distance against it.
     */
    private float mRadius = 0.2f;
    private float mStrength = 4.0f;
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;
    /**
     * Set through the "tex_vertices" key and handed to the shader program on every render.
     */
    private float[] mTexVertices;

    private GLShaderProgram mShaderProgram;
    private GLShaderProgram mShaderProgramOES;
    /**
     * Position goes through uMVPMatrix, while s and t are each transformed by utexMatrix on their
     * own, keeping only the s and t components of the results.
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
     * With radius 0.2, strength 4 and a pixel 0.1 from the center, the offset is rotated by 4 *
     * 0.5^2 = 1 radian. At the radius the angle falls to 0, so the swirl meets the untouched area
     * without a seam. A radius of 0 never passes dist < radius, so the division cannot reach zero.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
                    "uniform sampler2D tex_sampler;\n" +
                    "uniform float radius;\n" +
                    "uniform float strength;\n" +
                    "uniform float center_x;\n" +
                    "uniform float center_y;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  vec2 v_texcoord2 = v_texcoord;\n" +
                    "  float dx = v_texcoord.x - center_x;\n" +
                    "  float dy = v_texcoord.y - center_y;\n" +
                    "  float dist = sqrt(dx * dx + dy * dy);\n" +
                    "  if(dist < radius) {\n" +
                    "    float angle = (radius - dist) / radius;\n" +
                    "    angle = strength * angle * angle;\n" +
                    "    float fsin = sin(angle);\n" +
                    "    float fcos = cos(angle);\n" +
                    "    v_texcoord2 = vec2(dx * fcos + dy * fsin + center_x, -dx * fsin + dy * fcos + center_y);\n" +
                    "  }\n" +
                    "   gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
                    "}\n";

    /**
     * Same math as FRAGMENT_SHADER, but it samples through samplerExternalOES, which needs the
     * GL_OES_EGL_image_external extension line first.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES tex_sampler;\n" +
                    "uniform float radius;\n" +
                    "uniform float strength;\n" +
                    "uniform float center_x;\n" +
                    "uniform float center_y;\n" +
                    "varying vec2 v_texcoord;\n" +
                    "void main() {\n" +
                    "  vec2 v_texcoord2 = v_texcoord;\n" +
                    "  " +
                    " float dx = v_texcoord.x - center_x;\n" +
                    "  float dy = v_texcoord.y - center_y;\n" +
                    "  float dist = sqrt(dx * dx + dy * dy);\n" +
                    "  if(dist < radius) {\n" +
                    "    float angle = (radius - dist) / radius;\n" +
                    "    angle = strength * angle * angle;\n" +
                    "    float fsin = sin(angle);\n" +
                    "    float fcos = cos(angle);\n" +
                    "    v_texcoord2 = vec2(dx * fcos + dy * fsin + center_x, -dx * fsin + dy * fcos + center_y);\n" +
                    "  }\n" +
                    "   gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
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
    public void prepare() {

    }

    @Override
    public void setParameters(String name, Object obj) {
        // Values are unboxed with a (float) cast, so a boxed Double or any other non-Float value
        // throws ClassCastException. Unknown keys are ignored.
        if (TextUtils.equals(name, "tex_vertices")) {
            mTexVertices = (float[]) obj;
        } else if (TextUtils.equals("radius", name)) {
            float radius = (float) obj;
            // Passing 0.5 stores 0.25, which then limits the swirl to distance 0.25.
            mRadius = radius * radius;
        } else if (TextUtils.equals("strength", name)) {
            mStrength = (float) obj;
        } else if (TextUtils.equals("center_x", name)) {
            float value = (float) obj;
            // Center values are clamped to [0,1]; strength and radius are not clamped.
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
    public void render(GLTexture originalTexture, int offsetX, int offsetY, int width, int height) {
        // Without a texture, or with a target other than GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES,
        // sp is null and nothing is drawn; the same happens before init().
        GLShaderProgram sp = originalTexture != null
                ? selectShaderProgramByTarget(originalTexture.getTextureTarget()) : null;
        if (originalTexture != null && sp != null) {
            prepare();
            // Viewport, sampler, vertices and uniforms are set only when beginScene succeeds, and
            // always before endScene.
            if (sp.beginScene()) {
                sp.setViewport(offsetX, offsetY, width, height);
                sp.setRenderTarget("tex_sampler", 0, originalTexture.getTextureID(),
                        originalTexture.getTextureTarget());
                sp.setTexVertices(mTexVertices);
                sp.setHostValue("radius", mRadius);
                sp.setHostValue("strength", mStrength);
                sp.setHostValue("center_x", mCenterX);
                sp.setHostValue("center_y", mCenterY);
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

    /**
     * Returns whichever field matches the target, and that field is null before init() or after
     * release().
     */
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
