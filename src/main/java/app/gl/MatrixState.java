/*
 * Holds the transforms used while drawing: projection, a base matrix, model-view and texture
 * matrices, plus an int of flags. Transform calls change the model-view matrix in place, and
 * getMvpMatrix combines projection, base and model-view on demand. push saves the model-view, the
 * texture matrix and the flags into a pooled snapshot and pop restores them, so each pop must
 * follow a matching push. Projection and base are never saved.
 */
package app.gl;

import android.opengl.Matrix;

import java.util.Stack;
import java.util.Vector;

/**
 * 用于描述当前绘制或离屏渲染时的坐标变换、渲染状态
 * <p>支持坐标变换操作，如平移、缩放</p>
 * <p>{@link #push}和{@link #pop}用于保存和恢复上次变化之前的渲染状态信息</p>
 */
public class MatrixState {
    /**
     * Saved states with the newest on top; each entry is taken from the pool and goes back to it
     * on pop.
     */
    private Stack<MatrixSnapshot> snapshotStack = new Stack<MatrixSnapshot>();
    /**
     * Keeps up to 25 spare snapshots so nested push and pop pairs do not allocate each time.
     */
    private MatrixStatePool pool = new MatrixStatePool(25);

    // 纹理坐标变换矩阵
    private final float[] textureMatrix;

    // openglES 2.0 中的投影矩阵
    private final float[] projectionMatrix;

    // 模型-视图变换矩阵
    private final float[] modelViewMatrix;

    /**
     * Output of getMvpMatrix; the same array is overwritten on every call.
     */
    private final float[] mvpMatrix;
    /**
     * Holds base times model-view between the two multiplications.
     */
    private final float[] tempMatrix = new float[16];
    // 单位矩阵
    private final float[] identityMatrix;

    /**
     * Sits between projection and model-view in the product; only reset and resetBaseMatrix change
     * it.
     */
    private final float[] baseMatrix;

    /**
     * Saved and restored by push and pop; FrameBuffer reads it as the framebuffer id to bind back.
     */
    private int flags = 0;
    
    public MatrixState() {
        mvpMatrix = new float[16];
        baseMatrix = new float[16];
        projectionMatrix = new float[16];
        modelViewMatrix = new float[16];
        textureMatrix = new float[16];
        
        identityMatrix = new float[] {
            1, 0, 0, 0, //
            0, 1, 0, 0, //
            0, 0, 1, 0, //
            0, 0, 0, 1 //
        };
        
        // The arrays start as zeros, so reset is needed to make them valid identity matrices.
        reset();
    }

    public float[] getMvpMatrix() {
        // Computes projection * base * modelView, so a vertex is transformed by model-view first
        // and projection last.
        Matrix.multiplyMM(tempMatrix, 0, baseMatrix, 0, modelViewMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
    	return mvpMatrix;
    }
    
    public int getFlags() {
        return flags;
    }

    /**
     * Returns the live array, so callers that write to it change this state directly.
     */
    public float[] getModelViewMatrix() {
        return modelViewMatrix;
    }

    public float[] getTextureMatrix() {
        return textureMatrix;
    }


    public void resetModelView() {
        Matrix.setIdentityM(modelViewMatrix, 0);
    }

    public void resetTextureMatrix() {
        Matrix.setIdentityM(textureMatrix, 0);
    }

    public void resetBaseMatrix() {
        Matrix.setIdentityM(baseMatrix, 0);
    }

    public void setOrtho(float left, float right, float bottom, float top) {
        // The near and far planes are fixed at -100 and 100.
        Matrix.orthoM(projectionMatrix, 0, left, right, bottom, top, -100f, 100f);
    }
    
    public void pop() {
        MatrixSnapshot snapshot = snapshotStack.pop();
        if(snapshot != null) {
            System.arraycopy(snapshot.modelView, 0, modelViewMatrix, 0, 16);
            System.arraycopy(snapshot.texture, 0, textureMatrix, 0, 16);
            flags = snapshot.flags;
            // The snapshot returns to the pool only after its arrays are copied out, so the next
            // push can reuse it.
            pool.recycle(snapshot);
        } else {
            throw new IllegalStateException("Wrong to invoke pop.");
        }
    }

    public void push() {
        // Copies are taken, so later transforms do not alter the saved state.
        snapshotStack.push(pool.obtain().set(modelViewMatrix, textureMatrix, flags));
    }

    public void clearPool() {
        // Drops only the spare snapshots; snapshots still on the stack are untouched.
        pool.clear();
    }

    public void reset() {
        // 将各矩阵设置成单位矩阵，并把flags设置成默认值
        Matrix.setIdentityM(modelViewMatrix, 0);
        Matrix.setIdentityM(baseMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);

        // The snapshot stack is not cleared, so pending pops still restore earlier states.
        flags = 0;
    }
    
    public void scale(float sx, float sy, float sz) {
        // Post-multiplies in place, so the scale acts in the current local coordinate space.
        Matrix.scaleM(modelViewMatrix, 0, sx, sy, sz);
    }
    
    public void setFlags(int flags) {
        this.flags = flags;
    }
    
    public void loadModelView(float[] matrix, int offset) {
        // Copies 16 floats starting at offset, so the source needs at least offset + 16 elements.
        System.arraycopy(matrix, offset, this.modelViewMatrix, 0, 16);
    }

    public void translate(float x, float y, float z) {
        // Like scale, it post-multiplies, so the move is along the already transformed axes.
        Matrix.translateM(modelViewMatrix, 0, x, y, z);
    }


    private static class MatrixSnapshot {
        final float[] modelView = new float[16];
        final float[] texture = new float[16];
        int flags = 0;

        MatrixSnapshot set(float[] modelView, float[] texture, int flags) {
            System.arraycopy(modelView, 0, this.modelView, 0, 16);
            System.arraycopy(texture, 0, this.texture, 0, 16);
            this.flags = flags;
            return this;
        }
    }

    private static class MatrixStatePool {
        /**
         * Maximum number of spare snapshots kept; any recycled beyond it are left to the garbage
         * collector.
         */
        private int capacity = 25;
        private Vector<MatrixSnapshot> free = new Vector<MatrixSnapshot>();

        public MatrixStatePool(int capacity) {
            this.capacity = capacity;
        }

        public void clear() {
            free.clear();
        }

        public MatrixSnapshot obtain() {
            if (free.size() > 0) {
                // Takes from the end so the Vector does not shift its elements.
                return free.remove(free.size() - 1);
            }
            return new MatrixSnapshot();
        }

        public void recycle(MatrixSnapshot entry) {
            if (entry == null) {
                return;
            }
            // The identity scan keeps one snapshot from being pooled twice and handed to two
            // pushes.
            for(int i = free.size() - 1; i >= 0; i--){
                if(free.get(i) == entry) {
                    return;
                }
            }
            if (free.size() < capacity) {
                free.add(entry);
            }
        }
    }
}
