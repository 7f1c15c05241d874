package app.graphics;

/**
 * One playback segment of an Animator: the clip (pattern) and its play position in seconds
 * (speed). The segment loops over the clip unless fading holds it at gravity, the time set by
 * Animator.setHoldTime; gravity starts at the clip's end, so it is the length the segment plays.
 */
public final class ParticleParams {

    public AnimationClip pattern;
    public float speed;
    public float gravity;
    public boolean fading;
    /**
     * Playback rate, 1 = the clip's own speed (Animator.setDuration).
     */
    public float rate = 1.0f;

    public ParticleParams(AnimationClip clip) {
        pattern = clip;
        speed = clip.min;
        gravity = clip.max;
    }

    /**
     * Moves the play position on by delta seconds of playback.
     */
    public void advance(float delta) {
        speed += delta * rate;
        if (fading) {
            if (speed > gravity) speed = gravity;
            return;
        }
        float length = pattern.max - pattern.min;
        if (speed > pattern.max) {
            speed = length > 0.0f ? pattern.min + (speed - pattern.min) % length : pattern.min;
        }
    }
}
