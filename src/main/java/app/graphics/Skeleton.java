/*
 * Holds a model's posable nodes and the clips bound to them, and turns animated values into node
 * matrices. Bones are added as the model loads; attachSource then points each curve of a clip at
 * one slot of a bone's translation, rotation or scale array, so evaluating the clip writes
 * straight into the bones. A frame runs resetPose, one or more clip evaluations (with storePose
 * and blendPose between them when two are mixed), then apply, which writes each bone's local
 * transform into the matrix it shares with the loader.
 */
package app.graphics;

import java.util.ArrayList;

/**
 * The posable nodes of a loaded model. SceneLoader.load adds a bone for every node with a POSE
 * chunk while RenderState.skeleton is this skeleton; attachSource binds the tracks of a clip to
 * the bones of the same name, so that AnimationClip.evaluate writes into them, and apply turns
 * the bones' values into the nodes' local transforms.
 */
public final class Skeleton {

    /**
     * Scratch matrices shared by every Skeleton, so two apply calls must not run at the same time.
     */
    private static final Matrix4 preRotation = new Matrix4();
    private static final Matrix4 rotation = new Matrix4();
    private static final Matrix4 postRotation = new Matrix4();
    private static final Matrix4 partial = new Matrix4();
    private static final Matrix4 combined = new Matrix4();

    public ArrayList<AnimationClip> sources = new ArrayList<AnimationClip>();
    public ArrayList<SceneNode> bones = new ArrayList<SceneNode>();

    /**
     * Adds the node name whose local transform is matrix, posed by pose. With invertPost the pose's
     * post-rotation is applied inverted.
     */
    public void addBone(String name, Matrix4 matrix, PoseState pose, boolean invertPost) {
        SceneNode bone = new SceneNode();
        bone.name = name;
        bone.matrix = matrix;
        bone.pose = pose;
        bone.invertPost = invertPost;
        // Gives the bone its rest values before any clip writes into it.
        bone.resetPose();
        bones.add(bone);
    }

    public SceneNode findBone(String name) {
        for (int i = 0, count = bones.size(); i < count; i++) {
            SceneNode bone = bones.get(i);
            // Names are compared ignoring case and the first match wins; bones without a name
            // never match, and a null name finds nothing.
            if (bone.name != null && bone.name.equalsIgnoreCase(name)) return bone;
        }
        return null;
    }

    /**
     * Adds clip to sources and points each of its tracks at the bone of the same name (case
     * ignored); tracks without a bone stay unbound and are skipped by evaluate.
     */
    public void attachSource(AnimationClip clip) {
        sources.add(clip);
        for (int i = 0, count = clip.tracks.size(); i < count; i++) {
            AnimationClip.Track track = clip.tracks.get(i);
            SceneNode bone = findBone(track.name);
            track.node = bone;
            if (bone == null) continue;
            // A curve holds a single target, so attaching the same clip to a second skeleton moves
            // its curves onto that skeleton's bones.
            bind(track.positionX, bone.translation, 0);
            bind(track.positionY, bone.translation, 1);
            bind(track.positionZ, bone.translation, 2);
            bind(track.rotationX, bone.rotation, 0);
            bind(track.rotationY, bone.rotation, 1);
            bind(track.rotationZ, bone.rotation, 2);
            bind(track.scaleX, bone.scale, 0);
            bind(track.scaleY, bone.scale, 1);
            bind(track.scaleZ, bone.scale, 2);
        }
    }

    private static void bind(Curve curve, float[] target, int index) {
        // A track may lack a channel; that channel is simply left unbound.
        if (curve == null) return;
        curve.target = target;
        curve.index = index;
    }

    /**
     * Sets every bone back to its pose, so channels a clip does not animate keep their rest value.
     */
    public void resetPose() {
        for (int i = 0, count = bones.size(); i < count; i++) bones.get(i).resetPose();
    }

    /**
     * Saves the bones' current values for blendPose.
     */
    public void storePose() {
        for (int i = 0, count = bones.size(); i < count; i++) {
            SceneNode bone = bones.get(i);
            // saved holds translation at 0 to 2, rotation at 3 to 5 and scale at 6 to 8, the
            // layout blendPose reads back.
            System.arraycopy(bone.translation, 0, bone.saved, 0, 3);
            System.arraycopy(bone.rotation, 0, bone.saved, 3, 3);
            System.arraycopy(bone.scale, 0, bone.saved, 6, 3);
        }
    }

    /**
     * Mixes the saved values into the current ones: weight 0 gives the saved pose, 1 the current.
     */
    public void blendPose(float weight) {
        for (int i = 0, count = bones.size(); i < count; i++) {
            SceneNode bone = bones.get(i);
            for (int k = 0; k < 3; k++) {
                // A linear mix per channel, with Euler angles mixed the same way. Example: saved
                // rotation 0, current 1.0 and weight 0.25 give 0.25.
                bone.translation[k] = bone.saved[k] + (bone.translation[k] - bone.saved[k]) * weight;
                bone.rotation[k] = bone.saved[3 + k] + (bone.rotation[k] - bone.saved[3 + k]) * weight;
                bone.scale[k] = bone.saved[6 + k] + (bone.scale[k] - bone.saved[6 + k]) * weight;
            }
        }
    }

    /**
     * Builds each bone's local transform from its values and pose: translate by translation (plus
     * the pose offset), then about the pivot rotate by pre-rotation, rotation and post-rotation
     * and scale. Angles are radians.
     */
    public void apply() {
        for (int i = 0, count = bones.size(); i < count; i++) {
            SceneNode bone = bones.get(i);
            PoseState pose = bone.pose;
            float[] t = bone.translation;
            float[] r = bone.rotation;
            float[] s = bone.scale;
            float[] p = pose.pivot;

            preRotation.setEulerRotation(pose.preRotation.x, pose.preRotation.y, pose.preRotation.z, pose.preRotationOrder);
            rotation.setEulerRotation(r[0], r[1], r[2], pose.rotationOrder);
            postRotation.setEulerRotation(pose.postRotation.x, pose.postRotation.y, pose.postRotation.z, pose.postRotationOrder);
            // Swapping the off-diagonal entries transposes the 3x3 rotation, which for a pure
            // rotation is its inverse.
            if (bone.invertPost) {
                float[] v = postRotation.values;
                float swap;
                swap = v[1]; v[1] = v[4]; v[4] = swap;
                swap = v[2]; v[2] = v[8]; v[8] = swap;
                swap = v[6]; v[6] = v[9]; v[9] = swap;
            }
            // partial = pre * rotation, combined = pre * rotation * post (applied right to left)
            rotation.multiply(preRotation, partial);
            postRotation.multiply(partial, combined);

            float[] a = combined.values;
            float[] m = bone.matrix.values;
            // Each row of the rotation is scaled per column, which puts the scale on the right of
            // the rotation, so scale acts on a point first.
            for (int row = 0; row < 3; row++) {
                float m0 = a[row * 4] * s[0];
                float m1 = a[row * 4 + 1] * s[1];
                float m2 = a[row * 4 + 2] * s[2];
                m[row * 4] = m0;
                m[row * 4 + 1] = m1;
                m[row * 4 + 2] = m2;
                // The translation is t + p - R·S·p, which keeps the pivot fixed under rotation and
                // scale. Example: pivot (1, 0, 0), identity rotation and scale 2 give an x
                // translation of t - 1, which maps the pivot to 1 + t.
                m[row * 4 + 3] = t[row] + p[row] - (m0 * p[0] + m1 * p[1] + m2 * p[2]);
            }
            m[3] += pose.offset.x;
            m[7] += pose.offset.y;
            m[11] += pose.offset.z;
            // The bottom row is set to 0, 0, 0, 1, matching the row-major layout that keeps
            // translation in entries 3, 7 and 11.
            m[12] = 0;
            m[13] = 0;
            m[14] = 0;
            m[15] = 1;
        }
    }
}
