/*
 * Recolors each pixel of a texture by its brightness, drawing through OpenGL ES shaders, so that
 * dark areas run to blue and bright areas run through green and yellow to red. init compiles two
 * programs that share one vertex shader: one for GL_TEXTURE_2D and one for external OES textures.
 * render selects the program by the texture's target, binds the texture, passes the texture
 * vertices and draws. The only accepted parameter is the texture vertices. Before init, and after
 * release, render draws nothing.
 */
package com.meizu.media.renderer.filter.imageproc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.gles.GLShaderProgram;
import com.meizu.media.renderer.gles.GLTexture;

public class TemperatureFilter implements Filter {

    /**
     * Positions go through uMVPMatrix. s and t each pass through utexMatrix separately, so only
     * the matching diagonal term and the translation affect each one.
     */
    private static final String VERTEX_SHADER =
        "attribute vec4 a_position;\n" +
        "attribute vec2 a_texcoord;\n" +
        "varying vec2 v_texcoord;\n" +
        "uniform mat4 utexMatrix;\n" +
        "uniform mat4 uMVPMatrix;\n" +
        "void main() {\n" +
        "  gl_Position = uMVPMatrix * a_position;\n" +
        "  vec4 sPlane = vec4(a_texcoord.s, 0.0, 0.0, 1.0);\n" +
        "  vec4 tPlane = vec4(0.0, a_texcoord.t, 0.0, 1.0);\n" +
        "  v_texcoord.s = (utexMatrix * sPlane).s;\n" +
        "  v_texcoord.t = (utexMatrix * tPlane).t;\n" +
        "}\n";
    /**
     * Luma y = 0.299r + 0.587g + 0.114b picks one of four bands, each with a quadratic ramp that
     * meets its neighbours: 0 is blue, 0.25 is cyan (0,1,1), 0.5 is green, 0.75 is yellow and 1 is
     * red. For example, y 0.6 gives f = 16*0.01 = 0.16, so the color is (0.16, 1, 0). Alpha is
     * always 1.
     */
    private static final String FRAGMENT_SHADER =
        "precision mediump float;\n" +
        "uniform sampler2D tex_sampler;\n" +
        "varying vec2 v_texcoord;\n" +
        "void main() {\n" +
        "  vec4 color = texture2D(tex_sampler,v_texcoord);\n" +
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
    /**
     * Same color ramp, sampled through samplerExternalOES for external textures.
     */
    private static final String FRAGMENT_SHADER_OES =
        "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float;\n" +
        "uniform samplerExternalOES tex_sampler;\n" +
        "varying vec2 v_texcoord;\n" +
        "void main() {\n" +
        "  vec4 color = texture2D(tex_sampler,v_texcoord);\n" +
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

    private GLShaderProgram mShaderProgram;
    private GLShaderProgram mShaderProgramOES;
    private float[] mTexVertices;

    @Override
    public void init() {
        // Both programs are built together, so each supported target has one available in render.
        if(mShaderProgram == null || mShaderProgramOES == null) {
            mShaderProgram = new GLShaderProgram(VERTEX_SHADER,FRAGMENT_SHADER);
            mShaderProgramOES = new GLShaderProgram(VERTEX_SHADER,FRAGMENT_SHADER_OES);
        }
    }

    @Override
    public void prepare() {
    }

    @Override
    public void setParameters(String key, Object value) {
        // Any other key, including null, is ignored. The value must be a float[], or the cast
        // throws.
        if (TextUtils.equals(key, "tex_vertices")) {
            mTexVertices = (float[]) value;
        }
    }

    @Override
    public void render(GLTexture texture,int offsetX,int offsetY,int width,int height) {
        // Gives null for a null texture or an unhandled target, and nothing is drawn.
        GLShaderProgram shaderProgram = texture != null ? selectShaderProgramByTarget(texture.getTextureTarget()) : null;
        if(texture != null && shaderProgram != null) {
            prepare();
            // If beginScene returns false, the texture and vertices are not set and nothing is
            // drawn.
            if(shaderProgram.beginScene()) {
                shaderProgram.setViewport(offsetX,offsetY,width,height);
                shaderProgram.setRenderTarget("tex_sampler",0,texture.getTextureID(),texture.getTextureTarget());
                shaderProgram.setTexVertices(mTexVertices);
                shaderProgram.endScene();
            }
        }
    }

    @Override
    public void release() {
        // Nulling each field makes a second release skip the program, and lets init recreate it.
        if(mShaderProgram != null) {
            mShaderProgram.release();
            mShaderProgram = null;
        }
        if(mShaderProgramOES != null) {
            mShaderProgramOES.release();
            mShaderProgramOES = null;
        }
    }

    /**
     * Only GL_TEXTURE_2D and GL_TEXTURE_EXTERNAL_OES map to programs; every other target gives
     * null.
     */
    protected GLShaderProgram selectShaderProgramByTarget(int target) {
        GLShaderProgram ret = null;
        switch(target) {
            case GLES20.GL_TEXTURE_2D:
                ret = mShaderProgram;
                break;
            case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                ret = mShaderProgramOES;
                break;
        }
        return ret;
    }
}
