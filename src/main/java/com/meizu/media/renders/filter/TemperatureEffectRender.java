/*
 * Turns each camera pixel into a false-color heat map of its brightness.
 */
package com.meizu.media.renders.filter;

import android.content.Context;

import com.meizu.common.renderer.effect.c_2;

public class TemperatureEffectRender extends EffectRender{
    /**
     * Brightness y uses the Rec. 601 weights. Four quadratic pieces ramp from blue through cyan,
     * green and yellow to red, and they meet at the 0.25, 0.5 and 0.75 bounds. Example: y = 0.6
     * gives f = 16*0.01 = 0.16, so the color is (0.16, 1, 0); y = 1.0 gives f = 0, which is pure
     * red.
     */
    private static final String FRAG =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "varying vec2 vTexCoord;\n" +

        "void main() {\n" +
        "  vec4 color = texture2D(sTexture,vTexCoord);\n" +
        "  float y = color.r * 0.299 + color.g * 0.587 + color.b * 0.114;\n" +
        "  float f = 16.0 * (y - 0.5) * (y - 0.5);\n" +
        "  if (y > 0.75) {\n" +
        "    f = -16.0 * (y - 0.75) * (y - 0.75) + 1.0;\n" +
        "    gl_FragColor = vec4(1.0, f, 0.0, 1.0);\n" +
        "  } else if (y > 0.5) {\n" +
        "    gl_FragColor = vec4(f, 1.0, 0.0, 1.0);\n" +
        "  } else if (y > 0.25) {\n" +
        "    gl_FragColor = vec4(0.0 , 1.0, f, 1.0);\n" +
        "  } else {\n" +
        "    f = -16.0 * (y - 0.25) * (y - 0.25) + 1.0;\n" +
        "    gl_FragColor = vec4(0.0, f, 1.0, 1.0);\n" +
        "  }\n" +
        "}\n";

    public TemperatureEffectRender(Context context, c_2 effect, String key) {
        super(context, effect,key);
        mKey = key;
    }

    @Override
    public String getFragmentShader() {
        return FRAG;
    }
}
