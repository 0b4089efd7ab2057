/*
 * Mirrors the image across a vertical or a horizontal line by folding texture coordinates in the
 * fragment shader. One variant handles external OES camera textures and the other ordinary 2D
 * textures. setParameters stores a clamped fold position for one axis and resets the other axis to
 * 1.0. updateParameters uploads both as the center_x and center_y uniforms on each draw.
 */
package com.meizu.media.effect.render;

import android.text.TextUtils;

import com.meizu.media.effect.gles.GLShaderProgram;
import com.meizu.media.effect.gles.GLTexture;

public class MirrorRender extends BaseRender {
    
    /**
     * For coordinates in 0..1, a center of 1.0 turns off folding on that axis, so the defaults
     * fold only along y at 0.5.
     */
    private float mCenterX = 1.0f; 
    private float mCenterY = 0.5f;

    @Override
    protected String getFragmentShaderOES() {
        // Coordinates past the center are reflected back. With center_x 0.5, x 0.8 becomes
        // 2*0.5-0.8 = 0.2, so the right half repeats the left half mirrored.
        String shader = "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES tex_sampler;\n" +
                "uniform float center_x;\n" +
                "uniform float center_y;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main() {\n" +
                "  vec2 v_texcoord2 = v_texcoord;\n" +
                "  if(v_texcoord2.x > center_x) {\n" +
                "    v_texcoord2.x = 2.0 * center_x - v_texcoord2.x;\n" +
                "  }\n" +
                "  if(v_texcoord2.y > center_y) {\n" +
                "    v_texcoord2.y = 2.0 * center_y - v_texcoord2.y;\n" +
                "  }\n" +
                "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
                "}\n";
        return shader;
    }

    @Override
    protected String getFragmentShader() {
        String shader = "precision mediump float;\n" +
                "uniform sampler2D tex_sampler;\n" +
                "uniform float center_x;\n" +
                "uniform float center_y;\n" +
                "varying vec2 v_texcoord;\n" +
                "void main() {\n" +
                "  vec2 v_texcoord2 = v_texcoord;\n" +
                "  if(v_texcoord2.x > center_x) {\n" +
                "    v_texcoord2.x = 2.0 * center_x - v_texcoord2.x;\n" +
                "  }\n" +
                "  if(v_texcoord2.y > center_y) {\n" +
                "    v_texcoord2.y = 2.0 * center_y - v_texcoord2.y;\n" +
                "  }\n" +
                "  gl_FragColor = texture2D(tex_sampler,v_texcoord2);\n" +
                "}\n";
        return shader;
    }

    @Override
    public void setParameters(String key, Object object) {
        super.setParameters(key, object);
        // Setting one axis resets the other to 1.0, so only one mirror line is active at a time.
        // The value must be a Float and is clamped to 0..1.
        if(TextUtils.equals(key,"center_x")) {
            float tmp = ((Float)object).floatValue();
            if (tmp < 0.0f) tmp = 0.0f;
            else if (tmp > 1.0f) tmp = 1.0f;
            mCenterX = tmp;
            mCenterY = 1.0f;
        } else if(TextUtils.equals(key,"center_y")) {
            float tmp = ((Float)object).floatValue();
            if (tmp < 0.0f) tmp = 0.0f;
            else if (tmp > 1.0f) tmp = 1.0f;
            mCenterY = tmp;
            mCenterX = 1.0f;
        }
    }

    @Override
    protected void updateParameters(GLShaderProgram shaderProgram, GLTexture texture, int x, int y, int width, int height) {
        shaderProgram.setHostValue("center_x", mCenterX);
        shaderProgram.setHostValue("center_y", mCenterY);
    }
}
