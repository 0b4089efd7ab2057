/*
 * Bulges or pinches the frame around a center point. The shader scales each pixel's offset from
 * the center by a power of its squared distance, times zoom. setParameters caches the strength,
 * center and frame size. Before pushing the uniforms, initShader derives zoom from the frame size
 * when zoom is 0.
 */
package com.meizu.media.renders.filter;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.common.renderer.effect.c_2;
import com.meizu.common.renderer.effect.i;

public class ExtrusionEffectRender extends EffectRender {
    /**
     * dist is the squared distance, so factor = (dx² + dy²)^strength * zoom. With strength 0.2 and
     * zoom 1, a pixel 0.5 from the center has dist 0.25 and factor ≈ 0.76, so it samples about
     * three quarters of its offset. Offsets are scaled, never rotated.
     */
    private static final String FRAG =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "uniform float strength;\n" +
                    "uniform float zoom;\n" +
                    "uniform float center_x;\n" +
                    "uniform float center_y;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "void main() {\n" +
                    "  float dx = vTexCoord.x - center_x;\n" +
                    "  float dy = vTexCoord.y - center_y;\n" +
                    "  float dist = dx * dx + dy * dy;\n" +
                    "  float factor = pow(dist, strength) * zoom;\n" +
                    "  vec2 v_texcoord2 = vec2(dx * factor + center_x, dy * factor + center_y);\n" +
                    "  gl_FragColor = texture2D(sTexture,v_texcoord2);\n" +
                    "}\n";

    private int mWidth;
    private int mHeight;
    private float mStrength = 0.2f;
    private float mZoom = 1.0f;
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;

    public ExtrusionEffectRender(Context context, c_2 renderer, String key) {
        super(context, renderer, key);
        mKey = key;
    }

    @Override
    public String getFragmentShader() {
        return FRAG;
    }

    @Override
    protected void initShader(i shader) {
        super.initShader(shader);
        setHostValue("strength", mStrength);
        // Zoom is derived only when a negative strength has set it to 0 and both sizes are
        // nonzero. It is the short side over the long side: 1920 by 1080 gives 1080 / 1920 =
        // 0.5625. It then stays set until strength changes again; if either size is 0, zoom stays
        // 0.
        if (mZoom == 0.0f && mWidth * mHeight != 0) {
            mZoom = (float) mWidth / mHeight;
            if (mZoom > 1.0f) {
                mZoom = (float) mHeight / mWidth;
            }
        }
        setHostValue("zoom", mZoom);
        setHostValue("center_x", mCenterX);
        setHostValue("center_y", mCenterY);
    }

    @Override
    public void setParameters(String key, Object obj) {
        if (TextUtils.equals(key, "strength")) {
            mStrength = (Float) obj;
            // Each strength change resets zoom: 1 for strength of 0 or more, and 0 for a negative
            // strength, which makes initShader recompute zoom from the frame size.
            mZoom = mStrength < 0.0f ? 0.0f : 1.0f;
        } else if (TextUtils.equals(key, "center_x")) {
            float v = (Float) obj;
            if (v < 0.0f) {
                v = 0.0f;
            } else if (v > 1.0f) {
                v = 1.0f;
            }
            mCenterX = v;
        } else if (TextUtils.equals(key, "center_y")) {
            float v = (Float) obj;
            if (v < 0.0f) {
                v = 0.0f;
            } else if (v > 1.0f) {
                v = 1.0f;
            }
            mCenterY = v;
        } else if (TextUtils.equals(key, "width")) {
            // width and height must be Integers; they matter only once a negative strength has set
            // zoom to 0.
            mWidth = (Integer) obj;
        } else if (TextUtils.equals(key, "height")) {
            mHeight = (Integer) obj;
        }
        super.setParameters(key, obj);
    }
}
