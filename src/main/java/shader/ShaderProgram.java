/*
 * Compiles a vertex shader and a fragment shader, links them into one GL program and wraps GL's
 * uniform setters around it. When compiling or linking fails, the constructor deletes the shader
 * and program objects it created and throws RenderException with GL's info log. Call use before
 * any setter, because glUniform acts on the program currently in use.
 */
package shader;

import android.opengl.GLES20;

import app.error.RenderException;
import lifecycle.Disposable;
import math.Matrix4;

import java.util.HashMap;

/**
 * A linked GL program of one vertex and one fragment shader. Uniform locations are looked up once
 * per name; setting a uniform the program does not use does nothing, as in GL.
 */
public class ShaderProgram implements Disposable {
    private final int program;
    /**
     * Holds the result of each name's location lookup, including -1 for a name the program lacks,
     * so that name is never queried again.
     */
    private final HashMap<String, Integer> uniforms = new HashMap<>();

    public ShaderProgram(String vertexShader, String fragmentShader) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment;
        try {
            fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        } catch (RenderException e) {
            GLES20.glDeleteShader(vertex);
            throw e;
        }
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The program keeps the compiled code; the shader objects are freed once it is linked.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        // The status can be read after the deletes: GL only flags a shader that is still attached,
        // and frees it later.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RenderException("link program failed: " + log);
        }
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            // The source follows the log, so the log's positions can be read against the text.
            throw new RenderException("compile shader failed: " + log + "\n" + source);
        }
        return shader;
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    public void unuse() {
        // Program 0 leaves no program in use, so later uniform calls need another use call first.
        GLES20.glUseProgram(0);
    }

    public int getAttributeLocation(String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    private int location(String name) {
        Integer location = uniforms.get(name);
        if (location == null) {
            location = GLES20.glGetUniformLocation(program, name);
            uniforms.put(name, location);
        }
        return location;
    }

    public void setUniformInt(String name, int value) {
        GLES20.glUniform1i(location(name), value);
    }

    public void setUniformFloat(String name, float value) {
        GLES20.glUniform1f(location(name), value);
    }

    public void setUniformVec2(String name, float x, float y) {
        GLES20.glUniform2f(location(name), x, y);
    }

    public void setUniformVec4(String name, float x, float y, float z, float w) {
        GLES20.glUniform4f(location(name), x, y, z, w);
    }

    /**
     * Sets count elements of a float array uniform from values, starting at offset.
     */
    public void setUniformFloatArray(String name, float[] values, int offset, int count) {
        // offset indexes values, not the uniform, so values must hold at least offset + count
        // floats.
        GLES20.glUniform1fv(location(name), count, values, offset);
    }

    public void setUniformMatrix3(String name, float[] values, boolean transpose) {
        // Sends the first nine floats of values as one matrix. OpenGL ES 2.0 accepts only false
        // for transpose.
        GLES20.glUniformMatrix3fv(location(name), 1, transpose, values, 0);
    }

    public void setUniformMatrix4(String name, Matrix4 matrix) {
        // Matrix4 already stores its floats column-major, so no transpose is requested.
        GLES20.glUniformMatrix4fv(location(name), 1, false, matrix.val, 0);
    }

    @Override
    public void dispose() {
        GLES20.glDeleteProgram(program);
    }
}
