/*
 * Draws one input texture into a viewport rectangle, choosing the shader program by the texture's
 * target, while subclasses swap in their own fragment shaders and set extra uniforms. The setters
 * copy vertex coordinates and the two 4x4 matrices into fixed arrays, and render() hands those
 * arrays to the chosen program on each draw. Both programs are built lazily inside render(), so
 * the first render() must run where a GL context is current. release() drops the programs so the
 * next render() builds them again. Both render() and release() take the same private lock, so a
 * release cannot free a program in the middle of a draw.
 */
package com.meizu.media.effect.render;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.meizu.media.effect.gles.GLShaderProgram;
import com.meizu.media.effect.gles.GLTexture;

/**
 * 图像处理基类，基本图像处理流的实现，如果其它图像处理Render不能满足需求，可以在该Render基础上进行扩展。
 */
public class BaseRender {
    /**
     * OpenGL ES surface顶点坐标
     */
    protected final float mPosVertices[] = new float[8];

    /**
     * 纹理顶点坐标
     */
    protected final float mTexVertices[] = new float[8];

    /**
     * 投影变换矩阵
     */
    protected final float mMvpMatrix[] = new float[16];

    /**
     * 纹理变换矩阵
     */
    protected final float mTexMatrix[] = new float[16];

    /**
     * 2D纹理Shader
     */
    protected GLShaderProgram mShaderProgram;

    /**
     * OES纹理Shader
     */
    protected GLShaderProgram mShaderProgramOES;

    /**
     * Render类型
     */
    protected RenderFactory.RenderType mType;

    /**
     * 上下文
     */
    protected Context mContext;

    /**
     * 资源ID
     */
    protected int mResourceID;

    /**
     * 同步锁，保护渲染与释放过程。
     */
    private final Object mSyncFence = new Object();

    /**
     * Starting both matrices at identity means a render with no setter calls maps positions and
     * texture coordinates unchanged.
     */
    public BaseRender() {
        reset();
    }

    /**
     * 普通2D纹理Fragment Shader。
     *
     * @return 返回Shader Code
     */
    protected String getFragmentShader() {
        // Pass-through: outputs the texel at the interpolated coordinate. Subclasses override this
        // but must keep the tex_sampler and v_texcoord names, because render() binds the source
        // under tex_sampler and the vertex shader writes v_texcoord.
        final String fsCode =
            "precision mediump float;\n"
                + "uniform sampler2D tex_sampler;\n"
                + "varying vec2 v_texcoord;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n"
                + "}\n";
        return fsCode;
    }

    /**
     * OES纹理Fragment Shader。
     *
     * @return 返回OES Shader Code
     */
    protected String getFragmentShaderOES() {
        // Same pass-through, but textures whose target is GL_TEXTURE_EXTERNAL_OES can only be read
        // through samplerExternalOES, which needs the extension directive on the first line.
        final String fsCode =
            "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "uniform samplerExternalOES tex_sampler;\n"
                + "varying vec2 v_texcoord;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n"
                + "}\n";
        return fsCode;
    }

    /**
     * 获取顶点Shader，Render通用
     *
     * @return 返回Shader Code
     */
    protected String getVertexShader() {
        // Shared by both programs. Texture coordinates are widened to (s, t, 0, 1), multiplied by
        // utexMatrix and cut back to .st, so a texture transform can change sampling without
        // touching mTexVertices.
        String vsCode =
            "attribute vec4 a_position;\n"
                + "attribute vec2 a_texcoord;\n"
                + "varying vec2 v_texcoord;\n"
                + "uniform mat4 utexMatrix;\n"
                + "uniform mat4 uMVPMatrix;\n"
                + "void main() {\n"
                + "  gl_Position = uMVPMatrix * a_position;\n"
                + "  v_texcoord = (utexMatrix * vec4(a_texcoord, 0.0, 1.0)).st;\n"
                + "}\n";
        return vsCode;
    }

    /**
     * 获取Render类型
     *
     * @return GLRender类型
     */
    public RenderFactory.RenderType getType() {
        return mType;
    }

    /**
     * 创建GLRender
     *
     * @param type       Render类型，参阅{@link RenderFactory.RenderType}
     * @param context    GLRender使用上下文
     * @param resourceID Render需要使用资源的ResourceId
     */
    public void initRender(RenderFactory.RenderType type, Context context,
        int resourceID) {
        // Only stores the values and creates no GL objects; subclasses read mContext and
        // mResourceID later, during a draw.
        mType = type;
        mContext = context;
        mResourceID = resourceID;
    }

    public void release() {
        // Nulling each field after release makes setupGraphics() build a fresh program on the next
        // render().
        synchronized (mSyncFence) {
            if (mShaderProgram != null) {
                mShaderProgram.release();
                mShaderProgram = null;
            }
            if (mShaderProgramOES != null) {
                mShaderProgramOES.release();
                mShaderProgramOES = null;
            }
        }
    }

    /**
     * 渲染执行函数，子类可重写
     *
     * @param srcTexture 输入纹理
     * @param x          渲染窗口(x,y,width,height)
     * @param y          渲染窗口(x,y,width,height)
     * @param width      渲染窗口(x,y,width,height)
     * @param height     渲染窗口(x,y,width,height)
     */
    public void render(GLTexture srcTexture, int x, int y, int width, int height) {
        // Holding the lock for the whole draw keeps release() from running between program
        // selection and endScene().
        synchronized (mSyncFence) {
            // Creates the programs on first use only, so this is the point where a current GL
            // context is first needed.
            setupGraphics();
            GLShaderProgram p = selectProgram(srcTexture);
            // A null texture, or a target other than 2D or external OES, yields no program and the
            // frame is skipped with no error; a false beginScene() also skips it.
            if (p != null && p.beginScene()) {
                p.setViewport(x, y, width, height);
                // The source always goes to texture unit 0, so a subclass that adds its own
                // sampler must use a different unit.
                p.setRenderTarget("tex_sampler", 0, srcTexture.getTextureID(), srcTexture.getTextureTarget());
                p.setPosVertices(mPosVertices);
                p.setTexVertices(mTexVertices);
                p.setMvpMatrix(mMvpMatrix);
                p.setTexMatrix(mTexMatrix);
                // Runs after the shared state is set and before endScene(), so uniforms a subclass
                // sets here are in place for this draw.
                updateParameters(p, srcTexture, x, y, width, height);
                p.endScene();
            }
        }
    }

    /**
     * 将投影矩阵和纹理变换矩阵恢复为单位矩阵
     */
    public void reset() {
        // Only the matrices are reset; the vertex arrays keep whatever the setters last copied in.
        Matrix.setIdentityM(mMvpMatrix, 0);
        Matrix.setIdentityM(mTexMatrix, 0);
    }

    /**
     * 选择合适的Shader
     *
     * @param srcTexture 用于渲染的纹理
     * @return 用户选择的渲染Shader
     */
    protected GLShaderProgram selectProgram(GLTexture srcTexture) {
        GLShaderProgram p = null;
        // Maps the texture target to the matching program; any other target falls through and
        // leaves p null.
        if (srcTexture != null) {
            switch (srcTexture.getTextureTarget()) {
                case GLES20.GL_TEXTURE_2D:
                    p = mShaderProgram;
                    break;
                case GLES11Ext.GL_TEXTURE_EXTERNAL_OES:
                    p = mShaderProgramOES;
                    break;
                default:
                    break;
            }
        }
        return p;
    }

    /**
     * 设置投影矩阵
     *
     * @param mvpMatrix 投影矩阵，默认值为identify
     */
    public void setMvpMatrix(float[] mvpMatrix) {
        if (mvpMatrix != null) {
            // Copies exactly 16 floats, so a shorter array makes arraycopy throw. Null keeps the
            // current matrix, and later writes to the caller's array do not affect rendering.
            System.arraycopy(mvpMatrix, 0, mMvpMatrix, 0, mMvpMatrix.length);
        }
    }

    /**
     * 设置Render参数包括Host Value，子类实现
     *
     * @param key   参数名称
     * @param value 参数值
     */
    public void setParameters(String key, Object value) {
    }

    /**
     * 设置Render OpenGL ES surface顶点坐标
     *
     * @param posVertices GPU顶点坐标
     */
    public void setPosVertices(float[] posVertices) {
        if (posVertices != null) {
            // Copies the first 8 floats into the internal array. Null leaves the previous vertices
            // in place.
            System.arraycopy(posVertices, 0, mPosVertices, 0, mPosVertices.length);
        }
    }

    /**
     * 设置Render 纹理变换矩阵
     *
     * @param texMatrix 纹理变换矩阵，默认值为identify
     */
    public void setTexMatrix(float[] texMatrix) {
        if (texMatrix != null) {
            System.arraycopy(texMatrix, 0, mTexMatrix, 0, mTexMatrix.length);
        }
    }

    /**
     * 设置Render 纹理顶点坐标
     *
     * @param texVertices 纹理顶点坐标
     */
    public void setTexVertices(float[] texVertices) {
        if (texVertices != null) {
            // Same copy rule as setPosVertices: 8 floats, and null keeps the previous values.
            System.arraycopy(texVertices, 0, mTexVertices, 0, mTexVertices.length);
        }
    }

    protected void setupGraphics() {
        // Each program is built only while its field is null, so repeated renders reuse it.
        // Calling the overridable shader getters here is what lets a subclass inject its effect
        // into both the 2D and the OES program.
        if (mShaderProgram == null) {
            mShaderProgram = new GLShaderProgram(getVertexShader(), getFragmentShader());
        }
        if (mShaderProgramOES == null) {
            mShaderProgramOES = new GLShaderProgram(getVertexShader(), getFragmentShaderOES());
        }
    }

    /**
     * 更新派生类Render所需参数，在绘制结束之前调用。
     *
     * @param p          用于渲染当前Render的Shader
     * @param srcTexture 渲染输入纹理
     * @param x          渲染窗口(x,y,width,height)
     * @param y          渲染窗口(x,y,width,height)
     * @param width      渲染窗口(x,y,width,height)
     * @param height     渲染窗口(x,y,width,height)
     */
    protected void updateParameters(GLShaderProgram p, GLTexture srcTexture, int x, int y, int width, int height) {
    }
}
