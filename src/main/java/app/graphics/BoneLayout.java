/*
 * Holds the three matrices of one skin bone; joint refers to a node's world matrix, while offset
 * and skin belong to this bone.
 */
package app.graphics;

/**
 * One skin bone of a TriangleMesh: the node it follows (joint, that node's world transform),
 * offset, which maps mesh vertices into the joint's space at bind time, and skin = joint times
 * offset, refreshed by SceneLoader.draw and uploaded as the bone's blend matrix.
 */
public final class BoneLayout {

    public String name;
    public Matrix4 joint;
    public Matrix4 offset = new Matrix4();
    public Matrix4 skin = new Matrix4();
}
