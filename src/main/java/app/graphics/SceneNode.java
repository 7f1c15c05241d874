/*
 * Holds a bone's animated channels and the matrix they are built into. Clip curves write into the
 * three arrays, resetPose restores rest values from pose, and Skeleton.storePose and blendPose use
 * saved to mix two clips.
 */
package app.graphics;

/**
 * A posable node of a Skeleton. The curves of the clips attached to the skeleton write into
 * translation, rotation and scale (x, y, z each); Skeleton.apply builds matrix, the node's local
 * transform in its SceneLoader, from them and the node's pose.
 */
public final class SceneNode {

    public String name;
    public Matrix4 matrix;
    public PoseState pose;
    /**
     * The post-rotation is applied inverted (POSE chunks) rather than as given (POSE2 chunks).
     */
    public boolean invertPost;
    /**
     * These arrays must stay the same objects, because Skeleton.attachSource stores them as curve
     * targets; resetPose therefore copies values into them instead of assigning new arrays.
     */
    public float[] translation = new float[3];
    public float[] rotation = new float[3];
    public float[] scale = new float[3];
    /**
     * Translation, rotation and scale saved by Skeleton.storePose for blending.
     */
    public float[] saved = new float[9];

    /**
     * Puts translation, rotation and scale back to the pose's values.
     */
    public void resetPose() {
        translation[0] = pose.translation[0];
        translation[1] = pose.translation[1];
        translation[2] = pose.translation[2];
        rotation[0] = pose.rotation[0];
        rotation[1] = pose.rotation[1];
        rotation[2] = pose.rotation[2];
        scale[0] = pose.scale.x;
        scale[1] = pose.scale.y;
        scale[2] = pose.scale.z;
    }
}
