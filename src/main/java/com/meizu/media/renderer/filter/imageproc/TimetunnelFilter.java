/*
 * Draws a texture through an OpenGL ES shader that keeps a circle around the texture centre as it
 * is and fills everything outside it by stretching the circle's rim outward along rays from the
 * centre. init compiles a GL_TEXTURE_2D program and an external OES program that share one vertex
 * shader. render picks the program by the texture's target, then uploads the texture, the squared
 * radius and the vertices before drawing. setParameters stores the vertices and the radius for
 * later frames.
 */
package com.meizu.media.renderer.filter.imageproc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.meizu.media.renderer.filter.Filter;
import com.meizu.media.renderer.gles.GLShaderProgram;
import com.meizu.media.renderer.gles.GLTexture;

public class TimetunnelFilter implements Filter {

    /**
     * Positions go through uMVPMatrix. s and t each pass through utexMatrix on their own, keeping
     * only the matching diagonal term and the translation.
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
     * dist is the squared distance from (0.5,0.5), and radius is already squared. Outside the
     * circle the offset is scaled by sqrt(r²/d²) = r/d, which pulls the coordinate onto the rim.
     * With a radius of 0.3 (0.09) and a point at (0.9,0.5): dx 0.4, dist 0.16, factor 0.75, so x
     * becomes 0.8.
     */
    private static final String FRAGMENT_SHADER =
        "precision mediump float;\n" +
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
    /**
     * Same radial clamp, sampling through samplerExternalOES for external textures.
     */
    private static final String FRAGMENT_SHADER_OES =
        "#extension GL_OES_EGL_image_external : require\n" +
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

    private GLShaderProgram mShaderProgram;
    private GLShaderProgram mShaderProgramOES;
    private float[] mTexVertices;
    /**
     * Used directly as the squared radius, so it matches a distance of about 0.447 until a radius
     * is set.
     */
    private float mRadius = 0.2f;

    @Override
    public void init() {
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
        if(TextUtils.equals(key,"tex_vertices")) {
            mTexVertices = (float[])value;
        } else if(TextUtils.equals(key,"radius")) {
            // The shader compares against the squared distance
            float radius = (float)value;
            // For example, 0.3 is stored as 0.09. The sign is lost, and 0 makes every point except
            // the centre sample the centre color.
            mRadius = radius * radius;
        }
    }

    @Override
    public void render(GLTexture texture,int offsetX,int offsetY,int width,int height) {
        // Null texture or unhandled target means no program and no drawing.
        GLShaderProgram shaderProgram = texture != null ? selectShaderProgramByTarget(texture.getTextureTarget()) : null;
        if(texture != null && shaderProgram != null) {
            prepare();
            // If beginScene returns false, the frame is skipped and no uniforms or vertices are
            // sent.
            if(shaderProgram.beginScene()) {
                shaderProgram.setViewport(offsetX,offsetY,width,height);
                shaderProgram.setRenderTarget("tex_sampler",0,texture.getTextureID(),texture.getTextureTarget());
                shaderProgram.setHostValue("radius",mRadius);
                shaderProgram.setTexVertices(mTexVertices);
                shaderProgram.endScene();
            }
        }
    }

    @Override
    public void release() {
        // Nulled so later release calls skip the program, and init can rebuild it.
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
     * Unhandled targets return null, which render takes as a reason not to draw.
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
