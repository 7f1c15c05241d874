/*
 * Stores a plane as a normal and an offset; distance evaluates the plane equation for a point,
 * giving a signed result.
 */
package app.graphics;

// ================================================================
// 3D plane
// ================================================================
public final class Plane
{
	/* globals */
	public float normalX;
	public float normalY;
	public float normalZ;
	public float offset;

	/* distance to vertex */
	public final float distance(Vector3 point)
	{
		// The result equals the true distance only when the normal has unit length; its sign tells
		// which side the point lies on.
		return point.x*normalX + point.y*normalY + point.z*normalZ + offset;
	}
}
