/*
 * Limits the camera frame to a centred circle: pixels outside it sample the circle's edge along
 * their own ray, which stretches the rim outward. setParameters stores the squared radius, and
 * initShader passes it to the shader as the radius uniform.
 */
package com.meizu.media.renders.filter;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.common.renderer.effect.c_2;
import com.meizu.common.renderer.effect.i;

public class TimetunnelEffectRender extends EffectRender{
    private static final String FRAG =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "uniform float radius;\n" +
        "varying vec2 vTexCoord;\n" +
        "void main() {\n" +
        "  vec2 v_texcoord2 = vTexCoord;\n" +

        "  float dx = vTexCoord.x - 0.5;\n" +
        "  float dy = vTexCoord.y - 0.5;\n" +
        "  float dist = dx * dx + dy * dy;\n" +
        "  if(dist > radius) {\n" +
        "    float factor = sqrt(radius / dist);\n" +
        "    v_texcoord2.x = factor * dx + 0.5;\n" +
        "    v_texcoord2.y = factor * dy + 0.5;\n" +
        "  }\n" +
        "  gl_FragColor = texture2D(sTexture,v_texcoord2);\n" +
        "}\n";

    /**
     * Holds a squared radius, which the shader compares against the squared distance from the
     * centre. The default 0.2 is used as it stands, without squaring.
     */
    private float mRadius = 0.2f;

    public TimetunnelEffectRender(Context context, c_2 effect,String key) {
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
        setHostValue("radius", mRadius);
    }

    @Override
    public void setParameters(String key, Object value) {
        if(TextUtils.equals(key,"radius")) {
            float r = (float)value;
            r = r * r;
            mRadius = r;
        }
        super.setParameters(key, value);
    }
}
