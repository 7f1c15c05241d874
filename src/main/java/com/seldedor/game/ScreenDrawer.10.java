package com.seldedor.game;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.seldedor.sheed2.R;

import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Joint;
import app.graphics.RenderBatch;
import app.graphics.BillingHelper;
import app.graphics.Texture;
import app.graphics.TextureManager;

import app.texture.BitmapCanvas;
import texture.Unit;
import app.texture.LevelManager;
import texture.GameState;
import app.texture.LabelInfo;
import app.texture.SoundManager;
import app.texture.EquipmentRenderer;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Static helpers that paint menu cards into BitmapCanvas bitmaps, turn them into RenderBatch
 * textures, and move or draw the Joint nodes that show them. All state here is static and shared
 * between screens.
 */
public final class ScreenDrawer {
    public static BitmapCanvas archerIcon;
    public static Texture cameraView;
    public static BitmapCanvas canvas;
    public static BitmapCanvas backgroundTexture, badgeSheet, barSheet, canvasRow, canvasCard, canvasPanel, canvasMenu;
    public static BitmapCanvas canvasList, canvasRank, canvasBar, canvasText;
    public static RenderBatch levelPanel, cardTexture, alertSprite, borderPaint, gemBarSprite, iconSprite;
    public static RenderBatch fallbackBatch;
    public static DrawBatch animator;
    public static BitmapCanvas atlasLayer, barLayer, bannerCanvas;

    public static Joint activeScene = null;
    public static Joint activeLane, buttonFocused, buttonDisabled, buttonPrimary, buttonPressed;
    public static Joint buttonCancel = null;
    public static ArrayList<Joint> activeNodes = new ArrayList<>();

    public static int heroClass, flagOne, currentMode, activeMenu;
    public static float animationScale, touchX, touchY;
    public static float textSize;
    public static int pendingItemCode, fillCount, itemCount;
    public static boolean dialogVisible;
    public static BitmapCanvas buffer;
    /**
     * The pattern groups digits in threes, so 1234567 is shown as "1,234,567", with the separator
     * taken from the default locale.
     */
    public static DecimalFormat numberFormat = new DecimalFormat("#,###,###");

    /**
     * Builds a square stat card. Layout is in a 256-unit space divided by GameState.textureScale
     * using integer division. For example, scale 2 gives a 128 px card and puts 194 at 97, while
     * scale 3 turns 194 into 64.
     */
    public static RenderBatch makeStatCard(int itemType, int level, int count, boolean isSelected) {
        BitmapCanvas source = loadScaledBitmap(itemType);
        BitmapCanvas card = new BitmapCanvas();
        String levelStr = String.valueOf(EquipmentRenderer.getLevel(level, count));
        String enhanceStr;
        float[] bonus = new float[3];
        EquipmentRenderer.getBonus(level, count, bonus);
        // Only one bonus is printed, checked in the order attack, armor, agility. A value must
        // exceed 0.1 to count, and agility is printed even when it is zero. The int cast
        // truncates, so 2.9 shows as "+2".
        if (bonus[0] > 0.1F)
            enhanceStr = "+" + ((int)bonus[0]) + " " + Engine.activity.getString(R.string.attack);
        else if (bonus[1] > 0.1F)
            enhanceStr = "+" + ((int)bonus[1]) + " " + Engine.activity.getString(R.string.armor);
        else
            enhanceStr = "+" + ((int)bonus[2]) + " " + Engine.activity.getString(R.string.agility);
        card.create(256/ GameState.textureScale, 256/ GameState.textureScale);
        card.clear();
        card.drawBitmap(source.bitmap, 0, 0, 256/ GameState.textureScale, 256/ GameState.textureScale);
        // The source bitmap is freed as soon as it has been copied onto the card, so it must not
        // be drawn from after this point.
        source.recycle();
        card.drawBitmap(canvasList.bitmap, 0, 194/ GameState.textureScale, 256/ GameState.textureScale, 50/ GameState.textureScale);
        card.setTextStyle(68/ GameState.textureScale, true, Paint.Align.CENTER);
        if (isSelected) card.setColorOrange(); else card.setColorGreen();
        card.drawText(levelStr, 140/ GameState.textureScale, 240/ GameState.textureScale);
        // This is half the width of the level text in the current style. Because the text is
        // centred at 140, subtracting it keeps the 50-unit icon just left of the number: text 40
        // px wide moves the icon 20 px left.
        int xOff = (int)((float)card.measureText(levelStr) * 0.5F);
        Bitmap givenBmp2 = isSelected ? cameraView.getBitmap() : barSheet.bitmap;
        card.drawBitmap(givenBmp2, 80/ GameState.textureScale - xOff, 195/ GameState.textureScale, 50/ GameState.textureScale, 50/ GameState.textureScale);
        card.drawBitmap(canvasList.bitmap, 0, 18/ GameState.textureScale, 256/ GameState.textureScale, 50/ GameState.textureScale);
        card.setTextStyle(60/ GameState.textureScale, true, Paint.Align.CENTER);
        card.setColor(-2302756);
        card.drawText(enhanceStr, 128/ GameState.textureScale, 52/ GameState.textureScale);
        // Every call creates a new texture attached to rootBatch. Unlike the item and fill cards,
        // this one never reuses an existing batch.
        return GameState.attachBatch(GameState.rootBatch, TextureManager.createTexture(card.bitmap));
    }

    /**
     * Only the five mode values below change anything. Any other currentMode leaves the titles
     * untouched.
     */
    public static void setModeTitle() {
        String title;
        int panelId;
        switch (currentMode) {
            case 64:
                title = Engine.activity.getString(R.string.upgrade_mode);
                panelId = 4;
                replaceNodeContent(panelId, canvasPanel, title);
                break;
            case 256:
                title = Engine.activity.getString(R.string.tournament_mode);
                panelId = 2;
                replaceNodeContent(panelId, canvasPanel, title);
                break;
            case 512:
                title = Engine.activity.getString(R.string.story_mode);
                panelId = 1;
                replaceNodeContent(panelId, canvasPanel, title);
                break;
            case 1024:
                title = Engine.activity.getString(R.string.league_mode);
                panelId = 3;
                replaceNodeContent(panelId, canvasPanel, title);
                break;
            case 2048:
                // The store texture is loaded before the button is looked up. The old texture is
                // removed before the mesh is replaced, so node 17 never points at a freed texture.
                RenderBatch storeTexture = GameState.attachBatch(GameState.rootBatch, TextureManager.loadTexture(R.raw.tex_btn_store_off, 1));
                Joint storeButton = findNodeById(17);
                if (storeButton != null) {
                    TextureManager.removeTexture(storeButton.mesh.getChannel(0));
                    storeButton.mesh = storeTexture;
                    break;
                }
                break;
        }
    }

    /**
     * Applies the cost of playing a unit. Energy is charged first, then the buttons are disabled
     * and the unit spawns, and coins are charged only when countStatUnits gives a positive amount.
     */
    public static void recordPlay(int resourceIndex, int unitCount, int upgradeLevel, int totalNonEmpty, int modifier) {
        int countResourceUnits;
        float cost = Unit.getAnimSlot(resourceIndex);
        GameState.energy -= cost;
        animationScale = -0.5F;
        // Buttons 101 to 108 pair with resource indexes 4, 5, 7, 6, 8, 13, 14, 15, which are the
        // same indexes counted in the switch at the end.
        updateButton(101, 4, false);
        updateButton(102, 5, false);
        updateButton(103, 7, false);
        updateButton(104, 6, false);
        updateButton(105, 8, false);
        updateButton(106, 13, false);
        updateButton(107, 14, false);
        updateButton(108, 15, false);
        GameState.spawnUnit(resourceIndex, unitCount, upgradeLevel, totalNonEmpty, modifier, false);
        if ((countResourceUnits = countStatUnits(resourceIndex, upgradeLevel, totalNonEmpty, modifier, 0)) > 0) {
            GameState.player.coins -= countResourceUnits;
            // The coin bar is redrawn only when coins actually changed.
            drawCoinBar();
            BillingHelper.maxParticles += countResourceUnits;
        }
        Engine.scratchVector2.set(15.0F, 0.0F, 0.0F);
        float vol = SoundManager.getDistanceVolume(Engine.scratchVector2);
        // The sound is skipped when it is disabled or when the distance volume is below 0.1.
        // Otherwise it plays at 60 % of that volume on both channels.
        if (SoundManager.soundEnabled && !(vol < 0.1F))
            SoundManager.soundPool.play(SoundManager.soldierOutId, vol * 0.6F, vol * 0.6F, 1, 0, 1.0F);
        LevelManager.stage = 1;
        LevelManager.sceneScale = 0.0F;
        BillingHelper.boneCount++;
        if (resourceIndex == 0) {
            throw null;
        }
        // Any index without a case here only increments boneCount.
        switch (resourceIndex) {
            case 4: BillingHelper.viewportHeight++; break;
            case 5: BillingHelper.stepIndex++; break;
            case 6: BillingHelper.touchCount++; break;
            case 7: BillingHelper.drawCount++; break;
            case 8: BillingHelper.frameCount++; break;
            case 13: BillingHelper.vertexCount++; break;
            case 14: BillingHelper.sampleCount++; break;
            case 15: BillingHelper.indexCount++; break;
        }
    }

    /**
     * When a batch is passed in, its bitmap is repainted in place and re-uploaded, and the same
     * batch is returned, so the caller keeps a single texture. When null is passed, a new texture
     * is created.
     */
    public static RenderBatch makeItemCard(RenderBatch atlasRegionIndex, int itemCode, int unitCount, int stackCount, boolean showAmount) {
        BitmapCanvas card = new BitmapCanvas();
        if (atlasRegionIndex == null)
            card.create(256/ GameState.textureScale, 256/ GameState.textureScale);
        else
            card.setBitmap(atlasRegionIndex.getChannel(0).getBitmap());
        card.clear();
        Bitmap bg = canvasRank.bitmap;
        // With showAmount false, the background, the badge and, for most codes, the icon are drawn
        // in grayscale.
        if (showAmount) {
            card.drawBitmap(bg, 0, 0, 256/ GameState.textureScale, 256/ GameState.textureScale);
            card.drawBitmap(badgeSheet.bitmap, 2/ GameState.textureScale, 2/ GameState.textureScale, 80/ GameState.textureScale, 80/ GameState.textureScale);
        } else {
            card.drawBitmapGrayscale(bg, 0, 0, 256/ GameState.textureScale, 256/ GameState.textureScale);
            card.drawBitmapGrayscale(badgeSheet.bitmap, 2/ GameState.textureScale, 2/ GameState.textureScale, 80/ GameState.textureScale, 80/ GameState.textureScale);
        }
        BitmapCanvas icon = loadIcon(itemCode, unitCount);
        if (itemCode == 0) {
            throw null;
        }
        // Each code takes a different source rectangle from its icon; codes 14 and 15 use a larger
        // 180-unit crop. Codes without a case get no icon.
        switch (itemCode) {
            case 2: case 3:
                // drawn in colour whatever showAmount says
                Bitmap ib1 = icon.bitmap;
                card.drawBitmapRegion(ib1, 30/ GameState.textureScale, 0/ GameState.textureScale, 110/ GameState.textureScale, 110/ GameState.textureScale, 10/ GameState.textureScale, 10/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                break;
            case 4: case 5:
                Bitmap ib2 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib2, 44/ GameState.textureScale, 0/ GameState.textureScale, 110/ GameState.textureScale, 110/ GameState.textureScale, 10/ GameState.textureScale, 10/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                else
                    card.drawBitmapRegionGrayscale(ib2, 44/ GameState.textureScale, 0/ GameState.textureScale, 110/ GameState.textureScale, 110/ GameState.textureScale, 10/ GameState.textureScale, 10/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                break;
            case 6:
                Bitmap ib3 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib3, 66/ GameState.textureScale, 0/ GameState.textureScale, 110/ GameState.textureScale, 110/ GameState.textureScale, 10/ GameState.textureScale, 10/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                else
                    card.drawBitmapRegionGrayscale(ib3, 66/ GameState.textureScale, 0/ GameState.textureScale, 110/ GameState.textureScale, 110/ GameState.textureScale, 10/ GameState.textureScale, 10/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                break;
            case 7:
                Bitmap ib4 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib4, 34/ GameState.textureScale, 0/ GameState.textureScale, 110/ GameState.textureScale, 110/ GameState.textureScale, 10/ GameState.textureScale, 10/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                else
                    card.drawBitmapRegionGrayscale(ib4, 34/ GameState.textureScale, 0/ GameState.textureScale, 110/ GameState.textureScale, 110/ GameState.textureScale, 10/ GameState.textureScale, 10/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                break;
            case 13: case 8:
                Bitmap ib5 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib5, 74/ GameState.textureScale, 0/ GameState.textureScale, 110/ GameState.textureScale, 110/ GameState.textureScale, 10/ GameState.textureScale, 10/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                else
                    card.drawBitmapRegionGrayscale(ib5, 74/ GameState.textureScale, 0/ GameState.textureScale, 110/ GameState.textureScale, 110/ GameState.textureScale, 10/ GameState.textureScale, 10/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                break;
            case 14: case 15:
                Bitmap ib6 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib6, 40/ GameState.textureScale, 10/ GameState.textureScale, 180/ GameState.textureScale, 180/ GameState.textureScale, 10/ GameState.textureScale, 20/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                else
                    card.drawBitmapRegionGrayscale(ib6, 40/ GameState.textureScale, 10/ GameState.textureScale, 180/ GameState.textureScale, 180/ GameState.textureScale, 10/ GameState.textureScale, 20/ GameState.textureScale, 240/ GameState.textureScale, 240/ GameState.textureScale);
                break;
        }
        card.setTextStyle(80/ GameState.textureScale, false, Paint.Align.CENTER);
        card.setColor(-16777216);
        // The unit count uses the colour set on the line above. The stack badge below reuses that
        // colour for its first pass.
        card.drawText(String.valueOf(unitCount), 40/ GameState.textureScale, 62/ GameState.textureScale);
        if (stackCount > 0) {
            card.drawBitmap(canvasCard.bitmap, 120/ GameState.textureScale, 170/ GameState.textureScale, 80/ GameState.textureScale, 80/ GameState.textureScale);
            // The stack count is drawn twice: first bold and larger, then regular in red, shifted
            // 2 units right and up. The order matters because the red pass must land on top.
            card.setTextStyle(130/ GameState.textureScale, true, Paint.Align.CENTER);
            card.drawText(String.valueOf(stackCount), 210/ GameState.textureScale, 246/ GameState.textureScale);
            card.setTextStyle(120/ GameState.textureScale, false, Paint.Align.CENTER);
            card.setColorRed();
            card.drawText(String.valueOf(stackCount), 212/ GameState.textureScale, 244/ GameState.textureScale);
        }
        if (atlasRegionIndex == null) {
            return GameState.attachBatch(GameState.rootBatch, TextureManager.createTexture(card.bitmap));
        } else {
            atlasRegionIndex.getChannel(0).reuploadSingle();
            return atlasRegionIndex;
        }
    }

    /**
     * This follows the same reuse rule as makeItemCard: an existing batch is repainted and
     * re-uploaded, and null creates a new texture. The amount printed is always 50.
     */
    public static RenderBatch makeFillCard(RenderBatch existing, boolean active) {
        BitmapCanvas card = new BitmapCanvas();
        if (existing == null)
            card.create(256/ GameState.textureScale, 256/ GameState.textureScale);
        else
            card.setBitmap(existing.getChannel(0).getBitmap());
        card.clear();
        Bitmap bg = canvasRank.bitmap;
        if (active) {
            card.drawBitmap(bg, 0, 0, 256/ GameState.textureScale, 256/ GameState.textureScale);
        } else {
            card.drawBitmapGrayscale(bg, 0, 0, 256/ GameState.textureScale, 256/ GameState.textureScale);
        }
        card.setTextStyle(70/ GameState.textureScale, true, Paint.Align.CENTER);
        card.setColor(-16777216);
        String fillStr = Engine.activity.getString(R.string.fill);
        card.drawText(fillStr, 128/ GameState.textureScale, 70/ GameState.textureScale);
        String energyStr = Engine.activity.getString(R.string.energy);
        card.drawText(energyStr, 128/ GameState.textureScale, 130/ GameState.textureScale);
        card.setTextStyle(160/ GameState.textureScale, false, Paint.Align.LEFT);
        if (active) {
            card.drawBitmap(barSheet.bitmap, 30/ GameState.textureScale, 162/ GameState.textureScale, 80/ GameState.textureScale, 80/ GameState.textureScale);
            BitmapCanvas.paint.setColor(-16724992);
        } else {
            card.drawBitmapGrayscale(barSheet.bitmap, 30/ GameState.textureScale, 162/ GameState.textureScale, 80/ GameState.textureScale, 80/ GameState.textureScale);
            card.setColor(-12303292);
        }
        card.drawText(String.valueOf(50), 108/ GameState.textureScale, 246/ GameState.textureScale);
        if (existing == null) {
            return GameState.attachBatch(GameState.rootBatch, TextureManager.createTexture(card.bitmap));
        } else {
            existing.getChannel(0).reuploadSingle();
            return existing;
        }
    }

    /**
     * Draw order sets the layering: visible active nodes first, then the waiting node, then the
     * cancel node on top. buttonPressed must already be set before any server request can run.
     */
    public static void updateTrackItems() {
        Joint joint;
        int count = activeNodes.size();
        for (int i = 0; i < count; i++) {
            joint = activeNodes.get(i);
            if (joint.visible) {
                joint.batch.mode = joint.mesh;
                joint.batch.vertices = joint.vertices;
                joint.batch.draw();
            }
        }
        // show the waiting node once a server request takes longer than three seconds
        if (ServerProtocol.busy && ServerProtocol.currentTime() - ServerProtocol.requestStart > 3000L) {
            joint = buttonPressed;
            joint.batch.mode = joint.mesh;
            joint.batch.vertices = joint.vertices;
            joint.batch.draw();
        }
        if (buttonCancel != null) {
            joint = buttonCancel;
            joint.batch.mode = joint.mesh;
            joint.batch.vertices = joint.vertices;
            joint.batch.draw();
        }
    }

    /**
     * Ranking entries are shown on two lane nodes, each holding 10 rows, and the lanes leapfrog
     * past each other as the list scrolls. The method does nothing while there is no lane or the
     * list has fewer than 5 entries.
     */
    public static void scrollLanes(ArrayList<LabelInfo> labels) {
        if (activeLane == null || labels.size() < 5) return;
        Joint rank = activeLane;
        Joint vrank = buttonFocused;
        if (activeMenu != -1 && rank != null && vrank != null) {
            // Dragging is allowed only when the lane is at full width and the two lanes together
            // span at least 0.9, that is, when the list is taller than the visible band from -0.47
            // to 0.43.
            if (!(rank.width < rank.fullWidth - 0.01F) && !(rank.pivot.y - vrank.pivot.y + rank.height + 0.02F < 0.9F)) {
                updateHudRatios();
                float bottomLimit = rank.height * 0.5F + -0.47F;
                float topLimit = 0.43F - rank.height * 0.5F;
                boolean touchInside = false;
                if (GameState.touchDown) {
                    if (touchY < 0.43F && touchY > -0.47F) {
                        float rankLeft = rank.pivot.x - rank.width * 0.5F;
                        float rankRight = rank.pivot.x + rank.width * 0.5F;
                        if (touchX > rankLeft && touchX < rankRight)
                            touchInside = true;
                    }
                }

                if (touchInside) {
                    float dy = 0.0F;
                    if (GameState.dragging) {
                        float moveDy = (GameState.touchLast[0] - GameState.touchCurrent[0]) / GameState.screenScale;
                        // Moves inside the dead zone are ignored. Larger moves are reversed and
                        // scaled by 1.7.
                        dy = moveDy < GameState.dragThreshold && moveDy > -GameState.dragThreshold ? 0.0F : moveDy * -1.7F;
                    }
                    float epsilon = 0.1F;
                    // TOP CHECK
                    if (dy < 0.0F && rank.pivot.y < topLimit) {
                        // Near a limit, dy is multiplied by what remains of a 0.1 margin. A lane
                        // 0.03 inside the limit moves at 0.07 of dy, and at 0.1 or more the
                        // movement stops.
                        float topOvershoot = epsilon - (topLimit - rank.pivot.y);
                        if (topOvershoot < 0.0F) topOvershoot = 0.0F;
                        dy *= topOvershoot;
                    }
                    // BOTTOM CHECK
                    else if (dy > 0.0F && vrank.pivot.y > bottomLimit) {
                        float bottomOvershoot = epsilon - (vrank.pivot.y - bottomLimit);
                        if (bottomOvershoot < 0.0F) bottomOvershoot = 0.0F;
                        dy *= bottomOvershoot;
                    }
                    moveFlaggedNodes(0.0F, dy);
                }
                // Move back towards the top limit when not dragged
                else if (rank.pivot.y < topLimit) {
                    float adjust = Engine.scrollSpeed;
                    // The lane springs back by scrollSpeed per call, clamped so it lands exactly
                    // on the limit rather than passing it.
                    if (rank.pivot.y + adjust > topLimit) adjust = topLimit - rank.pivot.y;
                    moveFlaggedNodes(0.0F, adjust);
                }
                // Move back towards the bottom limit when not dragged
                else if (vrank.pivot.y > bottomLimit) {
                    float adjust = -Engine.scrollSpeed;
                    if (vrank.pivot.y + adjust < bottomLimit) adjust = bottomLimit - vrank.pivot.y;
                    moveFlaggedNodes(0.0F, adjust);
                }
            }
        }

        // Update visible ranks if moved beyond top threshold
        if (buttonFocused.pivot.y > 0.0F && labels.size() > pendingItemCode + 20) {

            Joint tmp = activeLane;
            activeLane = buttonFocused;
            buttonFocused = tmp;
            tmp.pivot.y = activeLane.pivot.y - 0.95F;
            tmp.updateMatrix();
            pendingItemCode += 10;
            ScreenDrawer.drawRankingList(buttonFocused.mesh, labels, pendingItemCode + 10);
        }
        else if (activeLane.pivot.y < -0.05F && pendingItemCode > 0) {
            Joint tmp = buttonFocused;
            buttonFocused = activeLane;
            activeLane = tmp;
            tmp.pivot.y = buttonFocused.pivot.y + 0.95F;
            tmp.updateMatrix();
            pendingItemCode -= 10;
            ScreenDrawer.drawRankingList(activeLane.mesh, labels, pendingItemCode);
        }
    }

    /**
     * When the player is not in the list, no lanes are created. With defaultSelection and an empty
     * list, notice 9 is shown instead.
     */
    public static void initScroll(ArrayList<LabelInfo> labels, boolean defaultSelection) {
        float positionFocus;
        if (!defaultSelection) {
            boolean busy = ServerProtocol.busy;
            int i = -1;
            for (int size = labels.size(), j = 0; j < size; j++) {
                if ((labels.get(j)).playerId == GameState.player.id) {
                    i = j;
                    break;
                }
            }
            if (i == -1) return;
            // Rounds down to the start of the player's page of 10. Row 37 gives 30, which then
            // becomes 20 so the page before is placed above at 0.87.
            pendingItemCode = i/10*10;
            if (pendingItemCode >= 10) {
                positionFocus = 0.87F;
                pendingItemCode -= 10;
            } else {
                positionFocus = -0.08F;
            }
        } else {
            if (labels.size() == 0) {
                showNotice(9);
                return;
            }
            pendingItemCode = 0;
            positionFocus = -0.08F;
        }
        activeLane = addButtonNode(1.0F, 1.0F, 0.0F, positionFocus, 3.0F, 12, 0, null, true);
        activeLane.mesh = drawRankingList(null, labels, 0);
        // With 10 rows or fewer, both lane fields point to the same node, so the leapfrog
        // conditions in scrollLanes cannot fire.
        if (labels.size() > 10) {
            buttonFocused = addButtonNode(1.0F, 1.0F, 0.0F, positionFocus - 0.95F, 3.0F, 12, 0, null, true);
            buttonFocused.mesh = drawRankingList(null, labels, 10);
        } else {
            buttonFocused = activeLane;
        }
    }

    /**
     * Nothing happens when the source is missing. A missing target is created at the source
     * position using fallbackBatch.
     */
    public static void copyPosition(int sourceId, int targetId) {
        Joint source = findNodeById(sourceId);
        if (source != null) {
            Joint target = findNodeById(targetId);
            if (target == null)
                addButtonNode(0.2F, 0.2F, source.pivot.x, source.pivot.y, 1.5F, 8, targetId, fallbackBatch, false);
            else {
                float x = source.pivot.x;
                float y = source.pivot.y;
                target.pivot.x = x;
                target.pivot.y = y;
                target.updateMatrix();
            }
        }
    }

    /**
     * Shrinks the font until the text is strictly narrower than maxwidth. Size 60 with step 4
     * tries 60, 56, 52 and so on. The last style stays set on the canvas for the caller's
     * drawText.
     */
    public static void fitText(BitmapCanvas canvas, String text, int size, int step, Paint.Align alignment, float maxwidth) {
        while (true) {
            canvas.setTextStyle(size, false, alignment);
            if (canvas.measureText(text) < maxwidth) break;
            size -= step;
        }
    }

    /**
     * Returns true when the caller should handle the tap itself. Returns false when the action was
     * dispatched here or blocked while a server request is busy.
     */
    public static boolean isActionAllowed(Joint joint) {
        int code = joint.kind;
        if (code >= 1200 && code < 1300) {
            dispatchAction(code);
            return false;
        }
        if (code > 240 && code < 280) {
            return !ServerProtocol.busy;
        }
        switch (code) {
            case 9:
            case 15:
            case 500: {
                dispatchAction(code);
                return false;
            }
            case 6:
                // If flag 0x10 is clear, the action is dispatched here. Otherwise the tap passes
                // only when no request is busy.
                if ((GameState.player.flags&0x10) == 0) {
                    dispatchAction(code);
                    return false;
                }
                return !ServerProtocol.busy;
            case 7:
            case 520:
            case 1017:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
            case 1009:
            case 1010:
                return !ServerProtocol.busy;
            case 1026: {
                dispatchAction(code);
                return false;
            }
            case 1013:
                // 1013 is never passed on. It is dispatched only when idle and dropped otherwise.
                if (!ServerProtocol.busy)
                    dispatchAction(code);
                return false;
            case 1014:
            case 1015:
                dispatchAction(code);
                return false;
            default:
                return true;
        }
    }

    public static void updateStateIfEmpty() {
        // activeScene must be non-null when this is called.
        if (GameState.activeCount == 0 && !activeScene.visible) {
            drawScreen(16);
            GameRenderer.screenState = 7;
        }
    }

    /** creates level bitmap on the fly and returns its texture */
    public static RenderBatch makeLevelBadge(BitmapCanvas src, int index) {
        BitmapCanvas b = new BitmapCanvas();
        // This badge is a fixed 128 px and is not divided by textureScale.
        b.create(128, 128);
        b.clear();
        int level = GameState.player.level;
        // Past levels are tinted, the current level is drawn in full colour, and future levels are
        // grayscale.
        if (index < level)
            b.setColorAndDraw(src.bitmap, 10, 10, 108, 108, -7798904);
        else if (index == level)
            b.drawBitmap(src.bitmap, 10, 10, 108, 108);
        else
            b.drawBitmapGrayscale(src.bitmap, 10, 10, 108, 108);
        b.setColor(-16777216);
        // Two-digit numbers get the smaller 84 font so they fit the badge.
        b.setTextStyle(index<10 ? 100f : 84f, false, Paint.Align.CENTER);
        b.drawText(String.valueOf(index), 64f, 90f);
        return GameState.attachBatch(GameState.rootBatch, TextureManager.createTexture(b.bitmap));
    }

    public static void drawStatText(BitmapCanvas src, Joint node, boolean plusSign) {
        src.reset();
        src.setTextStyle(80f, false, Paint.Align.LEFT);
        // The text x position (140 or 250) and the sprite offset (-0.24 or -0.1) change together,
        // so the sprite stays beside the number.
        if (plusSign) {
            src.drawText(String.valueOf(GameState.player.points), 140f, 220f);
            addSpriteNode(0.13f, 0.13f, node.pivot.x - 0.24f, node.pivot.y + 0.08f, 4.5f, node.state, 12, levelPanel, false);
        } else {
            src.drawText(String.valueOf(GameState.player.points), 250f, 220f);
            addSpriteNode(0.13f, 0.13f, node.pivot.x - 0.1f, node.pivot.y + 0.08f, 4.5f, node.state, 12, levelPanel, false);
        }
    }

}
