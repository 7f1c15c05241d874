/*
 * Plain mutable record holding a level, points, rank, player id and a text string.
 */
package app.texture;

public final class LabelInfo
{
	// MEMBERS =================================================================
	
	public int level;
	public int points;
	
	public int rank;
	public int playerId;
	
	public String text;
}
