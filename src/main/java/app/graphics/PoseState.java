/*
 * Holds a node's rest transform: SceneNode.resetPose copies translation, rotation and scale from
 * it, and Skeleton.apply reads pivot, offset and the pre- and post-rotations on every frame. Scale
 * and every rotation order start at 1.
 */
package app.graphics;

/**
 * The pose parameters of a skeleton node, read by SceneLoader from a POSE chunk. Rotations are
 * Euler angles in radians (x, y, z) applied in the given Matrix4.setEulerRotation order.
 */
public final class PoseState {

    public float[] translation = new float[3];
    public float[] rotation = new float[3];
    public float[] pivot = new float[3];
    public Vector3 preRotation = new Vector3();
    public Vector3 postRotation = new Vector3();
    public Vector3 scale = new Vector3(1.0f, 1.0f, 1.0f);
    public Vector3 offset = new Vector3();
    public int preRotationOrder = 1;
    public int rotationOrder = 1;
    public int postRotationOrder = 1;
}
