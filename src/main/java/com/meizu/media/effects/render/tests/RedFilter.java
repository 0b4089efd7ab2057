/*
 * Draws an external (OES) texture into a viewport on framebuffer 0 with a red tint, through a
 * GLShaderProgram built once in the constructor. Its draw path is the same as NoneFilter's and
 * only the fragment shader differs. Unlike NoneFilter, it makes no FPS call. Once release has run,
 * render draws nothing.
 */
package com.meizu.media.effects.render.tests;

public class RedFilter extends Filter{
	private GLShaderProgram mShaderProgram = null;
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
	/**
	 * The texel is averaged with opaque red, so a sample of (0.2, 0.4, 0.6, 1.0) becomes (0.6,
	 * 0.2, 0.3, 1.0). Output red is therefore never below 0.5, and opaque input stays opaque.
	 */
	private static final String FRAGMENT_SHADER_OES = "#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES tex_sampler;\n" +
			"varying vec2 v_texcoord;\n" +
			"void main() {\n" +
			"\tgl_FragColor = texture2D(tex_sampler,v_texcoord);\n" +
	        "  vec4 color = vec4(1.0, 0.0, 0.0, 1.0);\n" +
	        "  gl_FragColor = (gl_FragColor + color) * 0.5;\n" +
			"}\n";
	public static final float TEX_VERTICES[] = {1.0f, 1.0f,
								1.0f, 0,
								0, 1.0f, 
								0, 0};

	public RedFilter(){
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
		// All three must be non-null; otherwise the call returns without drawing.
		if (inputTexture != null && texMatrix != null && mShaderProgram != null){
			GLES20Utils.setFramebuffer(0, 0);

			// Viewport, sampler binding and texture coordinates are set between beginScene and
			// endScene, and only when beginScene returns true.
			if(mShaderProgram.beginScene()) {
				mShaderProgram.setViewport(x, y, width, height);
				mShaderProgram.setRenderTarget("tex_sampler", 0, inputTexture.getTexture(), inputTexture.getTarget());
				mShaderProgram.setTexVertices(TEX_VERTICES);
				mShaderProgram.endScene();
			}
		}
	}
}
