package com.seldedor.game;

import android.graphics.Paint;

import com.seldedor.sheed2.R;

import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Lookup;
import app.graphics.RenderBatch;
import app.graphics.Texture;
import app.graphics.TextureManager;

import app.texture.Battle;
import app.texture.LabelInfo;
import app.texture.LevelStats;
import texture.SurfaceCanvas;
import texture.Unit;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Static drawing helpers for game screens. Every layout constant is written for the full-size
 * layout and divided by Battle.speedMultiplier with integer division. With a multiplier of 2, 70
 * becomes 35 and 98 becomes 49; odd values truncate, so 6 / 4 is 1.
 */
public final class ScreenDrawer {
    public static SurfaceCanvas canvas;
    public static DrawBatch animator;

    public static RenderBatch backdrop;
    public static RenderBatch coinBarSprite;
    public static RenderBatch alertSprite;
    public static RenderBatch energyScene;

    public static RenderBatch activeLane;

    public static RenderBatch arrowIcon;

    public static RenderBatch hudFrame;

    public static RenderBatch levelPanel;


    public static Texture cameraView;
    public static Texture attackIcon;

    public static SurfaceCanvas canvasSlot;
    public static SurfaceCanvas canvasCard;
    public static SurfaceCanvas canvasBottom;
    public static SurfaceCanvas barSheet;
    public static SurfaceCanvas canvasBar;
    public static SurfaceCanvas barLayer;
    public static SurfaceCanvas backgroundTexture;
    public static SurfaceCanvas badgeSheet;
    public static SurfaceCanvas attackAbilityIcon;

    public static SurfaceCanvas bannerCanvas;

    public static float textSize;
    public static int heroClass;
    public static int index;
    public static int currentLevel;
    /**
     * Groups digits in threes, so 10000 prints as "10,000" with the locale's separator.
     * DecimalFormat is not synchronized, so this shared instance assumes all drawing happens on
     * one thread.
     */
    public static DecimalFormat formatter = new DecimalFormat("#,###,###");

    /**
     * Draws the stat comparison for upgrading heroClass from currentLevel to currentLevel + 1.
     * Each bar is scaled against the stats at the level returned by Unit.getRange, so a full bar
     * means that level's value.
     */
    public static void drawUpgradePanel() {
        int n = 70 / Battle.speedMultiplier;
        int n2 = 300 / Battle.speedMultiplier;
        int n3 = 98 / Battle.speedMultiplier;
        int n4 = 36 / Battle.speedMultiplier;
        int n5 = 920 / Battle.speedMultiplier;
        int n6 = 510 / Battle.speedMultiplier;
        // Three stat sets are loaded: current level, next level, and the reference level that
        // every bar fraction is divided by.
        LevelStats levelStats = new LevelStats();
        LevelStats levelStats2 = new LevelStats();
        LevelStats levelStats3 = new LevelStats();
        levelStats.level = currentLevel;
        levelStats.load(heroClass);
        levelStats2.level = currentLevel + 1;
        levelStats2.load(heroClass);
        levelStats3.level = Unit.getRange(heroClass);
        levelStats3.load(heroClass);
        canvas.setColor(-16777216);
        canvas.setTextStyle(n, false, Paint.Align.RIGHT);
        // The branches test heroClass directly, while the label switches below test
        // Lookup.categoryOf(heroClass). Keep the two in step when adding classes.
        if (heroClass == 17) {
            ScreenDrawer.drawProgressBar(n2 - n4, levelStats.rate / levelStats3.rate, levelStats2.rate / levelStats3.rate);
        } else if (heroClass == 15) {
            // For class 15, scores are measured above 1.0, so 1.0 gives an empty bar. With a score
            // of 1.5 and a reference of 3.0 the fraction is 0.5 / 2.0 = 0.25.
            ScreenDrawer.drawProgressBar(n2 - n4, (levelStats.score - 1.0f) / (levelStats3.score - 1.0f), (levelStats2.score - 1.0f) / (levelStats3.score - 1.0f));
        } else {
            ScreenDrawer.drawProgressBar(n2 - n4, levelStats.score / levelStats3.score, levelStats2.score / levelStats3.score);
        }
        switch (Lookup.categoryOf(heroClass)) {
            case 6: {
                canvas.drawText(Engine.activity.getString(R.string.heal_power), (float) n5, (float) n2);
                break;
            }
            case 14: {
                canvas.drawText(Engine.activity.getString(R.string.speed_increase), (float) n5, (float) n2);
                break;
            }
            case 13: {
                canvas.drawText(Engine.activity.getString(R.string.speed_decrease), (float) n5, (float) n2);
                break;
            }
            case 15: {
                canvas.drawText(Engine.activity.getString(R.string.attack_ability), (float) n5, (float) n2);
                break;
            }
            case 16: {
                canvas.drawText(Engine.activity.getString(R.string.agility_ability), (float) n5, (float) n2);
                break;
            }
            default: {
                canvas.drawText(Engine.activity.getString(R.string.attack), (float) n5, (float) n2);
            }
        }
        canvas.setTextStyle(n, false, Paint.Align.CENTER);
        // Value text shows "current+gain" for the next level, centred at column n6 and 6 units
        // below the label baseline.
        switch (Lookup.categoryOf(heroClass)) {
            case 13: {
                canvas.drawText(new StringBuilder().append("%(").append(String.valueOf((int) (100.0f * levelStats.score))).append("+").append(String.valueOf((int) ((levelStats2.score - levelStats.score) * 101.0f))).append(")").toString(), n6, 6 / Battle.speedMultiplier + n2);
                break;
            }
            case 14: {
                // Category 14 shows a percentage above 1.0. A score of 1.25 prints as 25.
                canvas.drawText(new StringBuilder().append("%(").append(String.valueOf((int) (100.0f * (levelStats.score - 1.0f)))).append("+").append(String.valueOf((int) ((levelStats2.score - levelStats.score) * 101.0f))).append(")").toString(), n6, 6 / Battle.speedMultiplier + n2);
                break;
            }
            case 15: {
                canvas.drawText(new StringBuilder().append(String.valueOf((int) levelStats.score)).append("+").append(String.valueOf((int) (levelStats2.score - levelStats.score))).toString(), n6, 6 / Battle.speedMultiplier + n2);
                break;
            }
            case 16: {
                // Category 16 reports rate rather than score.
                canvas.drawText(new StringBuilder().append(String.valueOf((int) levelStats.rate)).append("+").append(String.valueOf((int) (levelStats2.rate - levelStats.rate))).toString(), n6, 6 / Battle.speedMultiplier + n2);
                break;
            }
            default: {
                canvas.drawText(new StringBuilder().append(String.valueOf((int) levelStats.score)).append("+").append(String.valueOf((int) (levelStats2.score - levelStats.score))).toString(), n6, 6 / Battle.speedMultiplier + n2);
                break;
            }
        }
        // The hitpoints row is drawn only for classes other than 13 to 17, so those classes leave
        // the n2 + n3 row empty.
        if (heroClass != 16 && heroClass != 17 && heroClass != 13 && heroClass != 14 && heroClass != 15) {
            canvas.setTextStyle(n, false, Paint.Align.RIGHT);
            ScreenDrawer.drawProgressBar(n2 + n3 - n4, levelStats.duration / levelStats3.duration, levelStats2.duration / levelStats3.duration);
            canvas.drawText(Engine.activity.getString(R.string.hitpoints), (float) n5, (float) (n2 + n3));
            canvas.setTextStyle(n, false, Paint.Align.CENTER);
            canvas.drawText(new StringBuilder().append(String.valueOf((int) levelStats.duration)).append("+").append(String.valueOf((int) (levelStats2.duration - levelStats.duration))).toString(), n6, 6 / Battle.speedMultiplier + n2 + n3);
        }
        canvas.setTextStyle(n, false, Paint.Align.RIGHT);
        canvas.drawText(new StringBuilder().append(Engine.activity.getString(R.string.upgrade_time)).append(":").toString(), (float) n5, (float) (n2 + 3 * n3));
        canvas.setTextStyle(n, false, Paint.Align.CENTER);
        // upgrade durations in milliseconds
        long l = 0L;
        // The duration depends on the level being reached (currentLevel + 1). In the main schedule
        // 900000 ms is 15 minutes, rising to 345600000 ms (4 days) for level 15 and beyond.
        // Categories not listed get 0.
        switch (Lookup.categoryOf(heroClass)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
            case 16: {
                switch (currentLevel + 1) {
                    case 2: {
                        l = 900000L;
                        break;
                    }
                    case 3: {
                        l = 1800000L;
                        break;
                    }
                    case 4: {
                        l = 3600000L;
                        break;
                    }
                    case 5: {
                        l = 7200000L;
                        break;
                    }
                    case 6: {
                        l = 10800000L;
                        break;
                    }
                    case 7: {
                        l = 14400000L;
                        break;
                    }
                    case 8: {
                        l = 21600000L;
                        break;
                    }
                    case 9: {
                        l = 32400000L;
                        break;
                    }
                    case 10: {
                        l = 43200000L;
                        break;
                    }
                    case 11: {
                        l = 64800000L;
                        break;
                    }
                    case 12: {
                        l = 86400000L;
                        break;
                    }
                    case 13: {
                        l = 172800000L;
                        break;
                    }
                    case 14: {
                        l = 259200000L;
                        break;
                    }
                    default: {
                        l = 345600000L;
                        break;
                    }
                }
                break;
            }
            case 15: {
                // Category 15 has a shorter schedule. It runs from 10 minutes (600000 ms) up to
                // one day (86400000 ms), which applies from level 14 on.
                switch (currentLevel + 1) {
                    case 2: {
                        l = 600000L;
                        break;
                    }
                    case 3: {
                        l = 900000L;
                        break;
                    }
                    case 4: {
                        l = 1800000L;
                        break;
                    }
                    case 5: {
                        l = 3600000L;
                        break;
                    }
                    case 6: {
                        l = 7200000L;
                        break;
                    }
                    case 7: {
                        l = 10800000L;
                        break;
                    }
                    case 8: {
                        l = 14400000L;
                        break;
                    }
                    case 9: {
                        l = 18000000L;
                        break;
                    }
                    case 10: {
                        l = 21600000L;
                        break;
                    }
                    case 11: {
                        l = 32400000L;
                        break;
                    }
                    case 12: {
                        l = 43200000L;
                        break;
                    }
                    case 13: {
                        l = 64800000L;
                        break;
                    }
                    default: {
                        l = 86400000L;
                        break;
                    }
                }
                break;
            }
            default: {
                l = 0L;
            }
        }
        canvas.drawText(Battle.formatDuration(l, false, false), (float) n6, (float) (n2 + 3 * n3));
        String string2 = String.valueOf(Unit.getPrice(heroClass, currentLevel + 1));
        canvas.setTextStyle(n, false, Paint.Align.RIGHT);
        canvas.drawText(new StringBuilder().append(Engine.activity.getString(R.string.upgrade_price)).append(":").toString(), (float) n5, (float) (n2 + 4 * n3));
        // The text size must be set before measureText below, because the icon's offset depends on
        // the width at this size.
        canvas.setTextStyle(86 / Battle.speedMultiplier, false, Paint.Align.CENTER);
        canvas.setColorGreen();
        // The icon sits to the left of the centred price. Its x is the centre minus half the text
        // width minus 50 units.
        canvas.drawBitmap(backgroundTexture.bitmap, n6 - (int) (0.5f * canvas.measureText(string2)) - 50 / Battle.speedMultiplier, n2 + 4 * n3 - 50 / Battle.speedMultiplier, 60 / Battle.speedMultiplier, 60 / Battle.speedMultiplier);
        canvas.drawText(string2, n6 + 20 / Battle.speedMultiplier, (float) (n2 + 4 * n3));
    }

    public static void drawRatingPrompt() {
        // This bitmap is loaded on every call and recycled at the end, so it must not be kept or
        // used after this method returns.
        SurfaceCanvas surfaceCanvas = ScreenDrawer.loadScaledBitmap(R.raw.img_5stars);
        canvas.setTextStyle(100 / Battle.speedMultiplier, false, Paint.Align.CENTER);
        canvas.setColor(-16777216);
        // Bit 0x10 of sessionLevel selects the alternate rating text.
        if ((ServerProtocol.sessionLevel & 0x10) > 0) {
            wrapTextLines(canvas, Engine.activity.getString(R.string.get_rating_comment5star), 800 / Battle.speedMultiplier, 512 / Battle.speedMultiplier, 480 / Battle.speedMultiplier, 110 / Battle.speedMultiplier);
        } else {
            wrapTextLines(canvas, Engine.activity.getString(R.string.get_rating_comment), 800 / Battle.speedMultiplier, 512 / Battle.speedMultiplier, 480 / Battle.speedMultiplier, 110 / Battle.speedMultiplier);
        }
        canvas.drawBitmap(surfaceCanvas.bitmap, 262 / Battle.speedMultiplier, 230 / Battle.speedMultiplier, 500 / Battle.speedMultiplier, 100 / Battle.speedMultiplier);
        surfaceCanvas.recycle();
    }

    /**
     * Font size and line height shrink as the pending message grows. Under 160 chars uses 68 /
     * 100, under 240 uses 60 / 90, and anything longer uses 52 / 80.
     */
    public static void drawMessage() {
        int n;
        // pendingData.value is cast to String, so it must hold a non-null String when this screen
        // is drawn.
        if (((String)ServerProtocol.pendingData.value).length() < 160) {
            canvas.setTextStyle(68 / Battle.speedMultiplier, false, Paint.Align.CENTER);
            n = 100;
        } else if (((String)ServerProtocol.pendingData.value).length() < 240) {
            canvas.setTextStyle(60 / Battle.speedMultiplier, false, Paint.Align.CENTER);
            n = 90;
        } else {
            canvas.setTextStyle(52 / Battle.speedMultiplier, false, Paint.Align.CENTER);
            n = 80;
        }
        // The line height is scaled after the size tier is chosen, so the tier constants stay in
        // full-size units.
        n /= Battle.speedMultiplier;
        canvas.setColor(-16777216);
        wrapTextLines(canvas, (String)ServerProtocol.pendingData.value, 880 / Battle.speedMultiplier, 512 / Battle.speedMultiplier, 280 / Battle.speedMultiplier, n);
    }

    /**
     * Draws a track of 500 units, then the next-level fraction, then the current fraction on top.
     * That order keeps the current value visible over the preview. At full size a fraction of 0.3
     * gives a width of 150. Fractions above 1 draw past the track.
     */
    public static void drawProgressBar(int yOff, float frac1, float frac2) {
        int n = 420 / Battle.speedMultiplier;
        int n2 = 500 / Battle.speedMultiplier;
        int n3 = 50 / Battle.speedMultiplier;
        canvas.drawBitmapTinted(barSheet.bitmap, n, yOff, n2, n3, -8355712);
        if (frac2 > 0.0f) {
            canvas.drawBitmapTinted(barSheet.bitmap, n, yOff, (int)((float)n2 * frac2), n3, -16719872);
        }
        canvas.drawBitmapTinted(Battle.uiTexture.getBitmap(), n, yOff, (int)((float)n2 * frac1), n3, -16711936);
    }

    /**
     * Renders up to 10 entries, starting at index n, into a square of 1024 units. If renderBatch
     * is given, its channel-0 bitmap is redrawn and re-uploaded and the same batch is returned.
     * Otherwise a new material is created. When n is at or past the list end, nothing is drawn but
     * the surface is still cleared.
     */
    public static RenderBatch drawRankingList(RenderBatch renderBatch, ArrayList<LabelInfo> arrayList, int n) {
        float f = 94 / Battle.speedMultiplier;
        float f2 = 94 / Battle.speedMultiplier;
        SurfaceCanvas surfaceCanvas = new SurfaceCanvas();
        // The slot background is loaded once and cached in a static field for later calls.
        if (canvasSlot == null) {
            canvasSlot = ScreenDrawer.loadScaledBitmap(R.raw.img_lbi_bg);
        }
        if (renderBatch == null) {
            int n2 = 1024 / Battle.speedMultiplier;
            surfaceCanvas.create(n2, n2);
        } else {
            surfaceCanvas.setBitmap(renderBatch.getChannel(0).getBitmap());
        }
        surfaceCanvas.clear();
        // At most 10 rows fit. Baselines start at 94 and step by 94, so the tenth sits at 940,
        // inside 1024.
        int n3 = arrayList.size() - n;
        if (n3 >= 10) {
            n3 = 10;
        }
        for (int i = 0; i < n3; ++i) {
            LabelInfo labelInfo;
            surfaceCanvas.setColor(-16777216);
            labelInfo = arrayList.get(n + i);
            // The entry matching the player's tierId is tinted first and wins over rank-based
            // tints. Otherwise rank 1, ranks 2 to 5 and ranks 6 to 10 each get their own tint, and
            // rank 11 and beyond are drawn untinted.
            if (labelInfo.column == Battle.profile.tierId) {
                surfaceCanvas.drawBitmapTinted(canvasSlot.bitmap, 2 / Battle.speedMultiplier, (int)f - 62 / Battle.speedMultiplier, 1020 / Battle.speedMultiplier, 86 / Battle.speedMultiplier, -15925504);
            } else if (labelInfo.row == 1) {
                surfaceCanvas.drawBitmapTinted(canvasSlot.bitmap, 2 / Battle.speedMultiplier, (int)f - 62 / Battle.speedMultiplier, 1020 / Battle.speedMultiplier, 86 / Battle.speedMultiplier, -6897);
            } else if (labelInfo.row < 6) {
                surfaceCanvas.drawBitmapTinted(canvasSlot.bitmap, 2 / Battle.speedMultiplier, (int)f - 62 / Battle.speedMultiplier, 1020 / Battle.speedMultiplier, 86 / Battle.speedMultiplier, -4144897);
            } else if (labelInfo.row >= 11) {
                surfaceCanvas.drawBitmap(canvasSlot.bitmap, 2 / Battle.speedMultiplier, (int)f - 62 / Battle.speedMultiplier, 1020 / Battle.speedMultiplier, 86 / Battle.speedMultiplier);
            } else {
                surfaceCanvas.drawBitmapTinted(canvasSlot.bitmap, 2 / Battle.speedMultiplier, (int)f - 62 / Battle.speedMultiplier, 1020 / Battle.speedMultiplier, 86 / Battle.speedMultiplier, -3309774);
            }
            // The rank number's font shrinks at 1000 and again at 10000 so longer numbers fit the
            // right-hand column.
            surfaceCanvas.setTextStyle(labelInfo.row < 1000 ? (float)(74 / Battle.speedMultiplier) : (labelInfo.row < 10000 ? (float)(70 / Battle.speedMultiplier) : (float)(66 / Battle.speedMultiplier)), false, Paint.Align.CENTER);
            surfaceCanvas.drawText(formatter.format(labelInfo.row), 940 / Battle.speedMultiplier, f);
            surfaceCanvas.drawBitmap(badgeSheet.bitmap, 784 / Battle.speedMultiplier, (int)f - 60 / Battle.speedMultiplier, 80 / Battle.speedMultiplier, 84 / Battle.speedMultiplier);
            // Values above 99 use a smaller font so three digits fit inside the badge.
            surfaceCanvas.setTextStyle((labelInfo.width > 99 ? 52 : 56) / Battle.speedMultiplier, false, Paint.Align.CENTER);
            surfaceCanvas.drawText(String.valueOf(labelInfo.width), 824 / Battle.speedMultiplier, f - 6 / Battle.speedMultiplier);
            ScreenDrawer.fitText(surfaceCanvas, labelInfo.text, 66 / Battle.speedMultiplier, 4 / Battle.speedMultiplier, Paint.Align.RIGHT, 500 / Battle.speedMultiplier);
            surfaceCanvas.drawText(labelInfo.text, 770 / Battle.speedMultiplier, f - 6 / Battle.speedMultiplier);
            surfaceCanvas.drawBitmap(attackIcon.getBitmap(), 10 / Battle.speedMultiplier, (int)f - 60 / Battle.speedMultiplier, 76 / Battle.speedMultiplier, 80 / Battle.speedMultiplier);
            surfaceCanvas.setTextStyle(labelInfo.height < 10000 ? (float)(76 / Battle.speedMultiplier) : (float)(70 / Battle.speedMultiplier), false, Paint.Align.LEFT);
            surfaceCanvas.setColor(-10338021);
            surfaceCanvas.drawText(formatter.format(labelInfo.height), 90 / Battle.speedMultiplier, f);
            f += f2;
        }
        if (renderBatch == null) {
            RenderBatch renderBatch2 = Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(surfaceCanvas.bitmap));
            return renderBatch2;
        }
        renderBatch.getChannel(0).reuploadSingle();
        return renderBatch;
    }

    /**
     * Draws eight prize rows. The gem value for each rank is sessionState times 100, 75, 50, 30,
     * 20, 10, 6 or 3. Coins use the same multipliers on sessionState * 20. With sessionState 5,
     * the champion row shows 500 gems and 10,000 coins.
     */
    public static void drawRewardTable() {
        int n = 180 / Battle.speedMultiplier;
        int n2 = 78 / Battle.speedMultiplier;
        int n3 = 270 / Battle.speedMultiplier;
        int n4 = 940 / Battle.speedMultiplier;
        int n5 = 480 / Battle.speedMultiplier;
        int n6 = 160 / Battle.speedMultiplier;
        int n7 = 54 / Battle.speedMultiplier;
        canvas.setColor(-16777216);
        canvas.setTextStyle(78 / Battle.speedMultiplier, false, Paint.Align.RIGHT);
        canvas.drawText(Engine.activity.getString(R.string.ranking), n4, n);
        canvas.drawText(Engine.activity.getString(R.string.gem), 560 / Battle.speedMultiplier, n);
        canvas.drawText(Engine.activity.getString(R.string.coin), 240 / Battle.speedMultiplier, n);
        // The first rank row is 90 units below the header. Later rows are 78 apart, so the eighth
        // lands at 270 + 7 * 78 = 816.
        n += 90 / Battle.speedMultiplier;
        canvas.setTextStyle(64 / Battle.speedMultiplier, false, Paint.Align.RIGHT);
        canvas.drawText(Engine.activity.getString(R.string.champion), n4, n);
        canvas.drawText(Engine.activity.getString(R.string.ranking_2), n4, (float)(n += n2));
        canvas.drawText(Engine.activity.getString(R.string.ranking_3), n4, (float)(n += n2));
        canvas.drawText(Engine.activity.getString(R.string.ranking_4), n4, (float)(n += n2));
        canvas.drawText(Engine.activity.getString(R.string.ranking_5), n4, (float)(n += n2));
        canvas.drawText(Engine.activity.getString(R.string.ranking_6), n4, (float)(n += n2));
        canvas.drawText(Engine.activity.getString(R.string.ranking_7), n4, (float)(n += n2));
        canvas.drawText(Engine.activity.getString(R.string.ranking_8), n4, (float)(n + n2));
        // Resetting to n3 (180 + 90 = 270) lines the value rows up with the rank labels drawn
        // above.
        n = n3;
        canvas.setTextStyle(64 / Battle.speedMultiplier, true, Paint.Align.LEFT);
        canvas.setColorGreen();
        canvas.drawText(formatter.format(ServerProtocol.sessionState * 100), n5, n);
        // Each icon is drawn n7 units to the left of its left-aligned value and 44 units above the
        // baseline.
        canvas.drawBitmap(backgroundTexture.bitmap, (int)n5 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(ServerProtocol.sessionState * 75), n5, n);
        canvas.drawBitmap(backgroundTexture.bitmap, (int)n5 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(ServerProtocol.sessionState * 50), n5, n);
        canvas.drawBitmap(backgroundTexture.bitmap, (int)n5 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(ServerProtocol.sessionState * 30), n5, n);
        canvas.drawBitmap(backgroundTexture.bitmap, (int)n5 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(ServerProtocol.sessionState * 20), n5, n);
        canvas.drawBitmap(backgroundTexture.bitmap, (int)n5 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(ServerProtocol.sessionState * 10), n5, n);
        canvas.drawBitmap(backgroundTexture.bitmap, (int)n5 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(ServerProtocol.sessionState * 6), n5, n);
        canvas.drawBitmap(backgroundTexture.bitmap, (int)n5 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(ServerProtocol.sessionState * 3), n5, n);
        canvas.drawBitmap(backgroundTexture.bitmap, (int)n5 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        // Coin amounts reuse the gem multipliers on a base 20 times larger.
        int n8 = ServerProtocol.sessionState * 20;
        n = n3;
        canvas.setTextStyle(64 / Battle.speedMultiplier, true, Paint.Align.LEFT);
        canvas.setColorOrange();
        canvas.drawText(formatter.format(n8 * 100), n6, n);
        canvas.drawBitmap(cameraView.getBitmap(), (int)n6 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(n8 * 75), n6, n);
        canvas.drawBitmap(cameraView.getBitmap(), (int)n6 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(n8 * 50), n6, n);
        canvas.drawBitmap(cameraView.getBitmap(), (int)n6 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(n8 * 30), n6, n);
        canvas.drawBitmap(cameraView.getBitmap(), (int)n6 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(n8 * 20), n6, n);
        canvas.drawBitmap(cameraView.getBitmap(), (int)n6 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(n8 * 10), n6, n);
        canvas.drawBitmap(cameraView.getBitmap(), (int)n6 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(n8 * 6), n6, n);
        canvas.drawBitmap(cameraView.getBitmap(), (int)n6 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
        n += n2;
        canvas.drawText(formatter.format(n8 * 3), n6, n);
        canvas.drawBitmap(cameraView.getBitmap(), (int)n6 - n7, (int)n - 44 / Battle.speedMultiplier, n7, n7);
    }
}
