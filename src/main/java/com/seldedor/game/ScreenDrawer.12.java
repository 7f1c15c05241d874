package com.seldedor.game;
import android.graphics.Color;
import android.graphics.Paint;

import app.graphics.DrawBatch;
import app.graphics.Joint;
import app.graphics.Lookup;
import app.graphics.RenderBatch;
import app.graphics.TextureManager;
import app.graphics.Engine;

import app.texture.BitmapCanvas;
import app.texture.GameState;
import app.texture.Unit;

import com.seldedor.sheed2.R;

/**
 * Holds shared HUD state and screen-building helpers. Every member is static, so all callers see
 * one copy.
 */
public final class ScreenDrawer {

    public static RenderBatch backgroundTexture;

    public static BitmapCanvas canvasBottom;
    public static BitmapCanvas barSheet;

    public static BitmapCanvas archerIcon;
    public static int archerIconLevel;

    public static RenderBatch arrowTex;

    public static float textSize;

    public static Joint buttonPressed;

    public static DrawBatch animator;

    public static String pendingMessage;
    public static int dialogCode;

    public static int currentMode;
    public static int goldCount;
    public static int baseExperience;
    public static int heroClass;
    public static int count;
    public static int beltLevel;

    /**
     * Only a positive label is supplied, and the fourth argument is null. The texts are read from
     * resources on each call, so they follow the current locale.
     */
    public static void showNotEnoughGems() {
        String title = Engine.activity.getString(R.string.not_enough_gems);
        String message = Engine.activity.getString(R.string.msg_not_enough_gems);
        String positive = Engine.activity.getString(R.string.ask_goto_store);
        drawDialog(title, message, positive, null, 527, 501);
    }

    public static void drawEquipment() {
        // Each case lays out rows of 0.19 x 0.19 buttons. A row starts at x = -0.05 and x moves
        // 0.2 only after a button is added, so the buttons shown pack to the left with no gaps. An
        // index with no matching case adds no buttons.
        switch (Lookup.index(heroClass)) {
            case 1:
                float y0 = 0.24F;

                // A row is drawn only below level 5, and it shows up to three upcoming items.
                // Level 0 or 1 gives 02, 03, 04; level 2 gives 03, 04, 05; level 3 gives 04, 05;
                // level 4 gives 05 alone.
                if (GameState.profile.swordLevel < 5) {
                    float x = -0.05F;
                    if (GameState.profile.swordLevel < 2) {
                        // The last digit of each button id matches the item number passed to
                        // makeStatCard, e.g. 1202 with 2. Every case reuses the ids 120x, 121x and
                        // 122x.
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1202, makeStatCard(R.raw.img_hero_sword02, 3, 2, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.swordLevel < 3) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1203, makeStatCard(R.raw.img_hero_sword03, 3, 3, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.swordLevel < 4) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1204, makeStatCard(R.raw.img_hero_sword04, 3, 4, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.swordLevel > 1) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1205, makeStatCard(R.raw.img_hero_sword05, 3, 5, false), true);
                    }
                    // y0 drops 0.22 only when the row above was drawn, so a maxed item leaves no
                    // empty row. With the sword at 5, the armor row takes the top position at
                    // 0.24.
                    y0 = y0 - 0.22F;
                }

                if (GameState.profile.armorLevel < 5) {
                    float x = -0.05F;
                    if (GameState.profile.armorLevel < 2) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1212, makeStatCard(R.raw.img_hero_armor02, 2, 2, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.armorLevel < 3) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1213, makeStatCard(R.raw.img_hero_armor03, 2, 3, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.armorLevel < 4) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1214, makeStatCard(R.raw.img_hero_armor04, 2, 4, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.armorLevel > 1) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1215, makeStatCard(R.raw.img_hero_armor05, 2, 5, false), true);
                    }
                    y0 = y0 - 0.22F;
                }

                // Belt items start at 01, so the window is shifted. Level 0 gives 01, 02, 03;
                // level 1 gives 02, 03, 04; level 2 gives 03, 04, 05; level 3 gives 04, 05; level
                // 4 gives 05. This is the last row, so y0 is not lowered.
                if (GameState.profile.beltLevel < 5) {
                    float x = -0.05F;
                    if (GameState.profile.beltLevel < 1) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1221, makeStatCard(R.raw.img_hero_belt01, 4, 1, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.beltLevel < 2) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1222, makeStatCard(R.raw.img_hero_belt02, 4, 2, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.beltLevel < 3) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1223, makeStatCard(R.raw.img_hero_belt03, 4, 3, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.beltLevel > 0 && GameState.profile.beltLevel < 4) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1224, makeStatCard(R.raw.img_hero_belt04, 4, 4, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.beltLevel > 1) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1225, makeStatCard(R.raw.img_hero_belt05, 4, 5, false), true);
                    }
                }
                break;
            case 2:
                float y1 = 0.24F;

                // The same rules as the hero sword and belt rows apply here, with item types 5 and
                // 6. There is no armor row, so the belt row moves up into the second position.
                if (GameState.profile.queenWeaponLevel < 5) {
                    float x = -0.05F;
                    if (GameState.profile.queenWeaponLevel < 2) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1202, makeStatCard(R.raw.img_queen_weapon02, 5, 2, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.queenWeaponLevel < 3) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1203, makeStatCard(R.raw.img_queen_weapon03, 5, 3, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.queenWeaponLevel < 4) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1204, makeStatCard(R.raw.img_queen_weapon04, 5, 4, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.queenWeaponLevel > 1) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1205, makeStatCard(R.raw.img_queen_weapon05, 5, 5, false), true);
                    }
                    y1 = y1 - 0.22F;
                }

                if (GameState.profile.queenBeltLevel < 5) {
                    float x = -0.05F;
                    if (GameState.profile.queenBeltLevel < 1) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1221, makeStatCard(R.raw.img_queen_belt01, 6, 1, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.queenBeltLevel < 2) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1222, makeStatCard(R.raw.img_queen_belt02, 6, 2, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.queenBeltLevel < 3) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1223, makeStatCard(R.raw.img_queen_belt03, 6, 3, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.queenBeltLevel > 0 && GameState.profile.queenBeltLevel < 4) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1224, makeStatCard(R.raw.img_queen_belt04, 6, 4, false), true);
                        x += 0.2F;
                    }
                    if (GameState.profile.queenBeltLevel > 1) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1225, makeStatCard(R.raw.img_queen_belt05, 6, 5, false), true);
                    }
                }
                break;
            case 3:
                // Unit classes read the tier once and use fixed row heights, so every row is
                // always drawn, even when it would be empty.
                int level = GameState.profile.tierOf(Unit.getAnimKey(4));

                {
                    float x = -0.05F;
                    // The spear row always shows 02, 03, 04, whatever the tier.
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1202, makeStatCard(R.raw.img_spearman_spear02, 8, 2, true), true);
                    x += 0.2F;
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1203, makeStatCard(R.raw.img_spearman_spear03, 8, 3, true), true);
                    x += 0.2F;
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1204, makeStatCard(R.raw.img_spearman_spear04, 8, 4, true), true);
                }

                {
                    float x = -0.05F;
                    // This row always shows three buttons. Below tier 7 it shows 01 to 03; from
                    // tier 7 on it shows 02 to 04.
                    if (level < 7) {
                        // 0.019999996F is the float result of 0.24F - 0.22F, so this row lines up
                        // with the hero's second row. The -0.2F used below is one more 0.22 step
                        // down.
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1211, makeStatCard(R.raw.img_spearman_armor01, 7, 1, true), true);
                        x += 0.2F;
                    }
                    addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1212, makeStatCard(R.raw.img_spearman_armor02, 7, 2, true), true);
                    x += 0.2F;
                    addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1213, makeStatCard(R.raw.img_spearman_armor03, 7, 3, true), true);
                    x += 0.2F;
                    if (level > 6) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1214, makeStatCard(R.raw.img_spearman_armor04, 7, 4, true), true);
                    }
                }

                {
                    float x = -0.05F;
                    // The same swap happens at tier 5: 01 to 03 below it, 02 to 04 from it on.
                    if (level < 5) {
                        addButtonNode(0.19F, 0.19F, x, -0.2F, 2, 8, 1221, makeStatCard(R.raw.img_spearman_belt01, 9, 1, true), true);
                        x += 0.2F;
                    }
                    addButtonNode(0.19F, 0.19F, x, -0.2F, 2, 8, 1222, makeStatCard(R.raw.img_spearman_belt02, 9, 2, true), true);
                    x += 0.2F;
                    addButtonNode(0.19F, 0.19F, x, -0.2F, 2, 8, 1223, makeStatCard(R.raw.img_spearman_belt03, 9, 3, true), true);
                    x += 0.2F;
                    if (level > 4) {
                        addButtonNode(0.19F, 0.19F, x, -0.2F, 2, 8, 1224, makeStatCard(R.raw.img_spearman_belt04, 9, 4, true), true);
                    }
                }
                break;
            case 4:
                int archerLevel = GameState.profile.tierOf(Unit.getAnimKey(5));

                {
                    float x = -0.05F;
                    // Below tier 8 the row shows 02 to 04; from tier 8 on it shows 03 to 05.
                    if (archerLevel < 8) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1202, makeStatCard(R.raw.img_archer_bow02, 10, 2, true), true);
                        x += 0.2F;
                    }
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1203, makeStatCard(R.raw.img_archer_bow03, 10, 3, true), true);
                    x += 0.2F;
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1204, makeStatCard(R.raw.img_archer_bow04, 10, 4, true), true);
                    x += 0.2F;
                    if (archerLevel > 7) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1205, makeStatCard(R.raw.img_archer_bow05, 10, 5, true), true);
                    }
                }

                {
                    float x = -0.05F;
                    // This is a three-item window that slides at tiers 5 and 9. Tiers 0 to 4 give
                    // 01, 02, 03; tiers 5 to 8 give 02, 03, 04; tier 9 and up gives 03, 04, 05.
                    if (archerLevel < 5) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1221, makeStatCard(R.raw.img_archer_belt01, 11, 1, true), true);
                        x += 0.2F;
                    }
                    if (archerLevel < 9) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1222, makeStatCard(R.raw.img_archer_belt02, 11, 2, true), true);
                        x += 0.2F;
                    }
                    addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1223, makeStatCard(R.raw.img_archer_belt03, 11, 3, true), true);
                    x += 0.2F;
                    if (archerLevel > 4) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1224, makeStatCard(R.raw.img_archer_belt04, 11, 4, true), true);
                        x += 0.2F;
                    }
                    if (archerLevel > 8) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1225, makeStatCard(R.raw.img_archer_belt05, 11, 5, true), true);
                    }
                }
                break;
            case 5:
                int axemanLevel = GameState.profile.tierOf(Unit.getAnimKey(6));

                {
                    float x = -0.05F;
                    // Same swap at tier 8 as the archer bow row.
                    if (axemanLevel < 8) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1202, makeStatCard(R.raw.img_axeman_axe02, 12, 2, true), true);
                        x += 0.2F;
                    }
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1203, makeStatCard(R.raw.img_axeman_axe03, 12, 3, true), true);
                    x += 0.2F;
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1204, makeStatCard(R.raw.img_axeman_axe04, 12, 4, true), true);
                    x += 0.2F;
                    if (axemanLevel > 7) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1205, makeStatCard(R.raw.img_axeman_axe05, 12, 5, true), true);
                    }
                }

                {
                    float x = -0.05F;
                    // Same tier 5 and 9 window as the archer belt, using armor ids 1211 to 1215.
                    if (axemanLevel < 5) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1211, makeStatCard(R.raw.img_axeman_armor01, 13, 1, true), true);
                        x += 0.2F;
                    }
                    if (axemanLevel < 9) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1212, makeStatCard(R.raw.img_axeman_armor02, 13, 2, true), true);
                        x += 0.2F;
                    }
                    addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1213, makeStatCard(R.raw.img_axeman_armor03, 13, 3, true), true);
                    x += 0.2F;
                    if (axemanLevel > 4) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1214, makeStatCard(R.raw.img_axeman_armor04, 13, 4, true), true);
                        x += 0.2F;
                    }
                    if (axemanLevel > 8) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1215, makeStatCard(R.raw.img_axeman_armor05, 13, 5, true), true);
                    }
                }

                {
                    float x = -0.05F;
                    // Same swap at tier 7 as the spearman armor row.
                    if (axemanLevel < 7) {
                        addButtonNode(0.19F, 0.19F, x, -0.2F, 2, 8, 1221, makeStatCard(R.raw.img_axeman_belt01, 14, 1, true), true);
                        x += 0.2F;
                    }
                    addButtonNode(0.19F, 0.19F, x, -0.2F, 2, 8, 1222, makeStatCard(R.raw.img_axeman_belt02, 14, 2, true), true);
                    x += 0.2F;
                    addButtonNode(0.19F, 0.19F, x, -0.2F, 2, 8, 1223, makeStatCard(R.raw.img_axeman_belt03, 14, 3, true), true);
                    x += 0.2F;
                    if (axemanLevel > 6) {
                        addButtonNode(0.19F, 0.19F, x, -0.2F, 2, 8, 1224, makeStatCard(R.raw.img_axeman_belt04, 14, 4, true), true);
                    }
                }
                break;
            case 6:
                int wizardLevel = GameState.profile.tierOf(Unit.getAnimKey(7));

                {
                    float x = -0.05F;

                    // This class has a single row at the top. It uses the same tier 5 and 9 window
                    // as the archer belt, with item type 16.
                    if (wizardLevel < 5) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1221, makeStatCard(R.raw.img_archer_belt01, 16, 1, true), true);
                        x += 0.2F;
                    }

                    if (wizardLevel < 9) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1222, makeStatCard(R.raw.img_archer_belt02, 16, 2, true), true);
                        x += 0.2F;
                    }
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1223, makeStatCard(R.raw.img_archer_belt03, 16, 3, true), true);
                    x += 0.2F;

                    if (wizardLevel > 4) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1224, makeStatCard(R.raw.img_archer_belt04, 16, 4, true), true);
                        x += 0.2F;
                    }

                    if (wizardLevel > 8) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1225, makeStatCard(R.raw.img_archer_belt05, 16, 5, true), true);
                    }
                }
                break;
            case 7:
                int wizObjLevel = GameState.profile.tierOf(Unit.getAnimKey(8));

                {
                    float x = -0.05F;

                    // The stick row swaps at tier 8 like the archer bow, and the belt row below
                    // slides at tiers 5 and 9.
                    if (wizObjLevel < 8) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1202, makeStatCard(R.raw.img_wizard_stick02, 18, 2, true), true);
                        x += 0.2F;
                    }

                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1203, makeStatCard(R.raw.img_wizard_stick03, 18, 3, true), true);
                    x += 0.2F;

                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1204, makeStatCard(R.raw.img_wizard_stick04, 18, 4, true), true);
                    x += 0.2F;

                    if (wizObjLevel > 7) {
                        addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1205, makeStatCard(R.raw.img_wizard_stick05, 18, 5, true), true);
                    }
                }

                {
                    float x = -0.05F;
                    if (wizObjLevel < 5) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1221, makeStatCard(R.raw.img_wiz_belt01, 19, 1, true), true);
                        x += 0.2F;
                    }
                    if (wizObjLevel < 9) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1222, makeStatCard(R.raw.img_wiz_belt02, 19, 2, true), true);
                        x += 0.2F;
                    }
                    addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1223, makeStatCard(R.raw.img_wiz_belt03, 19, 3, true), true);
                    x += 0.2F;
                    if (wizObjLevel > 4) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1224, makeStatCard(R.raw.img_wiz_belt04, 19, 4, true), true);
                        x += 0.2F;
                    }
                    if (wizObjLevel > 8) {
                        addButtonNode(0.19F, 0.19F, x, 0.019999996F, 2, 8, 1225, makeStatCard(R.raw.img_wiz_belt05, 19, 5, true), true);
                    }
                }
                break;
        }
    }

    public static void updateHudTick() {
        drawRewardSlots();
        drawHeroInfo();

        // The menu redraw runs only in mode 1024 once progress reaches 1.0. The reward slots and
        // hero info above are redrawn on every tick.
        if (currentMode == 1024 && GameState.profile.progress >= 1.0F) {
            Joint button = ScreenDrawer.findNodeById(-4);

            // Either node can be absent, hence the null checks. Clearing the flag before redrawing
            // makes the redraw happen once each time the flag is set, not on every tick.
            if (button != null && button.dirty) {
                // Mark the button as clean
                button.dirty = false;

                // The buttons are placed from the found node's pivot x, so they follow wherever
                // that node sits.
                drawMenuButtons(button.pivot.x);

                Joint checkbox = ScreenDrawer.findNodeById(15);

                // The checkbox flag is cleared only on a tick when the button was dirty.
                if (checkbox != null) {
                    checkbox.dirty = false;
                }
            }
        }
    }

    /**
     * Builds a new canvas and texture on every call, and the caller holds the returned batch.
     * source must have a bitmap, which is stretched over the whole 256 x 64 canvas.
     */
    public static RenderBatch makeLabelTexture(BitmapCanvas source, String text, int maxWidth) {
        // Create the canvas used for drawing the text
        BitmapCanvas canvas = new BitmapCanvas();

        // The text lands at x 128, half of 256, with the CENTER alignment passed to fitText, and
        // on baseline y 40 of the 64 pixel height.
        canvas.create(256, 64);
        canvas.clear();

        // Copy the source image onto the canvas; the text is drawn over it
        canvas.drawBitmap(source.bitmap, 0, 0, 256, 64);
        canvas.setColor(Color.WHITE);

        // Fit the text to the available width
        fitText(canvas, text, maxWidth, 4, Paint.Align.CENTER, 224);

        // Draw the text at the horizontal centre of the canvas
        canvas.drawText(text, 128, 40);
        return GameState.createMaterial(GameState.shader, TextureManager.createTexture(canvas.bitmap));
    }

}
