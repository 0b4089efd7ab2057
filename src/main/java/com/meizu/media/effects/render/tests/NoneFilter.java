/*
 * Draws an external (OES) texture unchanged into a viewport on framebuffer 0, through a
 * GLShaderProgram built once in the constructor. The vertex shader places each vertex with
 * uMVPMatrix and maps its texture coordinate through utexMatrix. The fragment shader copies the
 * sampled texel. After release, render draws nothing but still reaches the FPS call at its end.
 */
package com.meizu.media.effects.render.tests;

import com.meizu.media.effects.utils.FpsHelper;

public class NoneFilter extends Filter {
    private GLShaderProgram mShaderProgram = null;
    /**
     * Each texture axis is transformed on its own: (utexMatrix * (s,0,0,1)).s keeps only the
     * matrix's s scale and s offset, so cross terms such as rotation are dropped. For example, a
     * flip with scale -1 and offset 1 maps s 0.25 to 0.75.
     */
    private static final String VERTEX_SHADER = "attribute vec4 a_position;\n" +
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
	private static final String FRAGMENT_SHADER_OES = "#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES tex_sampler;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"\tgl_FragColor = texture2D(tex_sampler,v_texcoord);\n" +
			"}\n";
	/**
	 * Four (s,t) pairs at the corners of the unit square, handed to the program on every draw.
	 */
	public static final float TEX_VERTICES[] = {1.0f, 1.0f,
								1.0f, 0,
								0, 1.0f, 
								0, 0};

	public NoneFilter(){
		mShaderProgram = new GLShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);
	}

	@Override
	public void release() {
		if (mShaderProgram != null){
			mShaderProgram.release();
			mShaderProgram = null;
		}
	}

	@Override
	public void render(GLTexture inputTexture, float[] texMatrix, int x, int y, int width, int height) {
		// All three must be non-null; otherwise nothing is drawn and only the FPS call runs.
		if (inputTexture != null && texMatrix != null && mShaderProgram != null){
			GLES20Utils.setFramebuffer(0, 0);

			if(mShaderProgram.beginScene()) {
				mShaderProgram.setViewport(x, y, width, height);
				mShaderProgram.setRenderTarget("tex_sampler", 0, inputTexture.getTexture(), inputTexture.getTarget());
				mShaderProgram.setTexVertices(TEX_VERTICES);
				mShaderProgram.endScene();
			}
		}
		FpsHelper.printFps();
	}
}
