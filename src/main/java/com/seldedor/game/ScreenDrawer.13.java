package com.seldedor.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;

import app.graphics.DrawBatch;
import app.graphics.Joint;
import app.graphics.TextureManager;
import app.graphics.RenderBatch;
import app.graphics.BillingHelper;
import app.graphics.Texture;
import app.graphics.Engine;

import app.texture.BitmapCanvas;
import texture.Unit;
import app.texture.Battle;
import app.texture.Motion;
import java.text.DecimalFormat;
import java.util.ArrayList;

import com.seldedor.sheed2.R;

public final class ScreenDrawer {

    public static BitmapCanvas canvasAtlas;
    public static int tickCount;
    public static BitmapCanvas canvasBackground;
    public static BitmapCanvas canvasMenu;
    public static Joint buttonSelected;
    public static BitmapCanvas canvasStage;
    public static Joint buttonPrimary;
    public static Joint buttonSecondary;
    public static Joint buttonDisabled;
    public static RenderBatch cardTexture;
    public static DrawBatch animator;
    public static RenderBatch gemBarSprite;
    public static BitmapCanvas canvasOverlay;
    public static RenderBatch iconBatch;
    public static BitmapCanvas canvasBadge;
    public static BitmapCanvas TEMP_CANVAS_A_FORE;
    public static BitmapCanvas TEMP_CANVAS_COUNT_BADGE;
    public static BitmapCanvas canvasHint;
    public static BitmapCanvas TEMP_CANVAS_A_BACK;
    public static Texture cameraView;
    public static float touchX;
    public static BitmapCanvas backgroundTexture;
    public static float touchY;
    public static BitmapCanvas canvasBack;
    public static boolean soundEnabled = true;
    public static BitmapCanvas barSheet;
    public static String pendingMessage;
    public static BitmapCanvas BITMAP_CANVAS;
    public static int currentMode;
    public static int attackAbilityIcon;
    public static int axemanIconLevel;
    public static int archerIconLevel;
    public static int flagTwo;
    public static int flagThree;
    public static int heroClass;
    public static BitmapCanvas TEMP_CANVAS_D_BACK;
    public static int level;
    public static int defaultMenu;
    public static int gridSpan;
    public static int branchLength;
    public static DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    public static Joint bobbingSprite = null;
    public static ArrayList<Joint> activeNodes = new ArrayList<>();
    public static ArrayList<Motion> effectList = new ArrayList<>();

    public static void showOffer() {
        if (currentMode != 2048) return;

        BitmapCanvas offerSprite = loadScaledBitmap(R.raw.img_offer01);
        drawOfferCard(buttonSelected.mesh, TEMP_CANVAS_A_BACK, offerSprite, 1);
        // The loaded bitmap is recycled right after drawing, so it is not used past this point.
        offerSprite.recycle();

        // Within a day of the stored time the price label (node 31) is removed, otherwise it is shown.
        if (ServerProtocol.getAdjustedTime() - Battle.profile.playTime < 86400000L) {
            removeEffectsByGroup(31);
        } else if (findNodeById(31) == null) {
            // For example, a billingRequestCode of 50 is shown as "10,000" followed by the
            // currency.
            String priceLabel = numberFormat.format(BillingHelper.billingRequestCode * 200) + " " +
                    Engine.activity.getString(R.string.currency);
            addSpriteNode(0.3f, 0.075f, buttonSelected.pivot.x,
                    buttonSelected.pivot.y - 0.37f + 0.06f, 4.0f,
                    buttonSelected.state, 31,
                    makeLabelTexture(TEMP_CANVAS_A_FORE, priceLabel, 54), true);
        }
    }

    public static void drawRewardSlots() {
        buildCountBadge(buttonPrimary.mesh, TEMP_CANVAS_COUNT_BADGE, Battle.profile.baseHealth, 1);
        buildCountBadge(buttonSecondary.mesh, TEMP_CANVAS_COUNT_BADGE, Battle.profile.timeLimit, 2);
        // The cast drops any fraction of volume.
        buildCountBadge(buttonDisabled.mesh, TEMP_CANVAS_COUNT_BADGE, (int) Battle.profile.volume, 3);
    }

    public static float drawStatLine(int itemId, int nodeId, float size, float x, float y, float gap) {
        int slotLevel = Battle.profile.getSlotValue(Unit.getAnimKey(itemId));
        if (slotLevel > 0) {
            boolean available = Battle.difficulty >= Unit.getAnimSlot(itemId);
            RenderBatch icon = makeItemCard(null, itemId, slotLevel, Unit.getAnimSlot(itemId), available);

            // Flag 0x20 is always set, and 16 is added when the item is unavailable. x advances
            // only when an icon is drawn, so an empty slot takes no room. For example, with size
            // 0.1 and gap 0.02, x goes from 0.3 to 0.42.
            addSpriteNode(size, size, x, y, 4.5f, (!available ? 16 : 0) | 0x20, nodeId, icon, true);
            x = size + gap + x;
        }
        return x;
    }

    public static void clearItemIcon(int itemId) {
        int key = Unit.getAnimKey(itemId);
        // Item icon nodes are stored under the negated key.
        Joint node = findNodeById(-key);
        if (node != null) {
            drawCard(node.mesh, TEMP_CANVAS_A_BACK, Unit.getSoundKey(key));
        }
    }

    public static void selectItem(int selectedLevel, int itemId) {
        heroClass = itemId;
        level = Battle.profile.getSlotValue(Unit.getAnimKey(itemId));
        showScreen(selectedLevel);
    }

    public static void removeEffectsByGroup(int group) {
        Joint node;
        // The loop walks backwards so removing by index does not skip entries; every node of the
        // group is removed. A locked node owns its texture, which is freed before the node is
        // forgotten.
        int i = activeNodes.size() - 1;
        while (true) {
            if (i < 0) break;
            node = activeNodes.get(i);
            if (node.kind == group) {
                if (node.locked) {
                    TextureManager.removeTexture(node.mesh.getChannel(0));
                    node.mesh = null;
                }
                activeNodes.remove(i);
                forgetNode(node);
            }
            i--;
        }
    }

    public static RenderBatch buildBadge(RenderBatch targetBatch, int value, boolean enabled) {
        BitmapCanvas canvas = new BitmapCanvas();
        // With a null target, a new 64x64 texture and material are created. Otherwise the target's
        // own bitmap is redrawn, reuploaded and the same batch is returned.
        if (targetBatch == null) canvas.create(64, 64);
        else canvas.setBitmap(targetBatch.getChannel(0).getBitmap());

        canvas.clear();
        Bitmap cache = canvasBadge.bitmap;
        if (enabled) canvas.drawBitmap(cache, 0, 10, 38, 38);
        else canvas.drawBitmapGrayscale(cache, 0, 10, 38, 38);

        // A value of 10 or less uses size 58; anything above 10 uses 52.
        canvas.setTextStyle(value > 10 ? 52 : 58, false, Paint.Align.LEFT);
        if (enabled) canvas.setColorRed();
        else canvas.setColor(0xFF999999);

        canvas.drawText(String.valueOf(value), 28, 44);
        if (targetBatch == null) {
            return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(canvas.bitmap));
        } else {
            targetBatch.getChannel(0).reuploadSingle();
            return targetBatch;
        }
    }

    public static boolean removeOverlay(Joint node) {
        for (int i = activeNodes.size() - 1; i >= 0; i--) {
            // Only the last matching entry is removed. The return value tells whether the node was
            // present.
            if (node != activeNodes.get(i)) continue;

            if (node.locked) {
                TextureManager.removeTexture(node.mesh.getChannel(0));
                node.mesh = null;
            }
            activeNodes.remove(i);
            forgetNode(node);
            return true;
        }
        return false;
    }

    public static void removeHandHint() {
        if (bobbingSprite == null) return;
        removeOverlay(bobbingSprite);
        bobbingSprite = null;
    }

    public static void drawMenuButtons(float x) {
        float buttonX = x;
        float buttonY = -0.08f;

        addButtonNode(0.64f, 0.08f, buttonX, buttonY, 4.5f,
                1152, 0,
                buildTextSprite(Engine.activity.getString(R.string.find_opponent), -1, 48), true);

        buttonY = -0.17f;
        addButtonNode(0.28f, 0.07f, buttonX, buttonY, 4.5f,
                1152, 6,
                buildCountBadge(null, TEMP_CANVAS_A_FORE, 1, 3), true);
    }

    public static void showNotice(int noticeType, float angle, String message, int color) {
        Motion motion;
        int size = effectList.size();
        int i = 0;
        // A notice of the same type is refreshed in place instead of being added again.
        while (true) {
            if (i >= size) break;
            motion = effectList.get(i);
            if (motion.type == noticeType) {
                motion.speed = 0;
                motion.angle = angle;

                // The refreshed notice keeps the old mesh, so the message and color of this call
                // are not used.
                motion.animation.dirty = false;
                motion.animation.locked = false;
                Joint source = motion.animation;
                motion.animation = addButtonNode(0.8f, 0.1f, 0, source.pivot.y, 0, 32,
                        0, source.mesh, true);
                return;
            }
            i++;
        }

        // Shift the other notices down to make room for the new one.
        for (i = 0; i < size; i++) {
            motion = effectList.get(i);
            // Type 6 notices keep their place. The others drop by 0.1, the height of one notice,
            // so the new one at 0.35 does not overlap them.
            if (motion.type != 6) {
                motion.animation.pivot.y -= 0.1f;
                motion.animation.updateMatrix();
            }
        }

        motion = new Motion();
        motion.speed = 0;
        motion.angle = angle;
        motion.type = noticeType;
        motion.animation = addButtonNode(0.8f, 0.1f, 0, 0.35f, 0, 32,
                0, buildTextSprite(message, color, 44), true);
        effectList.add(motion);
    }

    public static int toGridUnits(int pixels) {
        // Integer division truncates, so 250 / 4 gives 62. A speedMultiplier of 0 throws
        // ArithmeticException.
        return pixels / Battle.speedMultiplier;
    }

    public static void showHandHint(int flags, float spriteX, float spriteY, float depth) {
        // The hand texture is loaded once and then reused.
        if (gemBarSprite == null) {
            gemBarSprite = Battle.createMaterial(Battle.spriteShader,
                    TextureManager.loadTexture(R.raw.tex_hand, 1));
        }

        bobbingSprite = addSpriteNode(0.2f, 0.2f, spriteX, spriteY, depth, flags,
                0, gemBarSprite, false);
        bobbingSprite.rx = 0;
        bobbingSprite.sx = spriteY;
        bobbingSprite.ry = 0.7f;
        bobbingSprite.updateMatrix();
    }

    public static boolean dragBetween(Joint sprite1, Joint sprite2, float minX, float maxX) {
        if (sprite1 == null || sprite2 == null || sprite1 == sprite2) return false;

        // The row already fits between the limits, nothing to scroll.
        if ((sprite2.pivot.x - sprite1.pivot.x) + sprite1.x + 0.02f < maxX - minX) {
            return false;
        }

        updateHudRatios();
        // The width of sprite1 is used for both ends. The limits keep the first sprite's left edge
        // at minX and the last sprite's right edge at maxX.
        float halfWidth = sprite1.x * 0.5f;
        float leftLimit = halfWidth + minX;
        float rightLimit = maxX - halfWidth;

        float deltaX;
        // A drag counts only while the touch is inside the horizontal limits and within half a
        // sprite height of the row's y.
        if (Battle.dragging && touchX > minX && touchX < maxX &&
                touchY > sprite1.pivot.y - sprite1.y * 0.5f &&
                touchY < sprite1.y * 0.5f + sprite1.pivot.y) {

            if (Battle.dragHorizontal) {
                // The slide is scaled by dragRange. Anything inside ±dragEpsilon is ignored, so
                // tiny jitters do not move the row; larger slides are tripled. For example, 0.05
                // becomes 0.15.
                float slide = (Battle.lastTouch[0] - Battle.touchPosA[0]) / Battle.dragRange;
                boolean negligible = slide < Battle.dragEpsilon && slide > -Battle.dragEpsilon;
                deltaX = negligible ? 0.0f : slide * 3.0f;
            } else {
                deltaX = 0.0f;
            }

            // Dampen the drag once the row is pulled past its limits.
            float correction;
            // The factor falls from 0.1 to 0 as the overshoot grows, and drag in that direction
            // stops at 0.1 past the limit. For example, an overshoot of 0.04 gives a factor of
            // 0.06, so 0.15 becomes 0.009. Inside the limits the drag is not scaled.
            if (deltaX > 0.0f && sprite1.pivot.x > leftLimit) {
                correction = 0.1f - (sprite1.pivot.x - leftLimit);
                if (correction < 0.0f) correction = 0.0f;
                deltaX *= correction;
            } else if (deltaX < 0.0f && sprite2.pivot.x < rightLimit) {
                correction = 0.1f - (rightLimit - sprite2.pivot.x);
                if (correction < 0.0f) correction = 0.0f;
                deltaX *= correction;
            }
            moveFlaggedNodes(deltaX, 0.0f);
            // This returns true only when the row actually moved.
            return deltaX != 0.0f;
        } else if (sprite1.pivot.x > leftLimit) {
            deltaX = -Engine.deltaTime;
            if (sprite1.pivot.x + deltaX < leftLimit) deltaX = leftLimit - sprite1.pivot.x;
        } else if (sprite2.pivot.x < rightLimit) {
            deltaX = Engine.deltaTime;
            if (sprite2.pivot.x + deltaX > rightLimit) deltaX = rightLimit - sprite2.pivot.x;
        } else {
            return false;
        }

        moveFlaggedNodes(deltaX, 0.0f);
        return true;
    }

    public static void showLogo() {
        // Only one logo node (167) is ever added.
        if (findNodeById(167) != null) return;

        // The logo width follows the aspect ratio, clamped to 1.62–1.77. For example, an aspect of
        // 2.0 gives 1.77.
        float logoW = GameRenderer.aspectRatio > 1.77f ? 1.77f : GameRenderer.aspectRatio < 1.62f ? 1.62f : GameRenderer.aspectRatio;
        float logoH = 1.0f;
        addSpriteNode(logoW, logoH, 0.0f, 0.0f, 2.5f, 0, 167,
                Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_logo, 1)), true);
    }

    public static void shareGame(String customMessage) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", Engine.activity.getString(R.string.app_name));

        String message = customMessage;
        // A null message falls back to the promotional text followed by this package's store page.
        if (message == null) {
            message = Engine.activity.getString(R.string.promo_text) + "\n\n" +
                    "http://myket.ir/app/" + "com.seldedor.sheed2";
        }
        intent.putExtra("android.intent.extra.TEXT", message);
        Context ctx = Engine.activity;
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.promo_choose)));
    }
}
