/*
 * Mutable record pairing an integer type, a float duration and age, and a Joint node.
 */
package app.texture;

import app.graphics.Joint;

public final class Motion
{
	// MEMBERS =================================================================
	
	public int type;
	public float duration;
	public float age;
	public Joint node;
}
