/*
 * Draws a texture onto a chosen viewport through a shader that blends each sampled texel
 * half-and-half with opaque blue. render binds the program, sets the viewport, sampler and texture
 * coordinates, then draws in endScene. release frees the program, after which render does nothing.
 */
package com.meizu.media.effects.render.tests;

public class BlurFilter extends Filter {
    private static final String VERTEX_SHADER =
        "attribute vec4 a_position;\n" +
        "attribute vec2 a_texcoord;\n" +
        "varying vec2 v_texcoord;\n" +
        "uniform mat4 utexMatrix;\n" +
        "uniform mat4 uMVPMatrix;\n" +
        "void main() {\n" +
        "\tgl_Position = uMVPMatrix * a_position;\n" +
        "  vec4 sPlane = vec4(a_texcoord.s, 0.0, 0.0, 1.0);\n" +
        "  vec4 tPlane = vec4(0.0, a_texcoord.t, 0.0, 1.0);\n" +
        "  v_texcoord.s = (utexMatrix * sPlane).s;\n" +
        "  v_texcoord.t = (utexMatrix * tPlane).t;\n" +
        "}\n";

    /**
     * Example: texel (0.2, 0.4, 0.6, 1.0) plus blue (0, 0, 1, 1), halved, gives (0.1, 0.2, 0.8,
     * 1.0).
     */
    private static final String FRAGMENT_SHADER_OES =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES tex_sampler;\n" +
        "varying vec2 v_texcoord;\n" +
        "void main() {\n" +
        "\tgl_FragColor = texture2D(tex_sampler,v_texcoord);\n" +
        "  vec4 color = vec4(0.0, 0.0, 1.0, 1.0);\n" +
        "  gl_FragColor = (gl_FragColor + color) * 0.5;\n" +
        "}\n";

    /**
     * Pairs in order with GLShaderProgram.POS_VERTICES, so corner (-1,-1) samples (1,1) and corner
     * (1,1) samples (0,0).
     */
    public static final float TEX_VERTICES[] = {1, 1, 1, 0, 0, 1, 0, 0};

    /**
     * GL calls run at construction, so a current GL context is needed, and a compile or link error
     * throws.
     */
    private GLShaderProgram mShaderProgram = new GLShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);

    @Override
    public void release() {
        if (mShaderProgram != null) {
            mShaderProgram.release();
            mShaderProgram = null;
        }
    }

    @Override
    public void render(GLTexture tex, float[] texMatrix, int x, int y, int w, int h) {
        if (tex != null && texMatrix != null && mShaderProgram != null) {
            GLES20Utils.setFramebuffer(0, 0);
            // beginScene returns false when the program id is 0; setViewport and setRenderTarget
            // act only between beginScene and endScene.
            if (mShaderProgram.beginScene()) {
                mShaderProgram.setViewport(x, y, w, h);
                mShaderProgram.setRenderTarget("tex_sampler", 0, tex.getTexture(), tex.getTarget());
                mShaderProgram.setTexVertices(TEX_VERTICES);
                mShaderProgram.endScene();
            }
        }
    }
}
