/*
 * Recolors each camera frame through a lookup-table image. The constructor decodes a drawable into
 * a GL texture, and initShader binds that texture to unit 1 as tex_frame and pushes the strength
 * uniform. The fragment shader then maps each pixel through the table and blends the result with
 * the original. A strength passed to setParameters reaches the shader on the next initShader, and
 * release frees the table texture.
 */
package com.meizu.media.renders.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.meizu.common.renderer.effect.c_2;
import com.meizu.common.renderer.effect.i;

public class ColorTableEffectRender extends EffectRender {
    /**
     * The table x coordinate is (b + g0 * 64) / 4095 and the y coordinate is the source red, so
     * the table is read as 64 green slices of 64 blue cells. Two neighbouring slices are sampled
     * and mixed by the green fraction dg: for green 0.5, scale = 63 * 255 / 256 ≈ 62.75, g ≈
     * 31.38, g0 = 31 and dg ≈ 0.38. Blue gets g0 / 5 added and is clamped to [1, 62]. Strength 0
     * gives the source colour and 1 gives the table colour.
     */
    private static final String FRAG =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "uniform sampler2D tex_frame;\n" +
                    "uniform float strength;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "void main() {\n" +
                    "  vec4 color = texture2D(sTexture, vTexCoord);\n" +
                    "  float dstep = 64.0;\n" +
                    "  float d1 = dstep - 1.0;\n" +
                    "  float total = dstep * dstep - 1.0;\n" +
                    "  float scale = d1 * 255.0 / 256.0;\n" +
                    "  float th0 = 1.0;\n" +
                    "  float g = color.g * scale;\n" +
                    "  float g0 = floor(g);\n" +
                    "  float g1 = g0 + 1.0;\n" +
                    "  float dg = g - g0;\n" +
                    "  float b = color.b * scale;\n" +
                    "  b = b + g0 / 5.0 ;\n" +
                    "  if(b < th0) b = th0;\n" +
                    "  if(b > d1 - th0) b = d1 - th0;\n" +
                    "  float off0 =  (b + g0 * dstep) / total;\n" +
                    "  float off1 =  (b + g1 * dstep) / total;\n" +
                    "  vec2 p0 = vec2(off0, color.r);\n" +
                    "  vec2 p1 = vec2(off1, color.r);\n" +
                    "  vec4 dcolor0 = texture2D(tex_frame, p0);\n" +
                    "  vec4 dcolor1 = texture2D(tex_frame, p1);\n" +
                    "  vec4 colordst = dcolor0 * (1.0 - dg) + dcolor1 * dg;\n" +
                    "  colordst = color * (1.0 - strength) + colordst * strength;\n" +
                    "  gl_FragColor = vec4(colordst.rgb, 1.0);\n" +
                    "}\n";

    /**
     * Stays null if decoding returns null; release clears it.
     */
    private GLTexture mColorTableTexture;
    private float mStrength = 1.0f;

    public ColorTableEffectRender(Context context, c_2 renderer, String key, int resID) {
        super(context, renderer, key);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Keeps the bitmap at its stored pixel size, so decoding does not resample the table image
        // for screen density.
        opts.inScaled = false;
        Bitmap lutMap = BitmapFactory.decodeResource(context.getResources(), resID, opts);
        if (lutMap != null) {
            mColorTableTexture = GLTexture.createTextureFromBitmap(lutMap);
            // The bitmap is recycled once its pixels are in the texture; only the GL texture is
            // kept.
            lutMap.recycle();
        }
    }

    @Override
    public String getFragmentShader() {
        return FRAG;
    }

    @Override
    protected void initShader(i shader) {
        super.initShader(shader);

        setRenderTarget("tex_frame", 1, mColorTableTexture.getTextureID(),
                mColorTableTexture.getTextureTarget());
        // The cached strength (default 1.0, full table colour) is sent again on every initShader.
        setHostValue("strength", mStrength);
    }

    @Override
    public void release() {
        if (mColorTableTexture != null) {
            mColorTableTexture.recyle();
            mColorTableTexture = null;
        }
    }

    @Override
    public void setParameters(String key, Object obj) {
        if (TextUtils.equals(key, "strength")) {
            // obj must be a Float: another type throws ClassCastException, and null throws
            // NullPointerException on unboxing.
            mStrength = (Float) obj;
        }
        super.setParameters(key, obj);
    }
}
