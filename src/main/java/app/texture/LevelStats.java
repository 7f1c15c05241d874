/*
 * Holds one unit's stats: hit points, level, rate and score, each with separate bonus parts that
 * the getters add up. setLevel fills the base values from a per-kind table and scales them with
 * the level field, so level must be set before it is called. takeDamage passes each hit through
 * effectiveValue, where armor is subtracted and a minimum of 40 applies.
 */
package app.texture;

public final class LevelStats
{
	/** Hit points at full health */
	public float maxHitpoints = 0;
	
	/** Hit points left */
	public float hitpoints = 0;
	
	/** Уровень */
	public int level;
	
	public float rate = 0;
	
	public float bonus = 0;
	
	public float score;
	
	public float armor = 0;
	
	public float extra = 0;
	
	public float extraBonus = 0;
	
	public float totalBonus = 0;
	
	public final boolean takeDamage (float delta)
	{
		// With the floor, every hit removes at least 40: 60 hit points hit for 100 with armor 30
		// leave -10, so this returns true.
		hitpoints -= effectiveValue (delta);
		
		if (hitpoints < 0.5f)
			return true;
		
		return false;
	}
	
	public final float getTotalRate ()
	{
		return rate + bonus + totalBonus;
	}
	
	public final float getTotalScore ()
	{
		return score + extra + extraBonus;
	}

	/**
	 * kind only picks the case. Growth and the formulas use the field this.level.
	 */
	public final void setLevel (int kind)
	{
		// throw null raises a NullPointerException, so kind 0 never reaches the table; kind 1 and
		// any kind not listed fall to default and end with score and hit points of 0.
		if (kind == 0)
			throw null;
		
		long baseHitpoints = 0;
		long baseScore = 0;
		
		switch (kind)
		{
			case 2:
				this.rate = 50.0f;
				baseScore = 100;
				baseHitpoints = 7000;				
				break;
				
			case 3:
				this.rate = 48.0f;
				baseScore = 80;
				baseHitpoints = 3000;				
				break;
				
			case 4:
				this.rate = 60.0f;
				baseScore = 80;
				baseHitpoints = 700;				
				break;

			case 5:
				this.rate = 52.0f;
				baseScore = 80;
				baseHitpoints = 400;				
				break;
				
			case 6:
				this.rate = 44.0f;
				baseScore = 200;
				baseHitpoints = 1000;				
				break;
				
			case 7:
				this.rate = 48.0f;
				baseScore = 90;
				baseHitpoints = 300;				
				break;
				
			case 8:
				this.rate = 48.0f;
				baseScore = 240;
				baseHitpoints = 600;				
				break;

			case 9:
				this.rate = 60.0f;
				baseScore = 100;
				baseHitpoints = 800;				
				break;
				
			case 10:
				this.rate = 60.0f;
				baseScore = 100;
				baseHitpoints = 3200;				
				break;
				
			case 11:
				this.rate = 40.0f;
				baseScore = 400;
				baseHitpoints = 2500;				
				break;
				
			case 12:
				this.rate = 40.0f;
				baseScore = 400;
				baseHitpoints = 9000;				
				break;
				
			// Cases 13 to 17 return early and leave maxHitpoints and hitpoints untouched.
			case 13:
				// For level 1 this gives 3 * 9 * 10 = 270.
				this.score = 3 * (this.level + 8) * (this.level + 9);
				return;
				
			case 14:
				this.score = this.level * 0.07f;
				return;
				
			case 15:
				this.score = 1.1f + this.level * 0.1f;
				return;
				
			case 16:
				// Integer division truncates: level 4 gives 36 / 3 = 12.
				this.score = ((this.level + 2) * (this.level + 2)) / 3;
				return;
				
			case 17:
				this.rate = this.level;
				return;
				
			default:
				break;
		}		
		
		// Each kind above 1 adds 10% with truncation, for example 100, 110, 121, 133.
		for (int i = 1; i < this.level; i++)
		{
			// Multiplying before dividing keeps whole-number steps; level 1 runs no steps and
			// keeps the table value.
			baseScore = (baseScore * 110) / 100;
			baseHitpoints = (baseHitpoints * 110) / 100;
		}
		
		this.score = baseScore;
		
		this.maxHitpoints = baseHitpoints;		
		// Calling setLevel again for these kinds also restores full health.
		this.hitpoints = this.maxHitpoints;
	}

	/**
	 * Subtracts armor and floors at 40. For example, 100 with armor 30 gives 70, and 50 with
	 * armor 30 gives 40.
	 */
	public final float effectiveValue(float x) 
	{
		x = x - armor;
		
		if (x < 40)
			return 40;
		
		return x;
	}	
}
