package com.seldedor.game;

import android.graphics.Color;
import android.graphics.Paint;

import com.seldedor.sheed2.R;

import app.graphics.BillingHelper;
import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Joint;
import app.graphics.RenderBatch;
import app.graphics.Texture;
import app.graphics.TextureManager;

import app.texture.Battle;
import app.texture.BitmapCanvas;
import app.texture.EquipmentRenderer;
import texture.Unit;

/**
 * Static holder of the shared canvases, batches and textures used when composing screen panels.
 * Every field is static, so all callers share and overwrite the same instances.
 */
public final class ScreenDrawer {

public static BitmapCanvas buffer;
public static BitmapCanvas canvas;
public static BitmapCanvas canvasOverlay;
public static RenderBatch cardTexture;
public static RenderBatch infoLayer;
public static RenderBatch activeLane;
public static DrawBatch animator;
public static BitmapCanvas backgroundTexture;
public static RenderBatch inactiveLane;
public static BitmapCanvas canvasText;
public static BitmapCanvas canvasMenu;
public static RenderBatch exitSprite;
public static RenderBatch dialogLayer;
public static Texture cameraView;
public static BitmapCanvas canvasBar;
public static BitmapCanvas canvasBottom;
public static BitmapCanvas canvasHint;
public static BitmapCanvas canvasCard;
public static BitmapCanvas buttonLayer;
public static BitmapCanvas barLayer;
public static int activeMenu;
public static int archerIconLevel;
public static BitmapCanvas barSheet;
public static BitmapCanvas badgeSheet;
public static int screenMode;
public static Joint progressSprite = null;
public static Joint activeScene = null;

 /**
  * Draws an offer card. A null card gets a new bitmap and a new material. Otherwise the card's
  * channel 0 bitmap is redrawn in place and re-uploaded. Only offer types 1 to 9 draw extra
  * content; any other value gets just the frame, the artwork and the buy_with caption.
  */
 public static RenderBatch drawOfferCard(RenderBatch card, BitmapCanvas frame, BitmapCanvas artwork, int offerType) {

     String offerText = "0";
     BitmapCanvas tagIcon;

     BitmapCanvas compositeCanvas = new BitmapCanvas();

     if (card == null) {

         // All card coordinates are written for a 256x512 layout and divided by
         // Battle.speedMultiplier. With a value of 2 the card is 128x256 and the artwork sits at
         // 4,20 with size 120x120.
         compositeCanvas.create(256 / Battle.speedMultiplier, 512 / Battle.speedMultiplier);

     } else {

         compositeCanvas.setBitmap(card.getChannel(0).getBitmap());
     }

     // A reused bitmap still holds the previous card, so it must be cleared before drawing.
     compositeCanvas.clear();
     compositeCanvas.drawBitmap(frame.bitmap, 0, 0, 256 / Battle.speedMultiplier, 512 / Battle.speedMultiplier);
     compositeCanvas.drawBitmap(artwork.bitmap, 8 / Battle.speedMultiplier, 40 / Battle.speedMultiplier, 240 / Battle.speedMultiplier, 240 / Battle.speedMultiplier);

     int iconYPosition = 344;

     switch (offerType) {

         case 1:
             tagIcon = loadScaledBitmap(R.raw.img_offer_tag);
             compositeCanvas.drawBitmap(tagIcon.bitmap, 10 / Battle.speedMultiplier, 0, 80 / Battle.speedMultiplier, 84 / Battle.speedMultiplier);
             // The tag bitmap is loaded on every call and recycled straight after its single draw.
             tagIcon.recycle();

             compositeCanvas.drawBitmap(backgroundTexture.bitmap, 60 / Battle.speedMultiplier, 276 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);
             compositeCanvas.setTextStyle(66 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 120), 112 / Battle.speedMultiplier, 320 / Battle.speedMultiplier);

             compositeCanvas.drawBitmap(cameraView.getBitmap(), 50 / Battle.speedMultiplier, 336 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);
             compositeCanvas.setTextStyle(66 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorOrange();
             // The second amount is always 20 times the first. With purchaseRequestCode 5 this
             // shows 600 and 12000.
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 120 * 20), 102 / Battle.speedMultiplier, 380 / Battle.speedMultiplier);

             compositeCanvas.setTextStyle(46 / Battle.speedMultiplier, false, Paint.Align.CENTER);
             compositeCanvas.setColor(Color.BLACK);

             long timeSinceStart = ServerProtocol.getAdjustedTime() - Battle.profile.playTime;

             // 24 * 3600 * 1000 is 86,400,000 ms and fits in an int. Within the first day after
             // profile.playTime, a countdown to playTime plus 24 h is shown; for example, after 3
             // h elapsed it shows 21 h. After that the discount text is shown instead.
             if (timeSinceStart < 24 * 3600 * 1000) {

                 compositeCanvas.drawText(Engine.activity.getString(R.string.buy_next), 128 / Battle.speedMultiplier, 426 / Battle.speedMultiplier);
                 offerText = Battle.formatClock(Battle.profile.playTime + 24 * 3600 * 1000 - ServerProtocol.getAdjustedTime());
                 iconYPosition = 480;

             } else {
                 offerText = Engine.activity.getString(R.string.percent_50_discount);
                 iconYPosition = 426;
             }

             compositeCanvas.drawText(offerText, 128 / Battle.speedMultiplier, iconYPosition / Battle.speedMultiplier);
             break;

         case 2:

             compositeCanvas.drawBitmap(cameraView.getBitmap(), 60 / Battle.speedMultiplier, 300 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);

             compositeCanvas.setTextStyle(76 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorOrange();
             compositeCanvas.drawText(String.valueOf(2000), 112 / Battle.speedMultiplier, 344 / Battle.speedMultiplier);

             break;

         case 3:

             compositeCanvas.drawBitmap(cameraView.getBitmap(), 50 / Battle.speedMultiplier, 280 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);
             compositeCanvas.setTextStyle(76 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorOrange();
             compositeCanvas.drawText(String.valueOf(12000), 102 / Battle.speedMultiplier, 324 / Battle.speedMultiplier);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.speedMultiplier, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_20_more);
             compositeCanvas.drawText(offerText, 128 / Battle.speedMultiplier, 374 / Battle.speedMultiplier);

             break;

         case 4:

             compositeCanvas.drawBitmap(cameraView.getBitmap(), 40 / Battle.speedMultiplier, 280 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);
             compositeCanvas.setTextStyle(70 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorOrange();
             compositeCanvas.drawText(String.valueOf(56000), 92 / Battle.speedMultiplier, 324 / Battle.speedMultiplier);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.speedMultiplier, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_40_more);
             compositeCanvas.drawText(offerText, 128 / Battle.speedMultiplier, 374 / Battle.speedMultiplier);

             break;

         case 5:

             compositeCanvas.drawBitmap(backgroundTexture.bitmap, 60 / Battle.speedMultiplier, 300 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);
             compositeCanvas.setTextStyle(76 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 50), 112 / Battle.speedMultiplier, 344 / Battle.speedMultiplier);

             break;

         case 6:

             compositeCanvas.drawBitmap(backgroundTexture.bitmap, 60 / Battle.speedMultiplier, 280 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);
             compositeCanvas.setTextStyle(76 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 120), 112 / Battle.speedMultiplier, 324 / Battle.speedMultiplier);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.speedMultiplier, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_20_more);
             compositeCanvas.drawText(offerText, 128 / Battle.speedMultiplier, 374 / Battle.speedMultiplier);

             break;

         case 7:

             compositeCanvas.drawBitmap(backgroundTexture.bitmap, 50 / Battle.speedMultiplier, 280 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);
             compositeCanvas.setTextStyle(76 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 250), 102 / Battle.speedMultiplier, 324 / Battle.speedMultiplier);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.speedMultiplier, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_25_more);
             compositeCanvas.drawText(offerText, 128 / Battle.speedMultiplier, 374 / Battle.speedMultiplier);

             break;

         case 8:

             compositeCanvas.drawBitmap(backgroundTexture.bitmap, 40 / Battle.speedMultiplier, 280 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);
             compositeCanvas.setTextStyle(76 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 650), 92 / Battle.speedMultiplier, 324 / Battle.speedMultiplier);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.speedMultiplier, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_30_more);
             compositeCanvas.drawText(offerText, 128 / Battle.speedMultiplier, 374 / Battle.speedMultiplier);

             break;

         case 9:
             compositeCanvas.drawBitmap(backgroundTexture.bitmap, 40 / Battle.speedMultiplier, 286 / Battle.speedMultiplier,
                     50 / Battle.speedMultiplier, 50 / Battle.speedMultiplier);
             compositeCanvas.setTextStyle(76 / Battle.speedMultiplier, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 1400), 92 / Battle.speedMultiplier, 330 / Battle.speedMultiplier);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.speedMultiplier, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_40_more);
             compositeCanvas.drawText(offerText, 128 / Battle.speedMultiplier, 374 / Battle.speedMultiplier);
             break;

     }


     // Type 1 places its own text at y 426, so only the other types get the buy_with caption
     // there.
     if (offerType != 1) {
         compositeCanvas.setColor(Color.BLACK);
         compositeCanvas.setTextStyle(46 / Battle.speedMultiplier, false, Paint.Align.CENTER);
         compositeCanvas.drawText(Engine.activity.getString(R.string.buy_with), 128 / Battle.speedMultiplier, 426 / Battle.speedMultiplier);
     }

     if (card == null) {

         // A new card is wrapped into a material. A reused card only needs its existing texture
         // re-uploaded, so the same object is returned.
         return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(compositeCanvas.bitmap));
     } else {

         card.getChannel(0).reuploadSingle();
         return card;
     }
 }


/**
 * Draws the 512x512 tournament panel. Unlike the offer card, it is not scaled by
 * Battle.speedMultiplier. It uses the same null-means-new, otherwise redraw-and-reupload rule as
 * drawOfferCard.
 */
public static RenderBatch drawTournamentPanel(RenderBatch g, Joint s) {

     BitmapCanvas canvas = new BitmapCanvas();
     BitmapCanvas bg = loadScaledBitmap(R.raw.img_bg_gold_shield);

     if (g == null) {

         canvas.create(512, 512);

     } else {

         canvas.setBitmap(g.getChannel(0).getBitmap());

     }

     canvas.clear();
     canvas.drawBitmap(bg.bitmap, 0, 0, 512, 512);
     bg.recycle();

     // Groups 10 to 12 are cleared before the buttons below are added, so repeated redraws do not
     // stack buttons. The nodes added here use ids 10 and 11.
     removeEffectsByGroup(10);
     removeEffectsByGroup(11);
     removeEffectsByGroup(12);

    // Once reset time 2 is in the past, baseTime is moved forward by one day (86,400,000 ms). The
    // reset-time checks below run after this adjustment.
    if (ServerProtocol.getResetTime(2) < ServerProtocol.getAdjustedTime()) {

        ServerProtocol.baseTime += 24 * 3600 * 1000;
    }

    // Before reset time 1, bit 1 of goldCoins chooses between a plain countdown and the status
    // view. Bit 4 then chooses between results and waiting.
    if (ServerProtocol.getResetTime(1) > ServerProtocol.getAdjustedTime()) {

        if ((Battle.profile.goldCoins & 1) <= 0) {

            //напоминание о следующем туре

            canvas.setTextStyle(50f, false, Paint.Align.CENTER);
            canvas.setColor(Color.WHITE);
            String s1 = Engine.activity.getString(R.string.time_to_next_tournament);
            canvas.drawText(s1, 256f, 150f);

            canvas.setTextStyle(60f, false, Paint.Align.CENTER);
            canvas.drawText(Battle.formatClock((ServerProtocol.getResetTime(1) - ServerProtocol.getAdjustedTime())), 256f, 250f);

            if (findNodeById(11) == null) {

                addSpriteNode(0.3f, 0.075f, s.pivot.x, s.pivot.y - 0.12f, 4.5f, s.state, 11, ScreenDrawer.exitSprite, false);
            }

        } else {

            canvas.setTextStyle(50f, false, Paint.Align.CENTER);
            canvas.setColor(Color.WHITE);

            if ((Battle.profile.goldCoins & 4) > 0) {

                String s1 = Engine.activity.getString(R.string.finished);
                canvas.drawText(s1, 256f, 120f);

                drawStatText(canvas, s, true);

                canvas.setTextStyle(50f, false, Paint.Align.RIGHT);
                canvas.setColor(Color.WHITE);
                s1 = Engine.activity.getString(R.string.ranking) + ":";
                canvas.drawText(s1, 466f, 170f);

                canvas.setTextStyle(50f, false, Paint.Align.CENTER);
                // extraA of 1 shows the champion text and 0 shows the participant text. Any other
                // value is shown as a rank number.
                s1 = (ServerProtocol.extraA == 1) ? Engine.activity.getString(R.string.champion) : ((ServerProtocol.extraA != 0) ? String.valueOf(ServerProtocol.extraA) : Engine.activity.getString(R.string.participant));
                canvas.drawText(s1, 320f, 170f);

                canvas.setTextStyle(50f, false, Paint.Align.LEFT);
                canvas.drawBitmap(backgroundTexture.bitmap, 306, 190, 40, 40);
                canvas.setColorGreen();
                canvas.drawText(String.valueOf(ServerProtocol.extraB), 350f, 222f);

                canvas.drawBitmap(cameraView.getBitmap(), 306, 240, 40, 40);
                canvas.setColorOrange();
                // The orange amount is always 20 times extraB. For example, 30 shows as 600.
                canvas.drawText(String.valueOf(ServerProtocol.extraB * 20), 350f, 272f);

            } else {

                String s1 = Engine.activity.getString(R.string.waiting_for_result);
                canvas.drawText(s1, 256f, 120f);

                drawStatText(canvas, s, false);
            }

            canvas.setTextStyle(44f, false, Paint.Align.CENTER);
            canvas.setColor(Color.WHITE);

            String s1 = Engine.activity.getString(R.string.time_to_next_tournament);
            s1 += " " + Battle.formatClock((ServerProtocol.getResetTime(1) - ServerProtocol.getAdjustedTime()));

            canvas.drawText(s1, 256f, 320f);
            addSpriteNode(0.3f, 0.075f, s.pivot.x, s.pivot.y - 0.17f, 4.5f, s.state, 11, ScreenDrawer.exitSprite, false);
        }

    } else {

        // This point is reached when reset time 1 has passed. If reset time 2 has also passed,
        // only the background is drawn.
        if (ServerProtocol.getResetTime(2) > ServerProtocol.getAdjustedTime()) {
            //турнир пока не проведен

            canvas.setTextStyle(50f, false, Paint.Align.CENTER);
            canvas.setColor(Color.WHITE);
            String s1 = Engine.activity.getString(R.string.num_tournament_tickets) + " ";
            // Tickets: bit 2 set gives 0, otherwise bit 1 set gives 1, otherwise 2.
            int tickets = (Battle.profile.goldCoins & 2) > 0 ? 0 : (Battle.profile.goldCoins & 1) > 0 ? 1 : 2;
            s1 += String.valueOf(tickets);

            canvas.drawText(s1, 256f, 120f);

            canvas.setTextStyle(44f, false, Paint.Align.CENTER);
            s1 = Engine.activity.getString(R.string.remained_time) + " ";
            s1 += Battle.formatClock((ServerProtocol.getResetTime(2) - ServerProtocol.getAdjustedTime()));
            canvas.drawText(s1, 256f, 320f);

            drawStatText(canvas, s, false);

            tickets = (Battle.profile.goldCoins & 2) > 0 ? 0 : (Battle.profile.goldCoins & 1) > 0 ? 1 : 2;

            // With tickets left, two buttons sit side by side at ±0.15 from the pivot: id 11 uses
            // exitSprite and id 10 uses dialogLayer. With no tickets, only a centred id 11 button
            // is added.
            if (tickets > 0) {

                addSpriteNode(0.28f, 0.07f, s.pivot.x - 0.15f, s.pivot.y - 0.17f, 4.5f, s.state, 11, ScreenDrawer.exitSprite, false);

                if (findNodeById(10) == null) {
                    addSpriteNode(0.28f, 0.07f, s.pivot.x + 0.15f, s.pivot.y - 0.17f, 4.5f, s.state, 10, ScreenDrawer.dialogLayer, false);
                }

            } else {

                addSpriteNode(0.3f, 0.075f, s.pivot.x, s.pivot.y - 0.17f, 4.5f, s.state, 11, ScreenDrawer.exitSprite, false);
            }

        }
    }

    // Same return rule as drawOfferCard: a new material for a null batch, otherwise re-upload and
    // return it.
    if (g == null) {

         return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(canvas.bitmap));
     }

     g.getChannel(0).reuploadSingle();
    return g;
}



/**
 * Handles a purchase request for itemId. It either selects the item or records the play, or
 * returns early with nothing done.
 */
public static void buyItem(int itemId) {

    // This check runs before clearPendingActions, so a blocked call leaves pending actions
    // untouched.
    if (BillingHelper.textureCount > 0) return;

    clearPendingActions();

    int slotCount = Battle.countUnits(false);

    // At most 5 units are allowed. At 5 or more a red notice is shown and nothing else happens.
    if (slotCount >= 5) {
        //достигнут максимум доступных слотов
        showNotice(1, 2, Engine.activity.getString(R.string.msg_max_chars), Color.RED);
        return;
    }

    int unitKey = Unit.getAnimKey(itemId);
    int unitPower = Battle.profile.getSlotValue(unitKey);
    // A slot value of 0 ends the call silently, with no notice and nothing recorded.
    if (unitPower == 0) return;

    if (Battle.useLeftPanel) {

        int colorCount = Battle.profile.timeLimit;
        int unitRequirement = 0;
        // equipType is one less than itemId. Only types 3 to 7 set a requirement; every other type
        // keeps 0.
        int equipType = itemId - 1;

        switch (equipType) {
            case 4:
                unitRequirement = (unitPower >= 4) ? EquipmentRenderer.getRequirement(10, 2) : EquipmentRenderer.getRequirement(11, 1);
                break;
            case 5: {
                int branchId = (unitPower < 4) ? 13 : 14;
                unitRequirement = EquipmentRenderer.getRequirement(branchId, 1);
                break;
            }
            case 6:
                // Three tiers by unitPower: below 4, 4 to 6, and 7 or more. For example, unitPower
                // 5 uses tier 2 of branch 16.
                unitRequirement = (unitPower < 4) ? EquipmentRenderer.getRequirement(16, 1) : ((unitPower < 7) ? EquipmentRenderer.getRequirement(16, 2) : EquipmentRenderer.getRequirement(16, 3));
                break;
            case 7:
                unitRequirement = (unitPower < 5) ? EquipmentRenderer.getRequirement(19, 1) : EquipmentRenderer.getRequirement(19, 2);
                break;
            case 3:
                unitRequirement = (unitPower < 5) ? EquipmentRenderer.getRequirement(7, 1) : EquipmentRenderer.getRequirement(7, 2);
                break;
        }

        // When timeLimit reaches the requirement, the item is selected and recordPlay is skipped.
        // A requirement of 0 passes for any timeLimit of 0 or more.
        if (colorCount >= unitRequirement) {
            //требования уровня прокачки выполнены

           selectItem(1, itemId);
           return;
        }
    }

    // This is reached when useLeftPanel is off or the requirement was not met.
    recordPlay(itemId, unitPower, 1, 0, 0);

}

}
