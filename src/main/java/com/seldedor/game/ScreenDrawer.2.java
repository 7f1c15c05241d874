package com.seldedor.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import app.graphics.DrawBatch;
import app.graphics.Engine;
import graphics.GameData;
import app.graphics.Joint;
import app.graphics.RenderBatch;
import app.graphics.Texture;
import app.graphics.TextureManager;
import app.graphics.Vector3;

import app.texture.Battle;
import app.texture.BitmapCanvas;
import app.texture.SaveProfile;
import app.texture.TextureCache;
import texture.Unit;
import java.text.DecimalFormat;

/**
 * Builds the scene nodes for each menu page and shares their canvases, textures and node
 * references through static fields.
 */
public final class ScreenDrawer {
    public static BitmapCanvas canvasBar;
    public static float animationScale;
    public static BitmapCanvas canvasBottom;
    public static float textSize;
    public static int count;
    public static boolean rateDialogShown;
    public static BitmapCanvas canvasMenu;
    public static int fillCount;
    public static BitmapCanvas canvasOverlay;
    public static BitmapCanvas canvasText;
    public static BitmapCanvas canvasPanel;
    public static Joint firstOffer;
    public static BitmapCanvas canvasLabel;
    public static Joint lastOffer;
    public static Joint tournamentBoard;
    public static RenderBatch hudBatch;
    public static RenderBatch arrowSprite;
    public static RenderBatch cardTexture;
    public static RenderBatch coinBarSprite;
    public static DrawBatch animator;
    public static BitmapCanvas coinIcon;
    public static RenderBatch backgroundTexture;
    public static BitmapCanvas tokenIcon;
    public static BitmapCanvas buttonCanvas;
    public static BitmapCanvas hintCanvas;
    public static BitmapCanvas bannerCanvas;
    public static BitmapCanvas offerFrame;
    public static Texture gemTexture;
    public static Texture trophyTexture;
    public static BitmapCanvas bulletCanvas;
    public static BitmapCanvas buttonLayer;
    public static int selectedLevel;
    public static BitmapCanvas barLayer;
    public static BitmapCanvas atlasLayer;
    public static BitmapCanvas alertCanvas;
    public static int currentScreen;
    public static int tickCount;
    public static BitmapCanvas buffer;
    public static int baseExperience;
    public static BitmapCanvas canvas;
    public static int modeFlags;
    /**
     * Digits are grouped by threes using the default locale's separator, so 1234567 becomes
     * "1,234,567". No decimals are shown.
     */
    public static DecimalFormat format = new DecimalFormat("#,###,###");

    /**
     * Rebuilds the page for the given screen, recording it here and in the saved profile before
     * any node is added.
     */
    public static void openPage(int screen) {
        // Every node on a page carries the screen bit plus 0x80. The story map's literal 640 is
        // 512 | 0x80 and the fill button's 1152 is 1024 | 0x80, so those literals must follow any
        // change to the screen values.
        int flags = screen | 0x80;
        ScreenDrawer.currentScreen = screen;
        Battle.profile.lastScreen = screen;
        // Screens other than 64, 256, 512, 1024 and 2048 only record `currentScreen` and
        // `lastScreen`; they add no nodes.
        if (screen != 64) {
            float zero = 0.0F;
            if (screen != 256) {
                if (screen != 512) {
                    if (screen != 1024) {
                        if (screen == 2048) {
                            addSpriteNode(GameRenderer.aspectRatio, 0.8F, 0.0F, 0.02F, 5.5F, flags, 0,
                                    Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_page, 1)), true);
                            int offerFlags = flags | 4;
                            // This is the left screen edge plus half a 0.37 card plus a 0.02 gap.
                            // With `aspectRatio` 1.78 it comes to -0.685. Each following card is
                            // 0.39 further right: a 0.37 card plus a 0.02 gap.
                            float x1 = (-GameRenderer.aspectRatio + 0.37F) * 0.5F + 0.02F;
                            BitmapCanvas image1 = loadImage(com.seldedor.sheed2.R.raw.img_offer01);
                            firstOffer = addSpriteNode(0.37F, 0.74F, x1, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, offerFrame, image1, 1), true);
                            // The image is recycled as soon as `drawOfferCard` returns, so
                            // `drawOfferCard` must be finished with it by then. The same holds for
                            // every offer image below.
                            image1.recycle();
                            // The first offer's price label only appears once a day has passed since the last offer
                            if (Session.now() - Battle.profile.lastOfferTime > 86400000L) {
                                addSpriteNode(0.3F, 0.075F, x1, -0.29500002F, 4.0F, offerFlags, 31,
                                        makeLabelTexture(buttonCanvas,
                                        format.format(GameData.priceFactor * 200) + " "
                                        + Engine.activity.getString(com.seldedor.sheed2.R.string.currency), 54), true);
                            }
                            float x2 = x1 + 0.39000002F;
                            BitmapCanvas image2 = loadImage(com.seldedor.sheed2.R.raw.img_coin01);
                            addSpriteNode(0.37F, 0.74F, x2, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, offerFrame, image2, 2), true);
                            image2.recycle();
                            addSpriteNode(0.3F, 0.075F, x2, -0.29500002F, 4.0F, offerFlags, 32, buildCountBadge(null, buttonCanvas, 100, 1), true);
                            float x3 = x2 + 0.39000002F;
                            BitmapCanvas image3 = loadImage(com.seldedor.sheed2.R.raw.img_coin02);
                            addSpriteNode(0.37F, 0.74F, x3, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, offerFrame, image3, 3), true);
                            image3.recycle();
                            addSpriteNode(0.3F, 0.075F, x3, -0.29500002F, 4.0F, offerFlags, 33, buildCountBadge(null, buttonCanvas, 500, 1), true);
                            float x4 = x3 + 0.39000002F;
                            BitmapCanvas image4 = loadImage(com.seldedor.sheed2.R.raw.img_coin03);
                            addSpriteNode(0.37F, 0.74F, x4, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, offerFrame, image4, 4), true);
                            image4.recycle();
                            addSpriteNode(0.3F, 0.075F, x4, -0.29500002F, 4.0F, offerFlags, 34, buildCountBadge(null, buttonCanvas, 2000, 1), true);
                            float x5 = x4 + 0.39000002F;
                            BitmapCanvas image5 = loadImage(com.seldedor.sheed2.R.raw.img_gem01);
                            addSpriteNode(0.37F, 0.74F, x5, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, offerFrame, image5, 5), true);
                            image5.recycle();
                            addSpriteNode(0.3F, 0.075F, x5, -0.29500002F, 4.0F, offerFlags, 35,
                                    makeLabelTexture(buttonCanvas,
                                    format.format(GameData.priceFactor * 100) + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.currency),
                                    54), true);
                            float x6 = x5 + 0.39000002F;
                            BitmapCanvas image6 = loadImage(com.seldedor.sheed2.R.raw.img_gem02);
                            addSpriteNode(0.37F, 0.74F, x6, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, offerFrame, image6, 6), true);
                            image6.recycle();
                            addSpriteNode(0.3F, 0.075F, x6, -0.29500002F, 4.0F, offerFlags, 36,
                                    makeLabelTexture(buttonCanvas,
                                    format.format(GameData.priceFactor * 200) + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.currency),
                                    54), true);
                            float x7 = x6 + 0.39000002F;
                            BitmapCanvas image7 = loadImage(com.seldedor.sheed2.R.raw.img_gem03);
                            addSpriteNode(0.37F, 0.74F, x7, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, offerFrame, image7, 7), true);
                            image7.recycle();
                            addSpriteNode(0.3F, 0.075F, x7, -0.29500002F, 4.0F, offerFlags, 37,
                                    makeLabelTexture(buttonCanvas,
                                    format.format(GameData.priceFactor * 400) + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.currency),
                                    54), true);
                            float x8 = x7 + 0.39000002F;
                            BitmapCanvas image8 = loadImage(com.seldedor.sheed2.R.raw.img_gem04);
                            lastOffer = addSpriteNode(0.37F, 0.74F, x8, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, offerFrame, image8, 8), true);
                            image8.recycle();
                            addSpriteNode(0.3F, 0.075F, x8, -0.29500002F, 4.0F, offerFlags, 38,
                                    makeLabelTexture(buttonCanvas,
                                    format.format(GameData.priceFactor * 1000) + " "
                                    + Engine.activity.getString(com.seldedor.sheed2.R.string.currency), 54), true);
                            float x9 = x8 + 0.39000002F;
                            // The ninth card is only added when `Session.flags` bit 8 is set.
                            // `lastOffer` then moves to it, so it always refers to the rightmost
                            // card added.
                            if ((Session.flags & 8) > 0) {
                                BitmapCanvas image9 = loadImage(com.seldedor.sheed2.R.raw.img_gem05);
                                lastOffer = addSpriteNode(0.37F, 0.74F, x9, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, offerFrame, image9, 9), true);
                                image9.recycle();
                                addSpriteNode(0.3F, 0.075F, x9, -0.29500002F, 4.0F, offerFlags, 39,
                                        makeLabelTexture(buttonCanvas,
                                        format.format(GameData.priceFactor * 2000) + " "
                                        + Engine.activity.getString(com.seldedor.sheed2.R.string.currency), 54), true);
                            }
                        }
                    } else {
                        float width = GameRenderer.aspectRatio;
                        // This is the free space beyond the two panels of about 0.74 each, split
                        // into sixths and clamped at zero. With `aspectRatio` 1.78 the margin is
                        // 0.05 and the panels sit at ±0.42. On a 1.33 screen the margin clamps to
                        // 0 and they sit at ±0.37.
                        float margin = (width - 1.48F) / 6.0F;
                        float x1 = 0.37F + (!(margin < 0.0F) ? margin : zero);
                        addSpriteNode(width, 0.8F, 0.0F, 0.02F, 5.5F, flags, 0,
                                Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_page, 1)), true);
                        addButtonNode(0.71F, 0.75F, x1, 0.0F, 4.5F, flags, 0,
                                Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_league_poster, 1)), true);
                        float x2 = -x1;
                        addButtonNode(0.75F, 0.75F, x2, 0.005F, 5.0F, flags, 0,
                                Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_league, 1)), true);
                        int points = Battle.profile.leaguePoints;
                        BitmapCanvas pointsCanvas = new BitmapCanvas();
                        pointsCanvas.create(512, 128);
                        pointsCanvas.clear();
                        // The trophy fills the left 128 px of the 512x128 canvas. The points text
                        // starts at x 140 with its baseline at 100, so the 100 px font stays
                        // within the canvas height.
                        pointsCanvas.drawBitmap(trophyTexture.getBitmap(), 0, 0, 128, 128);
                        pointsCanvas.setColorWhite();
                        pointsCanvas.setFont(100.0F, false, Paint.Align.LEFT);
                        pointsCanvas.drawText(format.format(points), 140.0F, 100.0F);
                        addButtonNode(0.6F, 0.15F, 0.07F + x2, 0.05F, 4.5F, flags, 9,
                                Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(pointsCanvas.bitmap)), true);
                        // Below one unit of energy, the play button is replaced by a warning text
                        // and a fill-energy button with id 15.
                        if (Battle.profile.energy < 1.0F) {
                            addButtonNode(0.6F, 0.075F, x2, -0.08F, 4.5F, flags, -4,
                                    buildTextSprite(Engine.activity.getString(com.seldedor.sheed2.R.string.not_enough_energy), -5636096, 44),
                                    true);
                            addButtonNode(0.28F, 0.07F, x2, -0.17F, 4.5F, 1152, 15,
                                    makeLabelTexture(buttonCanvas,
                                    Engine.activity.getString(com.seldedor.sheed2.R.string.fill) + " "
                                    + Engine.activity.getString(com.seldedor.sheed2.R.string.energy), 46), true);
                        } else {
                            drawPlayButton(x2);
                        }
                        // Only this page clears the offer references; the story, tournament and
                        // slot pages leave them as they were.
                        lastOffer = null;
                        firstOffer = null;
                    }
                } else {
                    // Story map: eight levels per chapter, four chapters
                    int chapter = (selectedLevel - 1) / 8 + 1;
                    if (chapter > 4) {
                        chapter = 4;
                    }
                    BitmapCanvas buttonImage = loadImage(com.seldedor.sheed2.R.raw.img_bg_btn_story);
                    float width = GameRenderer.aspectRatio;
                    // Nine equal steps across the width less 0.2 put a step plus 0.1 between each
                    // screen edge and the outer buttons. With `aspectRatio` 1.78, the step is
                    // about 0.1756, the first button sits near -0.614 and the eighth near 0.615.
                    float step = (width - 0.2F) / 9.0F;
                    float x1 = -width * 0.5F + step + 0.1F;
                    // In every chapter the button id is 300 plus the level number, and the index
                    // passed to `makeStoryButton` is that same level number.
                    if (chapter != 1) {
                        int lastIndex;
                        float lastX;
                        float lastY;
                        int lastId;
                        if (chapter != 2) {
                            if (chapter != 3) {
                                if (chapter == 4) {
                                    addSpriteNode(width, 0.77F, 0.0F, 0.01F, 5.5F, 640, 0, Battle.createMaterial(Battle.spriteShader, TextureCache.load(42, 4)), true);
                                    addSpriteNode(0.1F, 0.1F, x1, -0.05F, 4.5F, 640, 325, makeStoryButton(buttonImage, 25), true);
                                    float x2 = x1 + step;
                                    addSpriteNode(0.1F, 0.1F, x2, -0.08F, 4.5F, 640, 326, makeStoryButton(buttonImage, 26), true);
                                    float x3 = x2 + step;
                                    addSpriteNode(0.1F, 0.1F, x3, -0.13F, 4.5F, 640, 327, makeStoryButton(buttonImage, 27), true);
                                    float x4 = x3 + step;
                                    addSpriteNode(0.1F, 0.1F, x4, -0.12F, 4.5F, 640, 328, makeStoryButton(buttonImage, 28), true);
                                    float x5 = x4 + step;
                                    addSpriteNode(0.1F, 0.1F, x5, -0.13F, 4.5F, 640, 329, makeStoryButton(buttonImage, 29), true);
                                    float x6 = x5 + step;
                                    addSpriteNode(0.1F, 0.1F, x6, -0.1F, 4.5F, 640, 330, makeStoryButton(buttonImage, 30), true);
                                    float x7 = x6 + step;
                                    addSpriteNode(0.1F, 0.1F, x7, -0.18F, 4.5F, 640, 331, makeStoryButton(buttonImage, 31), true);
                                    lastIndex = 32;
                                    lastX = x7 + step;
                                    lastY = -0.11F;
                                    lastId = 332;
                                    addSpriteNode(0.1F, 0.1F, lastX, lastY, 4.5F, 640, lastId, makeStoryButton(buttonImage, lastIndex), true);
                                }
                            } else {
                                addSpriteNode(width, 0.77F, 0.0F, 0.01F, 5.5F, 640, 0, Battle.createMaterial(Battle.spriteShader, TextureCache.load(42, 3)), true);
                                addSpriteNode(0.1F, 0.1F, x1, -0.15F, 4.5F, 640, 317, makeStoryButton(buttonImage, 17), true);
                                float x2 = x1 + step;
                                addSpriteNode(0.1F, 0.1F, x2, -0.14F, 4.5F, 640, 318, makeStoryButton(buttonImage, 18), true);
                                float x3 = x2 + step;
                                addSpriteNode(0.1F, 0.1F, x3, -0.13F, 4.5F, 640, 319, makeStoryButton(buttonImage, 19), true);
                                float x4 = x3 + step;
                                addSpriteNode(0.1F, 0.1F, x4, -0.11F, 4.5F, 640, 320, makeStoryButton(buttonImage, 20), true);
                                float x5 = x4 + step;
                                addSpriteNode(0.1F, 0.1F, x5, -0.1F, 4.5F, 640, 321, makeStoryButton(buttonImage, 21), true);
                                float x6 = x5 + step;
                                addSpriteNode(0.1F, 0.1F, x6, -0.03F, 4.5F, 640, 322, makeStoryButton(buttonImage, 22), true);
                                float x7 = x6 + step;
                                addSpriteNode(0.1F, 0.1F, x7, 0.04F, 4.5F, 640, 323, makeStoryButton(buttonImage, 23), true);
                                lastIndex = 24;
                                lastX = x7 + step;
                                lastY = 0.18F;
                                lastId = 324;
                                addSpriteNode(0.1F, 0.1F, lastX, lastY, 4.5F, 640, lastId, makeStoryButton(buttonImage, lastIndex), true);
                            }
                        } else {
                            addSpriteNode(width, 0.77F, 0.0F, 0.01F, 5.5F, 640, 0, Battle.createMaterial(Battle.spriteShader, TextureCache.load(42, 2)), true);
                            addSpriteNode(0.1F, 0.1F, x1, -0.15F, 4.5F, 640, 309, makeStoryButton(buttonImage, 9), true);
                            float x2 = x1 + step;
                            addSpriteNode(0.1F, 0.1F, x2, -0.13F, 4.5F, 640, 310, makeStoryButton(buttonImage, 10), true);
                            float x3 = x2 + step;
                            addSpriteNode(0.1F, 0.1F, x3, -0.17F, 4.5F, 640, 311, makeStoryButton(buttonImage, 11), true);
                            float x4 = x3 + step;
                            addSpriteNode(0.1F, 0.1F, x4, -0.09F, 4.5F, 640, 312, makeStoryButton(buttonImage, 12), true);
                            float x5 = x4 + step;
                            addSpriteNode(0.1F, 0.1F, x5, -0.12F, 4.5F, 640, 313, makeStoryButton(buttonImage, 13), true);
                            float x6 = x5 + step;
                            addSpriteNode(0.1F, 0.1F, x6, -0.08F, 4.5F, 640, 314, makeStoryButton(buttonImage, 14), true);
                            float x7 = x6 + step;
                            addSpriteNode(0.1F, 0.1F, x7, -0.04F, 4.5F, 640, 315, makeStoryButton(buttonImage, 15), true);
                            lastIndex = 16;
                            lastX = x7 + step;
                            lastY = 0.12F;
                            lastId = 316;
                            addSpriteNode(0.1F, 0.1F, lastX, lastY, 4.5F, 640, lastId, makeStoryButton(buttonImage, lastIndex), true);
                        }
                    } else {
                        addSpriteNode(width, 0.77F, 0.0F, 0.01F, 5.5F, 640, 0, Battle.createMaterial(Battle.spriteShader, TextureCache.load(42, 1)), true);
                        addSpriteNode(0.1F, 0.1F, x1, -0.04F, 4.5F, 640, 301, makeStoryButton(buttonImage, 1), true);
                        float x2 = x1 + step;
                        addSpriteNode(0.1F, 0.1F, x2, -0.16F, 4.5F, 640, 302, makeStoryButton(buttonImage, 2), true);
                        float x3 = x2 + step;
                        addSpriteNode(0.1F, 0.1F, x3, -0.175F, 4.5F, 640, 303, makeStoryButton(buttonImage, 3), true);
                        float x4 = x3 + step;
                        addSpriteNode(0.1F, 0.1F, x4, -0.14F, 4.5F, 640, 304, makeStoryButton(buttonImage, 4), true);
                        float x5 = x4 + step;
                        addSpriteNode(0.1F, 0.1F, x5, -0.08F, 4.5F, 640, 305, makeStoryButton(buttonImage, 5), true);
                        float x6 = x5 + step;
                        addSpriteNode(0.1F, 0.1F, x6, -0.12F, 4.5F, 640, 306, makeStoryButton(buttonImage, 6), true);
                        float x7 = x6 + step;
                        addSpriteNode(0.1F, 0.1F, x7, -0.13F, 4.5F, 640, 307, makeStoryButton(buttonImage, 7), true);
                        addSpriteNode(0.1F, 0.1F, x7 + step, -0.1F, 4.5F, 640, 308, makeStoryButton(buttonImage, 8), true);
                    }
                    // The next arrow appears once the player's story progress is past this
                    // chapter's last level, for example `storyLevel` 9 on chapter 1. Chapter 4
                    // never gets one.
                    if (Battle.profile.storyLevel > chapter * 8 && chapter < 4) {
                        addSpriteNode(0.1F, 0.1F, GameRenderer.aspectRatio * 0.5F - 0.1F + 0.02F, 0.0F, 4.5F, 640, 13, arrowSprite, false);
                    }
                    // A `selectedLevel` above 8 means chapter 2 or later, so there is an earlier
                    // chapter to go back to.
                    if (selectedLevel > 8) {
                        addSpriteNode(-0.1F, 0.1F, -GameRenderer.aspectRatio * 0.5F + 0.1F - 0.02F, 0.0F, 4.5F, 640, 14, arrowSprite, false);
                    }
                    buttonImage.recycle();
                    if ((Session.flags & 1) > 0) {
                        SaveProfile profile = Battle.profile;
                        int level = profile.storyLevel;
                        // `rateDialogShown` is static, so the rating dialog opens at most once per
                        // process even if this page is rebuilt while `storyLevel` is 5 to 8. It
                        // never opens when `profile.ratingAsked` is set.
                        if (level > 4 && level < 9 && !profile.ratingAsked && !rateDialogShown) {
                            rateDialogShown = true;
                            showDialog(20);
                        }
                    }
                    SaveProfile profile = Battle.profile;
                    int level = profile.storyLevel;
                    if (level == 1 && !profile.storyHintShown) {
                        // Joint 301 is the level 1 button added above. If it is not found, only
                        // the pointer is skipped; the hint label is still added.
                        Joint target = findJoint(301);
                        if (target != null) {
                            Vector3 position = target.position;
                            showPointer(flags, position.x, position.y, 3.5F);
                        }
                        addSpriteNode(0.4F, 0.1F, 0.0F, 0.1F, 4.5F, flags, 19,
                                makeLabelTexture(hintCanvas, Engine.activity.getString(com.seldedor.sheed2.R.string.already_playing), 46), true);
                    } else if (level < 4 && !profile.mapHintShown) {
                        Joint target = findJoint(4);
                        if (target != null) {
                            Vector3 position = target.position;
                            showPointer(flags, position.x, position.y, 3.5F);
                        }
                    }
                }
            } else {
                float width = GameRenderer.aspectRatio;
                // This follows the same layout rule as the league page, but uses 1.5 for two
                // 0.75-wide panels and a 0.375 base offset. With `aspectRatio` 1.78 the panels sit
                // at about ±0.422.
                float margin = (width - 1.5F) / 6.0F;
                float x1 = (!(margin < 0.0F) ? margin : zero) + 0.375F;
                addSpriteNode(width, 0.8F, 0.0F, 0.02F, 5.5F, flags, 0, Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_page, 1)), true);
                BitmapCanvas scrollCanvas = new BitmapCanvas();
                BitmapCanvas scroll = loadImage(com.seldedor.sheed2.R.raw.img_scroll);
                scrollCanvas.create(512, 512);
                scrollCanvas.clear();
                scrollCanvas.drawBitmap(scroll.bitmap, 0, 0, 512, 512);
                scroll.recycle();
                scrollCanvas.setFont(40.0F, false, Paint.Align.CENTER);
                scrollCanvas.setColor(-16777216);
                wrapTextLines(scrollCanvas, Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_comment), 340, 256, 98, 48);
                addSpriteNode(0.75F, 0.75F, x1, 0.01F, 5.0F, flags, 0, Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(scrollCanvas.bitmap)), true);
                // The board node is created without a material because `drawTournamentBoard` is
                // given the node itself. Its result is assigned as the node's mesh only after the
                // node exists.
                Joint board = addSpriteNode(0.75F, 0.75F, -x1, 0.01F, 5.0F, flags, 0, null, true);
                tournamentBoard = board;
                board.mesh = drawTournamentBoard(null, board);
            }
        } else {
            addSpriteNode(GameRenderer.aspectRatio, 0.8F, 0.0F, 0.02F, 5.5F, flags, 0, Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_page, 1)), true);
            // The slot page uses the shop's card flags and the same first-column x as the offer
            // cards, for example -0.685 at `aspectRatio` 1.78.
            layoutSlotNodes(flags | 4, (-GameRenderer.aspectRatio + 0.37F) * 0.5F + 0.02F);
        }
    }

    /**
     * Builds a plain-text summary of the last game's result, the units and spells used, coins and
     * kills, and passes it to `shareText`.
     */
    public static void shareReport() {
        StringBuilder builder = new StringBuilder();
        int mode = Battle.gameMode;
        boolean first = true;
        boolean freezeFirst = false;
        int inLeague;
        // Game mode 3 produces the league report; every other mode produces the tournament report.
        if (mode == 3) {
            inLeague = 1;
        } else {
            inLeague = 0;
        }
        StringBuilder summary = new StringBuilder();
        Context context = Engine.activity;
        if (inLeague != 0) {
            summary.append(context.getString(com.seldedor.sheed2.R.string.in_league));
            summary.append(" ");
            summary.append(Session.league.name);
            summary.append(" ");
            summary.append(Engine.activity.getString(com.seldedor.sheed2.R.string.defeated));
            summary.append(" ");
            int points = Battle.profile.leaguePoints;
            // The league figure is the stored league points plus the bonus points, not the stored
            // value alone.
            summary.append(String.valueOf(Battle.getBonusPoints(true) + points));
        } else {
            summary.append(context.getString(com.seldedor.sheed2.R.string.tournament_report_1));
            summary.append(" ");
            summary.append(Battle.formatTime((long) (GameData.elapsedTime * 1000.0F), true, true));
            summary.append(" ");
            summary.append(Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_report_2));
            summary.append(" ");
            summary.append(Battle.profile.tournamentScore);
        }
        String report = summary.append(" ").append(Engine.activity.getString(com.seldedor.sheed2.R.string.achieved)).toString()
                + "\n" + Engine.activity.getString(com.seldedor.sheed2.R.string.from) + " ";
        if (GameData.spearmenUsed > 0) {
            // Spearmen are always the first possible entry, so they pass true directly. Each later
            // entry passes `first` and clears it once appended.
            report = report + formatUnitUsage(GameData.spearmenUsed, Battle.profile.getSlotValue(Unit.getAnimKey(4)), Engine.activity.getString(com.seldedor.sheed2.R.string.spearman), true);
            first = false;
        }
        if (GameData.archersUsed > 0) {
            report = report + formatUnitUsage(GameData.archersUsed, Battle.profile.getSlotValue(Unit.getAnimKey(5)), Engine.activity.getString(com.seldedor.sheed2.R.string.archer), first);
            first = false;
        }
        if (GameData.axemenUsed > 0) {
            report = report + formatUnitUsage(GameData.axemenUsed, Battle.profile.getSlotValue(Unit.getAnimKey(6)), Engine.activity.getString(com.seldedor.sheed2.R.string.axeman), first);
            first = false;
        }
        if (GameData.healersUsed > 0) {
            report = report + formatUnitUsage(GameData.healersUsed, Battle.profile.getSlotValue(Unit.getAnimKey(7)), Engine.activity.getString(com.seldedor.sheed2.R.string.healer), first);
            first = false;
        }
        if (GameData.wizardsUsed > 0) {
            report = report + formatUnitUsage(GameData.wizardsUsed, Battle.profile.getSlotValue(Unit.getAnimKey(8)), Engine.activity.getString(com.seldedor.sheed2.R.string.wizard), first);
            first = false;
        }
        if (GameData.thunderSpellsUsed > 0) {
            report = report + formatUnitUsage(GameData.thunderSpellsUsed, Battle.profile.getSlotValue(Unit.getAnimKey(13)), Engine.activity.getString(com.seldedor.sheed2.R.string.thunder_spell), first);
            first = false;
        }
        // Freeze is first only when nothing before it was used. If speed was used, `first` is not
        // cleared after it, so `freezeFirst` keeps its false start value instead.
        if (GameData.speedSpellsUsed > 0) {
            report = report + formatUnitUsage(GameData.speedSpellsUsed, Battle.profile.getSlotValue(Unit.getAnimKey(15)), Engine.activity.getString(com.seldedor.sheed2.R.string.speed_spell), first);
        } else {
            freezeFirst = first;
        }
        String usage = (GameData.freezeSpellsUsed > 0
                ? report + formatUnitUsage(GameData.freezeSpellsUsed, Battle.profile.getSlotValue(Unit.getAnimKey(14)), Engine.activity.getString(com.seldedor.sheed2.R.string.freeze_spell), freezeFirst) : report)
                + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.used) + "\n";
        // Coins spent appear only when positive, while kills and coins earned are always included.
        if (GameData.coinsSpent > 0) {
            usage = usage + GameData.coinsSpent + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.coins_spent_report) + " ";
        }
        Context killsContext;
        int killsId;
        // Kills are labelled as enemies in the league and as beasts otherwise.
        if (inLeague != 0) {
            killsContext = Engine.activity;
            killsId = com.seldedor.sheed2.R.string.killed_enemies_report;
        } else {
            killsContext = Engine.activity;
            killsId = com.seldedor.sheed2.R.string.killed_beasts_report;
        }
        String killsLabel = killsContext.getString(killsId);
        String text = builder.append(usage + GameData.killCount + " " + killsLabel + " " + GameData.coinsEarned + " "
                + Engine.activity.getString(com.seldedor.sheed2.R.string.coins_earned_report)).append("\n\n")
                .append(Engine.activity.getString(com.seldedor.sheed2.R.string.download_from)).append("\n").toString();
        SaveProfile profile = Battle.profile;
        shareText(text + "http://myket.ir/app/com.seldedor.sheed2");
    }

    /**
     * `amount` is shown with thousands grouping next to a currency icon on the given background,
     * which is scaled to 256x64.
     */
    public static RenderBatch buildCountBadge(RenderBatch material, BitmapCanvas background, int amount, int currency) {
        BitmapCanvas badge = new BitmapCanvas();
        String text = format.format(amount);
        // With no material, a new 256x64 canvas and a new material are made. Otherwise the
        // existing channel 0 bitmap is redrawn in place, updated, and the same material is
        // returned.
        if (material == null) {
            badge.create(256, 64);
        } else {
            badge.setBitmap(material.getChannel(0).getBitmap());
        }
        badge.clear();
        badge.drawBitmap(background.bitmap, 0, 0, 256, 64);
        BitmapCanvas icon;
        Bitmap bitmap;
        // Currency 1 uses the coin icon, 2 the gem texture, and any other value the token icon.
        if (currency != 1) {
            if (currency == 2) {
                badge.setColorOrange();
                bitmap = gemTexture.getBitmap();
            } else {
                badge.setColorRed();
                icon = ScreenDrawer.tokenIcon;
                bitmap = icon.bitmap;
            }
        } else {
            BitmapCanvas.paint.setColor(-16724992);
            icon = coinIcon;
            bitmap = icon.bitmap;
        }
        // The text is fitted to at most 210 px of the 256 px badge before anything is measured or
        // drawn.
        fitText(badge, text, 70, 4, Paint.Align.CENTER, 210.0F);
        // The icon's x is computed after `fitText`, so `measureText` sees the fitted size. With
        // the text centred at 145, a 100 px wide text spans 95..195 and the 44 px icon sits at
        // 46..90, leaving 5 px between them.
        badge.drawBitmap(bitmap, 96 - (int) (badge.measureText(text) * 0.5F), 10, 44, 44);
        badge.drawText(text, 145.0F, 50.0F);
        if (material == null) {
            return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(badge.bitmap));
        }
        material.getChannel(0).update();
        return material;
    }
}
