/*
 * Plain mutable holder for three public integer coordinates, x, y and z.
 */
package app.texture;

public final class Coordinate
{
	// MEMBERS =================================================================
	
	public int x;
	public int y;
	public int z;
}
