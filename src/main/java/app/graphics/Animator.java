/*
 * Drives skeletal playback by keeping a list of playback segments, newest first, and posing the
 * skeleton from them on each update. retarget puts a new clip in front and either drops the old
 * one at once or keeps it for a timed cross-fade. update advances every segment, evaluates one or
 * two clips, mixes them by elapsed over total blend time and then calls Skeleton.apply. The clips
 * must already be attached to this skeleton, so that evaluating them writes into its bones.
 * first(), setRate and setHoldTime need at least one segment, since get(0) throws on an empty
 * list.
 */
package app.graphics;

import java.util.ArrayList;

/**
 * Plays clips on a Skeleton. segments.get(0) (first()) is the clip playing; while blending, the
 * segment it replaces follows it in the list and is mixed out over the blend time. update
 * advances the segments, poses the skeleton's bones from the clips and applies them.
 */
public final class Animator {

    public Skeleton skeleton;
    public ArrayList<ParticleParams> segments = new ArrayList<ParticleParams>();
    /**
     * Play positions advance only while running.
     */
    public boolean running = true;
    /**
     * Set only by retarget with a positive blend, so blendTime is above zero whenever this is true
     * and the weight division in update never divides by zero.
     */
    public boolean blending;
    public float blendTime;
    public float blendElapsed;

    public Animator(Skeleton skeleton) {
        this.skeleton = skeleton;
    }

    /**
     * Appends a segment playing clip from its start, without blending.
     */
    public void addSegment(AnimationClip clip) {
        segments.add(new ParticleParams(clip));
    }

    public ParticleParams first() {
        return segments.get(0);
    }

    /**
     * Switches to clip, blending from the current clip over blend seconds. Nothing changes when
     * clip is already the one playing; a blend in progress is cut to its newer clip first.
     */
    public void retarget(AnimationClip clip, float blend) {
        if (segments.isEmpty()) {
            addSegment(clip);
            return;
        }
        if (segments.get(0).clip == clip) return;
        while (segments.size() > 1) segments.remove(segments.size() - 1);
        segments.add(0, new ParticleParams(clip));
        if (blend > 0.0f) {
            blending = true;
            blendTime = blend;
            blendElapsed = 0.0f;
        } else {
            segments.remove(1);
            blending = false;
        }
    }

    /**
     * Sets the playback rate of the clip playing (1 = normal speed).
     */
    public void setRate(float rate) {
        first().rate = rate;
    }

    /**
     * Makes the clip playing stop and hold at time instead of looping.
     */
    public void setHoldTime(float time) {
        ParticleParams segment = first();
        segment.endTime = time;
        segment.holding = true;
    }

    /**
     * Advances by delta seconds (0 only re-poses) and poses the skeleton.
     */
    public void update(float delta) {
        if (segments.isEmpty()) return;
        if (running) {
            for (int i = 0, count = segments.size(); i < count; i++) segments.get(i).advance(delta);
            if (blending) {
                blendElapsed += delta;
                // Once the blend has run its full time the old segment is dropped, so this same
                // call already poses with the new clip alone.
                if (blendElapsed >= blendTime) {
                    while (segments.size() > 1) segments.remove(segments.size() - 1);
                    blending = false;
                }
            }
        }
        // Each clip is evaluated on a freshly reset skeleton, so channels it does not animate keep
        // their rest values; the old pose is stored first and the new one is mixed against it.
        // Example: blend 0.25 s with 0.1 s elapsed gives weight 0.4, which is 60% old clip and 40%
        // new.
        if (blending && segments.size() > 1) {
            ParticleParams previous = segments.get(1);
            skeleton.resetPose();
            previous.clip.evaluate(previous.time);
            skeleton.storePose();
            ParticleParams current = segments.get(0);
            skeleton.resetPose();
            current.clip.evaluate(current.time);
            skeleton.blendPose(blendElapsed / blendTime);
        } else {
            ParticleParams current = segments.get(0);
            skeleton.resetPose();
            current.clip.evaluate(current.time);
        }
        skeleton.apply();
    }
}
