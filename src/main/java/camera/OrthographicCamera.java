package camera;

import android.opengl.Matrix;

/**
 * A parallel projection of viewportWidth x viewportHeight units centred on the camera position.
 */
public class OrthographicCamera extends Camera {
    public float viewportWidth;
    public float viewportHeight;

    public OrthographicCamera(float viewportWidth, float viewportHeight) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.near = 0;
    }

    @Override
    protected void updateProjection() {
        Matrix.orthoM(projectionMatrix.val, 0,
                -viewportWidth / 2f, viewportWidth / 2f,
                -viewportHeight / 2f, viewportHeight / 2f,
                near, far);
    }
}
