/*
 * Tracks one clip's play position: it starts at the clip's first time, and advance moves it on by
 * delta times rate, then either wraps it or holds it.
 */
package app.graphics;

/**
 * One playback segment of an Animator: the clip and its play position in seconds (time). The
 * segment loops over the clip unless holding holds it at endTime, the time set by
 * Animator.setHoldTime; endTime starts at the clip's end, so it is the length the segment plays.
 */
public final class ParticleParams {

    public AnimationClip clip;
    public float time;
    public float endTime;
    public boolean holding;
    /**
     * Playback rate, 1 = the clip's own speed (Animator.setRate).
     */
    public float rate = 1.0f;

    public ParticleParams(AnimationClip clip) {
        this.clip = clip;
        time = clip.min;
        endTime = clip.max;
    }

    /**
     * Moves the play position on by delta seconds of playback.
     */
    public void advance(float delta) {
        time += delta * rate;
        if (holding) {
            if (time > endTime) time = endTime;
            return;
        }
        float length = clip.max - clip.min;
        if (time > clip.max) {
            // Wraps past the end back into range. Example: min 1, max 3 and time 3.5 give 1 + 2.5
            // % 2 = 1.5; a clip of zero length stays at min.
            time = length > 0.0f ? clip.min + (time - clip.min) % length : clip.min;
        }
    }
}
