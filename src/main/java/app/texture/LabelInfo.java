package app.texture;

/**
 * Text label layout fields only; nothing here checks or derives them.
 */
public final class LabelInfo
{
	// MEMBERS =================================================================
	
	public int width;
	public int height;
	
	public int row;
	public int column;
	
	public String text;
}
