/*
 * Recolours each pixel by looking it up in a colour table image, loaded from the resource ID
 * passed to initRender(), and blends the result with the original by a strength set through
 * setParameters(). The 2D and OES shaders run the same lookup and differ only in the source
 * sampler type. The table bitmap is decoded and uploaded on the first draw inside
 * updateParameters(), then bound to unit 1 beside the source on unit 0. release() frees the table,
 * so a later draw loads it again.
 */
package com.meizu.media.effect.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.meizu.media.effect.gles.GLShaderProgram;
import com.meizu.media.effect.gles.GLTexture;

public class ColorTableRender extends BaseRender {
    /**
     * 1 gives the full table colour and 0 leaves the source unchanged; values in between mix
     * linearly.
     */
    private float mStrength = 1.0f;
    private GLTexture mColorTableTexture;

    @Override
    protected String getFragmentShader() {
        // The table is read as 64 blocks of 64 texels along x: green picks the block, blue the
        // column within it, and red is the y coordinate. Blue is shifted by g0/5, clamped to [1,
        // 62], and offsets are (b + g*64)/4095. Example: green 0.5 scales to about 31.38, so
        // blocks 31 and 32 are sampled and mixed with weights of about 0.62 and 0.38.
        final String fsCode =
            "precision mediump float;\n"
                + "uniform sampler2D tex_sampler;\n"
                + "uniform sampler2D tex_frame;\n"
                + "uniform float strength;\n"
                + "varying vec2 v_texcoord;\n"
                + "void main() {\n"
                + "  vec4 color = texture2D(tex_sampler, "
                + "v_texcoord);\n"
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
                + "  colordst = color * (1.0 - strength) + colordst * "
                + "strength;\n"
                + "  gl_FragColor = vec4(colordst.rgb, 1.0);\n"
                + "}\n";
        return fsCode;
    }

    @Override
    protected String getFragmentShaderOES() {
        // Same lookup as the 2D shader with only the source sampler changed, so edits to one must
        // be copied to the other.
        final String fsCode =
            "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "uniform samplerExternalOES tex_sampler;\n"
                + "uniform sampler2D tex_frame;\n"
                + "uniform float strength;\n"
                + "varying vec2 v_texcoord;\n"
                + "void main() {\n"
                + "  vec4 color = texture2D(tex_sampler, "
                + "v_texcoord);\n"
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
                + "  colordst = color * (1.0 - strength) + colordst * "
                + "strength;\n"
                + "  gl_FragColor = vec4(colordst.rgb, 1.0);\n"
                + "}\n";
        return fsCode;
    }

    @Override
    public void release() {
        super.release();
        if (mColorTableTexture != null) {
            mColorTableTexture.recycle();
            mColorTableTexture = null;
        }
    }

    @Override
    public void setParameters(String key, Object value) {
        super.setParameters(key, value);
        if (TextUtils.equals(key, "strength")) {
            // The value must be a Float; another type throws ClassCastException and null throws on
            // unboxing. Other keys are ignored.
            mStrength = (Float) value;
        }
    }

    @Override
    protected void updateParameters(GLShaderProgram p, GLTexture srcTexture, int x, int y, int width, int height) {
        super.updateParameters(p, srcTexture, x, y, width, height);

        // Decoded once with inScaled false so screen density does not rescale the table. The
        // bitmap is recycled after upload because only the GL texture is used afterwards.
        if (mColorTableTexture == null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), mResourceID, options);
            if (bitmap != null) {
                mColorTableTexture = GLTexture.createTextureFromBitmap(bitmap);
                bitmap.recycle();
            }
        }
        // Unit 1 keeps the table apart from the source that render() binds to unit 0.
        p.setRenderTarget("tex_frame", 1, mColorTableTexture.getTextureID(),
            mColorTableTexture.getTextureTarget());
        p.setHostValue("strength", mStrength);
    }
}
