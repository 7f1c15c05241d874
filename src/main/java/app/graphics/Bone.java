package app.graphics;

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
