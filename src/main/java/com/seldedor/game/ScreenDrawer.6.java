package com.seldedor.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint.Align;

import com.seldedor.sheed2.R;

import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Joint;
import app.graphics.RenderBatch;
import app.graphics.Texture;

import app.texture.Battle;
import app.texture.BitmapCanvas;

/**
 * Holds shared static drawing state. drawScreen repaints the single shared canvas, so each call
 * replaces whatever the previous screen drew.
 */
public final class ScreenDrawer {
	public static RenderBatch background;
	public static RenderBatch frame;
	public static DrawBatch animator;
	public static RenderBatch overlay;
	public static RenderBatch coinBarSprite;
	public static RenderBatch buttonBackground;
	public static RenderBatch btnCancelBack;
	public static RenderBatch battleResultScene;
	public static RenderBatch buttonDisabled;
	public static RenderBatch energyScene;
	public static RenderBatch dialogLayer;
	public static Joint joint;
	public static BitmapCanvas backgroundTexture;
	public static BitmapCanvas canvas;
	public static RenderBatch backdrop;
	public static Texture cameraView;
	public static BitmapCanvas canvasCard;
	public static BitmapCanvas canvasBottom;
	public static BitmapCanvas canvasText;
	public static int baseExperience;
	public static BitmapCanvas arrowIcon;
	public static BitmapCanvas archerIcon;
	public static int tickCount;
	public static BitmapCanvas barLayer;
	public static int currentLevel;
	public static BitmapCanvas badgeSheet;

	/**
	 * The type selects the screen to paint. A type with no case still clears the canvas and
	 * reaches the final upload, leaving a blank canvas.
	 */
	public static void drawScreen(int type)
	{
		// Clearing first keeps the previous screen's text and icons from showing through the new
		// one.
		canvas.clear();
		
		Context ctx = Engine.activity;
		
		switch (type)
		{
			case 17: // settings
				// Positions are laid out on a 1024-unit square and divided by
				// Battle.speedMultiplier with integer division. With a multiplier of 3, 1024
				// becomes 341. A multiplier of 0 throws ArithmeticException.
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);

				showMessage(ctx.getString(R.string.settings));
				if(Battle.profile.autoPlay)
				{
					// One right-aligned x anchor is shared by the header and both comment lines,
					// so their right edges line up.
					int pX = toGridUnits(970);
					canvas.setTextStyle(toGridUnits(68), false, Align.RIGHT);
					canvas.setColor(Color.BLACK);
					
					canvas.drawText(ctx.getString(R.string.uid_header), pX, toGridUnits(170));
					canvas.setTextStyle(toGridUnits(68), false, Align.LEFT);
					canvas.setColor(0xFF00A000);
					// Drops the first two characters, so "ab1234" shows as "1234". A name shorter
					// than two characters throws StringIndexOutOfBoundsException.
					canvas.drawText(Battle.profile.playerName.substring(2, Battle.profile.playerName.length()), toGridUnits(86), toGridUnits(170));
					
					canvas.setTextStyle(toGridUnits(42), false, Align.RIGHT);
					canvas.setColor(Color.BLACK);
					canvas.drawText(ctx.getString(R.string.uid_comment_1), pX, toGridUnits(220));
					canvas.setColor(0xFFD00000);
					canvas.drawText(ctx.getString(R.string.uid_comment_2), pX, toGridUnits(270));
				}
				canvas.setTextStyle(toGridUnits(66), false, Align.CENTER);
				canvas.setColor(Color.BLACK);
				wrapTextLines(canvas, ctx.getString(R.string.tlg_comment), toGridUnits(400), toGridUnits(720), toGridUnits(400), toGridUnits(70));
				
				break;
				
			case 18: // info
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);

				showMessage(ctx.getString(R.string.producers));
				
				canvas.setTextStyle(60/Battle.speedMultiplier, false, Align.CENTER);
				
				canvas.drawText(ctx.getString(R.string.babak), 512/Battle.speedMultiplier, 190/Battle.speedMultiplier);
				canvas.drawText(ctx.getString(R.string.hadi), 512/Battle.speedMultiplier, 270/Battle.speedMultiplier);
				canvas.drawText(ctx.getString(R.string.morteza), 512/Battle.speedMultiplier, 350/Battle.speedMultiplier);
				canvas.drawText(ctx.getString(R.string.fatemeh), 512/Battle.speedMultiplier, 430/Battle.speedMultiplier);
				
				
				canvas.drawText(ctx.getString(R.string.mazyar), 340/Battle.speedMultiplier, 510/Battle.speedMultiplier);
				canvas.drawText(ctx.getString(R.string.narges), 680/Battle.speedMultiplier, 510/Battle.speedMultiplier);
				canvas.drawText(ctx.getString(R.string.ramin), 340/Battle.speedMultiplier, 590/Battle.speedMultiplier);
				canvas.setTextStyle(54/Battle.speedMultiplier, false, Align.CENTER);
				canvas.drawText(ctx.getString(R.string.aysel), 680/Battle.speedMultiplier, 600/Battle.speedMultiplier);
				
				
				canvas.drawText(ctx.getString(R.string.melika), 340/Battle.speedMultiplier, 670/Battle.speedMultiplier);
				canvas.drawText(ctx.getString(R.string.mahyar), toGridUnits(680), toGridUnits(670));
				
				canvas.setTextStyle(toGridUnits(54), false, Align.CENTER);
				canvas.drawText(ctx.getString(R.string.sfx_site), toGridUnits(512), toGridUnits(760));
				canvas.drawText(ctx.getString(R.string.copyright), toGridUnits(512), toGridUnits(820));
				break;
				
			case 20: // rating
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, toGridUnits(1024), toGridUnits(1024));

				showMessage(ctx.getString(R.string.get_rating));
				drawRating();
				break;
				
			case 16: // pause menu
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);

				
				canvas.setTextStyle(120/Battle.speedMultiplier, false, Align.CENTER);
				canvas.setColor(Color.BLACK);
				canvas.drawText(ctx.getString(R.string.pause_menu), 512/Battle.speedMultiplier, toGridUnits(200));
				break;
				
			case 15: // need energy
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				
				showMessage(ctx.getString(R.string.energy));
				
				canvas.setTextStyle(100/Battle.speedMultiplier, false, Align.CENTER);
				wrapTextLines(canvas, ctx.getString(R.string.energy_comments), 800/Battle.speedMultiplier, 512/Battle.speedMultiplier, 280/Battle.speedMultiplier, 130/Battle.speedMultiplier);
				
				canvas.setTextStyle(70/Battle.speedMultiplier, true, Align.CENTER);
				// Text style persists between calls, so this must be set after the wrapped
				// paragraph, which uses the larger size.
				canvas.drawText(ctx.getString(R.string.fill_energy_with)+":", 710/Battle.speedMultiplier, toGridUnits(820));
				break;	
				
			case 14: // mission briefing
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				// The story level shown is baseExperience, the same value passed to unlockCost and
				// unitTier below.
				showMessage(ctx.getString(R.string.story_level)+" "+baseExperience);
				
				showStory();
				canvas.setTextStyle(80/Battle.speedMultiplier, false, Align.RIGHT);
				canvas.drawText(ctx.getString(R.string.win_reward)+":", 800/Battle.speedMultiplier, 720/Battle.speedMultiplier);
				
				// The 64-unit icon ends at x=324, just before the reward number drawn at 320 with
				// left alignment.
				canvas.drawBitmap(backgroundTexture.bitmap, 260/Battle.speedMultiplier, 660/Battle.speedMultiplier,64/Battle.speedMultiplier, 64/Battle.speedMultiplier);
				canvas.setColorGreen();
				canvas.setTextStyle(100/Battle.speedMultiplier, false, Align.LEFT);
				canvas.drawText(String.valueOf(Battle.unlockCost(baseExperience)), 320/Battle.speedMultiplier, 720/Battle.speedMultiplier);
				
				canvas.setColor(Color.BLACK);
				// An equal value counts as enough, so the start prompt appears when volume equals
				// the tier.
				if(Battle.profile.volume < Battle.unitTier(baseExperience)) {
					canvas.setTextStyle(toGridUnits(50), false, Align.CENTER);
					canvas.drawText(ctx.getString(R.string.not_enough_energy), toGridUnits(720), toGridUnits(830));
				}
				else {
					canvas.setTextStyle(toGridUnits(56), true, Align.CENTER);
					canvas.drawText(ctx.getString(R.string.start_battle)+":", toGridUnits(710), toGridUnits(830));
				}
				break;
				
			// Days 1 to 9 sit on a 3x3 grid with columns at 120/290/460 and rows at 220/440/660.
			// Day 10 is drawn larger in the right column.
			case 19: // daily prize
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, toGridUnits(1024), toGridUnits(1024));
				showMessage(ctx.getString(R.string.daily_reward));
				
				canvas.setTextStyle(toGridUnits(60), false, Align.CENTER);
				canvas.setColor(Color.BLACK);
				wrapTextLines(canvas, ctx.getString(R.string.daily_reward_comment), toGridUnits(390), toGridUnits(766), toGridUnits(150), toGridUnits(60));
				
				canvas.drawText(ctx.getString(R.string.day) + "1", toGridUnits(120), toGridUnits(220));
				canvas.drawText(ctx.getString(R.string.day) + "2", toGridUnits(290), toGridUnits(220));
				canvas.drawText(ctx.getString(R.string.day) + "3", toGridUnits(460), toGridUnits(220));
				
				canvas.drawText(ctx.getString(R.string.day) + "4", toGridUnits(120), toGridUnits(440));
				canvas.drawText(ctx.getString(R.string.day) + "5", toGridUnits(290), toGridUnits(440));
				canvas.drawText(ctx.getString(R.string.day) + "6", toGridUnits(460), toGridUnits(440));
				
				canvas.drawText(ctx.getString(R.string.day) + "7", toGridUnits(120), toGridUnits(660));
				canvas.drawText(ctx.getString(R.string.day) + "8", toGridUnits(290), toGridUnits(660));
				canvas.drawText(ctx.getString(R.string.day) + "9", toGridUnits(460), toGridUnits(660));
				canvas.setTextStyle(toGridUnits(70), false, Align.CENTER);
				canvas.drawText(ctx.getString(R.string.day) + " 10", toGridUnits(766), toGridUnits(680));
				
				// Color is sticky state. Each group below sets orange for cameraView icons and
				// green for backgroundTexture icons before drawing its amounts.
				canvas.setColorOrange();
				canvas.setTextStyle(toGridUnits(80), false, Align.LEFT);
				
				// Each reward pairs a 50-unit icon with its amount 50 units to the right. The
				// amount's baseline sits 44 units below the icon top (246 to 290).
				canvas.drawBitmap(cameraView.getBitmap(),toGridUnits(50),toGridUnits(246), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(200), toGridUnits(100), toGridUnits(290));
				canvas.drawBitmap(cameraView.getBitmap(),toGridUnits(220),toGridUnits(246), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(300), toGridUnits(270), toGridUnits(290));
				
				canvas.drawBitmap(cameraView.getBitmap(),toGridUnits(390),toGridUnits(246), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(400), toGridUnits(440), toGridUnits(290));
				
				canvas.setColorGreen();
				canvas.drawBitmap(backgroundTexture.bitmap,toGridUnits(50),toGridUnits(466), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(60), toGridUnits(100), toGridUnits(510));
				canvas.drawBitmap(backgroundTexture.bitmap,toGridUnits(220),toGridUnits(466), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(70), toGridUnits(270), toGridUnits(510));
				
				canvas.drawBitmap(backgroundTexture.bitmap,toGridUnits(390),toGridUnits(466), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(80), toGridUnits(440), toGridUnits(510));
				
				canvas.setColorOrange();
				canvas.drawBitmap(cameraView.getBitmap(),toGridUnits(50),toGridUnits(686), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(1000), toGridUnits(100), toGridUnits(730));
				
				canvas.setColorGreen();
				canvas.drawBitmap(backgroundTexture.bitmap,toGridUnits(220),toGridUnits(686), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(120), toGridUnits(270), toGridUnits(730));
				
				canvas.drawBitmap(backgroundTexture.bitmap,toGridUnits(390),toGridUnits(686), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(150), toGridUnits(440), toGridUnits(730));
				
				
				canvas.drawBitmap(backgroundTexture.bitmap,toGridUnits(696),toGridUnits(718), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(300), toGridUnits(746), toGridUnits(760));
				
				canvas.setColorOrange();
				canvas.drawBitmap(cameraView.getBitmap(),toGridUnits(686),toGridUnits(788), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(3000), toGridUnits(736), toGridUnits(830));
				break;
				
			// Types 5 and 1 draw the same panel.
			case 5:
			case 1:
				drawPanel(true);
				break;
			case 3: // upgrade
				// The panel is drawn first because later draws paint over it, so the message and
				// upgrade details land on top.
				drawPanel(false);
				// Shows the level after the current one. A currentLevel of 3 reads as 4.
				showMessage(ctx.getString(R.string.ask_upgrade_1)+" "+(currentLevel + 1) +" "+ctx.getString(R.string.ask_upgrade_2));
				drawUpgradePanel();
				break;
				
			case 2:
				drawPanel(true);
				drawSpellInfo();
				break;
				
			// Types 8 and 12 share this layout. The rectangle is cleared after the background so
			// that region is emptied on top of it.
			case 8:
			case 12:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				canvas.clearRect(32/Battle.speedMultiplier, 100/Battle.speedMultiplier, 960/Battle.speedMultiplier, 800/Battle.speedMultiplier);
				showMessage(ctx.getString(R.string.my_rank));
				break;
				
			case 9:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				canvas.clearRect(32/Battle.speedMultiplier, 100/Battle.speedMultiplier, 960/Battle.speedMultiplier, 800/Battle.speedMultiplier);
				showMessage(ctx.getString(R.string.top_players));
				
				// Checks loading so "no records" does not appear while the list is still being
				// fetched and is only briefly empty.
				if(!GameTimer.loading && GameTimer.topPlayers.size() == 0)
					canvas.drawText(ctx.getString(R.string.no_records), toGridUnits(512), toGridUnits(400));
				break;
				
			case 11:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				showMessage(ctx.getString(R.string.new_message));
				canvas.setTextStyle(110/Battle.speedMultiplier, false, Align.CENTER);
				wrapTextLines(canvas, ctx.getString(R.string.warn_lose_for_leaving),800/Battle.speedMultiplier,512/Battle.speedMultiplier,300/Battle.speedMultiplier,130/Battle.speedMultiplier);
				break;
				
			case 22:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, toGridUnits(1024), toGridUnits(1024));
				showMessage(ctx.getString(R.string.new_message));
				drawMessage();
				break;
				
			case 13:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				canvas.clearRect(32/Battle.speedMultiplier, 100/Battle.speedMultiplier, 960/Battle.speedMultiplier, 800/Battle.speedMultiplier);
				showMessage(ctx.getString(R.string.top_players));
				break;
				
			case 4: // level up
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				
				showMessage(ctx.getString(R.string.levelup));
				canvas.setTextStyle(100/Battle.speedMultiplier, false, Align.CENTER);
				canvas.drawText(ctx.getString(R.string.levelup_to)+": "+Battle.profile.level , 512/Battle.speedMultiplier, 300/Battle.speedMultiplier);
				
				canvas.drawText(ctx.getString(R.string.reward), 512/Battle.speedMultiplier, 500/Battle.speedMultiplier);
				
				canvas.setTextStyle(120/Battle.speedMultiplier, false, Align.LEFT);
				canvas.setColorGreen();
				canvas.drawBitmap(backgroundTexture.bitmap, 300/Battle.speedMultiplier, 616/Battle.speedMultiplier,80/Battle.speedMultiplier, 80/Battle.speedMultiplier);
				canvas.drawText(String.valueOf(Battle.profile.getUpgradeCost()), 390/Battle.speedMultiplier, 680/Battle.speedMultiplier);
				
				canvas.setColorOrange();
				canvas.drawBitmap(cameraView.getBitmap(), 600/Battle.speedMultiplier, 616/Battle.speedMultiplier,80/Battle.speedMultiplier, 80/Battle.speedMultiplier);
				// The orange amount is always 20 times the green one, so a cost of 15 shows 300.
				canvas.drawText(String.valueOf(Battle.profile.getUpgradeCost() * 20), 690/Battle.speedMultiplier, 680/Battle.speedMultiplier);
				
				break;
				
			case 6: // battle results
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				showMessage(ctx.getString(R.string.battle_results));
				drawResults();
				break;
				
			case 7: // rewards table
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				showMessage(ctx.getString(R.string.prizes));
				drawRewardTable();
				break;
			
			case 10: // last tornament result
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.speedMultiplier,1024/Battle.speedMultiplier);
				showMessage(ctx.getString(R.string.last_trn_results));
				
				canvas.setTextStyle(80/Battle.speedMultiplier, false, Align.CENTER);
				// The exact-1 test must come first, because the <= 1 branch would also match rank
				// 1. Ranks of 0 or below show the participant text. Ranks above 1 show the number.
				if(GameTimer.lastRank == 1) {
					canvas.drawText(ctx.getString(R.string.ranking)+" : "+ctx.getString(R.string.champion), toGridUnits(512), toGridUnits(300));
				}
				else if(GameTimer.lastRank <= 1) {
					canvas.drawText(ctx.getString(R.string.participant), toGridUnits(512), toGridUnits(300));
				}
				else {
					canvas.drawText(ctx.getString(R.string.ranking)+" : "+GameTimer.lastRank, toGridUnits(512), toGridUnits(300));
				}
				
				canvas.drawText(ctx.getString(R.string.reward), toGridUnits(512), toGridUnits(440));
				
				canvas.setColorGreen();
				canvas.setTextStyle(toGridUnits(90), true, Align.LEFT);
				canvas.drawBitmap(backgroundTexture.bitmap, toGridUnits(420), toGridUnits(516), toGridUnits(64), toGridUnits(64));
				canvas.drawText(String.valueOf(GameTimer.lastReward), toGridUnits(500), toGridUnits(570));
				
				canvas.setColorOrange();
				canvas.drawBitmap(cameraView.getBitmap(), toGridUnits(420), toGridUnits(616), toGridUnits(64), toGridUnits(64));
				// Same 20-to-1 ratio as the level-up screen, so a reward of 25 shows 500.
				canvas.drawText(String.valueOf(GameTimer.lastReward * 20), toGridUnits(500), toGridUnits(670));
				break;
		}
		
		
		
		// Runs once after the switch for every type, including unmatched ones, so all drawing
		// above has to be finished before this call.
		frame.getChannel(0).reuploadSingle();
	}// drawScreen()
	

}
