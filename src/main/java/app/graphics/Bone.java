package app.graphics;

/**
 * A light (RenderState2.lights, Battle.light): kind 3 is directional, and the ambient,
 * diffuse and specular colours hold alpha first, as RenderBatch.apply reads them.
 */
public final class Bone {
	public int kind;
	public float[] diffuse;
	public float[] specular;
	public float[] ambient;
	public Vector3 start;
	public Vector3 direction;
/**
 * Diffuse, specular and ambient always get four floats each.
 */
public Bone() {
	diffuse = new float[4];
	specular = new float[4];
	ambient = new float[4];
	start = new Vector3();
	direction = new Vector3();
}
}
