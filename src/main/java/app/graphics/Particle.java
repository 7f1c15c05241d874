/*
 * Holds the motion, lifetime, look and texture of one billboard particle; it starts opaque white
 * at unit size, with zero velocity, no source and age 0, until the spawner or the updater changes
 * it.
 */
package app.graphics;

/**
 * One camera-facing quad of a BillboardBatch. Battle.updateParticles ages and moves it and removes
 * it once age passes lifetime; type selects the motion (0 rises, 10 falls under gravity with
 * velocity, 1 and 5 stay) and 5 is drawn relative to the position of source. color is alpha,
 * red, green, blue; size is the quad's width and height.
 */
public final class Particle {

    public int type;
    public float age;
    public float lifetime;
    public float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
    public Vector3 position = new Vector3();
    public Vector3 size = new Vector3(1.0f, 1.0f, 1.0f);
    public Vector3 velocity = new Vector3();
    public Particle source;
    public Texture texture;
}
