/*
 * A mutable vector of three floats whose setters return this, so calls can be chained. Equality
 * and hashing compare the components bit by bit through Float.compare and floatToIntBits, so 0f
 * and -0f differ and NaN equals NaN.
 */
package math;

/**
 * A point or direction in 3D space.
 */
public class Vector3 implements java.io.Serializable {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 set(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
        return this;
    }

    /** Scales to length 1; a zero vector stays zero. */
    public Vector3 normalize() {
        float len2 = x * x + y * y + z * z;
        // A squared length of exactly 1 needs no scaling. Returning on 0 keeps 1/sqrt(0) from
        // turning the components into NaN.
        if (len2 == 0f || len2 == 1f) return this;
        float inv = 1f / (float) Math.sqrt(len2);
        x *= inv;
        y *= inv;
        z *= inv;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Vector3)) return false;
        Vector3 o = (Vector3) obj;
        return Float.compare(x, o.x) == 0 && Float.compare(y, o.y) == 0 && Float.compare(z, o.z) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Float.floatToIntBits(x) + Float.floatToIntBits(y)) + Float.floatToIntBits(z);
    }
}
