/*
 * Mutable record linking a loaded texture to the type and level it was loaded for.
 */
package app.texture;

import app.graphics.Texture;

public final class TextureEntry
{
	// MEMBERS =================================================================
	
	public int type;
	public int level;
	
	public Texture texture;
}
