/*
 * Hands out textures for numbered content types and levels, loading each one once from a raw
 * Android resource and keeping it in one of two static lists. Types that isSpecialType accepts get
 * one shared entry per type, whatever the level; every other type is cached per type and level.
 * getTexture searches the lists first. When a non-special type already has two entries, it looks
 * for one whose texture no unit in Battle.units references, resets it and reloads it in place at
 * the new level, adding an entry only when every candidate is referenced. addEntry and the reuse
 * path both call loadTexture, which maps the pair to a resource id and reads it through
 * Texture.loadFromStream.
 */
package app.texture;

import app.graphics.Engine;
import app.graphics.Texture;

import com.seldedor.sheed2.R;

import java.io.InputStream;
import java.util.ArrayList;

public final class TextureCache
{
	// MEMBERS =================================================================
	
	public static final ArrayList<TextureEntry> entries = new ArrayList<TextureEntry>();
	/**
	 * Holds entries for special types, matched on type alone; the list above holds every other
	 * type, matched on type and level. Both lists are static, so their contents are shared by all
	 * callers for as long as the class is loaded.
	 */
	public static final ArrayList<TextureEntry> specialEntries = new ArrayList<TextureEntry>();
	
	
	
	// METHODS =================================================================
	
	public static Texture getTexture(final int type, final int level)
	{
		// Search existing entries 
		TextureEntry entry = null;
		
		// Special types are looked up by type only, so a request at any level returns the texture
		// first cached for that type. For example, type 2 asked for at level 4 after being loaded
		// at level 1 gets the same texture.
		if (isSpecialType(type))
		{
			for (int i = 0, count = specialEntries.size(); i < count; i++)
			{
				entry = specialEntries.get(i);
				
				if (entry.type == type)
					break;
					
				// Clearing entry at the end of each non-matching pass is what leaves it null when
				// the loop finishes without a match; otherwise the last entry examined would be
				// returned as a hit.
				entry = null;
			}
			
		}
		else
		{
			for (int i = 0, count = entries.size(); i < count; i++)
			{
				entry = entries.get(i);
				
				if (entry.type == type && entry.level == level)
					break;
					
				entry = null;
			}
		}
		
		// Return the existing entry, or create or reuse one as needed
		if (entry != null)
			return entry.texture;
		
		// A missing special type is loaded and appended without the reuse logic below, so through
		// getTexture that list gains one entry per type and never recycles.
		if (isSpecialType(type))
			return addEntry(type, level).texture;

		// Count the entries of this type
		int count = 0;
		
		// Counts the entries cached for this type at other levels, since none matched the
		// requested one. For example, with type 1 cached only at level 1, a request for level 2
		// gives count 1 and a new entry. With levels 1 and 2 held, a request for level 3 gives
		// count 2 and tries to recycle one of them.
		for (int i = 0, c = entries.size(); i < c; i++)
			if (entries.get(i).type == type)
				count++;
		
		// If there are fewer than 2 entries of this type, add a new entry
		if (count < 2)
			return addEntry(type, level).texture;
		
		// Find an unused entry
		for (int i = 0, c = entries.size(); i < c; i++)
		{
			// Entries are scanned in list order, so the first entry of this type that no unit
			// references is the one recycled.
			entry = entries.get(i);
			
			if (entry.type == type)
			{
				Texture texture = entry.texture;
				
				// A texture counts as in use if any unit in Battle.units has it as channel 0 of
				// its projectile model, as any channel of its skin, or as any channel of an
				// attached equipment batch; only these references are inspected.
				boolean unused = true;
				
				for (int j = 0, jc = Battle.units.size(); j < jc; j++)
				{
					Unit unit = Battle.units.get(j);
 
					// Unit types 3 and 5 carry a projectile model
					if (unit.kind == 3 || unit.kind == 5)
						if (unit.projectileModel != null && unit.projectileModel.getChannel(0) == texture)
						{
							unused = false;
							// This break sits inside an if rather than a loop, so it leaves the
							// units loop at once and skips the skin and equipment checks.
							break;
						}
					
					for (int k = 0, kc = unit.skin.channels.size(); k < kc; k++)
					{
						if (unit.skin.getChannel(k) == texture)
						{
							unused = false;
							// This break ends only the skin channel loop; the equipment loop still
							// runs before the check further down stops the unit loop.
							break;
						}
					}
					
					for (int k = 0, kc = unit.attachedEquipment.size(); k < kc; k++)
					{
						EquipmentRenderer equipment = unit.attachedEquipment.get(k);
						
						for (int l = 0, lc = equipment.batch.channels.size(); l < lc; l++)
						{
							if (equipment.batch.getChannel(l) == texture)
							{
								unused = false;
								break;
							}
						}

						// The channel loop's break only left that one batch, so this stops the
						// scan over the unit's remaining equipment.
						if (!unused)
							break;
					}
					
					if (!unused)
						break;
				}
				
				// A referenced entry is skipped and the scan moves on to the next entry of the
				// same type.
				if (!unused)
					continue;
				
				// The old texture is reset before the entry is repointed, because after the
				// reassignment below the entry no longer holds it.
				entry.texture.reset();
				// Updating the level lets the next lookup for this type and level find the entry
				// in the first search loop; the entry keeps its type and its list position.
				entry.level = level;
				
				// loadTexture can return null, in which case the entry stays in the list with a
				// null texture and null is returned to the caller.
				entry.texture = loadTexture(type, level);
				return entry.texture;
			}
		}
		
		// Reached when every entry of this type is referenced by a unit, so the list grows past
		// two entries for the type. For example, a third level is added while units still use
		// textures for levels 1 and 2.
		return addEntry(type, level).texture;
	}
	
	
	
	/**
	 * Builds, loads and appends an entry without checking for an existing one with the same key;
	 * the search loops stop at the earliest match, so a later duplicate is never returned. The
	 * entry is stored even when loading yields null, so through getTexture that key is not retried
	 * and keeps returning null.
	 */
	public static TextureEntry addEntry(final int type, final int level)
	{
		TextureEntry entry = new TextureEntry();
		entry.type = type;
		entry.level = level;
		entry.texture = loadTexture(type, level);
		
		(isSpecialType(type) ? specialEntries : entries).add(entry);
		
		return entry;
	}
	
	
	
	// Special types share one texture regardless of level
	public static boolean isSpecialType(final int type)
	{
		// Each type listed here has a loadTexture case that uses a single resource and ignores the
		// level, and every such case in loadTexture appears here; stacked labels fall through to
		// return true.
		switch (type)
		{
			case 2:		// hero normal map
				
			case 5:		// hero armor normal map
				
			case 8:		// queen normal map
				
			case 12:	// spearman normal map
				
			case 14:	// spearman armor normal map
				
			case 18:	// archer normal map
				
			case 22:	// axeman normal map
				
			case 26:	// axeman armor normal map
				
			case 28:	// healer normal map
				
			case 30:	// wizard normal map
				
			case 34:	// troll normal map
			case 35:	// troll club
				
			case 37:	// beast normal map
			case 38:	// beast mace
			case 40:	// barracks shadow
			case 41:	// thunder
				return true;
			
			default:
				return false;
		}
	}
	
	
	
	/**
	 * Maps a type and level to a raw resource id and loads it. Any pair with no matching case,
	 * such as level 0, type 13 at level 5 or type 43, leaves the id at 0 and yields null.
	 */
	public static Texture loadTexture(final int type, final int level)
	{
		int resourceId = 0;

		switch (type)
		{
			case 1:		// hero
			{
				// Body types like this one accept levels 1 to 6; any other level leaves resourceId
				// at 0.
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_hero01;		break;
					case 2:		resourceId = R.raw.tex_hero02;		break;
					case 3:		resourceId = R.raw.tex_hero03;		break;
					case 4:		resourceId = R.raw.tex_hero04;		break;
					case 5:		resourceId = R.raw.tex_hero05;		break;
					case 6:		resourceId = R.raw.tex_hero06;		break;
				}
				break;
			}
			
			case 2:		// hero normal map
			{
				resourceId = R.raw.tex_hero_nm;
				break;
			}

			case 3:		// hero sword
			{
				switch (level)
				{
					// Weapon, armor and belt types stop at level 5 or lower, so a hero sword at
					// level 6 yields null even though the hero body has a sixth level.
					case 1:		resourceId = R.raw.tex_hero_sword01;	break;
					case 2:		resourceId = R.raw.tex_hero_sword02;	break;
					case 3:		resourceId = R.raw.tex_hero_sword03;	break;
					case 4:		resourceId = R.raw.tex_hero_sword04;	break;
					case 5:		resourceId = R.raw.tex_hero_sword05;	break;
				}
				break;
			}
			
			case 4:		// hero armor
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_hero_armor01;	break;
					case 2:		resourceId = R.raw.tex_hero_armor02;	break;
					case 3:		resourceId = R.raw.tex_hero_armor03;	break;
					case 4:		resourceId = R.raw.tex_hero_armor04;	break;
					case 5:		resourceId = R.raw.tex_hero_armor05;	break;
				}
				break;
			}
			
			case 5:		// hero armor normal map
			{
				resourceId = R.raw.tex_hero_armor_nm;
				break;
			}
			
			case 6:		// hero belt
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_hero_belt01;	break;
					case 2:		resourceId = R.raw.tex_hero_belt02;	break;
					case 3:		resourceId = R.raw.tex_hero_belt03;	break;
					case 4:		resourceId = R.raw.tex_hero_belt04;	break;
					case 5:		resourceId = R.raw.tex_hero_belt05;	break;
				}
				break;
			}
			
			case 7:		// queen
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_queen01;		break;
					case 2:		resourceId = R.raw.tex_queen02;		break;
					case 3:		resourceId = R.raw.tex_queen03;		break;
					case 4:		resourceId = R.raw.tex_queen04;		break;
					case 5:		resourceId = R.raw.tex_queen05;		break;
					case 6:		resourceId = R.raw.tex_queen06;		break;
				}
				break;
			}
			
			case 8:		// queen normal map
			{
		    	resourceId = R.raw.tex_queen_nm;
		    	break;
			}
			
			case 9:		// queen weapon
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_queen_weapon01;	break;
					case 2:		resourceId = R.raw.tex_queen_weapon02;	break;
					case 3:		resourceId = R.raw.tex_queen_weapon03;	break;
					case 4:		resourceId = R.raw.tex_queen_weapon04;	break;
					case 5:		resourceId = R.raw.tex_queen_weapon05;	break;
				}
				break;
			}
			
			case 10:	// queen belt
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_queen_belt01;	break;
					case 2:		resourceId = R.raw.tex_queen_belt02;	break;
					// Levels 3 and 4 share one case, so a level 4 queen belt loads the same
					// resource as level 3.
					case 3:
					case 4:		resourceId = R.raw.tex_queen_belt03;	break;
					case 5:		resourceId = R.raw.tex_queen_belt05;	break;
				}
				break;
			}

			case 11:	// spearman
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_spearman01;	break;
					case 2:		resourceId = R.raw.tex_spearman02;	break;
					case 3:		resourceId = R.raw.tex_spearman03;	break;
					case 4:		resourceId = R.raw.tex_spearman04;	break;
					case 5:		resourceId = R.raw.tex_spearman05;	break;
					case 6:		resourceId = R.raw.tex_spearman06;	break;
				}
				break;
			}
			
	    	case 12:	// spearman normal map
	    	{
	    		resourceId = R.raw.tex_spearman_nm;
	    		break;
	    	}
	    	
	    	case 13:	// spearman armor
	    	{
	    		// Spearman gear covers levels 1 to 4 only, while the spearman body at type 11 goes
	    		// up to 6.
	    		switch (level)
	    		{
	    			case 1:		resourceId = R.raw.tex_spearman_armor01;	break;
	    			case 2:		resourceId = R.raw.tex_spearman_armor02;	break;
	    			case 3:		resourceId = R.raw.tex_spearman_armor03;	break;
	    			case 4:		resourceId = R.raw.tex_spearman_armor04;	break;
	    		}
	    		break;
	    	}
	    	
	    	case 14:	// spearman armor normal map
	    	{
	    		resourceId = R.raw.tex_spearman_armor_nm;
	    		break;
	    	}
	    	
		    	case 15:	// spearman spear
		    	{
		    		switch (level)
		    		{
				    	case 1:resourceId = R.raw.tex_spearman_spear01;break;
				    	case 2:resourceId = R.raw.tex_spearman_spear02; break;
				    	case 3:resourceId = R.raw.tex_spearman_spear03; break;
				    	case 4:resourceId = R.raw.tex_spearman_spear04; break;
		    		}
		    		break;
		    	}
    	
	    	case 16:	// spearman belt
	    	{
	    		switch (level)
	    		{
	    			case 1:		resourceId = R.raw.tex_spearman_belt01;	break;
	    			case 2:		resourceId = R.raw.tex_spearman_belt02;	break;
	    			case 3:		resourceId = R.raw.tex_spearman_belt03;	break;
	    			case 4:		resourceId = R.raw.tex_spearman_belt04;	break;
	    		}
	    		break;
	    	}
			
			case 17:	// archer
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_archer01;	break;
					case 2:		resourceId = R.raw.tex_archer02;	break;
					case 3:		resourceId = R.raw.tex_archer03;	break;
					case 4:		resourceId = R.raw.tex_archer04;	break;
					case 5:		resourceId = R.raw.tex_archer05;	break;
					case 6:		resourceId = R.raw.tex_archer06;	break;
				}
				break;
			}
			
	    	case 18:	// archer normal map
	    	{
	    		resourceId = R.raw.tex_archer_nm;
	    		break;
	    	}
	    	
	    	case 19:	// archer bow
	    	{
				switch (level)
				{
					case 1:resourceId = R.raw.tex_archer_bow01;	break;
					case 2:resourceId = R.raw.tex_archer_bow02;	break;
					case 3:resourceId = R.raw.tex_archer_bow03;	break;
					case 4:resourceId = R.raw.tex_archer_bow04;	break;
					case 5:resourceId = R.raw.tex_archer_bow05;	break;
				}
				break;
	    	}
			
			case 20:	// archer belt
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_archer_belt01;	break;
					case 2:		resourceId = R.raw.tex_archer_belt02;	break;
					case 3:		resourceId = R.raw.tex_archer_belt03;	break;
					case 4:		resourceId = R.raw.tex_archer_belt04;	break;
					case 5:		resourceId = R.raw.tex_archer_belt05;	break;
				}
				break;
			}

			case 21:	// axeman
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_axeman01;	break;
					case 2:		resourceId = R.raw.tex_axeman02;	break;
					case 3:		resourceId = R.raw.tex_axeman03;	break;
					case 4:		resourceId = R.raw.tex_axeman04;	break;
					case 5:		resourceId = R.raw.tex_axeman05;	break;
					case 6:		resourceId = R.raw.tex_axeman06;	break;
				}
				break;
			}
			
	    	case 22:	// axeman normal map
	    	{
	    		resourceId = R.raw.tex_axeman_nm;
	    		break; 
	    	}
	    	
	    	case 23:	// axeman axe
			{
	    		switch (level)
	    		{
	    			case 1:		resourceId = R.raw.tex_axeman_axe01;	break;
	    			case 2:		resourceId = R.raw.tex_axeman_axe02;	break;
	    			case 3:		resourceId = R.raw.tex_axeman_axe03;	break;
	    			case 4:		resourceId = R.raw.tex_axeman_axe04;	break;
	    			case 5:		resourceId = R.raw.tex_axeman_axe05;	break;
	    		}
	    		break;
			}
			
			case 24:	// axeman belt
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_axeman_belt01;	break;
					case 2:		resourceId = R.raw.tex_axeman_belt02;	break;
					case 3:		resourceId = R.raw.tex_axeman_belt03;	break;
					case 4:		resourceId = R.raw.tex_axeman_belt04;	break;
				}
				
				break;
			}
	    	case 25:	// axeman armor
	    	{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_axeman_armor01;	break;
					case 2:		resourceId = R.raw.tex_axeman_armor02;	break;
					case 3:		resourceId = R.raw.tex_axeman_armor03;	break;
					case 4:		resourceId = R.raw.tex_axeman_armor04;	break;
					case 5:		resourceId = R.raw.tex_axeman_armor05;	break;
				}
				break;
	    	}
	    	
			case 26:	// axeman armor normal map
			{
				resourceId = R.raw.tex_axeman_armor_nm;
				break;
			}
			
			case 27:	// healer
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_healer01;	break;
					case 2:		resourceId = R.raw.tex_healer02;	break;
					case 3:		resourceId = R.raw.tex_healer03;	break;
					case 4:		resourceId = R.raw.tex_healer04;	break;
					case 5:		resourceId = R.raw.tex_healer05;	break;
					case 6:		resourceId = R.raw.tex_healer06;	break;
				}
				break;
			}
			
	    	case 28:	// healer normal map
	    	{
	    		resourceId = R.raw.tex_healer_nm;
	    		break;
	    	}
			
			case 29:	// wizard
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_wizard01;	break;
					case 2:		resourceId = R.raw.tex_wizard02;	break;
					case 3:		resourceId = R.raw.tex_wizard03;	break;
					case 4:		resourceId = R.raw.tex_wizard04;	break;
					case 5:		resourceId = R.raw.tex_wizard05;	break;
					case 6:		resourceId = R.raw.tex_wizard06;	break;
				}
				break;
			}
			
	    	case 30:	// wizard normal map
	    	{
	    		resourceId = R.raw.tex_wizard_nm;
	    		break;
	    	}
	    	
	    	case 31:	// wizard stick
	    	{
				switch (level)
				{
					case 1:resourceId = R.raw.tex_wiz_stick01;		break;
					case 2:resourceId = R.raw.tex_wiz_stick02;		break;
					case 3:resourceId = R.raw.tex_wiz_stick03;		break;
					case 4:resourceId = R.raw.tex_wiz_stick04;		break;
					case 5:resourceId = R.raw.tex_wiz_stick05;		break;
				}
				break;
	    	}
			
			case 32:	// wizard belt
			{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_wizard_belt01;	break;
					case 2:		resourceId = R.raw.tex_wizard_belt02;	break;
					case 3:		resourceId = R.raw.tex_wizard_belt03;	break;
					case 4:		resourceId = R.raw.tex_wizard_belt04;	break;
					case 5:		resourceId = R.raw.tex_wizard_belt05;	break;
				}
				break;
			}
			
	    	case 33:	// troll
	    	{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_troll01;	break;
					case 2:		resourceId = R.raw.tex_troll02;	break;
					case 3:		resourceId = R.raw.tex_troll03;	break;
					case 4:		resourceId = R.raw.tex_troll04;	break;
				}
				break;
	    	}
	    	
	    	case 34:	// troll normal map
	    	{
	    		resourceId = R.raw.tex_troll_nm;
	    		break;
	    	}
	    	
	    	case 35:	// troll club
	    	{
	    		// The club loads one resource for every level, like the mace and the barracks
	    		// shadow, which is why it appears in isSpecialType.
	    		resourceId = R.raw.tex_troll_club01;
	    		break;
	    	}
			
	    	case 36:	// beast
	    	{
				switch (level)
				{
					case 1:		resourceId = R.raw.tex_beast01;	break;
					case 2:		resourceId = R.raw.tex_beast02;	break;
					case 3:		resourceId = R.raw.tex_beast03;	break;
					case 4:		resourceId = R.raw.tex_beast04;	break;
				}
				break;
	    	}
	    	
	    	case 37:	// beast normal map
	    	{
	    		resourceId = R.raw.tex_beast_nm;
	    		break;
	    	}
	    	
	    	case 38:	// beast mace
			{
				resourceId = R.raw.tex_beast_mace;
				break;
			}
			
			case 39:	// barracks
			{
				// Barracks have three levels, so level 4 yields null.
				switch (level)
				{
					case 1:resourceId = R.raw.tex_barracks01;	break;
					case 2:resourceId = R.raw.tex_barracks02;	break;
					case 3:resourceId = R.raw.tex_barracks03;	break;
				}
				break;
			}
			
			case 40:	// barracks shadow
			{
				resourceId = R.raw.tex_barracks_shadow;
				break;
			}

			case 41:	// thunder
			{
				resourceId = R.raw.tex_thunder;
				break;
			}

			case 42:	// map
			{
				// Map textures are non-special and cached per level. A request for a third map
				// level therefore recycles the first map entry unless some unit's skin, equipment
				// or projectile references its texture.
				switch (level)
				{
					case 1:	resourceId = R.raw.tex_map01;	break;
					case 2:	resourceId = R.raw.tex_map02;	break;
					case 3:	resourceId = R.raw.tex_map03;	break;
					case 4:	resourceId = R.raw.tex_map04;	break;
				}
				break;
			}

		}
		
		// Build texture
		Texture texture = new Texture();
		// These settings are the same for every texture; only resourceId varies with type and
		// level.
		texture.keepBitmaps = false;
		texture.sampleSize = 1;
		texture.resourceId = resourceId;
		
		// Load texture data
		InputStream in = resourceId == 0 ? null : Engine.activity.getResources().openRawResource(resourceId);
		
		// A null stream here can only come from resourceId 0, because openRawResource throws
		// Resources.NotFoundException for an unknown id instead of returning null.
		if (in == null)
			return null;
		
		// loadFromStream returns an integer reference. A value below 1 counts as a failed load, so
		// the Texture built above is dropped and null is returned.
		int reference = texture.loadFromStream(in);
		
		if (reference < 1)
			return null;
		
		return texture;
	}
}
