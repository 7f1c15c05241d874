package com.seldedor.game;

import android.graphics.Color;
import android.graphics.Paint.Align;

import com.seldedor.sheed2.R;

import app.graphics.BillingHelper;
import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Joint;
import app.graphics.Lookup;
import app.graphics.RenderBatch;
import app.graphics.Texture;

import app.texture.BitmapCanvas;
import game.GameState;
import app.texture.LevelStats;
import game.Unit;

/**
 * Static drawing routines for the result, spell and hero panels. They share state through the
 * static fields below, so calls are expected from one thread.
 */
public final class ScreenDrawer {
	public static float textSize;

	public static RenderBatch battleResultScene;

	public static RenderBatch buttonBackground;

	public static Joint buttonPressed;

	public static RenderBatch cardBackground;

	public static RenderBatch levelPanel;

	public static RenderBatch controlPanel;

	public static DrawBatch animator;
	public static BitmapCanvas backgroundTexture;
	public static BitmapCanvas canvasPanel;
	public static BitmapCanvas canvasBar;
	
	public static BitmapCanvas canvas;

	public static Texture cameraView;

	public static Texture attackIcon;

	public static BitmapCanvas canvasSelection;
	
	public static BitmapCanvas badgeSheet;

	public static BitmapCanvas barSheet;
	
	public static BitmapCanvas canvasBottom;
	
	public static int baseExperience;

	public static BitmapCanvas canvasCard;
	
	public static int tickCount;
	
	public static int count;
	
	public static int heroClass;
	
	public static int currentLevel;
	
	/**
	 * Draws the battle result panel on the shared canvas. Nothing is drawn above the rows until
	 * viewportWidth is above 0. The header depends on the game mode's kind: 0 for victory or
	 * defeat, 1 for the losses count, 2 for the reward.
	 */
	public static void drawResults() {
		// uiScale is an integer, so every coordinate here is an integer quotient. With uiScale 2,
		// size is 55, val2 is 38, x is 470 and xc is 85.
		int size = 110 / GameState.uiScale;
		int val2 = 76 / GameState.uiScale;
		int x = 940 / GameState.uiScale;
		int xc = 170 / GameState.uiScale;
		if (BillingHelper.viewportWidth > 0) {
			int kind = Lookup.getKind(GameState.gameMode);
			if (kind ==  0) {
				if (BillingHelper.textureCount == 2) {
					canvas.setTextStyle(110 / GameState.uiScale, false, Align.CENTER);
					canvas.setColor(Color.BLACK);
					canvas.drawText (Engine.activity.getString(R.string.victory), 750/GameState.uiScale, 250/GameState.uiScale);
					canvas.setTextStyle(80 / GameState.uiScale, false, Align.LEFT);
					canvas.drawText (Engine.activity.getString(R.string.reward) + ":", 270/GameState.uiScale, 210/GameState.uiScale);
					canvas.setTextStyle(110/GameState.uiScale, false, Align.LEFT);
					canvas.drawBitmap(backgroundTexture.bitmap, 110 / GameState.uiScale, 150 / GameState.uiScale, 64 / GameState.uiScale, 64 / GameState.uiScale);
					canvas.setColorGreen();
					canvas.drawText (String.valueOf(ServerProtocol.packageId), 176/GameState.uiScale, 210/GameState.uiScale);
			
					// Display level's experience
					canvas.setTextStyle(80 / GameState.uiScale, false, Align.LEFT);
					canvas.setColor(Color.BLACK);
					canvas.drawText (Engine.activity.getString(R.string.experience) + ":", 270/GameState.uiScale, 310/GameState.uiScale);
					canvas.setTextStyle(110 / GameState.uiScale, false, Align.LEFT);
					canvas.setColor(0xFF4F95FF);
					
					int val = 5;
					// Experience shown is +5, or only +1 once difficulty is above baseExperience.
					if(GameState.profile.difficulty > baseExperience)
							val = 1;
					canvas.drawText (String.valueOf("+" + val), 120/GameState.uiScale, 310/GameState.uiScale);
				}else {
				canvas.setTextStyle(110 / GameState.uiScale, false, Align.CENTER);
				canvas.setColor(Color.BLACK);
				canvas.drawText (Engine.activity.getString(R.string.defeat), 750/GameState.uiScale, 250/GameState.uiScale);
				}
			}else if (kind == 1) {
			
				canvas.drawBitmap (attackIcon.getBitmap(), 360/GameState.uiScale, 170/GameState.uiScale, 130/GameState.uiScale, 130/GameState.uiScale);
				canvas.setTextStyle(140 / GameState.uiScale, false, Align.LEFT);
				canvas.setColor(0xFFB77837);
				canvas.drawText (String.valueOf(GameState.profile.losses), 500/GameState.uiScale, 280/GameState.uiScale);
			}else if (kind == 2) {
				canvas.setTextStyle(140 / GameState.uiScale, false, Align.LEFT);
				
				if (BillingHelper.textureCount == 2) {
					canvas.drawBitmap (attackIcon.getBitmap(), 230/GameState.uiScale, 170/GameState.uiScale, 130/GameState.uiScale, 130/GameState.uiScale);
					canvas.setColor(0xFFB77837);
					canvas.drawText (String.valueOf("+" + GameState.computeReward(true)), 360/GameState.uiScale, 280/GameState.uiScale);
					canvas.setTextStyle(110 / GameState.uiScale, false, Align.LEFT);
					canvas.drawBitmap(backgroundTexture.bitmap, 640 / GameState.uiScale, 264 / GameState.uiScale, 64 / GameState.uiScale, 64 / GameState.uiScale);
					canvas.setColorGreen();
					canvas.drawText (String.valueOf(ServerProtocol.packageId), 706/GameState.uiScale, 330/GameState.uiScale);
					canvas.setColor(0xFF4F95FF);
					canvas.drawText ("+1", 806/GameState.uiScale, 330/GameState.uiScale);
					canvas.setColor(Color.BLACK);
					canvas.setTextStyle(70 / GameState.uiScale, false, Align.CENTER);
					canvas.drawText (Engine.activity.getString(R.string.reward), 800/GameState.uiScale, 222/GameState.uiScale);
				}else {
				int reward = GameState.computeReward(false);
				canvas.drawBitmap (attackIcon.getBitmap(), 360/GameState.uiScale, 170/GameState.uiScale, 130/GameState.uiScale, 130/GameState.uiScale);
				// A negative reward is drawn in red and any other value in the orange used
				// elsewhere.
				if (reward < 0)
					canvas.setColor(Color.RED);
				else
					canvas.setColor(0xFFB77837);
				canvas.drawText (String.valueOf(reward), 500/GameState.uiScale, 280/GameState.uiScale);
				}
			}
		}
		// Every row advances y by size whether or not it is drawn, so each statistic keeps a fixed
		// slot. Rows appear one by one as viewportWidth rises past 1, 2, 3 and 4.
		int y = 420 / GameState.uiScale;
		canvas.setColor(Color.BLACK);
		if (BillingHelper.viewportWidth > 1) {
			canvas.setTextStyle(val2, false, Align.RIGHT);
			canvas.drawText (Engine.activity.getString(R.string.killed_enemies), x, y);
			canvas.setTextStyle(val2, false, Align.LEFT);
			canvas.drawText (String.valueOf(BillingHelper.lightCount), xc, y);
		}
		y += size;
		if (BillingHelper.viewportWidth > 2) {
			canvas.setTextStyle(val2, false, Align.RIGHT);
			canvas.drawText (Engine.activity.getString(R.string.trained_chars), x, y);
			canvas.setTextStyle(val2, false, Align.LEFT);
			canvas.drawText (String.valueOf(BillingHelper.boneCount), xc, y);
		}
		
		y += size;
		if (BillingHelper.viewportWidth > 3) {
			canvas.setTextStyle(val2, false, Align.RIGHT);
			canvas.setColor(Color.BLACK);
			canvas.drawText(Engine.activity.getString(R.string.coins_earned), x, y);
			canvas.setTextStyle(val2, false, Align.LEFT);
			canvas.setColorOrange();
			canvas.drawText (String.valueOf(BillingHelper.uniformCount), xc, y);
			// The coin icon is a 64-pixel square placed 74/uiScale left of the value and raised
			// 50/uiScale to line up with the text baseline.
			canvas.drawBitmap (cameraView.getBitmap(), xc - 74 / GameState.uiScale, y - 50 / GameState.uiScale, 64 / GameState.uiScale, 64 / GameState.uiScale);
		}
		
		y += size;
		if (BillingHelper.viewportWidth > 4) {
			// The "coins spent" label is drawn 4/uiScale smaller than the other labels. With
			// uiScale 1 it is 72 instead of 76.
			canvas.setTextStyle(val2 - 4 / GameState.uiScale, false, Align.RIGHT);
			canvas.setColor(Color.BLACK);
			canvas.drawText (Engine.activity.getString(R.string.coins_spent), x, y);
			canvas.setTextStyle(val2, false, Align.LEFT);
			canvas.setColorOrange();
			canvas.drawText( String.valueOf(BillingHelper.maxParticles), xc, y);
			canvas.drawBitmap (cameraView.getBitmap(), xc - 74 / GameState.uiScale, y - 50 / GameState.uiScale, 64 / GameState.uiScale, 64 / GameState.uiScale);
		}
	}
	
	/**
	 * Draws the level, score and either a description or hitpoints and agility for heroClass at
	 * currentLevel. Labels sit right-aligned at valueXPos and values sit centred at contentXPos.
	 */
	public static void drawSpellInfo() {

		// This local hides the static field textSize inside this method.
		int textSize = 70 / GameState.uiScale; // 70
		int y =  300 / GameState.uiScale;
		int offset = 94 / GameState.uiScale; // 94
		int imageOffset = 36 / GameState.uiScale; // 36
		
		int valueXPos = 920 / GameState.uiScale;
		int contentXPos = 500 / GameState.uiScale;
		
		// Current and maximal stats
		LevelStats adv1 = new LevelStats();
		// adv1 holds the stats at the current level and adv2 holds them at the top level,
		// Unit.getRange(heroClass). Each bar below is current divided by top, so it ends full at
		// the top level.
		LevelStats adv2 = new LevelStats();
		adv1.level = currentLevel;
		adv1.setLevel(heroClass);
		adv2.level = Unit.getRange(heroClass);
		adv2.setLevel(heroClass);
        
		// Display level
		canvas.setColor(Color.BLACK);
		canvas.setTextStyle(textSize, false, Align.RIGHT);
		// Level bar fraction. With currentLevel 3 and a range of 10, the bar is 0.3 full.
		drawProgressBar (y - imageOffset, (float) currentLevel / Unit.getRange(heroClass), 0.0F);
		canvas.drawText(Engine.activity.getString(R.string.level), valueXPos, y);
		canvas.setTextStyle(textSize, false, Align.CENTER);
		canvas.drawText (String.valueOf(currentLevel), contentXPos, y +  6 / GameState.uiScale);

		// Display spell's score
		y += offset;
		canvas.setTextStyle(textSize, false, Align.RIGHT);
		// These two tests use heroClass itself, while the label and value switches below use
		// Lookup.getKind(heroClass).
		if(heroClass == 17 )
			drawProgressBar (y - imageOffset, adv1.rate / adv2.rate, 0.0F);
		else if(heroClass == 15 )  
			drawProgressBar (y - imageOffset, (adv1.score-1) / (adv2.score-1), 0.0F);
		else drawProgressBar (y - imageOffset, adv1.score / adv2.score, 0.0F);

		switch (Lookup.getKind(heroClass)) {
		case 6:
			canvas.drawText(Engine.activity.getString(R.string.heal_power), valueXPos, y);
			break;
		case 13:
			canvas.drawText(Engine.activity.getString(R.string.speed_decrease), valueXPos, y);
			break;
		case 14:
			canvas.drawText(Engine.activity.getString(R.string.speed_increase), valueXPos, y);
			break;
		case 15:
			canvas.drawText(Engine.activity.getString(R.string.attack_ability), valueXPos, y);
			break;
		case 16:
			canvas.drawText(Engine.activity.getString(R.string.agility_ability), valueXPos, y);
			break;
		default:
			canvas.drawText(Engine.activity.getString(R.string.attack), valueXPos, y);
			break;
		}
		
		// Score's value
		canvas.setTextStyle(textSize, false, Align.CENTER);

		switch (Lookup.getKind(heroClass)) {
		case 13:
			// The score is shown as a percent. A score of 0.3 shows "%30".
			canvas.drawText("%" + String.valueOf((int)(adv1.score * 100)), contentXPos, y +  6 / GameState.uiScale);
			break;
		case 14:
			// A multiplier above 1 is shown as a percent gain. A score of 1.25 shows "%25". The
			// cast truncates, so 1.259 also shows 25.
			canvas.drawText("%" + String.valueOf((int)((adv1.score - 1) * 100)), contentXPos, y +  6 / GameState.uiScale);
			break;
		case 16:
			canvas.drawText(String.valueOf((int)adv1.rate), contentXPos, y +  6 / GameState.uiScale);
			break;
		default:
			canvas.drawText(String.valueOf((int)adv1.score), contentXPos, y +  6 / GameState.uiScale);
			break;
		}

        // Description, or hitpoints and agility
        switch (Lookup.getKind(heroClass)) {
		case 13: {
			y += offset * 2;
			int centerX = 640 / GameState.uiScale;
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment1), centerX, y);
			y += 70 / GameState.uiScale;
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment2), centerX, y);
			y += 70 / GameState.uiScale;
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment3), centerX, y);
			y += 70 / GameState.uiScale;
			// The last description line uses a font 20/uiScale smaller than the lines above it.
			canvas.setTextStyle(textSize - 20 / GameState.uiScale, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment4), centerX, y);
			break;
		}
		case 16: {
			y += offset * 2;
			int centerX = 640 / GameState.uiScale;
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.queen_ability_comment1), centerX, y);
			y += 70 / GameState.uiScale;
            canvas.drawText(Engine.activity.getString(R.string.queen_ability_comment2), centerX, y);
            y += 70 / GameState.uiScale;
            canvas.drawText(Engine.activity.getString(R.string.queen_ability_comment3), centerX, y);
            break;
        }
        case 15: {
            y += offset * 2;
            int centerX = 640 / GameState.uiScale;
            canvas.setTextStyle(textSize, false, Align.CENTER);
            canvas.drawText(Engine.activity.getString(R.string.hero_ability_comment1), centerX, y);
            y += 70 / GameState.uiScale;
            canvas.drawText(Engine.activity.getString(R.string.hero_ability_comment2), centerX, y);
            y += 70 / GameState.uiScale;
            canvas.drawText(Engine.activity.getString(R.string.hero_ability_comment3), centerX, y);
            break;
        }
        case 12: {
            y += offset * 2;
            int centerX = 640 / GameState.uiScale;
            canvas.setTextStyle(textSize, false, Align.CENTER);
            canvas.drawText(Engine.activity.getString(R.string.thunder_spell_comment1), centerX, y);
            y += 70 / GameState.uiScale;
            canvas.drawText(Engine.activity.getString(R.string.thunder_spell_comment2), centerX, y);
            y += 70 / GameState.uiScale;
            canvas.drawText(Engine.activity.getString(R.string.thunder_spell_comment3), centerX, y);
            break;
        }
		case 14: {
			y += offset * 2;
			int centerX = 640 / GameState.uiScale;
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment1), centerX, y);
			y += 70 / GameState.uiScale;
			canvas.drawText(Engine.activity.getString(R.string.speed_spell_comment2), centerX, y);
			y += 70 / GameState.uiScale;
			canvas.drawText(Engine.activity.getString(R.string.speed_spell_comment3), centerX, y);
			y += 70 / GameState.uiScale;
			canvas.setTextStyle(textSize - 20 / GameState.uiScale, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment4), centerX, y);
			break;
		}
		default: {
			// Display hitpoints
			y += offset;
			canvas.setTextStyle(textSize, false, Align.RIGHT);
			drawProgressBar (y - imageOffset, adv1.duration / adv2.duration, 0.0F);
			canvas.drawText (Engine.activity.getString(R.string.hitpoints), valueXPos, y);
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText (String.valueOf((int)adv1.duration), contentXPos, y +  6 / GameState.uiScale);

			// Display agility
			y += offset;
			canvas.setTextStyle(textSize, false, Align.RIGHT);
			// The agility bar is always drawn full. Only the number beside it changes.
			drawProgressBar (y - imageOffset, 1.0F, 0.0F);
			canvas.drawText (Engine.activity.getString(R.string.agility), valueXPos, y);
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText (String.valueOf((int)adv1.rate), contentXPos, y +  6 / GameState.uiScale);
			break;
		}
		}
	}
	
	public static void drawHeroInfo() {
		// The panel can be asked to redraw before its canvas exists. In that case nothing is drawn
		// and the channel is not reset.
		if (canvasBottom == null) {
			return;
		}	
		// The canvas is cleared first so that nothing from the previous draw stays under the new
		// bar, frame or text.
		canvasBottom.clear();
		// Draw party experience
		float bar = (float)GameState.profile.kills / (GameState.profile.level * 10);
		int barLength = 376;
		// The division by uiScale is done before the multiply. With uiScale 2 and bar 0.5 this
		// gives 188 * 0.5 = 94 pixels.
		barLength = (int)(barLength / GameState.uiScale * bar);
		
		// The bar is drawn before the frame, so the frame is painted over the bar's edges.
		canvasBottom.drawBitmapTinted (GameState.barTexture.getBitmap(), 120 / GameState.uiScale, 30 / GameState.uiScale,
				barLength, 64 / GameState.uiScale, 0xFF4F95FF);

		// Draw Frame
		canvasBottom.drawBitmap(GameState.frameTexture.getBitmap(), 100 / GameState.uiScale, 22 / GameState.uiScale,
				410 / GameState.uiScale, 80 / GameState.uiScale);
		
		// Draw level's background
		canvasBottom.drawBitmap(badgeSheet.bitmap, 2 / GameState.uiScale, 2 / GameState.uiScale, 124 / GameState.uiScale, 124 / GameState.uiScale);

		// Display hero's level
		if (GameState.profile.level > 99)
			canvasBottom.setTextStyle(70 / GameState.uiScale, false, Align.CENTER);
		else
			canvasBottom.setTextStyle(80 / GameState.uiScale, false, Align.CENTER);
		canvasBottom.setColor(Color.BLACK);
		canvasBottom.drawText(String.valueOf(GameState.profile.level), 64 / GameState.uiScale, 84 / GameState.uiScale);

		// Display hero's title
		if ((GameState.profile.goldCoins & 16) > 0) {
			canvasBottom.setColor(Color.WHITE);
			fitText(canvasBottom, GameState.profile.playerTitle, 60 / GameState.uiScale, 4 / GameState.uiScale,
					Align.CENTER, 376 / GameState.uiScale);
			canvasBottom.drawText(GameState.profile.playerTitle, 300 / GameState.uiScale, 74 / GameState.uiScale);
		}
		
		controlPanel.getChannel(0).reset();
	}
	
}
