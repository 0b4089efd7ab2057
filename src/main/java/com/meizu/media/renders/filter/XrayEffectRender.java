/*
 * Renders the camera frame as an inverted grayscale image.
 */
package com.meizu.media.renders.filter;

import android.content.Context;

import com.meizu.common.renderer.effect.c_2;

public class XrayEffectRender extends EffectRender{
    /**
     * Gray is one minus the plain RGB average, so white becomes black: (1,1,1) gives 0, and mid
     * gray 0.5 stays 0.5.
     */
    private static final String FRAG =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "varying vec2 vTexCoord;\n" +

        "void main() {\n" +
        "  vec4 color = texture2D(sTexture,vTexCoord);\n" +
        "  float gray = 1.0 - (color.r + color.g + color.b) / 3.0;\n" +
        "  gl_FragColor = vec4 (gray,gray, gray, 1.0);\n" +
        "}\n";

    public XrayEffectRender(Context context, c_2 effect, String key) {
        super(context, effect,key);
        mKey = key;
    }

    @Override
    public String getFragmentShader() {
        return FRAG;
    }
}
