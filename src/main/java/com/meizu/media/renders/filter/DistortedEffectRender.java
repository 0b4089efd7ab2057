/*
 * Swirls the frame around a point. Inside a circle of the given radius around (center_x,
 * center_y), texture coordinates are rotated by an angle that is largest at the center and drops
 * to zero at the edge. Pixels outside the circle are sampled unchanged. setParameters caches the
 * values, and initShader pushes them as uniforms.
 */
package com.meizu.media.renders.filter;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.common.renderer.effect.c_2;
import com.meizu.common.renderer.effect.i;

public class DistortedEffectRender extends EffectRender {
    /**
     * angle = strength * ((radius - dist) / radius)^2, measured in texture coordinates. With the
     * defaults, radius 0.2 and strength 4, the rotation is 4 radians at the center, 4 * 0.25 = 1
     * radian at dist 0.1 and 0 at dist 0.2, so the swirl meets the untouched area without a jump.
     */
    private static final String FRAG =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "uniform float radius;\n" +
                    "uniform float strength;\n" +
                    "uniform float center_x;\n" +
                    "uniform float center_y;\n" +
                    "varying vec2 vTexCoord;\n" +
                    "void main() {\n" +
                    "  vec2 v_texcoord2 = vTexCoord;\n" +
                    // swirl
                    "   float dx = vTexCoord.x - center_x;\n" +
                    "  float dy = vTexCoord.y - center_y;\n" +
                    "  float dist = sqrt(dx * dx + dy * dy);\n" +
                    "  if(dist < radius) {\n" +
                    "    float angle = (radius - dist) / radius;\n" +
                    "    angle = strength * angle * angle;\n" +

                    "    float fsin = sin(angle);\n" +
                    "    float fcos = cos(angle);\n" +
                    "    v_texcoord2 = vec2(dx * fcos + dy * fsin + center_x, -dx * fsin + dy * fcos + center_y);\n" +
                    "  }\n" +
                    // end swirl
                    "   gl_FragColor = texture2D(sTexture,v_texcoord2);\n" +
                    "}\n";

    private float mRadius = 0.2f;
    private float mStrength = 4.0f;
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;

    public DistortedEffectRender(Context context, c_2 renderer, String key) {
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
        setHostValue("radius", mRadius);
        setHostValue("strength", mStrength);
        setHostValue("center_x", mCenterX);
        setHostValue("center_y", mCenterY);
    }

    @Override
    public void setParameters(String key, Object obj) {
        if (TextUtils.equals(key, "radius")) {
            float v = (Float) obj;
            // The incoming radius is squared before use, so setting 0.5 gives a shader radius of
            // 0.25; the 0.2 default is used as is.
            mRadius = v * v;
        } else if (TextUtils.equals(key, "strength")) {
            mStrength = (Float) obj;
        } else if (TextUtils.equals(key, "center_x")) {
            float v = (Float) obj;
            // Centers are clamped into the texture-coordinate range [0, 1], so 1.3 becomes 1.0.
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
        }
        // Every key, including those handled above, also goes to the base class, which acts only
        // on tex_vertices.
        super.setParameters(key, obj);
    }
}
