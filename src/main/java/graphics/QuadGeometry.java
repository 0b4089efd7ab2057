package graphics;

import camera.Mesh;

public class QuadGeometry {
    /**
     * A quad of two triangles through the corners given top-left, top-right, bottom-right,
     * bottom-left, all with one normal. The texture spans the quad with (0, 0) at the bottom-left
     * corner, where GL puts the first row of a texture.
     */
    public static Mesh createQuad(float x1, float y1, float z1,
                                  float x2, float y2, float z2,
                                  float x3, float y3, float z3,
                                  float x4, float y4, float z4,
                                  float nx, float ny, float nz) {
        float[] vertices = {
                x1, y1, z1, nx, ny, nz, 0, 1,
                x2, y2, z2, nx, ny, nz, 1, 1,
                x3, y3, z3, nx, ny, nz, 1, 0,
                x4, y4, z4, nx, ny, nz, 0, 0,
        };
        return new Mesh(vertices, new short[]{0, 1, 2, 2, 3, 0});
    }
}
