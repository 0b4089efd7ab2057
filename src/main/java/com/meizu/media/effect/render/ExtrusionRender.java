/*
 * Bulges or pinches the image around a centre point by scaling each pixel's offset from that
 * centre by a power of its squared distance. Strength sets both the exponent and a zoom factor. A
 * non-negative strength keeps zoom at 1; a negative one sets it to 0, and the next draw replaces
 * that with the viewport's width-to-height ratio, folded so it is at most 1. The centre is clamped
 * to the 0..1 range, and all four values are uploaded as uniforms on every draw.
 */
package com.meizu.media.effect.render;

import android.text.TextUtils;

import com.meizu.media.effect.gles.GLShaderProgram;
import com.meizu.media.effect.gles.GLTexture;

/**
 * 挤压变形。
 */
public class ExtrusionRender extends BaseRender {
    private float mStrength = 0.2f;
    private float mZoom = 1.0f;
    private float mCenterX;
    private float mCenterY;

    public ExtrusionRender() {
        mCenterX = 0.5f;
        mCenterY = 0.5f;
    }

    @Override
    protected String getFragmentShader() {
        // factor = (dx*dx + dy*dy)^strength * zoom. Example with strength 0.2 and zoom 1: a pixel
        // 0.3 from the centre has dist 0.09 and factor about 0.62, so it samples about 0.186 from
        // the centre, which magnifies the middle. Strength 0 gives factor 1 and an unchanged
        // image.
        final String fsCode =
                "precision mediump float;\n"
                        + "uniform sampler2D tex_sampler;\n"
                        + "uniform float strength;\n"
                        + "uniform float zoom;\n"
                        + "uniform float center_x;\n"
                        + "uniform float center_y;\n"
                        + "varying vec2 v_texcoord;\n"
                        + "void main() {\n"
                        + "  float dx = v_texcoord.x - center_x;\n"
                        + "  float dy = v_texcoord.y - center_y;\n"
                        + "  float dist = dx * dx + dy * dy;\n"
                        + "  float factor = pow(dist, strength) * "
                        + "zoom;\n"
                        + "  vec2 v_texcoord2 = vec2(dx * factor + center_x, "
                        + "dy * factor + center_y);\n"
                        + "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n"
                        + "}\n";
        return fsCode;
    }

    @Override
    protected String getFragmentShaderOES() {
        // Same mapping as the 2D shader for external OES sources; keep the two in step.
        final String fsCode =
                "#extension GL_OES_EGL_image_external : require\n"
                        + "precision mediump float;\n"
                        + "uniform samplerExternalOES tex_sampler;\n"
                        + "uniform float strength;\n"
                        + "uniform float zoom;\n"
                        + "uniform float center_x;\n"
                        + "uniform float center_y;\n"
                        + "varying vec2 v_texcoord;\n"
                        + "void main() {\n"
                        + "  float dx = v_texcoord.x - center_x;\n"
                        + "  float dy = v_texcoord.y - center_y;\n"
                        + "  float dist = dx * dx + dy * dy;\n"
                        + "  float factor = pow(dist, strength) * "
                        + "zoom;\n"
                        + "  vec2 v_texcoord2 = vec2(dx * factor + center_x, "
                        + "dy * factor + center_y);\n"
                        + "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n"
                        + "}\n";
        return fsCode;
    }

    @Override
    public void setParameters(String key, Object value) {
        super.setParameters(key, value);
        if (TextUtils.equals(key, "strength")) {
            mStrength = (Float) value;
            // Resetting zoom here means each negative strength makes the next draw compute the
            // aspect-ratio zoom, and a later non-negative strength restores 1.
            mZoom = mStrength < 0.0f ? 0.0f : 1.0f;
        } else if (TextUtils.equals(key, "center_x")) {
            float centerX = (Float) value;
            mCenterX = centerX < 0.0f ? 0.0f : (centerX > 1.0f ? 1.0f : centerX);
        } else if (TextUtils.equals(key, "center_y")) {
            float centerY = (Float) value;
            mCenterY = centerY < 0.0f ? 0.0f : (centerY > 1.0f ? 1.0f : centerY);
        }
    }

    @Override
    protected void updateParameters(GLShaderProgram p, GLTexture srcTexture, int x, int y, int width, int height) {
        p.setHostValue("strength", mStrength);
        // The product check skips a zero-size viewport and so avoids dividing by zero. Example:
        // 1080x1920 gives 0.5625; 1920x1080 first gives 1.78 and is then replaced by 1080/1920 =
        // 0.5625. Because zoom is then non-zero, the ratio is computed only once per negative
        // strength.
        if (mZoom == 0.0f && width * height != 0) {
            // zoom not set yet: use the aspect ratio, kept at most 1
            mZoom = (float)width / (float)height;
            if (mZoom > 1.0f) {
                mZoom = (float)height / (float)width;
            }
        }
        p.setHostValue("zoom", mZoom);
        p.setHostValue("center_x", mCenterX);
        p.setHostValue("center_y", mCenterY);
    }
}
