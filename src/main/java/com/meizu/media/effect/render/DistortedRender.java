/*
 * Swirls the image inside a circle. Each pixel within the radius of the centre samples the source
 * at its offset rotated by an angle that grows toward the centre, and pixels outside are copied
 * unchanged. setParameters() stores radius, strength and centre, with the centre clamped to the
 * 0..1 texture range. updateParameters() uploads all four as uniforms on every draw.
 */
package com.meizu.media.effect.render;

import android.text.TextUtils;

import com.meizu.media.effect.gles.GLShaderProgram;
import com.meizu.media.effect.gles.GLTexture;

/**
 * 变形(哈哈镜)。
 */
public class DistortedRender extends BaseRender {
    /**
     * Radius and centre are in texture coordinates; the default 0.2 is used as is, whereas radii
     * passed through setParameters() are squared first.
     */
    private float mRadius = 0.2f;
    private float mStrength = 4.0f;
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;

    @Override
    protected String getFragmentShader() {
        // angle = strength * ((radius - dist) / radius)^2, so it equals strength at the centre and
        // falls to 0 at the rim, leaving no seam. Example with radius 0.2 and strength 4: a pixel
        // 0.1 away is rotated by 4 * 0.25 = 1 radian.
        final String fsCode =
            "precision mediump float;\n"
                + "uniform sampler2D tex_sampler;\n"
                + "uniform float radius;\n"
                + "uniform float strength;\n"
                + "uniform float center_x;\n"
                + "uniform float center_y;\n"
                + "varying vec2 v_texcoord;\n"
                + "void main() {\n"
                + "  vec2 v_texcoord2 = v_texcoord;\n"
                + "  float dx = v_texcoord.x - center_x;\n"
                + "  float dy = v_texcoord.y - center_y;\n"
                + "  float dist = sqrt(dx * dx + dy * dy);\n"
                + "  if(dist < radius) {\n"
                + "    float angle = (radius - dist) / radius;\n"
                + "    angle = strength * angle * angle;\n"
                + "    float fsin = sin(angle);\n"
                + "    float fcos = cos(angle);\n"
                + "    v_texcoord2 = vec2(dx * fcos + dy * fsin + center_x, "
                + "-dx * fsin + dy * fcos + center_y);\n"
                + "  }\n"
                + "   gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n"
                + "}\n";
        return fsCode;
    }

    @Override
    protected String getFragmentShaderOES() {
        // Same swirl as the 2D shader for external OES sources; keep the two in step.
        final String fsCode =
            "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "uniform samplerExternalOES tex_sampler;\n"
                + "uniform float radius;\n"
                + "uniform float strength;\n"
                + "uniform float center_x;\n"
                + "uniform float center_y;\n"
                + "varying vec2 v_texcoord;\n"
                + "void main() {\n"
                + "  vec2 v_texcoord2 = v_texcoord;\n"
                + "   float dx = v_texcoord.x - center_x;\n"
                + "  float dy = v_texcoord.y - center_y;\n"
                + "  float dist = sqrt(dx * dx + dy * dy);\n"
                + "  if(dist < radius) {\n"
                + "    float angle = (radius - dist) / radius;\n"
                + "    angle = strength * angle * angle;\n"
                + "    float fsin = sin(angle);\n"
                + "    float fcos = cos(angle);\n"
                + "    v_texcoord2 = vec2(dx * fcos + dy * fsin + center_x, "
                + "-dx * fsin + dy * fcos + center_y);\n"
                + "  }\n"
                + "   gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n"
                + "}\n";
        return fsCode;
    }

    @Override
    public void setParameters(String key, Object value) {
        super.setParameters(key, value);
        if (TextUtils.equals(key, "radius")) {
            float radius = (Float) value;
            // Squared before storage, e.g. an input of 0.5 is stored as 0.25.
            mRadius = radius * radius;
        } else if (TextUtils.equals(key, "strength")) {
            mStrength = (Float) value;
        } else if (TextUtils.equals(key, "center_x")) {
            float centerX = (Float) value;
            // Clamped to [0, 1], e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0; center_y below follows
            // the same rule.
            mCenterX = centerX < 0.0f ? 0.0f : (centerX > 1.0f ? 1.0f : centerX);
        } else if (TextUtils.equals(key, "center_y")) {
            float centerY = (Float) value;
            mCenterY = centerY < 0.0f ? 0.0f : (centerY > 1.0f ? 1.0f : centerY);
        }
    }

    @Override
    protected void updateParameters(GLShaderProgram p, GLTexture srcTexture, int x, int y, int width, int height) {
        // Uploaded on every draw after render() has bound the program, so a parameter change shows
        // on the next frame.
        p.setHostValue("radius", mRadius);
        p.setHostValue("strength", mStrength);
        p.setHostValue("center_x", mCenterX);
        p.setHostValue("center_y", mCenterY);
    }
}
