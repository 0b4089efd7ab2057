/*
 * Mirrors the camera frame in a fragment shader: texture coordinates past center_x or center_y are
 * reflected back across that line, so one side of the image is copied onto the other.
 * setParameters clamps and stores the centers, and initShader passes them to the shader as
 * uniforms.
 */
package com.meizu.media.renders.filter;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.common.renderer.effect.c_2;
import com.meizu.common.renderer.effect.i;

public class MirrorEffectRender extends EffectRender{
    private static final String FRAG =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "uniform float center_x;\n" +
        "uniform float center_y;\n" +

        "varying vec2 vTexCoord;\n" +

        "void main() {\n" +
        "  vec2 v_texcoord2 = vTexCoord;\n" +
        "  if(v_texcoord2.x > center_x) {\n" +
        "    v_texcoord2.x = 2.0 * center_x - v_texcoord2.x;\n" +
        "  }\n" +
        "  if(v_texcoord2.y > center_y) {\n" +
        "    v_texcoord2.y = 2.0 * center_y - v_texcoord2.y;\n" +
        "  }\n" +
        "  gl_FragColor = texture2D(sTexture,v_texcoord2);\n" +
        "}\n";


    /**
     * A center of 1.0 turns mirroring off on that axis, because texture coordinates never exceed
     * 1.0. With the defaults, only the half past y 0.5 is mirrored.
     */
    private float mCenterX = 1.0f;
    private float mCenterY = 0.5f;

    public MirrorEffectRender(Context context, c_2 effect, String key) {
        super(context, effect,key);
        mKey = key;
    }

    @Override
    public String getFragmentShader() {
        return FRAG;
    }

    @Override
    protected void initShader(i p) {
        super.initShader(p);
        setHostValue("center_x", mCenterX);
        setHostValue("center_y", mCenterY);
    }

    @Override
    public void setParameters(String key, Object value) {
        if(TextUtils.equals(key,"center_x")) {
            float cx = (float)value;
            if(cx < 0f) {
                cx = 0f;
            } else if(cx > 1f) {
                cx = 1f;
            }
            mCenterX = cx;
            mCenterY = 1.0f;
        } else if(TextUtils.equals(key,"center_y")) {
            float cy = (float)value;
            if(cy < 0f) {
                cy = 0f;
            } else if(cy > 1f) {
                cy = 1f;
            }
            mCenterY = cy;
            mCenterX = 1.0f;
        }
        super.setParameters(key, value);
    }
}
