package com.seldedor.game;

import android.graphics.Bitmap;
import android.graphics.Paint;
import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Lookup;
import app.graphics.RenderBatch;
import app.graphics.TextureManager;

import app.texture.BitmapCanvas;
import app.texture.Battle;
import app.texture.Slot;
import app.texture.Unit;

import com.seldedor.sheed2.R;

public final class ScreenDrawer {
   public static BitmapCanvas portrait;
   public static BitmapCanvas barSheet;
   public static BitmapCanvas badgeSheet;
   public static BitmapCanvas canvasList;
   public static BitmapCanvas canvas;
   public static int count;
   public static RenderBatch background;
   public static RenderBatch frame;
   public static RenderBatch spareBatch;
   public static RenderBatch dialogLayer;
   public static DrawBatch animator;
   public static RenderBatch gemBarSprite;
   public static int heroClass;
   public static int currentLevel;

   /**
    * Every coordinate is divided by Battle.speedMultiplier separately with integer division, so it
    * must be non-zero. With a value of 2 the card is 128x512/2=256 and a top of 30 becomes 15.
    */
   public static RenderBatch drawCard(RenderBatch cached, BitmapCanvas cardFrame, int unitType) {
      BitmapCanvas card = new BitmapCanvas();
      // Without a cached batch a new 256x512 bitmap is created and wrapped in a new material.
      // Otherwise the cached batch's channel 0 bitmap is redrawn in place and the same batch is
      // returned.
      if(cached == null) {
         card.create(256 / Battle.speedMultiplier, 512 / Battle.speedMultiplier);
      } else {
         card.setBitmap(cached.getChannel(0).getBitmap());
      }

      // A reused bitmap still holds the previous drawing, so it is cleared before the frame is
      // laid over it.
      card.clear();
      card.drawBitmap(cardFrame.bitmap, 0, 0, 256 / Battle.speedMultiplier, 512 / Battle.speedMultiplier);
      Slot slot = Battle.profile.getSlot(Unit.getAnimKey(unitType));
      // A missing slot counts as level 0, and the icon is then loaded at level 1.
      int level = slot == null?0:slot.slotValue;
      BitmapCanvas icon = level == 0?loadIcon(unitType, 1):loadIcon(unitType, level);
      byte top = 30;
      // The case labels are unitType minus one, so case 1 is unitType 2. Unlisted types draw no
      // icon.
      switch(unitType - 1) {
      case 1:
      case 12:
      case 13:
      case 14:
         card.drawBitmap(icon.bitmap, 54 / Battle.speedMultiplier, top / Battle.speedMultiplier, 138 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         break;
      case 2:
      case 3:
         card.drawBitmap(icon.bitmap, 60 / Battle.speedMultiplier, top / Battle.speedMultiplier, 130 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         break;
      case 4:
         // Only cases 4 to 7 grey out the icon at level 0. The other types draw it in colour at
         // every level.
         if(level == 0) {
            card.drawBitmapGrayscale(icon.bitmap, 50 / Battle.speedMultiplier, top / Battle.speedMultiplier, 144 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         } else {
            card.drawBitmap(icon.bitmap, 50 / Battle.speedMultiplier, top / Battle.speedMultiplier, 144 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         }
         break;
      case 5:
         if(level == 0) {
            card.drawBitmapGrayscale(icon.bitmap, 20 / Battle.speedMultiplier, top / Battle.speedMultiplier, 200 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         } else {
            card.drawBitmap(icon.bitmap, 20 / Battle.speedMultiplier, top / Battle.speedMultiplier, 200 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         }
         break;
      case 6:
         if(level == 0) {
            card.drawBitmapGrayscale(icon.bitmap, 60 / Battle.speedMultiplier, top / Battle.speedMultiplier, 132 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         } else {
            card.drawBitmap(icon.bitmap, 60 / Battle.speedMultiplier, top / Battle.speedMultiplier, 132 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         }
         break;
      case 7:
         if(level == 0) {
            card.drawBitmapGrayscale(icon.bitmap, 20 / Battle.speedMultiplier, top / Battle.speedMultiplier, 174 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         } else {
            card.drawBitmap(icon.bitmap, 20 / Battle.speedMultiplier, top / Battle.speedMultiplier, 174 / Battle.speedMultiplier, 400 / Battle.speedMultiplier);
         }
         break;
      case 15:
         card.drawBitmap(icon.bitmap, 50 / Battle.speedMultiplier, 70 / Battle.speedMultiplier, 150 / Battle.speedMultiplier, 360 / Battle.speedMultiplier);
         break;
      case 16:
         card.drawBitmap(icon.bitmap, 30 / Battle.speedMultiplier, 70 / Battle.speedMultiplier, 186 / Battle.speedMultiplier, 360 / Battle.speedMultiplier);
         break;
      default:
         break;
      }

      // The level badge is drawn only from level 1 up.
      if(level > 0) {
         card.drawBitmap(badgeSheet.bitmap, 10 / Battle.speedMultiplier, 10 / Battle.speedMultiplier, 64 / Battle.speedMultiplier, 64 / Battle.speedMultiplier);
         // -16777216 is opaque black (0xFF000000) in ARGB.
         card.setColor(-16777216);
         card.setTextStyle(50 / Battle.speedMultiplier, true, Paint.Align.CENTER);
         card.drawText(String.valueOf(level), 40 / Battle.speedMultiplier, 54 / Battle.speedMultiplier);
      }

      // A null slot draws the unlock panel with the unit's cost. Slot level 2 draws the upgrade
      // timer. Any other slot draws nothing further.
      if(slot == null) {
         card.setColor(-1);
         card.setTextStyle(40 / Battle.speedMultiplier, false, Paint.Align.CENTER);
         card.drawBitmap(canvasList.bitmap, 10 / Battle.speedMultiplier, 332 / Battle.speedMultiplier, 236 / Battle.speedMultiplier, 40 / Battle.speedMultiplier);
         card.drawText(Engine.activity.getString(R.string.level) + " " + Unit.getCost(unitType) + " " + Engine.activity.getString(R.string.unlock), 128 / Battle.speedMultiplier, 358 / Battle.speedMultiplier);
         card.drawBitmap(canvasList.bitmap, 20 / Battle.speedMultiplier, 400 / Battle.speedMultiplier, 216 / Battle.speedMultiplier, 34 / Battle.speedMultiplier);
         card.drawText(Engine.activity.getString(R.string.unlock_now), 128 / Battle.speedMultiplier, 426 / Battle.speedMultiplier);
      } else if(slot.slotLevel == 2) {
         card.setColor(-1);
         card.setTextStyle(46 / Battle.speedMultiplier, false, Paint.Align.CENTER);
         card.drawBitmap(canvasList.bitmap, 20 / Battle.speedMultiplier, 302 / Battle.speedMultiplier, 216 / Battle.speedMultiplier, 34 / Battle.speedMultiplier);
         card.drawText(Engine.activity.getString(R.string.upgrading), 128 / Battle.speedMultiplier, 328 / Battle.speedMultiplier);
         // 28 / speedMultiplier is computed before the subtraction. At multiplier 1 the bar top is
         // 370 - 28 = 342.
         int barBottom = 370 / Battle.speedMultiplier;
         // share of the upgrade time already passed
         float progress = (float)(ServerProtocol.getAdjustedTime() - slot.startTime) / (float)(slot.endTime - slot.startTime);
         // The grey track (0xFF606060) is drawn first so the green fill (0xFF00FF00) covers its
         // left part.
         card.drawBitmapTinted(barSheet.bitmap, 36 / Battle.speedMultiplier, barBottom - 28 / Battle.speedMultiplier, 184 / Battle.speedMultiplier, 30 / Battle.speedMultiplier, -10461088);
         // The fill width scales with progress. For start 1000, end 1600 and now 1300, progress is
         // 0.5, so at multiplier 1 the width is 184 * 0.5 = 92.
         card.drawBitmapTinted(Battle.uiTexture.getBitmap(), 36 / Battle.speedMultiplier, barBottom - 28 / Battle.speedMultiplier, (int)((float)(184 / Battle.speedMultiplier) * progress), 30 / Battle.speedMultiplier, -16711936);
         // Shows the time still left until endTime, measured with the same adjusted clock as the
         // progress.
         card.drawText(Battle.formatClock(slot.endTime - ServerProtocol.getAdjustedTime()), 128 / Battle.speedMultiplier, 370 / Battle.speedMultiplier);
         card.drawBitmap(canvasList.bitmap, 20 / Battle.speedMultiplier, 400 / Battle.speedMultiplier, 216 / Battle.speedMultiplier, 34 / Battle.speedMultiplier);
         card.drawText(Engine.activity.getString(R.string.finish_upgrade), 128 / Battle.speedMultiplier, 426 / Battle.speedMultiplier);
      }

      // Only a fresh bitmap needs a new texture. A reused one is reloaded so the redrawn pixels
      // reach its existing texture.
      if(cached == null) {
         return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(card.bitmap));
      }
      cached.getChannel(0).reload();
      return cached;
   }

   /**
    * Redraws the shared canvas from channel 0 of the background batch, then draws the icon for
    * heroClass at currentLevel.
    */
   public static void drawPanel(boolean announce) {
      Bitmap backgroundBitmap = background.getChannel(0).getBitmap();
      int size = 1024 / Battle.speedMultiplier;
      canvas.drawBitmap(backgroundBitmap, 0, 0, size, size);
      // When announce is set, a message built as name, " (", the level string, the level and ")"
      // is shown before the icon is drawn.
      if(announce) {
         StringBuilder message = new StringBuilder();
         String name;
         switch(Lookup.ordinal(heroClass)) {
         case 1:
            name = Engine.activity.getString(R.string.hero);
            break;
         case 2:
            name = Engine.activity.getString(R.string.queen);
            break;
         case 3:
            name = Engine.activity.getString(R.string.spearman);
            break;
         case 4:
            name = Engine.activity.getString(R.string.archer);
            break;
         case 5:
            name = Engine.activity.getString(R.string.axeman);
            break;
         case 6:
            name = Engine.activity.getString(R.string.healer);
            break;
         case 7:
            name = Engine.activity.getString(R.string.wizard);
            break;
         case 12:
            name = Engine.activity.getString(R.string.thunder_spell);
            break;
         case 13:
            name = Engine.activity.getString(R.string.freeze_spell);
            break;
         case 14:
            name = Engine.activity.getString(R.string.speed_spell);
            break;
         case 15:
            name = Engine.activity.getString(R.string.hero_ability);
            break;
         case 16:
            name = Engine.activity.getString(R.string.queen_ability);
            break;
         // Unlisted ordinals give an empty name, so the message starts with " (".
         default:
            name = "";
            break;
         }

         showMessage(message.append(name).append(" (").append(Engine.activity.getString(R.string.level)).append(" ").append(currentLevel).append(")").toString());
      }

      // The icon is loaded for every ordinal, including those that draw nothing below.
      BitmapCanvas icon = loadIcon(heroClass, currentLevel);
      switch(Lookup.ordinal(heroClass)) {
      case 1:
      case 12:
      case 13:
      case 14:
         canvas.drawBitmap(icon.bitmap, 56 / Battle.speedMultiplier, 120 / Battle.speedMultiplier, 274 / Battle.speedMultiplier, 800 / Battle.speedMultiplier);
         break;
      case 2:
      case 3:
         canvas.drawBitmap(icon.bitmap, 60 / Battle.speedMultiplier, 120 / Battle.speedMultiplier, 262 / Battle.speedMultiplier, 800 / Battle.speedMultiplier);
         break;
      case 4:
         canvas.drawBitmap(icon.bitmap, 50 / Battle.speedMultiplier, 120 / Battle.speedMultiplier, 290 / Battle.speedMultiplier, 800 / Battle.speedMultiplier);
         break;
      case 5:
         canvas.drawBitmap(icon.bitmap, 20 / Battle.speedMultiplier, 120 / Battle.speedMultiplier, 400 / Battle.speedMultiplier, 800 / Battle.speedMultiplier);
         break;
      case 6:
         canvas.drawBitmap(icon.bitmap, 60 / Battle.speedMultiplier, 120 / Battle.speedMultiplier, 266 / Battle.speedMultiplier, 800 / Battle.speedMultiplier);
         break;
      case 7:
         canvas.drawBitmap(icon.bitmap, 20 / Battle.speedMultiplier, 120 / Battle.speedMultiplier, 350 / Battle.speedMultiplier, 800 / Battle.speedMultiplier);
         break;
      // Ordinals 8 to 11 and unlisted ones leave only the background on the canvas.
      case 8:
      case 9:
      case 10:
      case 11:
      default:
         break;
      case 15:
         canvas.drawBitmap(icon.bitmap, 50 / Battle.speedMultiplier, 160 / Battle.speedMultiplier, 292 / Battle.speedMultiplier, 700 / Battle.speedMultiplier);
         break;
      case 16:
         canvas.drawBitmap(icon.bitmap, 30 / Battle.speedMultiplier, 160 / Battle.speedMultiplier, 360 / Battle.speedMultiplier, 700 / Battle.speedMultiplier);
      }

   }
}
