/*
 * Blurs a texture in three stages. The source is first drawn at one fortieth of the viewport size
 * into an offscreen texture. Four rounds of a horizontal and a vertical equal-weight filter pass
 * then ping-pong between two small textures. Finally the result is stretched back over the
 * viewport. Each render() creates or resizes the small textures from the viewport size, and
 * creates the framebuffer and blur program once. setRadius() sets the tap count and weight of each
 * pass, and setLevel() scales the spacing between taps. render() and release() are synchronized on
 * the instance.
 */
package com.meizu.media.effect.render;

import com.meizu.media.effect.gles.GLFramebuffer;
import com.meizu.media.effect.gles.GLShaderProgram;
import com.meizu.media.effect.gles.GLTexture;

public class BlurRender extends BaseRender {
    /**
     * Slot 0 receives the downscaled source and the output of every vertical pass; slot 1 holds
     * the horizontal-pass output. The same value is also used as the texture unit for the source.
     */
    private static final int TEX_FRAME_NEAR_0 = 0;

    private GLFramebuffer mFramebuffer;

    private final GLTexture[] mTextures = new GLTexture[2];

    private GLShaderProgram mBlurShaderProgram;

    private float mStepX;

    private float mStepY;

    /**
     * Multiplier on the one-texel step; setLevel() stores the square root of its argument here.
     */
    private float mLevel = 1.0f;

    /**
     * Integer divisor for both offscreen textures, e.g. a 1080x1920 viewport gives 27x48 textures.
     */
    private static final int SCALE = 40;

    private int mRadius;

    /**
     * Equal weight of every tap, kept in step with mRadius by setRadius().
     */
    private float mWeight;


    public BlurRender() {
        mStepX = 1.0f;
        mStepY = 1.0f;

        // Radius 4 gives 9 taps per pass, each weighted 1/9.
        setRadius(4);
    }

    /**
     * Overloads rather than overrides the base initRender and runs on every render. An existing
     * texture is resized only when width/40 or height/40 differs from its current size.
     */
    protected void initRender(int width, int height) {
        if (mFramebuffer == null) {
            mFramebuffer = new GLFramebuffer();
        }
        if (mTextures[0] == null) {
            mTextures[0] = GLTexture.createTexture(width / SCALE, height / SCALE);
        } else if (mTextures[0].getTextureWidth() != width / SCALE
                || mTextures[0].getTextureHeight() != height / SCALE) {
            mTextures[0].setSize(width / SCALE, height / SCALE);
        }
        if (mTextures[1] == null) {
            mTextures[1] = GLTexture.createTexture(width / SCALE, height / SCALE);
        } else if (mTextures[1].getTextureWidth() != width / SCALE
                || mTextures[1].getTextureHeight() != height / SCALE) {
            mTextures[1].setSize(width / SCALE, height / SCALE);
        }
        if (mBlurShaderProgram == null) {
            mBlurShaderProgram = new GLShaderProgram(getVertexShader(), getBlurFragmentShader());
        }
    }

    @Override
    public synchronized void release() {
        // Releases the base programs first, then the framebuffer, both small textures and the blur
        // program. Each field becomes null so the next render recreates it.
        super.release();
        if (mFramebuffer != null) {
            mFramebuffer.recycle();
            mFramebuffer = null;
        }
        if (mTextures[0] != null) {
            mTextures[0].recycle();
            mTextures[0] = null;
        }
        if (mTextures[1] != null) {
            mTextures[1].recycle();
            mTextures[1] = null;
        }
        if (mBlurShaderProgram != null) {
            mBlurShaderProgram.release();
            mBlurShaderProgram = null;
        }
    }

    @Override
    public synchronized void render(GLTexture srcTexture, int x, int y, int width, int height) {
        // 先将源纹理缩小绘制到离屏纹理，再交替做水平、垂直两遍模糊，最后绘制到目标窗口
        setupGraphics();
        // Must follow setupGraphics(), because mShaderProgram, which draws the final pass, is
        // created there.
        initRender(width, height);

        GLShaderProgram p = selectProgram(srcTexture);
        if (p != null) {
            // Downscale pass: the viewport is the small texture's size, so the whole source is
            // squeezed into slot 0. The base vertices and matrices apply only in this pass.
            GLFramebuffer.setFramebuffer(mFramebuffer, mTextures[TEX_FRAME_NEAR_0]);
            if (p.beginScene()) {
                p.setViewport(0, 0, mTextures[TEX_FRAME_NEAR_0].getTextureWidth(),
                        mTextures[TEX_FRAME_NEAR_0].getTextureHeight());
                p.setRenderTarget("tex_sampler", TEX_FRAME_NEAR_0,
                        srcTexture.getTextureID(), srcTexture.getTextureTarget());
                p.setPosVertices(mPosVertices);
                p.setTexVertices(mTexVertices);
                p.setMvpMatrix(mMvpMatrix);
                p.setTexMatrix(mTexMatrix);
                p.endScene();
            }
        }
        if (mBlurShaderProgram != null) {
            // One texel of the small texture, e.g. 1/27 for a width of 27, later multiplied by
            // mLevel. It is recomputed each frame because initRender may have resized the
            // textures.
            mStepX = 1.0f / mTextures[TEX_FRAME_NEAR_0].getTextureWidth();
            mStepY = 1.0f / mTextures[TEX_FRAME_NEAR_0].getTextureHeight();
            // Each round runs horizontally from slot 0 into slot 1, then vertically from slot 1
            // back into slot 0. After the fourth round the result is therefore in slot 0.
            for (int i = 0; i < 4; i++) {
                GLFramebuffer.setFramebuffer(mFramebuffer, mTextures[TEX_FRAME_NEAR_0 + 1]);
                if (mBlurShaderProgram.beginScene()) {
                    mBlurShaderProgram.setViewport(0, 0, mTextures[TEX_FRAME_NEAR_0 + 1].getTextureWidth(),
                            mTextures[TEX_FRAME_NEAR_0 + 1].getTextureHeight());
                    mBlurShaderProgram.setRenderTarget("tex_sampler", 0,
                            mTextures[TEX_FRAME_NEAR_0].getTextureID(), mTextures[TEX_FRAME_NEAR_0].getTextureTarget());
                    // Only the x step is non-zero, and u_vertical 0 selects the x branch of
                    // getcoord(). Bounds 0..1 clamp samples to the texture edge.
                    mBlurShaderProgram.setHostValue2f("u_step", mStepX * mLevel, 0.0f);
                    mBlurShaderProgram.setHostValue("u_vertical", 0);//h
                    mBlurShaderProgram.setHostValue4f("u_bounds", 0.0f, 1.0f, 0.0f, 1.0f);
                    mBlurShaderProgram.setHostValue("u_radius", mRadius);
                    mBlurShaderProgram.setHostValue("u_weight", mWeight);
                    mBlurShaderProgram.endScene();
                }
                GLFramebuffer.setFramebuffer(mFramebuffer, mTextures[TEX_FRAME_NEAR_0]);
                if (mBlurShaderProgram.beginScene()) {
                    mBlurShaderProgram.setViewport(0, 0, mTextures[TEX_FRAME_NEAR_0].getTextureWidth(),
                            mTextures[TEX_FRAME_NEAR_0].getTextureHeight());
                    mBlurShaderProgram.setRenderTarget("tex_sampler", 0,
                            mTextures[TEX_FRAME_NEAR_0 + 1].getTextureID(), mTextures[TEX_FRAME_NEAR_0 + 1].getTextureTarget());
                    // The mirror pass: only the y step is set, and u_vertical 1 selects the y
                    // branch.
                    mBlurShaderProgram.setHostValue2f("u_step", 0.0f, mStepY * mLevel);
                    mBlurShaderProgram.setHostValue("u_vertical", 1);//v
                    mBlurShaderProgram.setHostValue4f("u_bounds", 0.0f, 1.0f, 0.0f, 1.0f);
                    mBlurShaderProgram.setHostValue("u_radius", mRadius);
                    mBlurShaderProgram.setHostValue("u_weight", mWeight);
                    mBlurShaderProgram.endScene();
                }
            }
            GLFramebuffer.setFramebuffer(null, null);
            // Draws the blurred slot 0 with the plain 2D program into the caller's rectangle,
            // scaling the small image back up.
            if (mShaderProgram.beginScene()) {
                mShaderProgram.setViewport(x, y, width, height);
                mShaderProgram.setRenderTarget("tex_sampler", TEX_FRAME_NEAR_0,
                        mTextures[TEX_FRAME_NEAR_0].getTextureID(), mTextures[TEX_FRAME_NEAR_0].getTextureTarget());
                mShaderProgram.endScene();
            }
        }
    }

    public void setLevel(float value) {
        // Because the square root is stored, a level of 4 doubles the tap spacing; a negative
        // argument gives NaN.
        mLevel = (float) Math.sqrt(value);
    }

    public void setRadius(int radius) {
        mRadius = radius;
        // Each pass averages 2*radius+1 texels, so the weights sum to 1. With radius 0 the shader
        // returns the centre sample unchanged.
        mWeight = 1.0f / (mRadius * 2 + 1);
    }

    protected String getBlurFragmentShader() {
        // getcoord() moves the coordinate n steps along one axis, clamped to u_bounds. The loop
        // adds the centre once plus the pair at plus and minus j for j = 1..radius, each times
        // u_weight, and alpha is forced to 1.
        final String fsCode =
                "precision mediump float;\n"
                        + "uniform sampler2D tex_sampler;\n"
                        + "uniform vec2 u_step;\n"
                        + "uniform int u_vertical;\n"
                        + "uniform vec4 u_bounds;\n"
                        + "uniform int u_radius;\n"
                        + "uniform float u_weight;\n"
                        + "varying vec2 v_texcoord;\n"
                        + "float clip(float value, float min_value, float max_value) {\n"
                        + "  return value > max_value ? max_value : value < min_value ? min_value : value;\n"
                        + "}\n"
                        + "vec2 getcoord(vec2 coord, vec2 step, float n) {\n"
                        + "  if (u_vertical == 1) {\n"
                        + "    return vec2(coord.x, clip(coord.y + n * step.y, "
                        + "u_bounds.z, u_bounds.w));\n"
                        + "  } else {\n"
                        + "    return vec2(clip(coord.x + n * step.x, u_bounds.x, "
                        + "u_bounds.y), coord.y);\n"
                        + "  }\n"
                        + "}\n"
                        + "vec3 gassian(vec2 step) {\n"
                        + "  if (u_radius == 0) {\n"
                        + "    return texture2D(tex_sampler, "
                        + "v_texcoord).rgb;\n"
                        + "  }\n"
                        + "  vec3 sum = vec3(0.0, 0.0, 0.0);\n"
                        + "  float j = 0.0;\n"
                        + "  for (int i = 0; i <= u_radius; i++) {\n"
                        + "    if (i == 0) {\n"
                        + "      sum += texture2D(tex_sampler, "
                        + "v_texcoord).rgb * u_weight;\n"
                        + "    } else {\n"
                        + "      sum += texture2D(tex_sampler, "
                        + "getcoord(v_texcoord, step, " + " j)).rgb * "
                        + "u_weight;\n"
                        + "      sum += texture2D(tex_sampler, "
                        + "getcoord(v_texcoord, step, " + "-j)).rgb * "
                        + "u_weight;\n"
                        + "    }\n"
                        + "    j += 1.0;\n"
                        + "  }\n"
                        + "  return sum;\n"
                        + "}\n"
                        + "void main() {\n"
                        + "  gl_FragColor.rgb = gassian(u_step);\n"
                        + "  gl_FragColor.a = 1.0;\n"
                        + "}\n";
        return fsCode;
    }

    @Override
    protected void setupGraphics() {
        // Adds nothing to the base; the blur-specific objects are created in initRender(int, int).
        super.setupGraphics();
    }
}
