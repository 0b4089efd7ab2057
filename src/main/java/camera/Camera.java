package camera;

import android.opengl.Matrix;

import math.Matrix4;
import math.Vector3;

/**
 * A camera at a position, looking down the negative z axis with y up. update() rebuilds the view
 * from the position and the projection from the subclass, and multiplies them into
 * projectionViewMatrix, which shaders take as u_projectionViewMatrix.
 */
public abstract class Camera {
    public final Vector3 position = new Vector3(0, 0, 0);
    public final Matrix4 projectionMatrix = new Matrix4();
    public final Matrix4 viewMatrix = new Matrix4();
    public final Matrix4 projectionViewMatrix = new Matrix4();
    public float near = 1;
    public float far = 100;

    public void setPosition(Vector3 position) {
        this.position.x = position.x;
        this.position.y = position.y;
        this.position.z = position.z;
    }

    public void update() {
        updateProjection();
        Matrix.setIdentityM(viewMatrix.val, 0);
        viewMatrix.translate(-position.x, -position.y, -position.z);
        Matrix.multiplyMM(projectionViewMatrix.val, 0, projectionMatrix.val, 0, viewMatrix.val, 0);
    }

    protected abstract void updateProjection();
}
