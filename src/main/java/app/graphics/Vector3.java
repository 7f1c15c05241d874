/*
 * Holds three mutable floats; operations write into this vector or into a caller-given out vector,
 * so results can go into reused objects instead of new ones.
 */
package app.graphics;

/**
 * Three-float vector used for positions, directions and sizes.
 */
public final class Vector3 {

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

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    /**
     * Has the same effect as set(Vector3).
     */
    public void copyFrom(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    /**
     * out = this + v; out may be this or v.
     */
    public void add(Vector3 v, Vector3 out) {
        // All the sums are computed before out.set writes anything, which is why out may alias an
        // operand.
        out.set(x + v.x, y + v.y, z + v.z);
    }

    /**
     * out = this x v; out may be this or v.
     */
    public void cross(Vector3 v, Vector3 out) {
        out.set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /**
     * Scales to unit length and returns the length it had. A zero vector stays zero and returns 0.
     */
    public float normalize() {
        // Example: (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8).
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (length != 0.0f) {
            x /= length;
            y /= length;
            z /= length;
        }
        return length;
    }
}
