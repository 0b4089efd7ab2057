/*
 * Produces a tunnel look: every pixel outside a circle around the texture center samples the point
 * on the circle's edge along the same ray, smearing the rim outward. The fragment shader comes in
 * an external OES version and a 2D version. setParameters squares the requested radius, and
 * updateParameters uploads it as the radius uniform on each draw.
 */
package com.meizu.media.effect.render;

import android.text.TextUtils;

import com.meizu.media.effect.gles.GLShaderProgram;
import com.meizu.media.effect.gles.GLTexture;

public class TimetunnelRender extends BaseRender {
    
    /**
     * Held in squared units. The default 0.2 is used without squaring, so it gives a radius of
     * about 0.447, not 0.2.
     */
    private float mRadius = 0.2f;
    
    @Override
    protected String getFragmentShaderOES() {
        // factor = sqrt(radius/dist) scales the offset back onto the circle. With a radius of 0.2
        // (stored as 0.04), dx 0.4 and dy 0 give dist 0.16 and factor 0.5, so x samples
        // 0.5*0.4+0.5 = 0.7.
        String shader = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES tex_sampler;\n" +
                "uniform float radius;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main() {\n" +
                "  vec2 v_texcoord2 = v_texcoord;\n" +
                "  float dx = v_texcoord.x - 0.5;\n" +
                "  float dy = v_texcoord.y - 0.5;\n" +
                "  float dist = dx * dx + dy * dy;\n" +
                "  if(dist > radius) {\n" +
                "    float factor = sqrt(radius / dist);\n" +
                "    v_texcoord2.x = factor * dx + 0.5;\n" +
                "    v_texcoord2.y = factor * dy + 0.5;\n" +
                "  }\n" +
                "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
                "}\n";
        return shader;
    }

    @Override
    protected String getFragmentShader() {
        String shader = "precision mediump float;\n" +
                "uniform sampler2D tex_sampler;\n" +
                "uniform float radius;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main() {\n" +
                "  vec2 v_texcoord2 = v_texcoord;\n" +
                "  float dx = v_texcoord.x - 0.5;\n" +
                "  float dy = v_texcoord.y - 0.5;\n" +
                "  float dist = dx * dx + dy * dy;\n" +
                "  if(dist > radius) {\n" +
                "    float factor = sqrt(radius / dist);\n" +
                "    v_texcoord2.x = factor * dx + 0.5;\n" +
                "    v_texcoord2.y = factor * dy + 0.5;\n" +
                "  }\n" +
                "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
                "}\n";
        return shader;
    }

    @Override
    public void setParameters(String key, Object object) {
        super.setParameters(key, object);
        if (TextUtils.equals(key,"radius")) {
            // The object must be a Float and the value is not clamped. A radius of 0 maps every
            // pixel except the exact center to the center.
            float radius = ((Float)object).floatValue();
            // The shader compares against squared distances
            mRadius = radius * radius;
        }
    }

    @Override
    protected void updateParameters(GLShaderProgram shaderProgram, GLTexture texture, int x, int y, int width, int height) {        
        shaderProgram.setHostValue("radius", mRadius);
    }
}
