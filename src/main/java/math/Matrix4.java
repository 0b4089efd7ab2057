package math;

import android.opengl.Matrix;

/**
 * A 4x4 matrix in 16 floats, column-major as GL takes it. It starts as the identity.
 */
public class Matrix4 {
    public final float[] val = new float[16];

    public Matrix4() {
        Matrix.setIdentityM(val, 0);
    }

    /**
     * Multiplies this matrix by a translation on the right.
     */
    public Matrix4 translate(float x, float y, float z) {
        Matrix.translateM(val, 0, x, y, z);
        return this;
    }
}
