/*
 * Holds the live particles of one material and creates them; the ageing and drawing happen
 * outside, using the static quad and billboard matrix that every batch shares.
 */
package app.graphics;

import java.util.ArrayList;

/**
 * The particles of a battle (Battle.renderer), drawn by Battle.render as quads of drawBatch that
 * face the camera through billboardMatrix, each with its own texture and color in material.
 */
public final class BillboardBatch {

    /**
     * The inverse of the camera's view rotation (Matrix4.copyRotationTo), which turns a quad in
     * the x-y plane to face the camera.
     */
    public static Matrix4 billboardMatrix;
    /**
     * The unit quad every particle is drawn with.
     */
    public static DrawBatch drawBatch;

    public RenderBatch material;
    public ArrayList<Particle> particles = new ArrayList<Particle>();

    /**
     * Adds a particle of the given type at (x, y, z) that lives lifetime seconds and shows texture.
     */
    public Particle spawnParticle(float x, float y, float z, float lifetime, int type, Texture texture) {
        // Fields not set here keep Particle's defaults: age 0, opaque white, size 1, zero velocity
        // and no source; callers adjust them through the returned particle.
        Particle particle = new Particle();
        particle.position.set(x, y, z);
        particle.lifetime = lifetime;
        particle.type = type;
        particle.texture = texture;
        particles.add(particle);
        return particle;
    }
}
