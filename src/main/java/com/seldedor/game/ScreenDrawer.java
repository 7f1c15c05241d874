package com.seldedor.game;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.seldedor.sheed2.R;

import app.graphics.Joint;
import app.graphics.RenderBatch;
import app.graphics.BillingHelper;
import app.graphics.Texture;
import app.graphics.Vector3;
import app.graphics.Engine;
import app.graphics.DrawBatch;

import app.texture.BitmapCanvas;
import app.texture.Battle;
import app.texture.Motion;
import app.texture.SaveProfile;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Holds the UI state and the nodes of the current screen and dialog in static fields shared across
 * the game.
 */
public final class ScreenDrawer {
    public static BitmapCanvas buffer;
    public static int axemanIconLevel;
    public static int fillCount;
    public static float touchY;
    public static BitmapCanvas canvasButton;
    public static float textSize;
    public static int pendingItemCode;
    public static boolean dialogVisible;
    public static BitmapCanvas canvasHint;
    public static int count;
    public static BitmapCanvas canvasText;
    public static BitmapCanvas canvasList;
    public static BitmapCanvas canvasFooter;
    public static Joint[] buttonList;
    public static BitmapCanvas badgeLayer;
    public static Joint buttonHover;
    public static BitmapCanvas canvas;
    public static Joint buttonSecondary;
    public static RenderBatch background;
    public static Joint buttonDisabled;
    public static RenderBatch frameInner;
    public static Joint buttonPrimary;
    public static RenderBatch frame;
    public static Joint buttonCancel;
    public static RenderBatch controlPanel;
    public static Joint buttonPressed;
    public static RenderBatch buttonBackground;
    public static Joint buttonFocused;
    public static RenderBatch cardTexture;
    public static RenderBatch backdrop;
    public static RenderBatch arrowIcon;
    public static RenderBatch levelPanel;
    public static RenderBatch endFrame;
    public static RenderBatch gemBarSprite;
    public static RenderBatch rankIcon;
    public static RenderBatch alertSprite;
    public static RenderBatch borderPaint;
    public static RenderBatch coinBarSprite;
    public static DrawBatch animator;
    public static RenderBatch battleResultScene;
    public static BitmapCanvas axemanIcon;
    public static RenderBatch activeLane;
    public static BitmapCanvas bulletCanvas;
    public static RenderBatch centerFrame;
    public static BitmapCanvas canvasPanel;
    public static RenderBatch dialogFrame;
    public static BitmapCanvas alertStyle;
    public static RenderBatch energyScene;
    public static BitmapCanvas barLayer;
    public static RenderBatch iconGem;
    public static BitmapCanvas canvasBar;
    public static RenderBatch dialogLayer;
    public static BitmapCanvas archerIcon;
    public static RenderBatch iconStar;
    public static BitmapCanvas canvasEnd;
    public static RenderBatch rankBarSprite;
    public static BitmapCanvas canvasRank;
    public static Texture cameraView;
    public static BitmapCanvas canvasRow;
    public static Texture attackIcon;
    public static BitmapCanvas atlasLayer;
    public static float animationScale;
    public static BitmapCanvas badgeSheet;
    public static float touchX;
    public static BitmapCanvas barSheet;
    public static int heroClass;
    public static BitmapCanvas canvasMenu;
    public static int baseExperience;
    public static BitmapCanvas buttonLayer;
    /**
     * Starts true.
     */
    public static boolean soundEnabled = true;
    public static BitmapCanvas canvasOverlay;
    public static String pendingMessage;
    public static BitmapCanvas canvasCard;
    public static int currentLevel;
    public static BitmapCanvas canvasSlot;
    public static int activeMenu;
    public static int beltLevel;
    public static int defaultMenu;
    public static BitmapCanvas backgroundTexture;
    public static int gridSpan;
    public static int currentMode;
    public static int goldCount;
    public static BitmapCanvas canvasSpeed;
    public static int dialogCode;
    public static int selectedIndex;
    public static int flagOne;
    public static BitmapCanvas canvasBottom;
    public static int flagTwo;
    public static int scrollOffset;
    public static int flagThree;
    /**
     * Groups digits by thousands, so 1234567 formats as "1,234,567".
     */
    public static DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    public static Joint activeScene = null;
    public static Joint bobbingSprite = null;
    public static Joint buttonCancel2 = null;
    public static Joint buttonConfirm = null;
    public static ArrayList<Joint> activeNodes = new ArrayList<>();
    public static ArrayList<Motion> effectList = new ArrayList<>();

    // Builds the panel and button nodes of the given screen.
    public static void showScreen(int screenId) {
        // The new id is already current while drawScreen runs. Ids with no case here, such as 21,
        // get only what drawScreen draws.
        ScreenDrawer.activeMenu = screenId;
        drawScreen(screenId);
        switch (screenId) {
            case 1:
                // The three flags are reset before drawEquipment runs, after this screen's buttons
                // are in place. Screen 5 does the same.
                flagOne = 1;
                flagTwo = 0;
                flagThree = 0;
                addButtonNode(0.98f, 0.98f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.425f, 0.445f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.38f, 2.0f, 8, 1001, iconGem, false);
                drawEquipment();
                break;
            case 2:
                addButtonNode(0.98f, 0.98f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.425f, 0.445f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.38f, 2.0f, 8, 1000, activeLane, false);
                break;
            case 3:
                addButtonNode(0.98f, 0.98f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.425f, 0.445f, 2.0f, 8, 1000, buttonBackground, false);
                // The last argument is true exactly where the texture is built during this call.
                // Shared RenderBatch fields pass false.
                addButtonNode(0.32f, 0.08f, 0.23f, -0.39f, 2.0f, 8, 1002, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.upgrade), 50), true);
                addButtonNode(0.32f, 0.08f, -0.1f, -0.39f, 2.0f, 8, 1000, centerFrame, false);
                break;
            case 4:
                addButtonNode(0.85f, 0.85f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.32f, 2.0f, 8, 1000, activeLane, false);
                break;
            case 5:
                flagOne = 1;
                flagTwo = 0;
                flagThree = 0;
                addButtonNode(0.98f, 0.98f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.425f, 0.445f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, -0.1f, -0.38f, 2.0f, 8, 1000, centerFrame, false);
                drawEquipment();
                break;
            case 6:
                addButtonNode(0.95f, 0.95f, 0f, 0f, 2.5f, 8, 0, frame, false);
                // One centred return button is shown when mode is 1, or when mode is not 2 and
                // textureCount is not 2. Otherwise the return button and the send-report button
                // sit at x +0.17 and -0.17.
                if (Battle.mode == 1 || (Battle.mode != 2 && BillingHelper.textureCount != 2)) {
                    addButtonNode(0.32f, 0.08f, 0f, -0.35f, 2.0f, 8, 1004, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.return_), 46), true);
                    break;
                } else {
                    addButtonNode(0.32f, 0.08f, 0.17f, -0.35f, 2.0f, 8, 1004, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.return_), 46), true);
                    addButtonNode(0.32f, 0.08f, -0.17f, -0.35f, 2.0f, 8, 1026, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.send_report), 46), true);
                    break;
                }
            case 7:
            case 10:
                addButtonNode(0.95f, 0.95f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.42f, 0.428f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.36f, 2.0f, 8, 1000, activeLane, false);
                break;
            case 8:
            case 9:
                addButtonNode(1.05f, 1.05f, 0f, -0.025f, 3.5f, 8, 0, background, false);
                addButtonNode(1.05f, 1.05f, 0f, -0.025f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.455f, 0.455f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, -0.18f, -0.46f, 2.0f, 8, 1000, activeLane, false);
                // Screen 9 adds its 1006 button only when the profile has at least one loss, so it
                // may show no right-hand button. Screen 8 always adds 1005.
                if (screenId == 9) {
                    if (Battle.profile.losses > 0) {
                        addButtonNode(0.32f, 0.08f, 0.18f, -0.46f, 2.0f, 8, 1006, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.my_rank), 46), true);
                    }
                    break;
                }
                addButtonNode(0.32f, 0.08f, 0.18f, -0.46f, 2.0f, 8, 1005, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.top_players), 46), true);
                break;
            case 11:
                addButtonNode(0.75f, 0.75f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.3f, 0.075f, 0f, -0.29f, 2.0f, 8, 1000, activeLane, false);
                break;
            case 12:
            case 13:
                addButtonNode(1.05f, 1.05f, 0f, -0.025f, 3.5f, 8, 0, background, false);
                addButtonNode(1.05f, 1.05f, 0f, -0.025f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.455f, 0.455f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, -0.18f, -0.46f, 2.0f, 8, 1000, activeLane, false);
                if (screenId == 13) {
                    addButtonNode(0.32f, 0.08f, 0.18f, -0.46f, 2.0f, 8, 1008, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.my_rank), 46), true);
                    break;
                }
                addButtonNode(0.32f, 0.08f, 0.18f, -0.46f, 2.0f, 8, 1007, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.top_players), 46), true);
                break;
            case 14:
                addButtonNode(0.95f, 0.95f, 0f, 0f, 2.5f, 8, 0, frame, false);
                if (Battle.profile.autoPlay) {
                    addButtonNode(0.12f, 0.12f, 0.42f, 0.428f, 2.0f, 8, 1000, buttonBackground, false);
                }
                if (Battle.profile.volume > Battle.unitTier(baseExperience)) {
                    addButtonNode(0.32f, 0.08f, 0.18f, -0.36f, 2.0f, 8, 1009, buildCountBadge(null, canvasPanel, Battle.unitTier(baseExperience), 3), true);
                } else {
                    addButtonNode(0.32f, 0.08f, 0.18f, -0.36f, 2.0f, 8, 1011, makeLabelTexture(canvasPanel, new StringBuilder(String.valueOf(Engine.activity.getString(R.string.fill))).append(" ").append(Engine.activity.getString(R.string.energy)).toString(), 46), true);
                }
                if (Battle.profile.difficulty > 2) {
                    addButtonNode(0.32f, 0.08f, -0.18f, -0.36f, 2.0f, 8, 1000, centerFrame, false);
                } else if (!Battle.profile.autoPlay) {
                    // Id 1020 is also used by the change-account button on screen 17, so the same
                    // id stands for different labels depending on the screen.
                    addButtonNode(0.36f, 0.09f, -0.18f, -0.36f, 2.0f, 8, 1020, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.already_playing), 46), true);
                }
                // The hint points at the fill button with id 1009. That button exists only when
                // volume exceeds the unit tier, so otherwise findNodeById returns null and no hint
                // is shown. This lookup must stay after the button code above. removeHandHint
                // first keeps a single hint on screen.
                if (!Battle.profile.autoPlay) {
                    Joint temp = findNodeById(1009);
                    if (temp != null) {
                        removeHandHint();
                        Vector3 pivot = temp.pivot;
                        showHandHint(8, pivot.x, pivot.y, 1.5f);
                    }
                }
                break;
            case 15:
                addButtonNode(0.8f, 0.8f, 0f, 0.01f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.1f, 0.1f, 0.35f, 0.37f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.3f, 0.075f, 0.17f, -0.29f, 2.0f, 8, 1010, buildCountBadge(null, canvasPanel, 100, 1), true);
                addButtonNode(0.3f, 0.075f, -0.17f, -0.29f, 2.0f, 8, 1000, centerFrame, false);
                break;
            case 16:
                addButtonNode(0.7f, 0.7f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.09f, 0.09f, 0.3f, 0.32f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.09f, 2.0f, 8, 1000, makeLabelTexture(alertStyle, Engine.activity.getString(R.string.continue_), 50), true);
                addButtonNode(0.32f, 0.08f, 0f, -0.21f, 2.0f, 8, 1013, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.quit_game), 50), true);
                addButtonNode(0.13f, 0.13f, 0.09f, 0.08f, 2.0f, 8, 1014, soundToggleButton(), true);
                addButtonNode(0.13f, 0.13f, -0.09f, 0.08f, 2.0f, 8, 1015, musicToggleButton(), true);
                break;
            case 17:
                addButtonNode(1.0f, 1.0f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.45f, 0.455f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, 0.225f, -0.24f, 2.0f, 8, 1016, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.policy), 46), true);
                addButtonNode(0.12f, 0.12f, -0.3f, 0.06f, 2.0f, 8, 1014, soundToggleButton(), true);
                addButtonNode(0.12f, 0.12f, -0.15f, 0.06f, 2.0f, 8, 1015, musicToggleButton(), true);
                // Renaming is offered only once and only outside auto play
                if ((Battle.profile.flags & 0x20) == 0 && Battle.profile.autoPlay) {
                    // Added only while bit 0x20 of the profile flags is clear and autoPlay is
                    // true.
                    addButtonNode(0.32f, 0.08f, -0.225f, -0.07f, 2.0f, 8, 1017, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.rename), 46), true);
                }
                addButtonNode(0.32f, 0.08f, -0.225f, -0.17f, 2.0f, 8, 1018, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.introduce), 46), true);
                addButtonNode(0.32f, 0.08f, -0.225f, -0.27f, 2.0f, 8, 1019, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.producers), 46), true);
                addButtonNode(0.34f, 0.085f, -0.185f, -0.4f, 2.0f, 8, 1020, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.change_account), 46), true);
                addButtonNode(0.34f, 0.085f, 0.185f, -0.4f, 2.0f, 8, 1021, makeLabelTexture(canvasPanel, Engine.activity.getString(R.string.support), 46), true);
                break;
            case 18:
                addButtonNode(1.0f, 1.0f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.45f, 0.455f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.4f, 2.0f, 8, 1000, activeLane, false);
                break;
            case 19:
                addButtonNode(1.0f, 1.0f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.45f, 0.455f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.4f, 2.0f, 8, 1000, activeLane, false);
                // Retries 1 to 9 mark a 3x3 grid. Columns sit at x -0.38, -0.215, -0.05 (step
                // 0.165) and rows at y 0.27, 0.045, -0.16. For example, retries 5 marks (-0.215,
                // 0.045). Retries 10 gets a larger marker beside the grid. Any other value adds no
                // marker. Each return ends the method just as a break would.
                switch (Battle.profile.retries) {
                    case 1:
                        addButtonNode(0.17f, 0.17f, -0.38f, 0.27f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    case 2:
                        addButtonNode(0.17f, 0.17f, -0.215f, 0.27f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    case 3:
                        addButtonNode(0.17f, 0.17f, -0.05f, 0.27f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    case 4:
                        addButtonNode(0.17f, 0.17f, -0.38f, 0.045f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    case 5:
                        addButtonNode(0.17f, 0.17f, -0.215f, 0.045f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    case 6:
                        addButtonNode(0.17f, 0.17f, -0.05f, 0.045f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    case 7:
                        addButtonNode(0.17f, 0.17f, -0.38f, -0.16f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    case 8:
                        addButtonNode(0.17f, 0.17f, -0.215f, -0.16f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    case 9:
                        addButtonNode(0.17f, 0.17f, -0.05f, -0.16f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    case 10:
                        addButtonNode(0.23f, 0.23f, 0.255f, -0.22f, 2.0f, 8, 0, levelPanel, false);
                        return;
                    default:
                        return;
                }
            case 20:
                addButtonNode(0.8f, 0.8f, 0f, 0.01f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.1f, 0.1f, 0.35f, 0.37f, 2.0f, 8, 1000, buttonBackground, false);
                addButtonNode(0.3f, 0.075f, 0.17f, -0.29f, 2.0f, 8, 1022, activeLane, false);
                addButtonNode(0.3f, 0.075f, -0.17f, -0.29f, 2.0f, 8, 1000, centerFrame, false);
                break;
            case 22:
                addButtonNode(1.0f, 1.0f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.45f, 0.455f, 2.0f, 8, 1000, buttonBackground, false);
                // Type 2 gets two buttons, 1023 and 1000. Type 3 gets a lone 1023 button. Every
                // other type gets a lone 1000 button.
                switch (ServerProtocol.pendingData.type) {
                    case 2:
                        addButtonNode(0.32f, 0.08f, 0.185f, -0.4f, 2.0f, 8, 1023, activeLane, false);
                        addButtonNode(0.32f, 0.08f, -0.185f, -0.4f, 2.0f, 8, 1000, centerFrame, false);
                        return;
                    case 3:
                        addButtonNode(0.32f, 0.08f, 0f, -0.4f, 2.0f, 8, 1023, activeLane, false);
                        return;
                    default:
                        addButtonNode(0.32f, 0.08f, 0f, -0.4f, 2.0f, 8, 1000, activeLane, false);
                        return;
                }
            default:
                break;
        }

    }

    public static void drawDialog(String text, String info, String leftText, String rightText, int leftId, int rightId) {
        // Dialog nodes carry flag 1 and screen nodes carry flag 8. Opening a dialog while one is
        // showing first removes the old dialog's nodes, leaving the screen's nodes in place.
        if (activeMenu == -1) {
            removeNodesByFlag(1);
        }
        canvasBar.clear();
        Bitmap bitmap = background.getChannel(0).getBitmap();
        // All drawDialog coordinates are in a 512-unit space divided by Battle.speedMultiplier.
        // With a multiplier of 2, the backdrop is drawn 256 wide and the text is centred at x 128.
        canvasBar.drawBitmap(bitmap, 0, 0, 512 / Battle.speedMultiplier, 512 / Battle.speedMultiplier);
        // -16777216 is 0xFF000000, opaque black in Android ARGB, used for all text in the dialog.
        canvasBar.setColor(-16777216);
        canvasBar.setTextStyle(44 / Battle.speedMultiplier, false, Paint.Align.CENTER);
        canvasBar.drawText(text, 256 / Battle.speedMultiplier, 32 / Battle.speedMultiplier);
        int border;
        // Line layout in 512 units. With both option lines, the info sits at 160 and the options
        // at 242 and 324. With one or none, the info sits at 190. Each option keeps its own slot,
        // so a lone right line is drawn at 354 with an empty slot at 272.
        if (leftText == null || rightText == null) {
            border = 190;
        } else {
            border = 160;
        }
        // The option lines drawn below reuse the text style fitText leaves here. They are not
        // fitted on their own, so a longer option can run past the 460-unit width.
        fitText(canvasBar, info, 48 / Battle.speedMultiplier, 4 / Battle.speedMultiplier, Paint.Align.CENTER, 460 / Battle.speedMultiplier);
        canvasBar.drawText(info, 256 / Battle.speedMultiplier, border / Battle.speedMultiplier);
        if (leftText != null) {
            canvasBar.drawText(leftText, 256 / Battle.speedMultiplier, (border + 82) / Battle.speedMultiplier);
        }
        if (rightText != null) {
            canvasBar.drawText(rightText, 256 / Battle.speedMultiplier, (border + 164) / Battle.speedMultiplier);
        }
        // The redrawn contents are uploaded before the node showing frameInner is added.
        frameInner.getChannel(0).reuploadSingle();
        addButtonNode(0.7f, 0.7f, 0f, 0f, 1.0f, 1, 0, frameInner, false);
        if (leftId > 0) {
            RenderBatch buttonSprite;
            switch (leftId) {
                // These left ids use the activeLane sprite; all other left ids use dialogFrame.
                case 501:
                case 520:
                case 527:
                case 522:
                case 523:
                case 524:
                case 525:
                    buttonSprite = activeLane;
                    break;
                default:
                    buttonSprite = dialogFrame;
                    break;
            }
            // A single button is centred at x 0. With two buttons, leftId goes to +0.16 and
            // rightId to -0.16. Ids of 0 or less add no button.
            addButtonNode(0.3f, 0.075f, rightId > 0 ? 0.16f : 0.0f, -0.24f, 0.5f, 1, leftId, buttonSprite, false);
        }
        if (rightId > 0) {
            // Right id 502 uses the dialogFrame sprite; every other right id uses centerFrame.
            addButtonNode(0.3f, 0.075f, leftId > 0 ? -0.16f : 0.0f, -0.24f, 0.5f, 1, rightId, rightId == 502 ? dialogFrame : centerFrame, false);
        }
        // The current screen is saved before activeMenu becomes -1, which marks an open dialog. If
        // this runs while a dialog is already open, activeMenu is already -1 at this point and
        // that is what gets saved.
        defaultMenu = activeMenu;
        activeMenu = -1;
    }

}
