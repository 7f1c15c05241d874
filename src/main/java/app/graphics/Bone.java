package app.graphics;

/**
 * A light (RenderState2.lights, Battle.sceneGraph) under bone names: boneIndex is its kind
 * (3 = directional), end its direction, and scale, rotation and translation its ambient, diffuse
 * and specular colours (alpha first), as RenderBatch.apply reads them.
 */
public final class Bone {
	public int boneIndex;
	public float[] rotation;
	public float[] translation;
	public float[] scale;
	public Vector3 start;
	public Vector3 end;
/**
 * Rotation, translation and scale always get four floats each.
 */
public Bone() {
	rotation = new float[4];
	translation = new float[4];
	scale = new float[4];
	start = new Vector3();
	end = new Vector3();
}
}
