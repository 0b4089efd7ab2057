package camera;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lifecycle.Disposable;
import shader.ShaderProgram;

/**
 * Indexed geometry in GL buffers. Each vertex holds a position (a_position), a normal (a_normal)
 * and a texture coordinate (a_texCoord0); draw feeds the attributes the shader declares.
 */
public class Mesh implements Disposable {
    public static final String POSITION = "a_position";
    public static final String NORMAL = "a_normal";
    public static final String TEXCOORD = "a_texCoord0";
    private static final String[] ATTRIBUTES = {POSITION, NORMAL, TEXCOORD};
    private static final int[] SIZES = {3, 3, 2};
    private static final int STRIDE = (3 + 3 + 2) * 4;

    private final int[] buffers = new int[2];
    private final int indexCount;

    public Mesh(float[] vertices, short[] indices) {
        indexCount = indices.length;
        GLES20.glGenBuffers(2, buffers, 0);
        upload(GLES20.GL_ARRAY_BUFFER, buffers[0], ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices).position(0), vertices.length * 4);
        upload(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1], ByteBuffer.allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer().put(indices).position(0), indices.length * 2);
    }

    private static void upload(int target, int buffer, Buffer data, int bytes) {
        GLES20.glBindBuffer(target, buffer);
        GLES20.glBufferData(target, bytes, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(target, 0);
    }

    public void draw(ShaderProgram shader, int primitiveType) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        int[] locations = new int[ATTRIBUTES.length];
        int offset = 0;
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            locations[i] = shader.getAttributeLocation(ATTRIBUTES[i]);
            if (locations[i] >= 0) {
                GLES20.glEnableVertexAttribArray(locations[i]);
                GLES20.glVertexAttribPointer(locations[i], SIZES[i], GLES20.GL_FLOAT, false, STRIDE, offset);
            }
            offset += SIZES[i] * 4;
        }
        GLES20.glDrawElements(primitiveType, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        for (int location : locations) {
            if (location >= 0) {
                GLES20.glDisableVertexAttribArray(location);
            }
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    @Override
    public void dispose() {
        GLES20.glDeleteBuffers(2, buffers, 0);
    }
}
