package com.seldedor.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;

import app.graphics.Animator;
import app.graphics.Engine;
import app.graphics.Joint;
import app.graphics.RenderBatch;
import app.graphics.Texture;
import app.graphics.TextureManager;
import app.graphics.Vector3;

import app.texture.BitmapCanvas;
import app.texture.EquipmentRenderer;
import app.texture.Unit;
import app.texture.Battle;
import app.texture.Motion;
import app.texture.SaveProfile;
import app.texture.SoundManager;
import app.texture.Slot;
import java.text.DecimalFormat;
import java.util.ArrayList;

public final class ScreenDrawer {

    public static float textSize;
    public static BitmapCanvas canvasButton;
    public static int archerIconLevel;
    public static int axemanIconLevel;
    public static BitmapCanvas canvasMenu;
    public static BitmapCanvas canvasFooter;
    public static Joint[] slotNodes;
    public static BitmapCanvas canvasBottom;
    public static Joint buttonSelected;
    public static BitmapCanvas canvasBar;
    public static Joint buttonFocused;
    public static RenderBatch background;
    public static Joint buttonHover;
    public static RenderBatch gemBarSprite;
    public static Joint buttonPrimary;
    public static Joint buttonSecondary;
    public static RenderBatch backdrop;
    public static RenderBatch exitSprite;
    public static RenderBatch alertSprite;
    public static RenderBatch coinBarSprite;
    public static RenderBatch borderPaint;
    public static RenderBatch cardTexture;
    public static Animator animator;
    public static RenderBatch centerFrame;
    public static BitmapCanvas backgroundTexture;
    public static RenderBatch dialogFrame;
    public static RenderBatch frameInner;
    public static BitmapCanvas canvasPanel;
    public static RenderBatch frameOuter;
    public static RenderBatch endFrame;
    public static BitmapCanvas badgeSheet;
    public static RenderBatch iconStar;
    public static BitmapCanvas barSheet;
    public static RenderBatch activeLane;
    public static BitmapCanvas bulletCanvas;
    public static Texture cameraView;
    public static Texture attackIcon;
    public static BitmapCanvas archerIcon;
    public static float touchX;
    public static BitmapCanvas axemanIcon;
    public static float touchY;
    public static int goldCount;
    public static BitmapCanvas buffer;
    public static BitmapCanvas canvasCard;
    public static BitmapCanvas barLayer;
    public static BitmapCanvas canvasHint;
    public static int currentMode;
    public static int activeMenu;
    public static int beltLevel;
    public static int defaultMenu;
    public static int tickCount;
    public static BitmapCanvas canvas;
    public static int count;
    public static int flagOne;
    public static BitmapCanvas canvasBar2;
    public static int flagTwo;
    public static int fillCount;
    public static int flagThree;
    /**
     * Groups digits by thousands, so 1234567 becomes 1,234,567 with the default locale's
     * separator. This single instance is shared, and DecimalFormat is not synchronized.
     */
    public static DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    public static Joint bobbingSprite = null;
    public static ArrayList<Joint> activeNodes = new ArrayList<Joint>();
    public static ArrayList<Motion> effectList = new ArrayList<Motion>();

    /**
     * Renders text centred in a 512 x 64 texture. fitText gets 502 px, leaving 5 px on each side,
     * and the baseline sits at 64 * 0.65 = 41.6.
     */
    public static RenderBatch buildTextSprite(final String text, final int color, final int size) {
        final BitmapCanvas buffer = new BitmapCanvas();
        buffer.create(512, 64);
        buffer.clear();
        buffer.setColor(color);
        fitText(buffer, text, size, 2, Paint.Align.CENTER, 502.0f);
        buffer.drawText(text, 256.0f, 64.0f * 0.65f);
        return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(buffer.bitmap));
    }

    /**
     * Returns false when starting the activity throws, for example when no app handles the URI.
     * Both branches build the same VIEW intent with the URI as its data.
     */
    public static boolean openUrl(final String string, final boolean b) {
        try {
            Intent intent;
            if (b) {
                intent = new Intent("android.intent.action.VIEW", Uri.parse(string));
            }
            else {
                intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(string));
            }
            Engine.activity.startActivity(intent);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Adds a unit card at x n2 with state flags n3. The card's kind is -animKey and its badges use
     * animKey+200 (backdrop), +220 (end frame), +240 (countdown) and +260 (cost); updateSlotNode
     * and findNodeById rely on these kinds.
     */
    public static Joint addSlotNode(final int n, final float n2, final int n3) {
        int animKey = Unit.getAnimKey(n);
        final Slot slot = Battle.profile.findSlot(Unit.getAnimKey(n));
        final Joint addSpriteNode = addSpriteNode(0.37f, 0.74f, n2, 0.015f, 4.5f, n3, -animKey, drawCard(null, ScreenDrawer.bulletCanvas, n), true);
        RenderBatch badge;
        boolean locked;
        if (slot != null) {
            addSpriteNode(0.12f, 0.12f, n2 + 0.125f, 0.3275f, 4.0f, n3, animKey + 200, ScreenDrawer.backdrop, false);
            // A level 1 slot still below the unit's range gets the end-frame badge and a level 2
            // slot gets the countdown. Any other slot keeps only the backdrop.
            if (slot.slotLevel == 1 && slot.slotValue < Unit.getRange(n)) {
                animKey += 220;
                badge = ScreenDrawer.endFrame;
                locked = false;
            }
            else {
                if (slot.slotLevel != 2) {
                    return addSpriteNode;
                }
                animKey += 240;
                badge = buildCountBadge(null, ScreenDrawer.canvasPanel, Battle.toMinuteSlot(slot.endTime - ServerProtocol.getAdjustedTime()), 1);
                locked = true;
            }
        }
        else {
            animKey += 260;
            badge = buildCountBadge(null, ScreenDrawer.canvasPanel, Unit.getUpgradeCost(n), 1);
            locked = true;
        }
        // Locked badges own their generated texture, which removeNodesByFlag frees.
        addSpriteNode(0.3f, 0.075f, n2, -0.29500002f, 4.0f, n3, animKey, badge, locked);
        return addSpriteNode;
    }

    /**
     * Tests a touch against the node's box centred on its pivot. A negative width counts as its
     * absolute value, and the edges are exclusive. Example: width 0.37 at pivot x 0.5 hits for a
     * scaled x strictly between 0.315 and 0.685.
     */
    public static boolean isNodeHit(final Joint joint, final float n, final float n2) {
        float x = joint.x;
        if (x < 0.0f) {
            x = -x;
        }
        float y = joint.y;
        final Vector3 pivot = joint.pivot;
        final float x2 = pivot.x;
        final float y2 = pivot.y;
        // Touch x is scaled by the aspect ratio to match node x coordinates; y is used as given.
        final float n3 = n * GameRenderer.aspectRatio;
        final float n4 = x * 0.5f;
        final boolean b = false;
        boolean b2 = false;
        if (n3 > x2 - n4) {
            b2 = b;
            if (n3 < x2 + n4) {
                final float n5 = y * 0.5f;
                b2 = b;
                if (n2 > y2 - n5) {
                    b2 = b;
                    if (n2 < y2 + n5) {
                        b2 = true;
                    }
                }
            }
        }
        return b2;
    }

    /**
     * Lays cards out 0.39 apart starting at n2. Cards 3 and 17 appear only when their slot exists,
     * and each pushes the rest right. With both present, card 8 sits at n2 + 11 * 0.39 = n2 +
     * 4.29; without them it sits at n2 + 3.51.
     */
    public static void layoutSlotNodes(final int n, float n2) {
        ScreenDrawer.buttonSelected = addSlotNode(2, n2, n);
        final SaveProfile profile = Battle.profile;
        // The alert marker shows while any of the three counts is below 5. Kinds 200 and 199 tell
        // the two markers apart.
        if (profile.unlockedSlots < 5 || profile.unlockedTiers < 5 || profile.rewardCount < 5) {
            addSpriteNode(0.09f, 0.09f, n2 + 0.125f, ScreenDrawer.buttonSelected.pivot.y + 0.21f, 4.0f, n, 200, ScreenDrawer.alertSprite, false);
        }
        n2 += 0.39000002f;
        if (Battle.profile.findSlot(Unit.getAnimKey(3)) != null) {
            final Joint addSlotNode = addSlotNode(3, n2, n);
            final SaveProfile profile2 = Battle.profile;
            if (profile2.score < 5 || profile2.stars < 5) {
                final float n3 = n2 + 0.125f;
                addSpriteNode(0.09f, 0.09f, n3, addSlotNode.pivot.y + 0.21f, 4.0f, n, 199, ScreenDrawer.alertSprite, false);
            }
            n2 += 0.39000002f;
        }
        addSlotNode(16, n2, n);
        n2 += 0.39000002f;
        if (Battle.profile.findSlot(Unit.getAnimKey(17)) != null) {
            addSlotNode(17, n2, n);
            n2 += 0.39000002f;
        }
        addSlotNode(4, n2, n);
        n2 += 0.39000002f;
        addSlotNode(5, n2, n);
        n2 += 0.39000002f;
        addSlotNode(13, n2, n);
        n2 += 0.39000002f;
        addSlotNode(15, n2, n);
        n2 += 0.39000002f;
        addSlotNode(7, n2, n);
        n2 += 0.39000002f;
        addSlotNode(6, n2, n);
        n2 += 0.39000002f;
        addSlotNode(14, n2, n);
        // The first and last cards are kept in buttonSelected and buttonFocused; forgetNode clears
        // them on removal.
        ScreenDrawer.buttonFocused = addSlotNode(8, n2 + 0.39000002f, n);
    }

    /**
     * Builds "n s level n2" with the localized level word; when b is false, the localized "and" is
     * put in front.
     */
    public static String formatLevelText(final int n, final int n2, final String s, final boolean b) {
        String string;
        if (b) {
            string = "";
        }
        else {
            string = Engine.activity.getString(com.seldedor.sheed2.R.string.and) + " ";
        }
        return string + n + " " + s + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.level) + " " + n2;
    }

    public static void removeNodesByFlag(final int n) {
        // Walks backward so remove(i) does not shift the nodes not yet visited. A node matches
        // when it shares any bit with n.
        for (int i = ScreenDrawer.activeNodes.size() - 1; i >= 0; --i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            if ((joint.state & n) > 0) {
                // Locked nodes own their texture, so it is freed before the node is dropped.
                if (joint.locked) {
                    TextureManager.removeTexture(joint.mesh.getChannel(0));
                }
                ScreenDrawer.activeNodes.remove(i);
                // Clears the static button references so they never point at a removed node.
                forgetNode(joint);
            }
        }
    }

    /**
     * Redraws the coin counter into canvasCard, then reloads coinBarSprite's texture so the change
     * shows. Does nothing before canvasCard exists.
     */
    public static void drawCoinBar() {
        final BitmapCanvas canvasCard = ScreenDrawer.canvasCard;
        if (canvasCard == null) {
            return;
        }
        canvasCard.clear();
        final BitmapCanvas loadScaledBitmap = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_bar_alpha);
        canvasCard.drawBitmapTinted(loadScaledBitmap.bitmap, 6, 6, 240, 52, 1996488704);
        // The temporary bitmap is recycled at once and decoded anew on every redraw.
        loadScaledBitmap.recycle();
        canvasCard.drawBitmap(Battle.pauseTexture.getBitmap(), 0, 4, 250, 56);
        canvasCard.drawBitmap(ScreenDrawer.cameraView.getBitmap(), 190, 0, 64, 64);
        canvasCard.setTextStyle(54.0f, false, Paint.Align.RIGHT);
        canvasCard.setColorOrange();
        final String format = ScreenDrawer.numberFormat.format(Battle.profile.timeLimit);
        // Right alignment ends the text at x 182, before the icon at x 190. Numbers wider than 120
        // px drop to size 46.
        if (canvasCard.measureText(format) > 120.0f) {
            canvasCard.setTextStyle(46.0f, false, Paint.Align.RIGHT);
        }
        canvasCard.drawText(format, 182.0f, 45.0f);
        ScreenDrawer.coinBarSprite.getChannel(0).reload();
    }

    public static void clearPendingActions() {
        ScreenDrawer.goldCount = 0;
        // Size is read once, so the loop must stop right after the removal. Only the first type 3
        // motion is removed.
        for (int size = ScreenDrawer.effectList.size(), i = 0; i < size; ++i) {
            final Motion motion = ScreenDrawer.effectList.get(i);
            if (motion.type == 3) {
                motion.animation.dirty = false;
                ScreenDrawer.effectList.remove(i);
                break;
            }
        }
    }

    /**
     * Same layout as drawCoinBar, showing baseHealth in green and reloading borderPaint's texture.
     */
    public static void drawGemBar() {
        final BitmapCanvas barLayer = ScreenDrawer.barLayer;
        if (barLayer == null) {
            return;
        }
        barLayer.clear();
        final BitmapCanvas loadScaledBitmap = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_bar_alpha);
        ScreenDrawer.barLayer.drawBitmapTinted(loadScaledBitmap.bitmap, 6, 6, 240, 52, 1996488704);
        loadScaledBitmap.recycle();
        ScreenDrawer.barLayer.drawBitmap(Battle.pauseTexture.getBitmap(), 0, 4, 250, 56);
        ScreenDrawer.barLayer.drawBitmap(ScreenDrawer.backgroundTexture.bitmap, 190, 0, 64, 64);
        ScreenDrawer.barLayer.setTextStyle(54.0f, false, Paint.Align.RIGHT);
        ScreenDrawer.barLayer.setColorGreen();
        final String format = ScreenDrawer.numberFormat.format(Battle.profile.baseHealth);
        if (ScreenDrawer.barLayer.measureText(format) > 120.0f) {
            ScreenDrawer.barLayer.setTextStyle(46.0f, false, Paint.Align.RIGHT);
        }
        ScreenDrawer.barLayer.drawText(format, 182.0f, 45.0f);
        ScreenDrawer.borderPaint.getChannel(0).reload();
    }

    /**
     * Mirror of the coin bar: icon at the left, losses left aligned from x 78, reloading
     * cardTexture.
     */
    public static void drawRightHud() {
        final BitmapCanvas canvasHint = ScreenDrawer.canvasHint;
        if (canvasHint == null) {
            return;
        }
        canvasHint.clear();
        final BitmapCanvas loadScaledBitmap = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_bar_alpha);
        ScreenDrawer.canvasHint.drawBitmapTinted(loadScaledBitmap.bitmap, 20, 6, 230, 52, 1996488704);
        loadScaledBitmap.recycle();
        ScreenDrawer.canvasHint.drawBitmap(Battle.pauseTexture.getBitmap(), 20, 4, 236, 56);
        ScreenDrawer.canvasHint.drawBitmap(ScreenDrawer.attackIcon.getBitmap(), 0, 0, 64, 64);
        ScreenDrawer.canvasHint.setTextStyle(54.0f, false, Paint.Align.LEFT);
        ScreenDrawer.canvasHint.setColorGray();
        final String format = ScreenDrawer.numberFormat.format(Battle.profile.losses);
        if (ScreenDrawer.canvasHint.measureText(format) > 120.0f) {
            ScreenDrawer.canvasHint.setTextStyle(46.0f, false, Paint.Align.LEFT);
        }
        ScreenDrawer.canvasHint.drawText(format, 78.0f, 45.0f);
        ScreenDrawer.cardTexture.getChannel(0).reload();
    }

    // Draws the text wrapped at spaces to the given width and returns the number of lines drawn.
    public static int wrapTextLines(final BitmapCanvas bitmapCanvas, final String s, final int n, final int n2, int n3, final int n4) {
        String substring = s;
        int n5 = 1;
        // Text with no space left is drawn as one line even when it is wider than n.
        while (bitmapCanvas.measureText(substring) > n) {
            final int index = substring.indexOf(32, 0);
            if (index != -1) {
                int n7 = index;
                int n6 = 0;
                int n8 = index;
                // Finds the last space whose prefix still fits: n6 ends at that space and n7 at
                // the first space whose prefix is too wide. Example: for "aa bb cc" where only "aa
                // bb" fits, the line breaks after "bb".
                while (true) {
                    String s2;
                    if (n8 == -1) {
                        s2 = substring.substring(0, substring.length());
                    }
                    else {
                        s2 = substring.substring(0, n8);
                    }
                    if (n8 == -1 || bitmapCanvas.measureText(s2) >= n) {
                        break;
                    }
                    final int index2 = substring.indexOf(32, n8 + 1);
                    n6 = n8;
                    n8 = (n7 = index2);
                }
                String substring3;
                String substring2;
                // n6 stays 0 when even the first word is too wide, so the split falls at the first
                // space and that word gets a line of its own.
                if (n6 == 0) {
                    substring2 = substring.substring(n7 + 1, substring.length());
                    substring3 = substring.substring(0, n7);
                }
                else {
                    substring2 = substring.substring(n6 + 1, substring.length());
                    substring3 = substring.substring(0, n6);
                }
                bitmapCanvas.drawText(substring3, n2, n3);
                n3 += n4;
                substring = substring2;
                ++n5;
            }
            else {
                break;
            }
        }
        bitmapCanvas.drawText(substring, n2, n3);
        return n5;
    }

    /**
     * Rebuilds card n's face for unit n2, but only when the unit has a positive slot value. Bit
     * 0x10 records which face is shown: b true needs the bit set and clears it, b false needs it
     * clear and sets it, so repeating the same call does nothing.
     */
    public static void toggleNodeFlag(final int n, final int n2, final boolean b) {
        final int slotValue = Battle.profile.getSlotValue(Unit.getAnimKey(n2));
        if (slotValue > 0) {
            final int animSlot = Unit.getAnimSlot(n2);
            final Joint nodeById = findNodeById(n);
            if (nodeById != null && ((!b || (nodeById.state & 0x10) != 0x0) && (b || (nodeById.state & 0x10) <= 0))) {
                makeItemCard(nodeById.mesh, n2, slotValue, animSlot, b);
                if (b) {
                    final int state = nodeById.state;
                    // 0xFFFFFFEF is ~0x10, so only that bit is cleared.
                    nodeById.state = (state & 0xFFFFFFEF);
                }
                else {
                    final int state2 = nodeById.state;
                    nodeById.state = (state2 | 0x10);
                }
            }
        }
    }

    /**
     * Searches from the newest node, so when kinds repeat the latest one wins. Returns null if no
     * node has kind n.
     */
    public static Joint findNodeById(final int n) {
        for (int i = ScreenDrawer.activeNodes.size() - 1; i >= 0; --i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            if (joint.kind == n) {
                return joint;
            }
        }
        return null;
    }

    // Sums the stat bonuses of the three levels, leaving out the one selected by n5 (1, 2 or 3).
    public static int countStatUnits(final int n, final int n2, final int n3, final int n4, final int n5) {
        int g = 0;
        // The first level counts only from 2 up and the other two from 1 up. An n5 outside 1 to 3
        // excludes nothing.
        if (n2 > 1 && n5 != 1) {
            g = 0 + EquipmentRenderer.scaleByLevel(EquipmentRenderer.getFirstStat(n), n2);
        }
        int n6 = g;
        if (n3 > 0) {
            n6 = g;
            if (n5 != 2) {
                n6 = g + EquipmentRenderer.scaleByLevel(EquipmentRenderer.getSecondStat(n), n3);
            }
        }
        int n7 = n6;
        if (n4 > 0) {
            if (n5 != 3) {
                n7 = n6 + EquipmentRenderer.scaleByLevel(EquipmentRenderer.getThirdStat(n), n4);
            }
        }
        return n7;
    }

    /**
     * Maps the touch to a range centred on 0: x = lastTouch / dragRange - 0.5, so 300 / 600 gives
     * 0. y is flipped so larger deltas give smaller values.
     */
    public static void updateHudRatios() {
        ScreenDrawer.touchX = Battle.lastTouch[0] / Battle.dragRange - 0.5f;
        ScreenDrawer.touchY = 0.5f - Battle.lastTouchDelta[0] / Battle.dragStart;
    }

    /**
     * Decodes a raw resource without density scaling, downsampled by Battle.speedMultiplier
     * through inSampleSize. The bitmap is null if decoding fails. The caller owns the result and
     * recycles it, as the bar drawers do.
     */
    public static BitmapCanvas loadScaledBitmap(final int n) {
        final BitmapCanvas bitmapCanvas = new BitmapCanvas();
        final Context activity = Engine.activity;
        final int speedMultiplier = Battle.speedMultiplier;
        if (bitmapCanvas.bitmap == null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inSampleSize = speedMultiplier;
            bitmapCanvas.bitmap = BitmapFactory.decodeResource(activity.getResources(), n, options);
        }
        return bitmapCanvas;
    }

    /**
     * Input is refused while a blocking node exists and always in menus 6 and 16. Menu 14 allows
     * it only with autoPlay.
     */
    public static boolean canAcceptInput() {
        if ((hasBlockingNode())) {
            return false;
        }
        switch (ScreenDrawer.activeMenu) {
            default: {
                return true;
            }
            case 6:
            case 16:
                return false;
            case 14:
                return Battle.profile.autoPlay;
        }
    }

    /**
     * Loads a new texture for the current music state on each call.
     */
    public static RenderBatch musicToggleButton() {
        return Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(SoundManager.musicEnabled ? com.seldedor.sheed2.R.raw.tex_music_on : com.seldedor.sheed2.R.raw.tex_music_off, 1));
    }

    /**
     * Frees the node's old texture before giving it a new label; does nothing if no node has kind
     * n.
     */
    public static void replaceNodeContent(final int n, final BitmapCanvas bitmapCanvas, final String s) {
        final Joint nodeById = findNodeById(n);
        if (nodeById != null) {
            TextureManager.removeTexture(nodeById.mesh.getChannel(0));
            nodeById.mesh = makeLabelTexture(bitmapCanvas, s, 50);
        }
    }

    public static RenderBatch soundToggleButton() {
        return Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(SoundManager.soundEnabled ? com.seldedor.sheed2.R.raw.tex_sound_on : com.seldedor.sheed2.R.raw.tex_sound_off, 1));
    }

    /**
     * Bit 0x10 of goldCoins marks the name as set. Returns true when the name dialog was shown.
     */
    public static boolean checkNameEntered() {
        if ((Battle.profile.goldCoins & 0x10) == 0x0) {
            Engine.activity.showInputDialog(0, GameRenderer.GameEvent.EVENT_CHANGE_NAME,
                            Engine.activity.getString(com.seldedor.sheed2.R.string.enter_name) + " "
                            + Engine.activity.getString(com.seldedor.sheed2.R.string.enter_name_alert1), 20);
            return true;
        }
        return false;
    }

    /**
     * Returns 2 after switching to store mode 2048 and 1 if already in it.
     */
    public static int openStoreMenu() {
        if (ScreenDrawer.currentMode != 2048) {
            setModeTitle();
            // Nodes of the current mode are removed before drawPage draws the store page.
            removeNodesByFlag(ScreenDrawer.currentMode);
            drawPage(2048);
            final RenderBatch material = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_btn_store, 1));
            final Joint nodeById = findNodeById(17);
            if (nodeById != null) {
                // Node 17's old texture is freed before its mesh is replaced.
                TextureManager.removeTexture(nodeById.mesh.getChannel(0));
                nodeById.mesh = material;
            }
            return 2;
        }
        return 1;
    }

    public static void forgetNode(final Joint joint) {
        if (ScreenDrawer.buttonFocused == joint) {
            ScreenDrawer.buttonFocused = null;
        }
        if (ScreenDrawer.buttonSelected == joint) {
            ScreenDrawer.buttonSelected = null;
        }
    }

    public static void resetMenuState() {
        // 137 removes every node with bit 1, 8 or 128 set.
        removeNodesByFlag(137);
        ScreenDrawer.currentMode = 0;
    }

    /**
     * Any node carrying bit 0x2 with dirty false blocks input. addButtonNode sets both bit 0x2 and
     * dirty, so a fresh button blocks only once its dirty flag is cleared.
     */
    public static boolean hasBlockingNode() {
        for (int size = ScreenDrawer.activeNodes.size(), i = 0; i < size; ++i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            if ((joint.state & 0x2) > 0 && !joint.dirty) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears dirty on nodes sharing a bit with n. Then restores defaultMenu if activeMenu was -1,
     * otherwise resets it to 0.
     */
    public static void clearNodeFlags(final int n) {
        for (int size = ScreenDrawer.activeNodes.size(), i = 0; i < size; ++i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            if ((joint.state & n) > 0) {
                joint.dirty = false;
            }
        }
        if (ScreenDrawer.activeMenu == -1) {
            ScreenDrawer.activeMenu = ScreenDrawer.defaultMenu;
        }
        else {
            ScreenDrawer.activeMenu = 0;
        }
    }

    /**
     * b selects the check: flags one to three against slots, tiers and rewards, or flags one and
     * three against score and stars. While the check is unmet, node 1003 is added once. Once it is
     * met, the node's kind is set to 0 so findNodeById(1003) no longer finds it.
     */
    public static void updateTutorialNode(final boolean b) {
        final Joint nodeById = findNodeById(1003);
        boolean b2 = false;
        if (b) {
            final int flagOne = ScreenDrawer.flagOne;
            final SaveProfile profile = Battle.profile;
            if (flagOne <= profile.unlockedSlots && ScreenDrawer.flagTwo <= profile.unlockedTiers && ScreenDrawer.flagThree <= profile.rewardCount) {
                b2 = true;
            }
        }
        else {
            final int flagOne2 = ScreenDrawer.flagOne;
            final SaveProfile profile2 = Battle.profile;
            if (flagOne2 <= profile2.score && ScreenDrawer.flagThree <= profile2.stars) {
                b2 = true;
            }
        }
        if (!b2) {
            if (nodeById == null) {
                final RenderBatch iconStar = ScreenDrawer.iconStar;
                addButtonNode(0.32f, 0.08f, 0.22f, -0.38f, 2.0f, 8, 1003, iconStar, false);
            }
        }
        else if (nodeById != null) {
            nodeById.kind = 0;
            nodeById.dirty = false;
        }
    }

    /**
     * Adds a node sized x by y, centred at (y2, y3) with depth z. A locked node owns its mesh
     * texture, which removeNodesByFlag frees when it drops the node.
     */
    public static Joint addSpriteNode(final float x, final float y, final float y2, final float y3, final float z, final int state, final int kind, final RenderBatch mesh, final boolean locked) {
        final Joint joint = new Joint();
        joint.batch = ScreenDrawer.animator;
        joint.locked = locked;
        joint.x = x;
        joint.y = y;
        joint.pivot.x = y2;
        joint.pivot.y = y3;
        joint.pivot.z = z;
        joint.visible = true;
        joint.updateMatrix();
        joint.mesh = mesh;
        joint.state = state;
        joint.kind = kind;
        ScreenDrawer.activeNodes.add(joint);
        return joint;
    }

    /**
     * Shifts only nodes carrying bit 0x4 and rebuilds each matrix after the move.
     */
    public static void moveFlaggedNodes(final float n, final float n2) {
        for (int size = ScreenDrawer.activeNodes.size(), i = 0; i < size; ++i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            if ((joint.state & 0x4) > 0) {
                final Vector3 pivot = joint.pivot;
                pivot.x += n;
                final Vector3 pivot2 = joint.pivot;
                pivot2.y += n2;
                joint.updateMatrix();
            }
        }
    }

    /**
     * Unlike addSpriteNode, this node is not added to activeNodes and has no state or kind, so
     * removeNodesByFlag and findNodeById never see it.
     */
    public static Joint addPlainNode(final float n, final float n2, final float y, final float y2, final float z, final RenderBatch mesh) {
        final Joint joint = new Joint();
        joint.batch = ScreenDrawer.animator;
        joint.x = n;
        joint.y = n2;
        joint.pivot.x = y;
        joint.pivot.y = y2;
        joint.pivot.z = z;
        joint.visible = true;
        joint.updateMatrix();
        joint.mesh = mesh;
        return joint;
    }

    /**
     * Starts at 1 and adds one for each of units 5, 7, 6, 8, 13, 14 and 15 with a positive slot
     * value, so the result is 1 to 8.
     */
    public static int countOwnedSlots() {
        int n = 0;
        if (Battle.profile.getSlotValue(Unit.getAnimKey(5)) > 0) {
            n = 2;
        }
        else {
            n = 1;
        }
        int n2 = n;
        if (Battle.profile.getSlotValue(Unit.getAnimKey(7)) > 0) {
            n2 = n + 1;
        }
        n = n2;
        if (Battle.profile.getSlotValue(Unit.getAnimKey(6)) > 0) {
            n = n2 + 1;
        }
        n2 = n;
        if (Battle.profile.getSlotValue(Unit.getAnimKey(8)) > 0) {
            n2 = n + 1;
        }
        n = n2;
        if (Battle.profile.getSlotValue(Unit.getAnimKey(13)) > 0) {
            n = n2 + 1;
        }
        n2 = n;
        if (Battle.profile.getSlotValue(Unit.getAnimKey(14)) > 0) {
            n2 = n + 1;
        }
        if (Battle.profile.getSlotValue(Unit.getAnimKey(15)) > 0) {
            ++n2;
        }
        return n2;
    }

    // Adds a node that starts at a tenth of its full size; the full size is kept for the grow animation.
    public static Joint addButtonNode(final float n, final float n2, final float y, final float y2, final float z, int state, final int kind, final RenderBatch mesh, final boolean locked) {
        final Joint joint = new Joint();
        joint.batch = ScreenDrawer.animator;
        joint.locked = locked;
        // sy and sz keep the full width and height, while x and y start at 10%. For example, 0.32
        // x 0.08 starts at 0.032 x 0.008.
        joint.sy = n;
        joint.sz = n2;
        joint.x = joint.baseX = n * 0.1f;
        joint.y = joint.baseY = n2 * 0.1f;
        joint.sx = 0.0f;
        joint.pivot.x = y;
        joint.pivot.y = y2;
        joint.pivot.z = z;
        joint.visible = true;
        joint.updateMatrix();
        joint.mesh = mesh;
        // Bit 0x2 makes the node count in hasBlockingNode.
        joint.state = (state | 0x2);
        joint.kind = kind;
        joint.dirty = true;
        if (mesh != null) {
            // The mesh is not copied here, so a shared batch such as iconStar has emissive[0]
            // zeroed for every node using it.
            mesh.emissive[0] = 0.0f;
        }
        ScreenDrawer.activeNodes.add(joint);
        return joint;
    }

    public static void updateSlotNode(final int n, final boolean b) {
        final int animKey = Unit.getAnimKey(n);
        final Slot slot = Battle.profile.findSlot(animKey);
        final Joint nodeById = findNodeById(-animKey);
        if (nodeById != null && slot != null) {
            float n2;
            float y;
            int n3;
            int n4;
            RenderBatch renderBatch;
            boolean b2;
            if (b) {
                final int n5 = animKey + 200;
                // The group ids are the badge kinds addSlotNode uses: +200 backdrop, +240
                // countdown, +260 cost.
                removeEffectsByGroup(n5);
                removeEffectsByGroup(animKey + 240);
                removeEffectsByGroup(animKey + 260);
                // 0.015 + 0.3125 = 0.3275, the same backdrop height addSlotNode uses.
                addSpriteNode(0.12f, 0.12f, nodeById.pivot.x + 0.125f, nodeById.pivot.y + 0.3125f, 4.0f, nodeById.state, n5, ScreenDrawer.backdrop, false);
                if (slot.slotValue >= Unit.getRange(n)) {
                    return;
                }
                n2 = nodeById.pivot.x;
                // This relative offset matches the absolute one in addSlotNode for a card at y
                // 0.015: 0.015 - 0.37 + 0.06 = -0.295.
                y = nodeById.pivot.y - 0.37f + 0.06f;
                n3 = nodeById.state;
                n4 = Unit.getAnimKey(n) + 220;
                renderBatch = ScreenDrawer.endFrame;
                b2 = false;
            }
            else {
                removeEffectsByGroup(animKey + 220);
                n2 = nodeById.pivot.x;
                y = nodeById.pivot.y - 0.37f + 0.06f;
                n3 = nodeById.state;
                n4 = animKey + 240;
                renderBatch = buildCountBadge(null, ScreenDrawer.canvasPanel, Battle.toMinuteSlot(slot.endTime - ServerProtocol.getAdjustedTime()), 1);
                b2 = true;
            }
            addSpriteNode(0.3f, 0.075f, n2, y, 4.0f, n3, n4, renderBatch, b2);
        }
    }
}
