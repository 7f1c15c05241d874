/*
 * Drives the game's 2D menu layer. Panels, dialogs, mode pages, cards, ranking lists and HUD
 * counters are painted into BitmapCanvas bitmaps, turned into textures, and shown as quad nodes
 * kept in the shared activeNodes list. Each node carries a kind, which is its tap code in
 * dispatchAction, and a state bit mask used for grouped removal, drag scrolling (bit 4) and the
 * grow-and-shrink animation (bit 2). dispatchAction opens screens, switches pages, spends currency
 * or starts server requests; updateFrame animates nodes every frame and runs timed work every half
 * second; drawNodes draws the list in order.
 */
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
import android.content.Context;
import app.graphics.TextureManager;
import app.texture.TextureCache;
import app.texture.Unit;
import android.graphics.Color;
import app.texture.EquipmentRenderer;
import android.content.Intent;
import android.net.Uri;
import app.graphics.Lookup;
import app.texture.Slot;
import app.texture.SoundManager;
import android.graphics.Paint.Align;
import app.texture.GameState;
import app.texture.LevelStats;
import app.texture.LabelInfo;
import android.os.Bundle;
import android.os.RemoteException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import app.texture.LevelManager;
import android.graphics.BitmapFactory;
import app.graphics.Animator;

public final class ScreenDrawer {
    public static BitmapCanvas buffer;
    public static int axemanIconLevel;
    public static int fillCount;
    public static float touchY;
    public static BitmapCanvas canvasButton;
    public static float halfSecondTimer;
    public static int rankPageStart;
    public static boolean dialogVisible;
    public static BitmapCanvas cupBarCanvas;
    public static int count;
    public static BitmapCanvas canvasText;
    public static BitmapCanvas commentBackground;
    public static BitmapCanvas canvasFooter;
    public static Joint[] energyCells;
    public static BitmapCanvas resourceBackground;
    public static Joint buttonHover;
    /**
     * Shared drawing surface for the full-screen panels. drawScreen clears it, and its cases and
     * helpers such as drawPanel, drawResults, drawSpellInfo and drawUpgradePanel paint into it.
     * drawScreen ends by re-uploading frame's channel 0, so anything painted here reaches the
     * screen only through that final re-upload.
     */
    public static BitmapCanvas canvas;
    public static Joint coinCounter = null;
    /**
     * Material whose channel-0 bitmap is the paper backdrop. drawDialog and most drawScreen cases
     * copy that bitmap first, and showScreen also places it as a node behind the ranking frames of
     * screens 8, 9, 12 and 13.
     */
    public static RenderBatch background;
    public static Joint energyCounter;
    /**
     * Material of the dialog node that drawDialog adds. Its channel 0 is re-uploaded after
     * dialogCanvas is repainted for each new dialog.
     */
    public static RenderBatch dialogMaterial;
    public static Joint gemCounter;
    /**
     * Material of the large panel node that every showScreen layout adds first. drawScreen
     * re-uploads its channel 0 at the end of each redraw.
     */
    public static RenderBatch frame;
    public static Joint heroInfoNode = null;
    public static RenderBatch heroInfoMaterial;
    public static Joint networkIcon;
    public static RenderBatch closeButton;
    public static Joint buttonFocused;
    public static RenderBatch cupBarMaterial;
    public static RenderBatch infoButton;
    public static RenderBatch arrowIcon;
    public static RenderBatch selectionFrame;
    public static RenderBatch upgradeLabel;
    public static RenderBatch handMaterial;
    public static RenderBatch cupMaterial;
    public static RenderBatch accessoriesOnButton;
    public static RenderBatch gemBarMaterial;
    public static RenderBatch coinBarMaterial;
    /**
     * Quad shared by every node built in this class: addSpriteNode, addButtonNode and addPlainNode
     * all point joint.batch at it, and drawNodes swaps in each node's material and vertices before
     * drawing. setupProjection(true) must run before the first node is added.
     */
    public static DrawBatch uiQuadBatch;
    public static RenderBatch pageHeader;
    public static BitmapCanvas axemanIcon;
    public static RenderBatch acceptLabel;
    /**
     * Upper of the two ranking pages created by initScroll. scrollLanes swaps it with
     * buttonFocused as pages are recycled.
     */
    public static Joint rankLane;
    public static BitmapCanvas cardFrameImage;
    public static RenderBatch declineLabel;
    public static BitmapCanvas normalButtonImage;
    public static RenderBatch againLabel;
    public static BitmapCanvas greenButtonImage;
    public static RenderBatch accessoriesOffButton;
    public static BitmapCanvas gemBarCanvas;
    public static RenderBatch trainLabel;
    public static BitmapCanvas dialogCanvas;
    public static RenderBatch startLabel;
    public static BitmapCanvas archerIcon;
    public static RenderBatch buyLabel;
    public static BitmapCanvas canvasEnd;
    public static RenderBatch rankBarSprite;
    public static BitmapCanvas itemCardBackground;
    public static Texture coinTexture;
    public static BitmapCanvas canvasRow;
    public static Texture cupTexture;
    public static BitmapCanvas energyImage;
    /**
     * recordPlay sets this to -0.5 after each unit or spell is played.
     */
    public static float playCooldown;
    public static BitmapCanvas levelBackground;
    public static float touchX;
    public static BitmapCanvas barBackground;
    /**
     * Item or unit type shown by the info, upgrade and gear screens. selectItem sets it together
     * with currentLevel before the screen is drawn.
     */
    public static int heroClass;
    public static BitmapCanvas canvasMenu;
    /**
     * Story level chosen on the map. dispatchAction sets it from codes 301 to 332 and from the
     * chapter arrows, and openPage(512) derives the chapter to show from it.
     */
    public static int storyLevel;
    public static BitmapCanvas buttonLayer;
    public static boolean touchEnabled = true;
    public static BitmapCanvas canvasOverlay;
    public static String promptInput;
    public static BitmapCanvas coinBarCanvas;
    /**
     * Owned level of heroClass, read from the profile by selectItem. drawPanel, drawSpellInfo and
     * drawUpgradePanel show it, and the upgrade price uses currentLevel + 1.
     */
    public static int currentLevel;
    public static BitmapCanvas rankRowBackground;
    /**
     * -1 while a drawDialog dialog is open, otherwise the id of the last showScreen panel, or 0
     * after clearNodeFlags closes a panel. canAcceptInput, updateFrame, scrollLanes and drawDialog
     * branch on it.
     */
    public static int activeMenu;
    public static int beltLevel;
    /**
     * Panel id that drawDialog saves before activeMenu becomes -1. clearNodeFlags restores it when
     * the dialog closes.
     */
    public static int defaultMenu;
    public static BitmapCanvas gemImage;
    /**
     * Kind whose action runs when a closing node of that kind finishes shrinking in updateFrame. A
     * value of 0 or less means none.
     */
    public static int pendingAction;
    /**
     * Page code last passed to openPage: 64 upgrade, 256 tournament, 512 story, 1024 league, 2048
     * store, and 0 after resetMenuState. Each code is a single bit that is also stored in its page
     * nodes' state, so removeNodesByFlag(currentMode) clears the current page.
     */
    public static int currentMode;
    /**
     * Spell code 1, 2 or 3, set by actions 106 to 108 while the player picks a position.
     * clearPendingActions resets it to 0.
     */
    public static int pendingSpell;
    public static BitmapCanvas canvasSpeed;
    public static int healerIconLevel;
    public static int selectedIndex;
    /**
     * Gear levels chosen on screens 1 and 5 for the main, offhand and accessory slots. showScreen
     * resets them to 1, 0 and 0, codes 1202 to 1225 change them, and recordPlay and equipmentCost
     * price them.
     */
    public static int selectedMainLevel;
    public static BitmapCanvas heroInfoCanvas;
    public static int selectedOffhandLevel;
    public static int scrollOffset;
    public static int selectedAccessoryLevel;
    /**
     * Groups thousands, so 1234567 formats as 1,234,567. format and formatter use the same
     * pattern.
     */
    public static DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    /**
     * Spinning indicator shown while a request runs. Many dispatchAction cases set visible without
     * a null check, so it must exist before any tap is handled. updateFrame turns it while
     * visible.
     */
    public static Joint loadingIcon = null;
    /**
     * The single hand hint. showHandHint stores the new node here and removeHandHint removes it,
     * so calling removeHandHint first keeps at most one hint on screen.
     */
    public static Joint bobbingSprite = null;
    public static Joint buttonCancel2 = null;
    /**
     * HUD energy bar. updateFrame sets its width to playerEnergy's share of 12 and shifts it so
     * its left edge stays fixed.
     */
    public static Joint energyBar = null;
    /**
     * Every shown node, in draw order. Later entries are drawn over earlier ones, and findNodeById
     * searches from the end, so the newest node of a kind wins.
     */
    public static ArrayList<Joint> activeNodes = new ArrayList<>();
    /**
     * Timed notices from showNotice. updateFrame ages them and starts each node's shrink once its
     * age passes its duration.
     */
    public static ArrayList<Motion> effectList = new ArrayList<>();
    /**
     * Set once the rating screen has been opened in this process.
     */
    public static boolean rateDialogShown;
    public static Joint firstOffer;
    public static BitmapCanvas canvasLabel;
    public static Joint lastOffer;
    /**
     * Board node whose texture drawTournamentPanel repaints in place every half second while
     * currentMode is 256.
     */
    public static Joint tournamentBoard;
    public static RenderBatch hudBatch;
    public static RenderBatch arrowSprite;
    public static BitmapCanvas coinIcon;
    public static BitmapCanvas tokenIcon;
    public static BitmapCanvas buttonCanvas;
    public static BitmapCanvas hintCanvas;
    public static BitmapCanvas bannerCanvas;
    public static BitmapCanvas offerFrame;
    public static Texture gemTexture;
    public static Texture trophyTexture;
    public static int selectedLevel;
    public static BitmapCanvas alertCanvas;
    public static int currentScreen;
    public static int tickCount;
    public static int modeFlags;
    /**
     * Same grouping pattern as numberFormat; used for page prices and points.
     */
    public static DecimalFormat format = new DecimalFormat("#,###,###");
public static RenderBatch infoLayer;
public static RenderBatch inactiveLane;
public static RenderBatch prizesLabel;
public static int archerIconLevel;
public static int screenMode;
public static Joint progressSprite = null;
    /**
     * Left end of the draggable row passed to dragBetween: the first offer card or the hero card
     * from layoutSlotNodes. forgetNode clears it when its node is removed.
     */
    public static Joint buttonSelected;
    public static BitmapCanvas iconSheet;
    public static RenderBatch shadowSprite;
    public static BitmapCanvas iconCanvas;
    public static int rowCount;
    public static BitmapCanvas overlayCanvas;
    public static int columnCount;
   public static BitmapCanvas portrait;
   public static RenderBatch spareBatch;
	public static RenderBatch overlay;
	public static RenderBatch btnCancelBack;
	public static Joint joint;

	public static RenderBatch cardBackground;

	public static BitmapCanvas canvasSelection;

    public static RenderBatch hudFrame;
    public static BitmapCanvas attackAbilityIcon;
    public static int index;
    /**
     * Formatter used by the ranking list and the reward table.
     */
    public static DecimalFormat formatter = new DecimalFormat("#,###,###");
	public static BitmapCanvas healerIcon;
	public static BitmapCanvas wizardIcon;
	public static int wizardIconLevel;
	public static BitmapCanvas queenAbilityIcon;
	public static BitmapCanvas thunderIcon;
	public static BitmapCanvas freezeIcon;
	public static BitmapCanvas speedIcon;
	public static RenderBatch titleBatch;
	public static RenderBatch rewardBatch;
	public static RenderBatch worldBatch;
	public static RenderBatch menuBatch;
	public static RenderBatch listBatch;
	public static RenderBatch panelBatch;
	public static RenderBatch buttonBatch;
	public static BitmapCanvas panelTexture;
	public static RenderBatch frameBatch;
	public static BitmapCanvas titleTexture;
	public static RenderBatch gaugeBatch;
	public static RenderBatch iconBatch;
	public static BitmapCanvas listTexture;
	public static BitmapCanvas menuTexture;
	public static BitmapCanvas dialogTexture;
	public static BitmapCanvas overlayTexture;
	public static BitmapCanvas popupTexture;
	public static boolean needsRedraw = true;
	public static BitmapCanvas statusTexture;
	public static BitmapCanvas heroIcon;
	public static int heroIconLevel;
	public static BitmapCanvas queenIcon;
	public static int queenIconLevel;
	public static BitmapCanvas spearmanIcon;
	public static int spearmanIconLevel;
	public static int touchStartX;
	public static int touchStartY;
    public static RenderBatch iconSprite;
    public static RenderBatch fallbackBatch;
    public static int itemCount;
    public static Joint[] slotNodes;
    public static RenderBatch frameOuter;
    public static BitmapCanvas canvasBar2;

    public static RenderBatch arrowTex;

    public static BitmapCanvas canvasAtlas;
    public static BitmapCanvas canvasBackground;
    public static BitmapCanvas canvasStage;
    public static BitmapCanvas canvasBadge;
    public static BitmapCanvas TEMP_CANVAS_A_FORE;
    public static BitmapCanvas TEMP_CANVAS_COUNT_BADGE;
    public static BitmapCanvas TEMP_CANVAS_A_BACK;
    public static BitmapCanvas canvasBack;
    public static BitmapCanvas BITMAP_CANVAS;
    public static BitmapCanvas TEMP_CANVAS_D_BACK;
    public static int level;
    public static int branchLength;

    // Builds the panel and button nodes of the given screen.
    public static void showScreen(int screenId) {
        // activeMenu is set before anything is drawn so that drawDialog, canAcceptInput and
        // updateFrame see the new panel. drawScreen then paints the panel body into canvas, and
        // the nodes added below show it through frame.
        ScreenDrawer.activeMenu = screenId;
        drawScreen(screenId);
        // All panel nodes here use state 8 (addButtonNode adds bit 2 for the grow animation), so
        // clearNodeFlags(8) closes them together and resetMenuState removes them. Frames sit at
        // depth 2.5 and buttons at 2.0. A kind of 0 marks a node that does nothing when tapped;
        // other kinds reach dispatchAction.
        switch (screenId) {
            case 1:
                // Screens 1 and 5 start the gear choice at main level 1 with offhand and accessory
                // at 0, before drawEquipment adds the level cards. Taps on codes 1202 to 1225 then
                // change these values.
                selectedMainLevel = 1;
                selectedOffhandLevel = 0;
                selectedAccessoryLevel = 0;
                addButtonNode(0.98f, 0.98f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.425f, 0.445f, 2.0f, 8, 1000, closeButton, false);
                // Kind 1001 trains the unit with the chosen gear through recordPlay.
                addButtonNode(0.32f, 0.08f, 0f, -0.38f, 2.0f, 8, 1001, trainLabel, false);
                drawEquipment();
                break;
            case 2:
                addButtonNode(0.98f, 0.98f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.425f, 0.445f, 2.0f, 8, 1000, closeButton, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.38f, 2.0f, 8, 1000, acceptLabel, false);
                break;
            case 3:
                addButtonNode(0.98f, 0.98f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.425f, 0.445f, 2.0f, 8, 1000, closeButton, false);
                // A button with its own label texture is added locked, so the texture is freed
                // when the node is removed. Shared labels such as closeButton and declineLabel are
                // added unlocked and survive removal.
                addButtonNode(0.32f, 0.08f, 0.23f, -0.39f, 2.0f, 8, 1002, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.upgrade), 50), true);
                addButtonNode(0.32f, 0.08f, -0.1f, -0.39f, 2.0f, 8, 1000, declineLabel, false);
                break;
            case 4:
                // The level-up panel is smaller (0.85) and has no close button, only an accept
                // label.
                addButtonNode(0.85f, 0.85f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.32f, 2.0f, 8, 1000, acceptLabel, false);
                break;
            case 5:
                selectedMainLevel = 1;
                selectedOffhandLevel = 0;
                selectedAccessoryLevel = 0;
                addButtonNode(0.98f, 0.98f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.425f, 0.445f, 2.0f, 8, 1000, closeButton, false);
                addButtonNode(0.32f, 0.08f, -0.1f, -0.38f, 2.0f, 8, 1000, declineLabel, false);
                drawEquipment();
                break;
            case 6:
                addButtonNode(0.95f, 0.95f, 0f, 0f, 2.5f, 8, 0, frame, false);
                // One centred return button is shown when mode is 1, or when mode is not 2 and
                // battleResult is not 2. Otherwise the return button and the send-report button
                // sit at x +0.17 and -0.17.
                if (Battle.mode == 1 || (Battle.mode != 2 && BillingHelper.battleResult != 2)) {
                    addButtonNode(0.32f, 0.08f, 0f, -0.35f, 2.0f, 8, 1004, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.return_), 46), true);
                    break;
                } else {
                    addButtonNode(0.32f, 0.08f, 0.17f, -0.35f, 2.0f, 8, 1004, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.return_), 46), true);
                    addButtonNode(0.32f, 0.08f, -0.17f, -0.35f, 2.0f, 8, 1026, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.send_report), 46), true);
                    break;
                }
            case 7:
            case 10:
                addButtonNode(0.95f, 0.95f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.42f, 0.428f, 2.0f, 8, 1000, closeButton, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.36f, 2.0f, 8, 1000, acceptLabel, false);
                break;
            case 8:
            case 9:
                // Ranking screens put the paper background at depth 3.5 behind a frame at 2.5.
                // initScroll later adds the list pages at depth 3.0, between the two, and
                // drawScreen clears the frame's middle with clearRect for them.
                addButtonNode(1.05f, 1.05f, 0f, -0.025f, 3.5f, 8, 0, background, false);
                addButtonNode(1.05f, 1.05f, 0f, -0.025f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.455f, 0.455f, 2.0f, 8, 1000, closeButton, false);
                addButtonNode(0.32f, 0.08f, -0.18f, -0.46f, 2.0f, 8, 1000, acceptLabel, false);
                // Screen 9 offers the switch to the player's rank (1006) only when losses is above
                // 0. Screen 8 always offers the top-players list (1005). Both codes start request
                // 10.
                if (screenId == 9) {
                    if (Battle.profile.losses > 0) {
                        addButtonNode(0.32f, 0.08f, 0.18f, -0.46f, 2.0f, 8, 1006, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.my_rank), 46), true);
                    }
                    break;
                }
                addButtonNode(0.32f, 0.08f, 0.18f, -0.46f, 2.0f, 8, 1005, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.top_players), 46), true);
                break;
            case 11:
                addButtonNode(0.75f, 0.75f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.3f, 0.075f, 0f, -0.29f, 2.0f, 8, 1000, acceptLabel, false);
                break;
            case 12:
            case 13:
                addButtonNode(1.05f, 1.05f, 0f, -0.025f, 3.5f, 8, 0, background, false);
                addButtonNode(1.05f, 1.05f, 0f, -0.025f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.455f, 0.455f, 2.0f, 8, 1000, closeButton, false);
                addButtonNode(0.32f, 0.08f, -0.18f, -0.46f, 2.0f, 8, 1000, acceptLabel, false);
                // Same pair for league ranks: codes 1008 and 1007 start request 15.
                if (screenId == 13) {
                    addButtonNode(0.32f, 0.08f, 0.18f, -0.46f, 2.0f, 8, 1008, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.my_rank), 46), true);
                    break;
                }
                addButtonNode(0.32f, 0.08f, 0.18f, -0.46f, 2.0f, 8, 1007, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.top_players), 46), true);
                break;
            case 14:
                addButtonNode(0.95f, 0.95f, 0f, 0f, 2.5f, 8, 0, frame, false);
                // The close button is offered only to profiles with hasProfile; a new player must
                // use the buttons below.
                if (Battle.profile.hasProfile) {
                    addButtonNode(0.12f, 0.12f, 0.42f, 0.428f, 2.0f, 8, 1000, closeButton, false);
                }
                // The start button (1009) needs energy strictly above the level's tier. Its badge
                // shows that tier beside the energy icon (currency 3). Otherwise button 1011 opens
                // screen 15 to buy energy.
                if (Battle.profile.energy > Battle.tierOf(storyLevel)) {
                    addButtonNode(0.32f, 0.08f, 0.18f, -0.36f, 2.0f, 8, 1009, buildCountBadge(null, normalButtonImage, Battle.tierOf(storyLevel), 3), true);
                } else {
                    addButtonNode(0.32f, 0.08f, 0.18f, -0.36f, 2.0f, 8, 1011, makeLabelTexture(normalButtonImage, new StringBuilder(String.valueOf(Engine.activity.getString(R.string.fill))).append(" ").append(Engine.activity.getString(R.string.energy)).toString(), 46), true);
                }
                // A difficulty above 2 gives a plain decline button. A player without a profile
                // gets button 1020 instead, which asks for a uid to load an account.
                if (Battle.profile.difficulty > 2) {
                    addButtonNode(0.32f, 0.08f, -0.18f, -0.36f, 2.0f, 8, 1000, declineLabel, false);
                } else if (!Battle.profile.hasProfile) {
                    addButtonNode(0.36f, 0.09f, -0.18f, -0.36f, 2.0f, 8, 1020, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.already_playing), 46), true);
                }
                // The hint points at the fill button with id 1009. That button exists only when
                // points exceed the unit tier, so otherwise findNodeById returns null and no hint
                // is shown. This lookup must stay after the button code above. removeHandHint
                // first keeps a single hint on screen.
                if (!Battle.profile.hasProfile) {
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
                addButtonNode(0.1f, 0.1f, 0.35f, 0.37f, 2.0f, 8, 1000, closeButton, false);
                // The 100 on this badge matches dispatchAction's check for code 1010, which needs
                // profile.coins of at least 100 before request 17 starts.
                addButtonNode(0.3f, 0.075f, 0.17f, -0.29f, 2.0f, 8, 1010, buildCountBadge(null, normalButtonImage, 100, 1), true);
                addButtonNode(0.3f, 0.075f, -0.17f, -0.29f, 2.0f, 8, 1000, declineLabel, false);
                break;
            case 16:
                addButtonNode(0.7f, 0.7f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.09f, 0.09f, 0.3f, 0.32f, 2.0f, 8, 1000, closeButton, false);
                // Continue uses kind 1000 like a close button. Kind 1013 opens the quit
                // confirmation, and kinds 1014 and 1015 toggle music and sound.
                addButtonNode(0.32f, 0.08f, 0f, -0.09f, 2.0f, 8, 1000, makeLabelTexture(greenButtonImage, Engine.activity.getString(R.string.continue_), 50), true);
                addButtonNode(0.32f, 0.08f, 0f, -0.21f, 2.0f, 8, 1013, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.quit_game), 50), true);
                addButtonNode(0.13f, 0.13f, 0.09f, 0.08f, 2.0f, 8, 1014, musicToggleButton(), true);
                addButtonNode(0.13f, 0.13f, -0.09f, 0.08f, 2.0f, 8, 1015, soundToggleButton(), true);
                break;
            case 17:
                addButtonNode(1.0f, 1.0f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.45f, 0.455f, 2.0f, 8, 1000, closeButton, false);
                // Settings buttons: 1016 opens the policy page, 1018 shares the game, 1019 shows
                // the credits screen, 1020 loads another account by uid, and 1021 writes to
                // support.
                addButtonNode(0.32f, 0.08f, 0.225f, -0.24f, 2.0f, 8, 1016, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.policy), 46), true);
                addButtonNode(0.12f, 0.12f, -0.3f, 0.06f, 2.0f, 8, 1014, musicToggleButton(), true);
                addButtonNode(0.12f, 0.12f, -0.15f, 0.06f, 2.0f, 8, 1015, soundToggleButton(), true);
                // Renaming is offered only once and only outside auto play
                if ((Battle.profile.flags & 0x20) == 0 && Battle.profile.hasProfile) {
                    // Added only while bit 0x20 of the profile flags is clear and hasProfile is
                    // true.
                    addButtonNode(0.32f, 0.08f, -0.225f, -0.07f, 2.0f, 8, 1017, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.rename), 46), true);
                }
                addButtonNode(0.32f, 0.08f, -0.225f, -0.17f, 2.0f, 8, 1018, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.introduce), 46), true);
                addButtonNode(0.32f, 0.08f, -0.225f, -0.27f, 2.0f, 8, 1019, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.producers), 46), true);
                addButtonNode(0.34f, 0.085f, -0.185f, -0.4f, 2.0f, 8, 1020, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.change_account), 46), true);
                addButtonNode(0.34f, 0.085f, 0.185f, -0.4f, 2.0f, 8, 1021, makeLabelTexture(normalButtonImage, Engine.activity.getString(R.string.support), 46), true);
                break;
            case 18:
                addButtonNode(1.0f, 1.0f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.45f, 0.455f, 2.0f, 8, 1000, closeButton, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.4f, 2.0f, 8, 1000, acceptLabel, false);
                break;
            case 19:
                addButtonNode(1.0f, 1.0f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.45f, 0.455f, 2.0f, 8, 1000, closeButton, false);
                addButtonNode(0.32f, 0.08f, 0f, -0.4f, 2.0f, 8, 1000, acceptLabel, false);
                // retries picks which day of the grid drawn by drawScreen(19) gets the selection
                // frame. Days 1 to 9 sit in three columns (x -0.38, -0.215, -0.05) and three rows
                // (y 0.27, 0.045, -0.16); day 10 is the larger box on the right. Example: retries
                // 5 lands on the middle of the second row.
                switch (Battle.profile.retries) {
                    case 1:
                        addButtonNode(0.17f, 0.17f, -0.38f, 0.27f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    case 2:
                        addButtonNode(0.17f, 0.17f, -0.215f, 0.27f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    case 3:
                        addButtonNode(0.17f, 0.17f, -0.05f, 0.27f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    case 4:
                        addButtonNode(0.17f, 0.17f, -0.38f, 0.045f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    case 5:
                        addButtonNode(0.17f, 0.17f, -0.215f, 0.045f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    case 6:
                        addButtonNode(0.17f, 0.17f, -0.05f, 0.045f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    case 7:
                        addButtonNode(0.17f, 0.17f, -0.38f, -0.16f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    case 8:
                        addButtonNode(0.17f, 0.17f, -0.215f, -0.16f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    case 9:
                        addButtonNode(0.17f, 0.17f, -0.05f, -0.16f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    case 10:
                        addButtonNode(0.23f, 0.23f, 0.255f, -0.22f, 2.0f, 8, 0, selectionFrame, false);
                        return;
                    default:
                        return;
                }
            case 20:
                // Rating request: accept (1022) marks the profile as rated and opens a rating
                // page; decline only closes.
                addButtonNode(0.8f, 0.8f, 0f, 0.01f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.1f, 0.1f, 0.35f, 0.37f, 2.0f, 8, 1000, closeButton, false);
                addButtonNode(0.3f, 0.075f, 0.17f, -0.29f, 2.0f, 8, 1022, acceptLabel, false);
                addButtonNode(0.3f, 0.075f, -0.17f, -0.29f, 2.0f, 8, 1000, declineLabel, false);
                break;
            case 22:
                addButtonNode(1.0f, 1.0f, 0f, 0f, 2.5f, 8, 0, frame, false);
                addButtonNode(0.12f, 0.12f, 0.45f, 0.455f, 2.0f, 8, 1000, closeButton, false);
                // notice.count chooses the buttons. A count of 2 gives accept (1023, which opens
                // the string held in notice.bytes) and decline; 3 gives only 1023; any other count
                // gives a plain accept.
                switch (ServerProtocol.notice.count) {
                    case 2:
                        addButtonNode(0.32f, 0.08f, 0.185f, -0.4f, 2.0f, 8, 1023, acceptLabel, false);
                        addButtonNode(0.32f, 0.08f, -0.185f, -0.4f, 2.0f, 8, 1000, declineLabel, false);
                        return;
                    case 3:
                        addButtonNode(0.32f, 0.08f, 0f, -0.4f, 2.0f, 8, 1023, acceptLabel, false);
                        return;
                    default:
                        addButtonNode(0.32f, 0.08f, 0f, -0.4f, 2.0f, 8, 1000, acceptLabel, false);
                        return;
                }
            default:
                break;
        }

    }

    /**
     * Shows a modal dialog. A title, an info line and up to two extra lines are painted over the
     * backdrop, then a node showing dialogMaterial is added with state 1, followed by up to two
     * buttons whose ids are dispatched when tapped. An id of 0 or less omits that button.
     */
    public static void drawDialog(String text, String info, String leftText, String rightText, int leftId, int rightId) {
        // A dialog opened over another dialog first removes the older dialog's nodes (state 1), so
        // only one dialog stays.
        if (activeMenu == -1) {
            removeNodesByFlag(1);
        }
        // dialogCanvas is cleared on every call, so no text from the previous dialog shows
        // through.
        dialogCanvas.clear();
        Bitmap bitmap = background.getChannel(0).getBitmap();
        // All drawDialog coordinates are in a 512-unit space divided by Battle.textureDivisor.
        // With a multiplier of 2, the backdrop is drawn 256 wide and the text is centred at x 128.
        dialogCanvas.drawBitmap(bitmap, 0, 0, 512 / Battle.textureDivisor, 512 / Battle.textureDivisor);
        dialogCanvas.setColor(Color.BLACK);
        dialogCanvas.setTextStyle(44 / Battle.textureDivisor, false, Paint.Align.CENTER);
        dialogCanvas.drawText(text, 256 / Battle.textureDivisor, 32 / Battle.textureDivisor);
        int border;
        // With both extra lines present, the info line moves up from 190 to 160 so that three
        // lines fit; lines are 82 units apart. Example at divisor 2 with both lines: info at 80,
        // leftText at 121, rightText at 162.
        if (leftText == null || rightText == null) {
            border = 190;
        } else {
            border = 160;
        }
        // fitText starts at 48 / divisor and shrinks in steps of 4 / divisor until info is
        // narrower than 460 / divisor. leftText and rightText are drawn at whatever size info
        // ended at.
        fitText(dialogCanvas, info, 48 / Battle.textureDivisor, 4 / Battle.textureDivisor, Paint.Align.CENTER, 460 / Battle.textureDivisor);
        dialogCanvas.drawText(info, 256 / Battle.textureDivisor, border / Battle.textureDivisor);
        if (leftText != null) {
            dialogCanvas.drawText(leftText, 256 / Battle.textureDivisor, (border + 82) / Battle.textureDivisor);
        }
        if (rightText != null) {
            dialogCanvas.drawText(rightText, 256 / Battle.textureDivisor, (border + 164) / Battle.textureDivisor);
        }
        // The redrawn contents are uploaded before the node showing dialogMaterial is added.
        dialogMaterial.getChannel(0).reuploadSingle();
        // The dialog node sits at depth 1.0, below the panel depths of 2.0 to 2.5, with state 1. A
        // later dialog or resetMenuState removes it together with its buttons.
        addButtonNode(0.7f, 0.7f, 0f, 0f, 1.0f, 1, 0, dialogMaterial, false);
        if (leftId > 0) {
            RenderBatch buttonSprite;
            switch (leftId) {
                // These left ids use the acceptLabel sprite; all other left ids use againLabel.
                case 501:
                case 520:
                case 527:
                case 522:
                case 523:
                case 524:
                case 525:
                    buttonSprite = acceptLabel;
                    break;
                default:
                    buttonSprite = againLabel;
                    break;
            }
            // The left id's button sits at x +0.16 when a right button also exists, otherwise it
            // is centred. Both buttons are 0.3 x 0.075 at y -0.24 and depth 0.5.
            addButtonNode(0.3f, 0.075f, rightId > 0 ? 0.16f : 0.0f, -0.24f, 0.5f, 1, leftId, buttonSprite, false);
        }
        if (rightId > 0) {
            // Right id 502 uses the againLabel sprite; every other right id uses declineLabel.
            addButtonNode(0.3f, 0.075f, leftId > 0 ? -0.16f : 0.0f, -0.24f, 0.5f, 1, rightId, rightId == 502 ? againLabel : declineLabel, false);
        }
        // The current screen is saved before activeMenu becomes -1, which marks an open dialog. If
        // this runs while a dialog is already open, the screen saved by the first one stays.
        if (activeMenu != -1) defaultMenu = activeMenu;
        activeMenu = -1;
    }
    /**
     * Builds the page for a single-bit mode code. Every node gets flags = screen | 0x80, so
     * removeNodesByFlag(currentMode) clears this page and resetMenuState (whose mask includes
     * 0x80) clears any page. Example: 512 gives 640, the value the story map uses directly.
     */
    public static void openPage(int screen) {
        int flags = screen | 0x80;
        ScreenDrawer.currentMode = screen;
        // The page is recorded on the profile without calling save here.
        Battle.profile.lastScreen = screen;
        // Screens other than 64, 256, 512, 1024 and 2048 only record `currentMode` and
        // `lastScreen`; they add no nodes.
        if (screen != 64) {
            float zero = 0.0F;
            if (screen != 256) {
                if (screen != 512) {
                    if (screen != 1024) {
                        if (screen == 2048) {
                            // Store page: a background spanning the full aspect width, then offer
                            // cards 0.39 apart with price buttons below them. offerFlags adds bit
                            // 4, so dragBetween can slide the whole row with moveFlaggedNodes.
                            addSpriteNode(GameRenderer.aspectRatio, 0.8F, 0.0F, 0.02F, 5.5F, flags, 0,
                                    Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_page, 1)), true);
                            int offerFlags = flags | 4;
                            // x1 puts the first card's left edge 0.02 inside the left screen edge:
                            // the card is 0.37 wide, so its centre is -aspect/2 + 0.185 + 0.02.
                            // Example with aspect 1.6: x1 = -0.595 and the left edge is at -0.78.
                            float x1 = (-GameRenderer.aspectRatio + 0.37F) * 0.5F + 0.02F;
                            BitmapCanvas image1 = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_offer01);
                            // buttonSelected marks the left end of the row for dragBetween;
                            // buttonFocused later marks the right end.
                            buttonSelected = addSpriteNode(0.37F, 0.74F, x1, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, cardFrameImage, image1, 1), true);
                            // The decoded artwork is recycled as soon as drawOfferCard has drawn
                            // it into the card texture.
                            image1.recycle();
                            // The first offer's price label only appears once a day has passed since the last offer
                            if (ServerProtocol.getAdjustedTime() - Battle.profile.playTime > 86400000L) {
                                // Price buttons sit 0.31 below the cards (0.015 - 0.31). Their
                                // kinds 31 to 39 are dispatchAction's purchase codes for cards 1
                                // to 9. The amount shown is billingRequestCode times a fixed
                                // factor per card.
                                addSpriteNode(0.3F, 0.075F, x1, -0.29500002F, 4.0F, offerFlags, 31,
                                        makeLabelTexture(normalButtonImage,
                                        format.format(BillingHelper.billingRequestCode * 200) + " "
                                        + Engine.activity.getString(com.seldedor.sheed2.R.string.currency), 54), true);
                            }
                            // Each next card is 0.39 to the right: the 0.37 card width plus a 0.02
                            // gap.
                            float x2 = x1 + 0.39000002F;
                            BitmapCanvas image2 = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_coin01);
                            addSpriteNode(0.37F, 0.74F, x2, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, cardFrameImage, image2, 2), true);
                            image2.recycle();
                            // Kinds 32, 33 and 34 trade gems for coin packs. The badge amounts
                            // 100, 500 and 2000 are the gem counts dispatchAction checks before
                            // request 21.
                            addSpriteNode(0.3F, 0.075F, x2, -0.29500002F, 4.0F, offerFlags, 32, buildCountBadge(null, normalButtonImage, 100, 1), true);
                            float x3 = x2 + 0.39000002F;
                            BitmapCanvas image3 = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_coin02);
                            addSpriteNode(0.37F, 0.74F, x3, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, cardFrameImage, image3, 3), true);
                            image3.recycle();
                            addSpriteNode(0.3F, 0.075F, x3, -0.29500002F, 4.0F, offerFlags, 33, buildCountBadge(null, normalButtonImage, 500, 1), true);
                            float x4 = x3 + 0.39000002F;
                            BitmapCanvas image4 = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_coin03);
                            addSpriteNode(0.37F, 0.74F, x4, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, cardFrameImage, image4, 4), true);
                            image4.recycle();
                            addSpriteNode(0.3F, 0.075F, x4, -0.29500002F, 4.0F, offerFlags, 34, buildCountBadge(null, normalButtonImage, 2000, 1), true);
                            float x5 = x4 + 0.39000002F;
                            BitmapCanvas image5 = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_gem01);
                            addSpriteNode(0.37F, 0.74F, x5, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, cardFrameImage, image5, 5), true);
                            image5.recycle();
                            // Kinds 35 to 39 start store purchases. Their labels show
                            // billingRequestCode times 100, 200, 400, 1000 or 2000, followed by
                            // the currency name.
                            addSpriteNode(0.3F, 0.075F, x5, -0.29500002F, 4.0F, offerFlags, 35,
                                    makeLabelTexture(normalButtonImage,
                                    format.format(BillingHelper.billingRequestCode * 100) + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.currency),
                                    54), true);
                            float x6 = x5 + 0.39000002F;
                            BitmapCanvas image6 = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_gem02);
                            addSpriteNode(0.37F, 0.74F, x6, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, cardFrameImage, image6, 6), true);
                            image6.recycle();
                            addSpriteNode(0.3F, 0.075F, x6, -0.29500002F, 4.0F, offerFlags, 36,
                                    makeLabelTexture(normalButtonImage,
                                    format.format(BillingHelper.billingRequestCode * 200) + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.currency),
                                    54), true);
                            float x7 = x6 + 0.39000002F;
                            BitmapCanvas image7 = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_gem03);
                            addSpriteNode(0.37F, 0.74F, x7, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, cardFrameImage, image7, 7), true);
                            image7.recycle();
                            addSpriteNode(0.3F, 0.075F, x7, -0.29500002F, 4.0F, offerFlags, 37,
                                    makeLabelTexture(normalButtonImage,
                                    format.format(BillingHelper.billingRequestCode * 400) + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.currency),
                                    54), true);
                            float x8 = x7 + 0.39000002F;
                            BitmapCanvas image8 = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_gem04);
                            buttonFocused = addSpriteNode(0.37F, 0.74F, x8, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, cardFrameImage, image8, 8), true);
                            image8.recycle();
                            addSpriteNode(0.3F, 0.075F, x8, -0.29500002F, 4.0F, offerFlags, 38,
                                    makeLabelTexture(normalButtonImage,
                                    format.format(BillingHelper.billingRequestCode * 1000) + " "
                                    + Engine.activity.getString(com.seldedor.sheed2.R.string.currency), 54), true);
                            float x9 = x8 + 0.39000002F;
                            // The ninth card is only added when `ServerProtocol.featureFlags` bit 8 is set.
                            // `buttonFocused` then moves to it, so it always refers to the rightmost
                            // card added.
                            if ((ServerProtocol.featureFlags & 8) > 0) {
                                BitmapCanvas image9 = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_gem05);
                                buttonFocused = addSpriteNode(0.37F, 0.74F, x9, 0.015F, 4.5F, offerFlags, 0, drawOfferCard(null, cardFrameImage, image9, 9), true);
                                image9.recycle();
                                addSpriteNode(0.3F, 0.075F, x9, -0.29500002F, 4.0F, offerFlags, 39,
                                        makeLabelTexture(normalButtonImage,
                                        format.format(BillingHelper.billingRequestCode * 2000) + " "
                                        + Engine.activity.getString(com.seldedor.sheed2.R.string.currency), 54), true);
                            }
                        }
                    } else {
                        // League page: background, a poster on one side and the league panel with
                        // points and match buttons on the other.
                        float width = GameRenderer.aspectRatio;
                        // margin spreads any width beyond 1.48 over six gaps and is never
                        // negative. Example with width 1.78: margin 0.05, so the poster sits at x
                        // 0.42 and the league panel at -0.42.
                        float margin = (width - 1.48F) / 6.0F;
                        float x1 = 0.37F + (!(margin < 0.0F) ? margin : zero);
                        addSpriteNode(width, 0.8F, 0.0F, 0.02F, 5.5F, flags, 0,
                                Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_page, 1)), true);
                        addButtonNode(0.71F, 0.75F, x1, 0.0F, 4.5F, flags, 0,
                                Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_league_poster, 1)), true);
                        float x2 = -x1;
                        addButtonNode(0.75F, 0.75F, x2, 0.005F, 5.0F, flags, 0,
                                Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_league, 1)), true);
                        int points = Battle.profile.wins;
                        // A 512x128 canvas holds the cup icon and the wins count in white. It
                        // becomes kind 9 above the buttons, shifted 0.07 right of the panel
                        // centre.
                        BitmapCanvas pointsCanvas = new BitmapCanvas();
                        pointsCanvas.create(512, 128);
                        pointsCanvas.clear();
                        pointsCanvas.drawBitmap(cupTexture.getBitmap(), 0, 0, 128, 128);
                        pointsCanvas.setColorWhite();
                        pointsCanvas.setTextStyle(100.0F, false, Paint.Align.LEFT);
                        pointsCanvas.drawText(format.format(points), 140.0F, 100.0F);
                        addButtonNode(0.6F, 0.15F, 0.07F + x2, 0.05F, 4.5F, flags, 9,
                                Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(pointsCanvas.bitmap)), true);
                        // Below one energy point, the page shows a not-enough-energy line (kind
                        // -4) and a fill button (kind 15, which opens screen 15). updateHudTick
                        // later replaces them with the match buttons once energy reaches 1. The
                        // literal state 1152 is 1024 | 0x80, the same flags this page uses.
                        if (Battle.profile.energy < 1.0F) {
                            addButtonNode(0.6F, 0.075F, x2, -0.08F, 4.5F, flags, -4,
                                    buildTextSprite(Engine.activity.getString(com.seldedor.sheed2.R.string.not_enough_energy), -5636096, 44),
                                    true);
                            addButtonNode(0.28F, 0.07F, x2, -0.17F, 4.5F, 1152, 15,
                                    makeLabelTexture(normalButtonImage,
                                    Engine.activity.getString(com.seldedor.sheed2.R.string.fill) + " "
                                    + Engine.activity.getString(com.seldedor.sheed2.R.string.energy), 46), true);
                        } else {
                            // With enough energy, drawMenuButtons adds the find-opponent line and
                            // the kind-6 button that starts request 12.
                            drawMenuButtons(x2);
                        }
                        // The league page has no draggable row. Clearing both ends makes
                        // dragBetween return at once.
                        buttonFocused = null;
                        buttonSelected = null;
                    }
                } else {
                    // Story map: eight levels per chapter, four chapters
                    int chapter = (storyLevel - 1) / 8 + 1;
                    // Example: storyLevel 11 gives 10 / 8 + 1 = 2. storyLevel 33 or higher would
                    // give 5 and is held at 4.
                    if (chapter > 4) {
                        chapter = 4;
                    }
                    BitmapCanvas buttonImage = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_bg_btn_story);
                    float width = GameRenderer.aspectRatio;
                    // Eight badges are spread across the width minus 0.1 margins in nine equal
                    // steps. Example with width 1.6: step 0.1556, the first badge at -0.544 and
                    // the last at x1 + 7 * step = 0.545.
                    float step = (width - 0.2F) / 9.0F;
                    float x1 = -width * 0.5F + step + 0.1F;
                    // In every chapter the button id is 300 plus the level number, and the index
                    // passed to `makeLevelBadge` is that same level number.
                    if (chapter != 1) {
                        int lastIndex;
                        float lastX;
                        float lastY;
                        int lastId;
                        if (chapter != 2) {
                            if (chapter != 3) {
                                if (chapter == 4) {
                                    // The chapter background comes from TextureCache entry 42 with
                                    // the chapter number. Every badge node carries state 640 (512
                                    // | 0x80), matching the flags openPage(512) computes.
                                    addSpriteNode(width, 0.77F, 0.0F, 0.01F, 5.5F, 640, 0, Battle.createMaterial(Battle.spriteShader, TextureCache.getTexture(42, 4)), true);
                                    addSpriteNode(0.1F, 0.1F, x1, -0.05F, 4.5F, 640, 325, makeLevelBadge(buttonImage, 25), true);
                                    float x2 = x1 + step;
                                    addSpriteNode(0.1F, 0.1F, x2, -0.08F, 4.5F, 640, 326, makeLevelBadge(buttonImage, 26), true);
                                    float x3 = x2 + step;
                                    addSpriteNode(0.1F, 0.1F, x3, -0.13F, 4.5F, 640, 327, makeLevelBadge(buttonImage, 27), true);
                                    float x4 = x3 + step;
                                    addSpriteNode(0.1F, 0.1F, x4, -0.12F, 4.5F, 640, 328, makeLevelBadge(buttonImage, 28), true);
                                    float x5 = x4 + step;
                                    addSpriteNode(0.1F, 0.1F, x5, -0.13F, 4.5F, 640, 329, makeLevelBadge(buttonImage, 29), true);
                                    float x6 = x5 + step;
                                    addSpriteNode(0.1F, 0.1F, x6, -0.1F, 4.5F, 640, 330, makeLevelBadge(buttonImage, 30), true);
                                    float x7 = x6 + step;
                                    addSpriteNode(0.1F, 0.1F, x7, -0.18F, 4.5F, 640, 331, makeLevelBadge(buttonImage, 31), true);
                                    lastIndex = 32;
                                    lastX = x7 + step;
                                    lastY = -0.11F;
                                    lastId = 332;
                                    addSpriteNode(0.1F, 0.1F, lastX, lastY, 4.5F, 640, lastId, makeLevelBadge(buttonImage, lastIndex), true);
                                }
                            } else {
                                addSpriteNode(width, 0.77F, 0.0F, 0.01F, 5.5F, 640, 0, Battle.createMaterial(Battle.spriteShader, TextureCache.getTexture(42, 3)), true);
                                addSpriteNode(0.1F, 0.1F, x1, -0.15F, 4.5F, 640, 317, makeLevelBadge(buttonImage, 17), true);
                                float x2 = x1 + step;
                                addSpriteNode(0.1F, 0.1F, x2, -0.14F, 4.5F, 640, 318, makeLevelBadge(buttonImage, 18), true);
                                float x3 = x2 + step;
                                addSpriteNode(0.1F, 0.1F, x3, -0.13F, 4.5F, 640, 319, makeLevelBadge(buttonImage, 19), true);
                                float x4 = x3 + step;
                                addSpriteNode(0.1F, 0.1F, x4, -0.11F, 4.5F, 640, 320, makeLevelBadge(buttonImage, 20), true);
                                float x5 = x4 + step;
                                addSpriteNode(0.1F, 0.1F, x5, -0.1F, 4.5F, 640, 321, makeLevelBadge(buttonImage, 21), true);
                                float x6 = x5 + step;
                                addSpriteNode(0.1F, 0.1F, x6, -0.03F, 4.5F, 640, 322, makeLevelBadge(buttonImage, 22), true);
                                float x7 = x6 + step;
                                addSpriteNode(0.1F, 0.1F, x7, 0.04F, 4.5F, 640, 323, makeLevelBadge(buttonImage, 23), true);
                                lastIndex = 24;
                                lastX = x7 + step;
                                lastY = 0.18F;
                                lastId = 324;
                                addSpriteNode(0.1F, 0.1F, lastX, lastY, 4.5F, 640, lastId, makeLevelBadge(buttonImage, lastIndex), true);
                            }
                        } else {
                            addSpriteNode(width, 0.77F, 0.0F, 0.01F, 5.5F, 640, 0, Battle.createMaterial(Battle.spriteShader, TextureCache.getTexture(42, 2)), true);
                            addSpriteNode(0.1F, 0.1F, x1, -0.15F, 4.5F, 640, 309, makeLevelBadge(buttonImage, 9), true);
                            float x2 = x1 + step;
                            addSpriteNode(0.1F, 0.1F, x2, -0.13F, 4.5F, 640, 310, makeLevelBadge(buttonImage, 10), true);
                            float x3 = x2 + step;
                            addSpriteNode(0.1F, 0.1F, x3, -0.17F, 4.5F, 640, 311, makeLevelBadge(buttonImage, 11), true);
                            float x4 = x3 + step;
                            addSpriteNode(0.1F, 0.1F, x4, -0.09F, 4.5F, 640, 312, makeLevelBadge(buttonImage, 12), true);
                            float x5 = x4 + step;
                            addSpriteNode(0.1F, 0.1F, x5, -0.12F, 4.5F, 640, 313, makeLevelBadge(buttonImage, 13), true);
                            float x6 = x5 + step;
                            addSpriteNode(0.1F, 0.1F, x6, -0.08F, 4.5F, 640, 314, makeLevelBadge(buttonImage, 14), true);
                            float x7 = x6 + step;
                            addSpriteNode(0.1F, 0.1F, x7, -0.04F, 4.5F, 640, 315, makeLevelBadge(buttonImage, 15), true);
                            lastIndex = 16;
                            lastX = x7 + step;
                            lastY = 0.12F;
                            lastId = 316;
                            addSpriteNode(0.1F, 0.1F, lastX, lastY, 4.5F, 640, lastId, makeLevelBadge(buttonImage, lastIndex), true);
                        }
                    } else {
                        addSpriteNode(width, 0.77F, 0.0F, 0.01F, 5.5F, 640, 0, Battle.createMaterial(Battle.spriteShader, TextureCache.getTexture(42, 1)), true);
                        addSpriteNode(0.1F, 0.1F, x1, -0.04F, 4.5F, 640, 301, makeLevelBadge(buttonImage, 1), true);
                        float x2 = x1 + step;
                        addSpriteNode(0.1F, 0.1F, x2, -0.16F, 4.5F, 640, 302, makeLevelBadge(buttonImage, 2), true);
                        float x3 = x2 + step;
                        addSpriteNode(0.1F, 0.1F, x3, -0.175F, 4.5F, 640, 303, makeLevelBadge(buttonImage, 3), true);
                        float x4 = x3 + step;
                        addSpriteNode(0.1F, 0.1F, x4, -0.14F, 4.5F, 640, 304, makeLevelBadge(buttonImage, 4), true);
                        float x5 = x4 + step;
                        addSpriteNode(0.1F, 0.1F, x5, -0.08F, 4.5F, 640, 305, makeLevelBadge(buttonImage, 5), true);
                        float x6 = x5 + step;
                        addSpriteNode(0.1F, 0.1F, x6, -0.12F, 4.5F, 640, 306, makeLevelBadge(buttonImage, 6), true);
                        float x7 = x6 + step;
                        addSpriteNode(0.1F, 0.1F, x7, -0.13F, 4.5F, 640, 307, makeLevelBadge(buttonImage, 7), true);
                        addSpriteNode(0.1F, 0.1F, x7 + step, -0.1F, 4.5F, 640, 308, makeLevelBadge(buttonImage, 8), true);
                    }
                    // The next arrow appears once the player's story progress is past this
                    // chapter's last level, for example `difficulty` 9 on chapter 1. Chapter 4
                    // never gets one.
                    if (Battle.profile.difficulty > chapter * 8 && chapter < 4) {
                        // The forward arrow (kind 13) sits 0.08 inside the right edge.
                        // dispatchAction moves storyLevel 8 levels forward, held at difficulty.
                        addSpriteNode(0.1F, 0.1F, GameRenderer.aspectRatio * 0.5F - 0.1F + 0.02F, 0.0F, 4.5F, 640, 13, arrowIcon, false);
                    }
                    // A `storyLevel` above 8 means chapter 2 or later, so there is an earlier
                    // chapter to go back to.
                    if (storyLevel > 8) {
                        // The back arrow reuses the same texture with width -0.1, which mirrors
                        // it. isNodeHit takes the absolute width, so the negative size still
                        // registers taps.
                        addSpriteNode(-0.1F, 0.1F, -GameRenderer.aspectRatio * 0.5F + 0.1F - 0.02F, 0.0F, 4.5F, 640, 14, arrowIcon, false);
                    }
                    // The badge background is recycled only after every makeLevelBadge call, since
                    // each call draws from it.
                    buttonImage.recycle();
                    if ((ServerProtocol.featureFlags & 1) > 0) {
                        SaveProfile profile = Battle.profile;
                        int level = profile.difficulty;
                        // `rateDialogShown` is static, so the rating dialog opens at most once per
                        // process even if this page is rebuilt while `difficulty` is 5 to 8. It
                        // never opens when `profile.rated` is set.
                        if (level > 4 && level < 9 && !profile.rated && !rateDialogShown) {
                            rateDialogShown = true;
                            showScreen(20);
                        }
                    }
                    SaveProfile profile = Battle.profile;
                    int level = profile.difficulty;
                    // A new player (difficulty 1, no profile) gets the hand over badge 301 and a
                    // button (kind 19) that asks for a uid. Players below difficulty 4 who have
                    // not opened the upgrade page get the hand over its tab, kind 4, which
                    // dispatchAction case 4 removes.
                    if (level == 1 && !profile.hasProfile) {
                        Joint target = findNodeById(301);
                        if (target != null) {
                            Vector3 position = target.pivot;
                            showHandHint(flags, position.x, position.y, 3.5F);
                        }
                        addSpriteNode(0.4F, 0.1F, 0.0F, 0.1F, 4.5F, flags, 19,
                                makeLabelTexture(normalButtonImage, Engine.activity.getString(com.seldedor.sheed2.R.string.already_playing), 46), true);
                    } else if (level < 4 && !profile.tutorialSeen) {
                        Joint target = findNodeById(4);
                        if (target != null) {
                            Vector3 position = target.pivot;
                            showHandHint(flags, position.x, position.y, 3.5F);
                        }
                    }
                }
            } else {
                // Tournament page: the same background, a scroll with the rules text on one side
                // and the tournament board on the other. margin works as on the league page but
                // with a 1.5 threshold and a 0.375 base, so width 1.8 gives x1 = 0.425.
                float width = GameRenderer.aspectRatio;
                float margin = (width - 1.5F) / 6.0F;
                float x1 = (!(margin < 0.0F) ? margin : zero) + 0.375F;
                addSpriteNode(width, 0.8F, 0.0F, 0.02F, 5.5F, flags, 0, Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_page, 1)), true);
                BitmapCanvas scrollCanvas = new BitmapCanvas();
                BitmapCanvas scroll = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_scroll);
                scrollCanvas.create(512, 512);
                scrollCanvas.clear();
                scrollCanvas.drawBitmap(scroll.bitmap, 0, 0, 512, 512);
                scroll.recycle();
                scrollCanvas.setTextStyle(40.0F, false, Paint.Align.CENTER);
                scrollCanvas.setColor(Color.BLACK);
                // Wraps the rules text within 340 pixels, centred at x 256, starting at baseline
                // 98 with 48-pixel line spacing.
                wrapTextLines(scrollCanvas, Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_comment), 340, 256, 98, 48);
                addSpriteNode(0.75F, 0.75F, x1, 0.01F, 5.0F, flags, 0, Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(scrollCanvas.bitmap)), true);
                // The board node is created without a material because `drawTournamentPanel` is
                // given the node itself. Its result is assigned as the node's mesh only after the
                // node exists.
                Joint board = addSpriteNode(0.75F, 0.75F, -x1, 0.01F, 5.0F, flags, 0, null, true);
                tournamentBoard = board;
                board.mesh = drawTournamentPanel(null, board);
            }
        } else {
            // Upgrade page: background plus one card per unit from layoutSlotNodes.
            addSpriteNode(GameRenderer.aspectRatio, 0.8F, 0.0F, 0.02F, 5.5F, flags, 0, Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_bg_page, 1)), true);
            // The unit cards start at the same left x as the store row, and flags | 4 lets
            // dragBetween slide them.
            layoutSlotNodes(flags | 4, (-GameRenderer.aspectRatio + 0.37F) * 0.5F + 0.02F);
        }
    }

    /**
     * Builds a plain-text summary of the last game's result, the units and spells used, coins and
     * kills, and passes it to `shareGame`.
     */
    public static void shareReport() {
        StringBuilder builder = new StringBuilder();
        int mode = Battle.mode;
        boolean first = true;
        boolean freezeFirst = false;
        int inLeague;
        // Battle.mode 3 switches the first sentence to the league result. Any other mode reports
        // the battle time and the losses count.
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
            summary.append(ServerProtocol.leagueInfo.name);
            summary.append(" ");
            summary.append(Engine.activity.getString(com.seldedor.sheed2.R.string.defeated));
            summary.append(" ");
            int points = Battle.profile.wins;
            // Reports wins plus ratingChange(true). Example: 120 wins and a change of 8 shows 128.
            summary.append(String.valueOf(Battle.ratingChange(true) + points));
        } else {
            summary.append(context.getString(com.seldedor.sheed2.R.string.tournament_report_1));
            summary.append(" ");
            // battleTime is multiplied by 1000 because formatDuration takes milliseconds, as it
            // does for the upgrade times.
            summary.append(Battle.formatDuration((long) (BillingHelper.battleTime * 1000.0F), true, true));
            summary.append(" ");
            summary.append(Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_report_2));
            summary.append(" ");
            summary.append(Battle.profile.losses);
        }
        String report = summary.append(" ").append(Engine.activity.getString(com.seldedor.sheed2.R.string.achieved)).toString()
                + "\n" + Engine.activity.getString(com.seldedor.sheed2.R.string.from) + " ";
        // Each counter filled by recordPlay adds a clause with the unit's owned level. first is
        // true only for the first clause, so every later clause gets the localized "and" in front.
        if (BillingHelper.spearmenTrained > 0) {
            report = report + formatLevelText(BillingHelper.spearmenTrained, Battle.profile.getCount(Unit.getTroopId(4)), Engine.activity.getString(com.seldedor.sheed2.R.string.spearman), true);
            first = false;
        }
        if (BillingHelper.archersTrained > 0) {
            report = report + formatLevelText(BillingHelper.archersTrained, Battle.profile.getCount(Unit.getTroopId(5)), Engine.activity.getString(com.seldedor.sheed2.R.string.archer), first);
            first = false;
        }
        if (BillingHelper.axemenTrained > 0) {
            report = report + formatLevelText(BillingHelper.axemenTrained, Battle.profile.getCount(Unit.getTroopId(6)), Engine.activity.getString(com.seldedor.sheed2.R.string.axeman), first);
            first = false;
        }
        if (BillingHelper.healersTrained > 0) {
            report = report + formatLevelText(BillingHelper.healersTrained, Battle.profile.getCount(Unit.getTroopId(7)), Engine.activity.getString(com.seldedor.sheed2.R.string.healer), first);
            first = false;
        }
        if (BillingHelper.wizardsTrained > 0) {
            report = report + formatLevelText(BillingHelper.wizardsTrained, Battle.profile.getCount(Unit.getTroopId(8)), Engine.activity.getString(com.seldedor.sheed2.R.string.wizard), first);
            first = false;
        }
        if (BillingHelper.thunderSpellsUsed > 0) {
            report = report + formatLevelText(BillingHelper.thunderSpellsUsed, Battle.profile.getCount(Unit.getTroopId(13)), Engine.activity.getString(com.seldedor.sheed2.R.string.thunder_spell), first);
            first = false;
        }
        // When speed spells were used, freezeFirst stays false, so the freeze clause gets "and".
        // Otherwise freeze inherits first. Example: if only freeze spells were used, the freeze
        // clause has no "and".
        if (BillingHelper.speedSpellsUsed > 0) {
            report = report + formatLevelText(BillingHelper.speedSpellsUsed, Battle.profile.getCount(Unit.getTroopId(15)), Engine.activity.getString(com.seldedor.sheed2.R.string.speed_spell), first);
        } else {
            freezeFirst = first;
        }
        String usage = (BillingHelper.freezeSpellsUsed > 0
                ? report + formatLevelText(BillingHelper.freezeSpellsUsed, Battle.profile.getCount(Unit.getTroopId(14)), Engine.activity.getString(com.seldedor.sheed2.R.string.freeze_spell), freezeFirst) : report)
                + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.used) + "\n";
        // The coins-spent clause appears only when coinsSpent is positive.
        if (BillingHelper.coinsSpent > 0) {
            usage = usage + BillingHelper.coinsSpent + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.coins_spent_report) + " ";
        }
        Context killsContext;
        int killsId;
        // League matches report killed enemies and other modes killed beasts, using the same
        // counter.
        if (inLeague != 0) {
            killsContext = Engine.activity;
            killsId = com.seldedor.sheed2.R.string.killed_enemies_report;
        } else {
            killsContext = Engine.activity;
            killsId = com.seldedor.sheed2.R.string.killed_beasts_report;
        }
        String killsLabel = killsContext.getString(killsId);
        // The final text is the used-units line, then kills and coins earned, a blank line, and
        // the download caption.
        String text = builder.append(usage + BillingHelper.killCount + " " + killsLabel + " " + BillingHelper.coinsEarned + " "
                + Engine.activity.getString(com.seldedor.sheed2.R.string.coins_earned_report)).append("\n\n")
                .append(Engine.activity.getString(com.seldedor.sheed2.R.string.download_from)).append("\n").toString();
        // The report ends with a fixed download line and is handed to shareGame, which opens the
        // share chooser.
        shareGame(text + "http://myket.ir/app/com.seldedor.sheed2");
    }

    /**
     * Paints a 256x64 price badge: background, currency icon, and the amount with thousands
     * separators. A null material makes a new texture. Otherwise the material's own bitmap is
     * repainted and re-uploaded, which is how updateFrame and drawRewardSlots refresh existing
     * badges.
     */
    public static RenderBatch buildCountBadge(RenderBatch material, BitmapCanvas background, int amount, int currency) {
        BitmapCanvas badge = new BitmapCanvas();
        String text = format.format(amount);
        if (material == null) {
            badge.create(256, 64);
        } else {
            badge.setBitmap(material.getChannel(0).getBitmap());
        }
        badge.clear();
        badge.drawBitmap(background.bitmap, 0, 0, 256, 64);
        BitmapCanvas icon;
        Bitmap bitmap;
        // Currency 1 uses the gem image, 2 the coin texture, and any other value the energy image.
        if (currency != 1) {
            if (currency == 2) {
                badge.setColorOrange();
                bitmap = coinTexture.getBitmap();
            } else {
                badge.setColorRed();
                icon = ScreenDrawer.energyImage;
                bitmap = icon.bitmap;
            }
        } else {
            // For gems the colour goes straight to the shared BitmapCanvas.paint; the other
            // branches use the canvas colour helpers.
            BitmapCanvas.paint.setColor(-16724992);
            icon = gemImage;
            bitmap = icon.bitmap;
        }
        // The amount is fitted to 210 pixels, starting at size 70 and shrinking by 4.
        fitText(badge, text, 70, 4, Paint.Align.CENTER, 210.0F);
        // The icon's left edge is 96 minus half the text width, so the 44-pixel icon ends 5 pixels
        // before the text, which is centred at 145. Example: an 80-pixel amount spans 105 to 185
        // and the icon 56 to 100.
        badge.drawBitmap(bitmap, 96 - (int) (badge.measureText(text) * 0.5F), 10, 44, 44);
        badge.drawText(text, 145.0F, 50.0F);
        if (material == null) {
            return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(badge.bitmap));
        }
        material.getChannel(0).reuploadSingle();
        return material;
    }
 /**
  * Paints one store card: frame, artwork, and, depending on offerType, amounts, a bonus caption
  * and a price caption. Card 1 shows gems and coins plus either a daily countdown or a discount
  * line. Cards 2 to 4 show coin amounts and cards 5 to 9 gem amounts, scaled by
  * purchaseRequestCode where they are not fixed. A null card makes a new material; otherwise its
  * bitmap is repainted and re-uploaded, which showOffer does for card 1.
  */
 public static RenderBatch drawOfferCard(RenderBatch card, BitmapCanvas frame, BitmapCanvas artwork, int offerType) {

     String offerText = "0";
     BitmapCanvas tagIcon;

     BitmapCanvas compositeCanvas = new BitmapCanvas();

     if (card == null) {

         // All card coordinates are written for a 256x512 layout and divided by
         // Battle.textureDivisor. With a value of 2 the card is 128x256 and the artwork sits at
         // 4,20 with size 120x120.
         compositeCanvas.create(256 / Battle.textureDivisor, 512 / Battle.textureDivisor);

     } else {

         compositeCanvas.setBitmap(card.getChannel(0).getBitmap());
     }

     compositeCanvas.clear();
     compositeCanvas.drawBitmap(frame.bitmap, 0, 0, 256 / Battle.textureDivisor, 512 / Battle.textureDivisor);
     compositeCanvas.drawBitmap(artwork.bitmap, 8 / Battle.textureDivisor, 40 / Battle.textureDivisor, 240 / Battle.textureDivisor, 240 / Battle.textureDivisor);

     // iconYPosition is the baseline of card 1's status line: 480 under the buy-next caption while
     // the daily wait runs, otherwise 426.
     int iconYPosition = 344;

     switch (offerType) {

         case 1:
             tagIcon = loadScaledBitmap(R.raw.img_offer_tag);
             compositeCanvas.drawBitmap(tagIcon.bitmap, 10 / Battle.textureDivisor, 0, 80 / Battle.textureDivisor, 84 / Battle.textureDivisor);
             tagIcon.recycle();

             compositeCanvas.drawBitmap(gemImage.bitmap, 60 / Battle.textureDivisor, 276 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);
             compositeCanvas.setTextStyle(66 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             // Amounts scale with purchaseRequestCode. With 1, the card shows 120 gems and 2400
             // coins, twenty times as many.
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 120), 112 / Battle.textureDivisor, 320 / Battle.textureDivisor);

             compositeCanvas.drawBitmap(coinTexture.getBitmap(), 50 / Battle.textureDivisor, 336 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);
             compositeCanvas.setTextStyle(66 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorOrange();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 120 * 20), 102 / Battle.textureDivisor, 380 / Battle.textureDivisor);

             compositeCanvas.setTextStyle(46 / Battle.textureDivisor, false, Paint.Align.CENTER);
             compositeCanvas.setColor(Color.BLACK);

             long timeSinceStart = ServerProtocol.getAdjustedTime() - Battle.profile.playTime;

             // Within a day (86,400,000 ms) of playTime, the card shows the time left until the
             // next purchase: playTime plus one day minus now. Example: 3,600,000 ms after
             // playTime the clock shows 23 hours left.
             if (timeSinceStart < 24 * 3600 * 1000) {

                 compositeCanvas.drawText(Engine.activity.getString(R.string.buy_next), 128 / Battle.textureDivisor, 426 / Battle.textureDivisor);
                 offerText = Battle.formatClock(Battle.profile.playTime + 24 * 3600 * 1000 - ServerProtocol.getAdjustedTime());
                 iconYPosition = 480;

             } else {
                 offerText = Engine.activity.getString(R.string.percent_50_discount);
                 iconYPosition = 426;
             }

             compositeCanvas.drawText(offerText, 128 / Battle.textureDivisor, iconYPosition / Battle.textureDivisor);
             break;

         case 2:

             compositeCanvas.drawBitmap(coinTexture.getBitmap(), 60 / Battle.textureDivisor, 300 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);

             compositeCanvas.setTextStyle(76 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorOrange();
             compositeCanvas.drawText(String.valueOf(2000), 112 / Battle.textureDivisor, 344 / Battle.textureDivisor);

             break;

         case 3:

             compositeCanvas.drawBitmap(coinTexture.getBitmap(), 50 / Battle.textureDivisor, 280 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);
             compositeCanvas.setTextStyle(76 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorOrange();
             compositeCanvas.drawText(String.valueOf(12000), 102 / Battle.textureDivisor, 324 / Battle.textureDivisor);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.textureDivisor, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_20_more);
             compositeCanvas.drawText(offerText, 128 / Battle.textureDivisor, 374 / Battle.textureDivisor);

             break;

         case 4:

             compositeCanvas.drawBitmap(coinTexture.getBitmap(), 40 / Battle.textureDivisor, 280 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);
             compositeCanvas.setTextStyle(70 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorOrange();
             compositeCanvas.drawText(String.valueOf(56000), 92 / Battle.textureDivisor, 324 / Battle.textureDivisor);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.textureDivisor, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_40_more);
             compositeCanvas.drawText(offerText, 128 / Battle.textureDivisor, 374 / Battle.textureDivisor);

             break;

         case 5:

             compositeCanvas.drawBitmap(gemImage.bitmap, 60 / Battle.textureDivisor, 300 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);
             compositeCanvas.setTextStyle(76 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 50), 112 / Battle.textureDivisor, 344 / Battle.textureDivisor);

             break;

         case 6:

             compositeCanvas.drawBitmap(gemImage.bitmap, 60 / Battle.textureDivisor, 280 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);
             compositeCanvas.setTextStyle(76 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 120), 112 / Battle.textureDivisor, 324 / Battle.textureDivisor);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.textureDivisor, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_20_more);
             compositeCanvas.drawText(offerText, 128 / Battle.textureDivisor, 374 / Battle.textureDivisor);

             break;

         case 7:

             compositeCanvas.drawBitmap(gemImage.bitmap, 50 / Battle.textureDivisor, 280 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);
             compositeCanvas.setTextStyle(76 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 250), 102 / Battle.textureDivisor, 324 / Battle.textureDivisor);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.textureDivisor, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_25_more);
             compositeCanvas.drawText(offerText, 128 / Battle.textureDivisor, 374 / Battle.textureDivisor);

             break;

         case 8:

             compositeCanvas.drawBitmap(gemImage.bitmap, 40 / Battle.textureDivisor, 280 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);
             compositeCanvas.setTextStyle(76 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 650), 92 / Battle.textureDivisor, 324 / Battle.textureDivisor);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.textureDivisor, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_30_more);
             compositeCanvas.drawText(offerText, 128 / Battle.textureDivisor, 374 / Battle.textureDivisor);

             break;

         case 9:
             compositeCanvas.drawBitmap(gemImage.bitmap, 40 / Battle.textureDivisor, 286 / Battle.textureDivisor,
                     50 / Battle.textureDivisor, 50 / Battle.textureDivisor);
             compositeCanvas.setTextStyle(76 / Battle.textureDivisor, false, Paint.Align.LEFT);
             compositeCanvas.setColorGreen();
             compositeCanvas.drawText(String.valueOf(BillingHelper.purchaseRequestCode * 1400), 92 / Battle.textureDivisor, 330 / Battle.textureDivisor);

             compositeCanvas.setColor(Color.BLACK);
             compositeCanvas.setTextStyle(46 / Battle.textureDivisor, false, Paint.Align.CENTER);
             offerText = Engine.activity.getString(R.string.percent_40_more);
             compositeCanvas.drawText(offerText, 128 / Battle.textureDivisor, 374 / Battle.textureDivisor);
             break;

     }


     // Every card except the first gets the buy-with caption, at the same 426 baseline the first
     // card uses for its discount line.
     if (offerType != 1) {
         compositeCanvas.setColor(Color.BLACK);
         compositeCanvas.setTextStyle(46 / Battle.textureDivisor, false, Paint.Align.CENTER);
         compositeCanvas.drawText(Engine.activity.getString(R.string.buy_with), 128 / Battle.textureDivisor, 426 / Battle.textureDivisor);
     }

     // A new card becomes its own material; a reused card is re-uploaded so its texture matches
     // the repainted bitmap.
     if (card == null) {

         return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(compositeCanvas.bitmap));
     } else {

         card.getChannel(0).reuploadSingle();
         return card;
     }
 }


/**
 * Draws the 512x512 tournament panel. Unlike the offer card, it is not scaled by
 * Battle.textureDivisor. It uses the same null-means-new, otherwise redraw-and-reupload rule as
 * drawOfferCard.
 */
public static RenderBatch drawTournamentPanel(RenderBatch g, Joint s) {

     BitmapCanvas canvas = new BitmapCanvas();
     // The gold shield backdrop is decoded on every call, drawn, and recycled straight away.
     BitmapCanvas bg = loadScaledBitmap(R.raw.img_bg_gold_shield);

     if (g == null) {

         canvas.create(512, 512);

     } else {

         canvas.setBitmap(g.getChannel(0).getBitmap());

     }

     canvas.clear();
     canvas.drawBitmap(bg.bitmap, 0, 0, 512, 512);
     bg.recycle();

     // Kinds 10, 11 and 12 are the buttons and marker this method adds around the board. Removing
     // them first lets each half-second redraw add a fresh set instead of stacking copies.
     removeNodesByKind(10);
     removeNodesByKind(11);
     removeNodesByKind(12);

    // Once reset time 2 has passed, baseTime moves forward by one day (86,400,000 ms).
    if (ServerProtocol.getResetTime(2) < ServerProtocol.getAdjustedTime()) {

        ServerProtocol.baseTime += 24 * 3600 * 1000;
    }

    // Before reset time 1, bit 1 of flags chooses between a plain countdown and the status
    // view. Bit 4 then chooses between results and waiting.
    if (ServerProtocol.getResetTime(1) > ServerProtocol.getAdjustedTime()) {

        // While the next round has not started, flag bit 1 clear shows only a countdown and the
        // prizes button.
        if ((Battle.profile.flags & 1) <= 0) {

            //напоминание о следующем туре

            canvas.setTextStyle(50f, false, Paint.Align.CENTER);
            canvas.setColor(Color.WHITE);
            String s1 = Engine.activity.getString(R.string.time_to_next_tournament);
            canvas.drawText(s1, 256f, 150f);

            canvas.setTextStyle(60f, false, Paint.Align.CENTER);
            canvas.drawText(Battle.formatClock((ServerProtocol.getResetTime(1) - ServerProtocol.getAdjustedTime())), 256f, 250f);

            if (findNodeById(11) == null) {

                // The prizes button (kind 11) opens the reward table screen through
                // dispatchAction.
                addSpriteNode(0.3f, 0.075f, s.pivot.x, s.pivot.y - 0.12f, 4.5f, s.state, 11, ScreenDrawer.prizesLabel, false);
            }

        } else {

            canvas.setTextStyle(50f, false, Paint.Align.CENTER);
            canvas.setColor(Color.WHITE);

            // Flag bit 4 set means the last round's result is known: rank, gem reward and coin
            // reward are shown. Otherwise a waiting line is shown.
            if ((Battle.profile.flags & 4) > 0) {

                String s1 = Engine.activity.getString(R.string.finished);
                canvas.drawText(s1, 256f, 120f);

                drawStatText(canvas, s, true);

                canvas.setTextStyle(50f, false, Paint.Align.RIGHT);
                canvas.setColor(Color.WHITE);
                s1 = Engine.activity.getString(R.string.ranking) + ":";
                canvas.drawText(s1, 466f, 170f);

                canvas.setTextStyle(50f, false, Paint.Align.CENTER);
                // lastTournamentRank of 1 shows the champion text and 0 shows the participant text. Any other
                // value is shown as a rank number.
                s1 = (ServerProtocol.lastTournamentRank == 1) ? Engine.activity.getString(R.string.champion) : ((ServerProtocol.lastTournamentRank != 0) ? String.valueOf(ServerProtocol.lastTournamentRank) : Engine.activity.getString(R.string.participant));
                canvas.drawText(s1, 320f, 170f);

                canvas.setTextStyle(50f, false, Paint.Align.LEFT);
                canvas.drawBitmap(gemImage.bitmap, 306, 190, 40, 40);
                canvas.setColorGreen();
                canvas.drawText(String.valueOf(ServerProtocol.lastTournamentReward), 350f, 222f);

                canvas.drawBitmap(coinTexture.getBitmap(), 306, 240, 40, 40);
                canvas.setColorOrange();
                // The orange amount is always 20 times lastTournamentReward. For example, 30 shows as 600.
                canvas.drawText(String.valueOf(ServerProtocol.lastTournamentReward * 20), 350f, 272f);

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
            addSpriteNode(0.3f, 0.075f, s.pivot.x, s.pivot.y - 0.17f, 4.5f, s.state, 11, ScreenDrawer.prizesLabel, false);
        }

    } else {

        if (ServerProtocol.getResetTime(2) > ServerProtocol.getAdjustedTime()) {
            //турнир пока не проведен

            canvas.setTextStyle(50f, false, Paint.Align.CENTER);
            canvas.setColor(Color.WHITE);
            String s1 = Engine.activity.getString(R.string.num_tournament_tickets) + " ";
            // Ticket count from profile flags: bit 2 set gives 0, otherwise bit 1 set gives 1,
            // otherwise 2. The same expression is repeated below to choose the buttons.
            int tickets = (Battle.profile.flags & 2) > 0 ? 0 : (Battle.profile.flags & 1) > 0 ? 1 : 2;
            s1 += String.valueOf(tickets);

            canvas.drawText(s1, 256f, 120f);

            canvas.setTextStyle(44f, false, Paint.Align.CENTER);
            s1 = Engine.activity.getString(R.string.remained_time) + " ";
            s1 += Battle.formatClock((ServerProtocol.getResetTime(2) - ServerProtocol.getAdjustedTime()));
            canvas.drawText(s1, 256f, 320f);

            drawStatText(canvas, s, false);

            tickets = (Battle.profile.flags & 2) > 0 ? 0 : (Battle.profile.flags & 1) > 0 ? 1 : 2;

            // With tickets left, two buttons sit side by side at ±0.15 from the pivot: id 11 uses
            // prizesLabel and id 10 uses startLabel. With no tickets, only a centred id 11 button
            // is added.
            if (tickets > 0) {

                addSpriteNode(0.28f, 0.07f, s.pivot.x - 0.15f, s.pivot.y - 0.17f, 4.5f, s.state, 11, ScreenDrawer.prizesLabel, false);

                if (findNodeById(10) == null) {
                    addSpriteNode(0.28f, 0.07f, s.pivot.x + 0.15f, s.pivot.y - 0.17f, 4.5f, s.state, 10, ScreenDrawer.startLabel, false);
                }

            } else {

                addSpriteNode(0.3f, 0.075f, s.pivot.x, s.pivot.y - 0.17f, 4.5f, s.state, 11, ScreenDrawer.prizesLabel, false);
            }

        }
    }

    if (g == null) {

         return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(canvas.bitmap));
     }

     g.getChannel(0).reuploadSingle();
    return g;
}



/**
 * Handles a tap on a battle unit button. When the accessory toggle (useLeftPanel) is on and the
 * player's coins cover the gear price, screen 1 opens so gear can be picked first. Otherwise the
 * unit is played at once with main level 1 and no extras.
 */
public static void buyItem(int itemId) {

    if (BillingHelper.battleResult > 0) return;

    // Any pending spell and its select-position notice are cancelled before a unit is played.
    clearPendingActions();

    // When countUnits(false) reports 5 or more, another unit is refused with a red notice.
    int slotCount = Battle.countUnits(false);

    if (slotCount >= 5) {
        //достигнут максимум доступных слотов
        showNotice(1, 2, Engine.activity.getString(R.string.msg_max_chars), Color.RED);
        return;
    }

    int unitKey = Unit.getTroopId(itemId);
    int unitLevel = Battle.profile.getCount(unitKey);
    // Units the profile has not unlocked (count 0) do nothing.
    if (unitLevel == 0) return;

    if (Battle.useLeftPanel) {

        // profile.gems is the balance shown in the coin bar, and the gear price is compared
        // against it.
        int coins = Battle.profile.gems;
        int price = 0;
        // equipType is one less than itemId. Only types 3 to 7 set a price; every other type keeps
        // 0.
        int equipType = itemId - 1;

        switch (equipType) {
            case 4:
                price = (unitLevel >= 4) ? EquipmentRenderer.getPrice(10, 2) : EquipmentRenderer.getPrice(11, 1);
                break;
            case 5: {
                int branchId = (unitLevel < 4) ? 13 : 14;
                price = EquipmentRenderer.getPrice(branchId, 1);
                break;
            }
            case 6:
                // Three tiers by unitLevel: below 4, 4 to 6, and 7 or more. For example, unitLevel
                // 5 uses tier 2 of branch 16.
                price = (unitLevel < 4) ? EquipmentRenderer.getPrice(16, 1) : ((unitLevel < 7) ? EquipmentRenderer.getPrice(16, 2) : EquipmentRenderer.getPrice(16, 3));
                break;
            case 7:
                price = (unitLevel < 5) ? EquipmentRenderer.getPrice(19, 1) : EquipmentRenderer.getPrice(19, 2);
                break;
            case 3:
                price = (unitLevel < 5) ? EquipmentRenderer.getPrice(7, 1) : EquipmentRenderer.getPrice(7, 2);
                break;
        }

        // When coins reach the price, the item is selected and recordPlay is skipped. A price of
        // 0 passes for any coins of 0 or more.
        if (coins >= price) {
            //требования уровня прокачки выполнены

           selectItem(1, itemId);
           return;
        }
    }

    // The unit is played with main level 1, offhand 0 and accessory 0, so equipmentCost charges
    // nothing.
    recordPlay(itemId, unitLevel, 1, 0, 0);

}

    // Returns 0 when the code is not handled, 1 when handled, 2 when handled and the page was rebuilt.
    public static int dispatchAction(int action) {

        // Range codes are checked before the switch, and every bound is exclusive, so 200, 220,
        // 240, 260, 300 and 400 are not caught here. 200 reaches its own case below; 220, 240 and
        // 260 hit the default and return 0. Example: 205 calls selectItem(2, Unit.getKindForTroop(5)),
        // and 225 does the same with group 3.
        if ((action > 200) && (action < 220)) {
            // Codes 201 to 219 come from the info buttons that addSlotNode places at troopId +
            // 200, so subtracting 200 gives the troop id back. selectItem then opens info screen 2
            // for that kind.
            selectItem(2, Unit.getKindForTroop(action - 200));
            return 1;
        } else if ((action > 220) && (action < 240)) {
            // Codes 221 to 239 come from the upgrade labels at troopId + 220 and open upgrade
            // screen 3.
            selectItem(3, Unit.getKindForTroop(action - 220));
            return 1;
        } else if ((action > 240) && (action < 260)) {
            if (ServerProtocol.requestPending) {
                return 1;
            }
            SaveProfile profile = Battle.profile;
            // Example: code 243 looks up slot 3. The gem price comes from the slot's remaining
            // time, converted by speedUpCost from endTime minus the server-adjusted clock.
            int selected = action - 240;
            // The troop id is recovered from the countdown badge kind, troopId + 240, which
            // addSlotNode and updateSlotNode give to upgrading slots.
            Slot slot = profile.findSlot(selected);
            if (Battle.profile.coins < Battle.speedUpCost(slot.endTime - ServerProtocol.getAdjustedTime())) {
                showNotEnoughGems();
            } else {
                // The chosen item is stored in unitKind before startRequest runs; keep that
                // order.
                ServerProtocol.unitKind = Unit.getKindForTroop(selected);
                ServerProtocol.startRequest(4);
            }
            return 1;
        } else if ((action > 260) && (action < 280)) {
            if (ServerProtocol.requestPending) {
                return 1;
            }
            // profile.coins (currency 1) holds the gem count here and in every gem check below. Code 262 is
            // priced as the upgrade of Unit.getKindForTroop(2).
            int gems = Battle.profile.coins;
            // Codes 261 to 279 come from the unlock-price badge at troopId + 260 on cards without
            // a slot. Request 5 unlocks the unit named in unitKind.
            int selected = action - 260;
            if (gems < Unit.getUpgradeCost(Unit.getKindForTroop(selected))) {
                showNotEnoughGems();
            } else {
                ServerProtocol.unitKind = Unit.getKindForTroop(selected);
                ServerProtocol.startRequest(5);
            }
            return 1;
        } else if ((action > 300) && (action < 400)) {
            // Codes 301 to 332 are the story map badges. A level above difficulty is still locked,
            // so the tap only returns 1.
            storyLevel = action - 300;
            if (storyLevel <= Battle.profile.difficulty) {
                showScreen(14);
            }
            return 1;
        }

        switch (action) {
            case 1:
                // Mode pages use the codes 512, 256, 1024 and 64. Tapping the mode already shown
                // changes nothing and returns 1. Switching removes the nodes flagged with the old
                // currentMode before openPage builds the new page, then returns 2.
                if (currentMode != 512) {
                    setModeTitle();
                    removeNodesByFlag(currentMode);
                    openPage(512);
                    replaceNodeContent(action, greenButtonImage, Engine.activity.getString(com.seldedor.sheed2.R.string.story_mode));
                    return 2;
                }
                return 1;

            // Tournament and league pages need a profile and difficulty 4 or more. Otherwise a
            // dialog explains the unlock level and is closed with 501.
            case 2: {
                SaveProfile profile = Battle.profile;
                if (!profile.hasProfile) {
                    return 1;
                }
                if (profile.difficulty < 4) {
                    drawDialog(Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_mode),
                            Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_mode),
                            Engine.activity.getString(com.seldedor.sheed2.R.string.activation_lvl3), null, 501, 0);
                    return 1;
                }
                if (currentMode != 256) {
                    setModeTitle();
                    removeNodesByFlag(currentMode);
                    openPage(256);
                    replaceNodeContent(action, greenButtonImage, Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_mode));
                    return 2;
                }
                return 1;
            }

            case 3: {
                SaveProfile profile = Battle.profile;
                if (!profile.hasProfile) {
                    return 1;
                }
                if (profile.difficulty < 4) {
                    drawDialog(Engine.activity.getString(com.seldedor.sheed2.R.string.league_mode),
                            Engine.activity.getString(com.seldedor.sheed2.R.string.league_mode),
                            Engine.activity.getString(com.seldedor.sheed2.R.string.activation_lvl3), null, 501, 0);
                    return 1;
                }
                if (currentMode != 1024) {
                    setModeTitle();
                    removeNodesByFlag(currentMode);
                    openPage(1024);
                    replaceNodeContent(action, greenButtonImage, Engine.activity.getString(com.seldedor.sheed2.R.string.league_mode));
                    return 2;
                }
                return 1;
            }

            // The upgrade page needs only a profile.
            case 4:
                if (!Battle.profile.hasProfile) {
                    return 1;
                }
                if (currentMode != 64) {
                    setModeTitle();
                    removeNodesByFlag(currentMode);
                    openPage(64);
                    replaceNodeContent(action, greenButtonImage, Engine.activity.getString(com.seldedor.sheed2.R.string.upgrade_mode));
                    removeHandHint();

                    SaveProfile profile = Battle.profile;
                    // tutorialSeen acts as a one-time marker here. It is set and saved before the
                    // intro dialog, so the dialog appears only on the first visit to the upgrade
                    // page.
                    if (!profile.tutorialSeen) {
                        profile.tutorialSeen = true;
                        profile.save();
                        drawDialog(Engine.activity.getString(com.seldedor.sheed2.R.string.upgrade_mode),
                                Engine.activity.getString(com.seldedor.sheed2.R.string.upgrade_comment_1),
                                Engine.activity.getString(com.seldedor.sheed2.R.string.upgrade_comment_2), null, 501, 0);
                    }
                    return 2;
                }
                return 1;

            // Kinds 199 and 200 are the gear buttons layoutSlotNodes puts on the companion and
            // hero cards. They open screen 5 for type 3 or type 2.
            case 199:
                if (ServerProtocol.requestPending) return 1;
                selectItem(5, 3);
                return 1;

            case 200:
                if (ServerProtocol.requestPending) return 1;
                selectItem(5, 2);
                return 1;

            // Kind 6 is the league match button from drawMenuButtons. The name check comes first:
            // checkNameEntered opens the name prompt and returns true when no name is set.
            case 6:
                if (ServerProtocol.requestPending) return 1;
                if (checkNameEntered()) return 1;
                loadingIcon.visible = true;
                ServerProtocol.startRequest(12);
                return 1;

            // Kind 7 turns off touch input and shows the spinner before request 13.
            case 7:
                if (ServerProtocol.requestPending) return 1;
                touchEnabled = false;
                loadingIcon.visible = true;
                ServerProtocol.startRequest(13);
                return 1;

            case 8:
                removeNodesByFlag(currentMode);
                openPage(1024);
                return 2;

            case 9:
                if (ServerProtocol.requestPending) return 1;
                if (checkNameEntered()) return 1;
                loadingIcon.visible = true;
                ServerProtocol.startRequest(15);
                showScreen(12);
                return 1;

            // Kind 10 is the tournament start button that drawTournamentPanel adds.
            case 10:
                if (ServerProtocol.requestPending) return 1;
                if (checkNameEntered()) return 1;
                touchEnabled = false;
                loadingIcon.visible = true;
                storyLevel = 0;
                ServerProtocol.startRequest(8);
                return 1;

            // Kind 11, the prizes button, opens the reward table screen.
            case 11:
                showScreen(7);
                return 1;

            // Kind 12 fetches tournament ranks and opens the player's rank view when losses is
            // above 0, otherwise the top list.
            case 12:
                if (ServerProtocol.requestPending) return 1;
                loadingIcon.visible = true;
                ServerProtocol.startRequest(10);

                if (Battle.profile.losses > 0) {
                    showScreen(8);
                } else {
                    showScreen(9);
                }
                return 1;

            // Forward arrow: moves eight levels on, never past difficulty. Example: storyLevel 5
            // with difficulty 10 gives 10, which shows chapter 2.
            case 13: {
                removeNodesByFlag(currentMode);
                storyLevel += 8;
                int maxDifficulty = Battle.profile.difficulty;
                if (storyLevel > maxDifficulty) {
                    storyLevel = maxDifficulty;
                }
                openPage(512);
                return 1;
            }

            // Back arrow: moves eight levels back. openPage(512) shows this arrow only while
            // storyLevel is above 8, so the result stays at 1 or more.
            case 14:
                removeNodesByFlag(currentMode);
                storyLevel -= 8;
                openPage(512);
                return 1;

            case 15:
                showScreen(15);
                return 1;

            case 16:
                updateStateIfEmpty();
                return 1;

            // Kind 17 is the store tab; it does nothing without a profile.
            case 17:
                if (!Battle.profile.hasProfile) {
                    return 1;
                }
                return openStoreMenu();

            case 18:
                if (ServerProtocol.requestPending) return 1;
                showScreen(17);
                return 1;

            case 19: {
                MainActivity activity = Engine.activity;
                activity.showNamePrompt(1, GameRenderer.GameEvent.EVENT_LOAD_BY_UID,
                        activity.getString(com.seldedor.sheed2.R.string.enter_uid), 14);
                return 1;
            }

            // Kind 31 is the first store card's price button.
            case 31:
                BillingHelper.launchPurchase(Engine.activity, "s2_offer1", 1271);
                return 1;

            case 32:
            case 33:
            case 34:
                if ((action == 32 && Battle.profile.coins < 100)
                        || (action == 33 && Battle.profile.coins < 500)
                        || (action == 34 && Battle.profile.coins < 2000)) {
                    showNotice(7, 2.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_not_enough_gems), -4521984);
                    return 1;
                }
                if (ServerProtocol.requestPending) {
                    return 1;
                }
                // packageId 1, 2 or 3 names the coin pack for request 21.
                ServerProtocol.packageId = action - 31;
                loadingIcon.visible = true;
                ServerProtocol.startRequest(21);
                return 1;

            case 35:
                BillingHelper.launchPurchase(Engine.activity, "s2_gem01", 1276);
                return 1;
            case 36:
                BillingHelper.launchPurchase(Engine.activity, "s2_gem02", 1277);
                return 1;
            case 37:
                BillingHelper.launchPurchase(Engine.activity, "s2_gem03", 1278);
                return 1;
            case 38:
                BillingHelper.launchPurchase(Engine.activity, "s2_gem04", 1279);
                return 1;
            case 39:
                BillingHelper.launchPurchase(Engine.activity, "s2_gem05", 1280);
                return 1;

            // Kind 100 flips useLeftPanel, which buyItem reads to decide whether gear is chosen
            // before playing, and swaps the button's texture to match. A missing button still
            // flips the flag.
            case 100: {
                boolean wasLeft = Battle.useLeftPanel;
                Joint node = findNodeById(action);
                RenderBatch mesh;
                if (wasLeft) {
                    Battle.useLeftPanel = false;
                    if (node == null) {
                        return 1;
                    }
                    mesh = accessoriesOffButton;
                } else {
                    Battle.useLeftPanel = true;
                    if (node == null) {
                        return 1;
                    }
                    mesh = accessoriesOnButton;
                }
                node.mesh = mesh;
                return 1;
            }

            case 101:
                buyItem(4);
                return 1;

            case 102:
                buyItem(5);
                return 1;

            case 103:
                buyItem(7);
                return 1;

            case 104:
                buyItem(6);
                return 1;

            case 105:
                buyItem(8);
                return 1;

            case 106:
                // Blocked while battleResult is above zero. The code 1, 2 or 3 is left in
                // pendingSpell while the notice asks the player for a position.
                if (BillingHelper.battleResult > 0) {
                    return 1;
                }
                pendingSpell = 1;
                showNotice(3, 10.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_select_pos), -16729344);
                return 1;

            case 107:
                if (BillingHelper.battleResult > 0) {
                    return 1;
                }
                pendingSpell = 2;
                showNotice(3, 10.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_select_pos), -16729344);
                return 1;

            case 108:
                if (BillingHelper.battleResult > 0) {
                    return 1;
                }
                pendingSpell = 3;
                showNotice(3, 10.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_select_pos), -16729344);
                return 1;

            case 110:
                // Spends 50 gems to fill the battle energy to its cap of 12.
                if (BillingHelper.battleResult <= 0 && Battle.phase == 0) {
                    SaveProfile profile = Battle.profile;
                    int gems = profile.coins;
                    if (gems >= 50) {
                        gems -= 50;
                        profile.coins = gems;
                        Battle.playerEnergy = 12.0F;
                        drawGemBar();
                        ServerProtocol.enqueueCommand("5");
                    }
                }
                return 1;

            // Both exit codes end the activity.
            case 500:
            case 523:
                Engine.activity.finish();
                return 1;

            // Code 501 is the right or only button of several dialogs here; nothing else is done
            // for it.
            case 501:
                break;

            case 502:
                // Request 2 starts when hasProfile is set and request 20 otherwise; both paths fall
                // through to return 1.
                if (Battle.profile.hasProfile) {
                    ServerProtocol.startRequest(2);
                    break;
                }
                ServerProtocol.startRequest(20);
                break;

            // Codes 503 to 521 map to fixed request numbers: 503 gives 1, 504 to 508 give 3 to 7,
            // 509 to 511 give 8 to 10 with the spinner, 513 to 516 give 11 to 14, 517 to 519 give
            // 15 to 17 with the spinner, and 521 gives 18.
            case 503:
                ServerProtocol.startRequest(1);
                return 1;
            case 504:
                ServerProtocol.startRequest(3);
                return 1;
            case 505:
                ServerProtocol.startRequest(4);
                return 1;
            case 506:
                ServerProtocol.startRequest(5);
                return 1;
            case 507:
                ServerProtocol.startRequest(6);
                return 1;
            case 508:
                ServerProtocol.startRequest(7);
                return 1;
            case 509:
                loadingIcon.visible = true;
                ServerProtocol.startRequest(8);
                return 1;
            case 510:
                loadingIcon.visible = true;
                ServerProtocol.startRequest(9);
                return 1;
            case 511:
                loadingIcon.visible = true;
                ServerProtocol.startRequest(10);
                return 1;
            // Code 512 closes the open panel's nodes (state 8) and restores activeMenu.
            case 512:
                clearNodeFlags(8);
                return 1;
            case 513:
                ServerProtocol.startRequest(11);
                return 1;
            case 514:
                ServerProtocol.startRequest(12);
                return 1;
            case 515:
                ServerProtocol.startRequest(13);
                return 1;
            case 516:
                ServerProtocol.startRequest(14);
                return 1;
            case 517:
                loadingIcon.visible = true;
                ServerProtocol.startRequest(15);
                return 1;
            case 518:
                loadingIcon.visible = true;
                ServerProtocol.startRequest(16);
                return 1;
            case 519:
                loadingIcon.visible = true;
                ServerProtocol.startRequest(17);
                return 1;
            case 520:
                if (!ServerProtocol.requestPending) {
                    loadingIcon.visible = true;
                    ServerProtocol.startRequest(9);
                }
                return 1;
            case 521:
                loadingIcon.visible = true;
                ServerProtocol.startRequest(18);
                return 1;
            case 522:
                // Returns 2 after leaving to the menu.
                Battle.exitToMenu(true, false);
                return 2;
            case 524: {
                openUrl("myket://download/com.example.game", false);
                Engine.activity.finish();
                return 1;
            }
            case 525:
                removeNodesByFlag(currentMode);
                openPage(1024);
                return 1;
            case 526:
                ServerProtocol.startRequest(20);
                return 1;
            // Code 527 is the go-to-store button from showNotEnoughGems. It removes the dialog's
            // nodes (state 1) and opens the store.
            case 527:
                removeNodesByFlag(1);
                openStoreMenu();
                return 2;

            case 1000:
                break;

            // Kind 1001, the train button of screen 1, plays heroClass with the gear levels picked
            // there.
            case 1001:
                recordPlay(heroClass, currentLevel, selectedMainLevel, selectedOffhandLevel, selectedAccessoryLevel);
                break;

            case 1002:
                if (ServerProtocol.requestPending) return 1;
                // The price of the next level, currentLevel + 1, is checked against gems.
                // heroClass goes into unitKind before request 3 starts.
                if (Battle.profile.coins < Unit.getPrice(heroClass, currentLevel + 1)) {
                    showNotEnoughGems();
                } else {
                    ServerProtocol.unitKind = heroClass;
                    ServerProtocol.startRequest(3);
                }
                return 1;

            // Kind 1003 buys the chosen gear permanently. equipmentCost with no slot excluded must
            // fit within profile.coins, and the chosen item ids and levels are joined with '#' for
            // request 6.
            case 1003:
                if (ServerProtocol.requestPending) return 1;
                if (Battle.profile.coins < equipmentCost(heroClass, selectedMainLevel, selectedOffhandLevel, selectedAccessoryLevel, 0)) {
                    showNotEnoughGems();
                } else {
                    boolean isHeroClass = heroClass == 2;
                    int first = selectedMainLevel;
                    int second = selectedOffhandLevel;
                    int third = selectedAccessoryLevel;
                    if (isHeroClass) {
                        ServerProtocol.attackTypes = EquipmentRenderer.getItemIndex(3) + "#" +
                                EquipmentRenderer.getItemIndex(2) + "#" +
                                EquipmentRenderer.getItemIndex(4);
                        // Levels at or below the base (1 for the first and second slots, 0 for the
                        // third) are sent as 0. Example: main 3, offhand 1 and accessory 2 give
                        // "3#0#2".
                        if (first > 1) {
                            ServerProtocol.attackLevels = first + "#";
                        } else {
                            ServerProtocol.attackLevels = "0#";
                        }
                        ServerProtocol.attackLevels += (second > 1) ? second + "#" : "0#";
                        ServerProtocol.attackLevels += (third > 0) ? String.valueOf(third) : "0";
                    } else {
                        ServerProtocol.attackTypes = EquipmentRenderer.getItemIndex(5) + "#" +
                                EquipmentRenderer.getItemIndex(6);
                        if (first > 1) {
                            ServerProtocol.attackLevels = first + "#";
                        } else {
                            ServerProtocol.attackLevels = "0#";
                        }
                        ServerProtocol.attackLevels += (third > 0) ? String.valueOf(third) : "0";
                    }
                    ServerProtocol.startRequest(6);
                }
                return 1;

            // Kind 1004 is the return button of the results screen.
            case 1004:
                if (!ServerProtocol.requestPending) {
                    loadingIcon.visible = true;
                    ServerProtocol.startRequest(9);
                }
                return 1;

            case 1005:
                if (ServerProtocol.requestPending) return 1;
                showScreen(9);
                loadingIcon.visible = true;
                ServerProtocol.startRequest(10);
                return 1;

            case 1006:
                if (ServerProtocol.requestPending) return 1;
                showScreen(8);
                loadingIcon.visible = true;
                ServerProtocol.startRequest(10);
                return 1;

            case 1007:
                if (ServerProtocol.requestPending) return 1;
                showScreen(13);
                loadingIcon.visible = true;
                ServerProtocol.startRequest(15);
                return 1;

            case 1008:
                if (ServerProtocol.requestPending) return 1;
                showScreen(12);
                loadingIcon.visible = true;
                ServerProtocol.startRequest(15);
                return 1;

            case 1009:
                if (ServerProtocol.requestPending) {
                    return 1;
                }
                touchEnabled = false;
                loadingIcon.visible = true;
                // With hasProfile, request 16 starts. Otherwise the hand hint is removed,
                // storyLevel is set to 1 and useLeftPanel is cleared before request 1.
                if (Battle.profile.hasProfile) {
                    ServerProtocol.startRequest(16);
                } else {
                    removeHandHint();
                    storyLevel = 1;
                    Battle.useLeftPanel = false;
                    ServerProtocol.startRequest(1);
                }
                return 1;

            // Kind 1010 from screen 15 spends 100 gems on energy through request 17.
            case 1010:
                if (Battle.profile.coins < 100) {
                    showNotEnoughGems();
                    return 1;
                }
                if (ServerProtocol.requestPending) return 1;
                loadingIcon.visible = true;
                ServerProtocol.startRequest(17);
                return 1;

            case 1011:
                showScreen(15);
                return 1;

            // Kind 1013 asks for confirmation before leaving a battle, with text chosen by the
            // mode's kind. The dialog's 520 button starts request 9 and 501 closes it. An unknown
            // kind shows nothing.
            case 1013: {
                int tier = Lookup.ordinal(Battle.mode);
                String strTitle;
                String strMessage1;
                String strMessage2;
                switch (tier) {
                    case 0:
                        strTitle = Engine.activity.getString(com.seldedor.sheed2.R.string.confirm_exit);
                        strMessage1 = Engine.activity.getString(com.seldedor.sheed2.R.string.ask_exit_story_1);
                        strMessage2 = Engine.activity.getString(com.seldedor.sheed2.R.string.ask_exit_story_2);
                        break;
                    case 1:
                        strTitle = Engine.activity.getString(com.seldedor.sheed2.R.string.confirm_exit);
                        strMessage1 = Engine.activity.getString(com.seldedor.sheed2.R.string.ask_exit_tournament_1);
                        strMessage2 = Engine.activity.getString(com.seldedor.sheed2.R.string.ask_exit_tournament_2);
                        break;
                    case 2:
                        strTitle = Engine.activity.getString(com.seldedor.sheed2.R.string.confirm_exit);
                        strMessage1 = Engine.activity.getString(com.seldedor.sheed2.R.string.ask_exit_league_1);
                        strMessage2 = Engine.activity.getString(com.seldedor.sheed2.R.string.ask_exit_league_2);
                        break;
                    default:
                        return 1;
                }
                String strNo = Engine.activity.getString(com.seldedor.sheed2.R.string.ask_exit_story_3);

                drawDialog(strTitle, strMessage1, strMessage2, strNo, 520, 501);
                return 1;
            }

            case 1014: {
                // When music is on, muteMusic turns it off; when it is off, only the
                // flag is set here.
                if (SoundManager.musicEnabled) {
                    SoundManager.muteMusic();
                } else {
                    SoundManager.musicEnabled = true;
                }
                Joint node = findNodeById(action);
                if (node != null) {
                    // The old button texture is released before the node gets a mesh built for the
                    // new state. The setting is saved only for hasProfile profiles.
                    TextureManager.removeTexture(node.mesh.getChannel(0));
                    node.mesh = musicToggleButton();
                }
                SaveProfile profile = Battle.profile;
                if (profile.hasProfile) {
                    profile.save();
                }
                return 1;
            }

            case 1015: {
                // enableSound is called while sound is still off, and then the flag flips, so an off
                // state ends on. From on the flag simply becomes false.
                if (!SoundManager.soundEnabled) {
                    SoundManager.enableSound();
                }
                SoundManager.soundEnabled ^= true;
                Joint node = findNodeById(action);
                if (node != null) {
                    TextureManager.removeTexture(node.mesh.getChannel(0));
                    node.mesh = soundToggleButton();
                }
                SaveProfile profile = Battle.profile;
                if (profile.hasProfile) {
                    profile.save();
                }
                return 1;
            }

            // The settings are saved before the app hands off to the policy page.
            case 1016: {
                SaveProfile profile = Battle.profile;
                if (profile.hasProfile) {
                    profile.save();
                }
                openUrl("https://www.game.example/s2_agreement.html", true);
                return 1;
            }

            // Kind 1017 asks for a new name. The hint text changes once bit 0x10 (a name is set)
            // is on.
            case 1017: {
                MainActivity activity = Engine.activity;
                int alertId;
                if ((Battle.profile.flags & 0x10) > 0) {
                    alertId = com.seldedor.sheed2.R.string.enter_name_alert2;
                } else {
                    alertId = com.seldedor.sheed2.R.string.enter_name_alert1;
                }
                activity.showNamePrompt(0, GameRenderer.GameEvent.EVENT_CHANGE_NAME,
                        Engine.activity.getString(com.seldedor.sheed2.R.string.enter_name) + " "
                                + Engine.activity.getString(alertId), 20);
                return 1;
            }

            case 1018:
                shareGame(null);
                return 1;

            case 1019:
                showScreen(18);
                return 1;

            // Same uid prompt as kind 19, after removing any hand hint.
            case 1020: {
                removeHandHint();
                MainActivity activity = Engine.activity;
                activity.showNamePrompt(1, GameRenderer.GameEvent.EVENT_LOAD_BY_UID,
                        activity.getString(com.seldedor.sheed2.R.string.enter_uid), 14);
                return 1;
            }

            // Opens a mail composer to the support mailbox with the app name as subject.
            // startActivity runs only when some activity resolves the intent, so a device without
            // a mail app does nothing.
            case 1021: {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@game.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        Engine.activity.getString(com.seldedor.sheed2.R.string.app_name));
                // Username and level are added to the body only for hasProfile profiles.
                if (Battle.profile.hasProfile) {
                    intent.putExtra(Intent.EXTRA_TEXT,
                            Engine.activity.getString(com.seldedor.sheed2.R.string.username)
                                    + ": " + Battle.profile.nickname + "\n"
                                    + Engine.activity.getString(com.seldedor.sheed2.R.string.level)
                                    + ": " + Battle.profile.level + "\n");
                }
                if (intent.resolveActivity(Engine.activity.getPackageManager()) != null) {
                    Engine.activity.startActivity(intent);
                }
                return 1;
            }

            // Marks the profile as rated so the rating screen is not offered again. It then tries
            // the comment link and falls back to the web page when openUrl returns false.
            case 1022: {
                SaveProfile profile = Battle.profile;
                profile.rated = true;
                if (profile.hasProfile) {
                    profile.save();
                }
                if (!openUrl("myket://comment?id=com.example.game", false)) {
                    openUrl("http://myket.ir/app/com.example.game", true);
                }
                return 1;
            }

            // notice.bytes is cast to String and opened as a link.
            case 1023:
                openUrl((String) ServerProtocol.notice.bytes, false);
                return 1;

            case 1024:
                BillingHelper.launchPurchase(Engine.activity, "s2_offer_starter", 1272);
                return 1;

            case 1025:
                BillingHelper.launchPurchase(Engine.activity, "s2_offer2", 1273);
                return 1;

            case 1026:
                shareReport();
                return 1;

            case 1202:
            case 1203:
            case 1204:
            case 1205: {
                // Passive classes skip the coin check. For other classes, the cost of the tapped
                // level in this slot plus equipmentCost for slot 1 must not exceed
                // profile.gems (currency 2), which the notice treats as the coin balance. Example: code
                // 1203 asks for level 3 in the first slot.
                if (!Unit.isPassive(heroClass)) {
                    int nCost = equipmentCost(heroClass, selectedMainLevel, selectedOffhandLevel, selectedAccessoryLevel, 1);
                    if (EquipmentRenderer.getPrice(EquipmentRenderer.getMainItem(heroClass), action - 1200) + nCost > Battle.profile.gems) {
                        showNotice(2, 2.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_not_enough_coins), Color.RED);
                        return 1;
                    }
                }
                int level = action - 1200;
                // Tapping the level already chosen clears group 1200 and falls back to a profile
                // default by tier: heroMain for tier 1, companionMain for tier 2, and 1 otherwise. Any
                // other level calls copyPosition with this code and group 1200 before storing it.
                if (selectedMainLevel == level) {
                    removeNodesByKind(1200);
                    switch (Lookup.ordinal(heroClass)) {
                        case 1:
                            selectedMainLevel = Battle.profile.heroMain;
                            break;
                        case 2:
                            selectedMainLevel = Battle.profile.companionMain;
                            break;
                        default:
                            selectedMainLevel = 1;
                            break;
                    }
                } else {
                    copyPosition(action, 1200);
                    selectedMainLevel = level;
                }
                if (Unit.isPassive(heroClass)) {
                    updateTutorialNode(heroClass == 2);
                }
                return 1;
            }

            case 1211:
            case 1212:
            case 1213:
            case 1214:
            case 1215: {
                if (!Unit.isPassive(heroClass)) {
                    int nCost = equipmentCost(heroClass, selectedMainLevel, selectedOffhandLevel, selectedAccessoryLevel, 2);
                    if (EquipmentRenderer.getPrice(EquipmentRenderer.getOffhandItem(heroClass), action - 1210) + nCost > Battle.profile.gems) {
                        showNotice(2, 2.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_not_enough_coins), Color.RED);
                        return 1;
                    }
                }
                int level = action - 1210;
                // The second slot falls back to heroOffhand for heroClass 2 and to 0 for every
                // other class.
                if (selectedOffhandLevel == level) {
                    removeNodesByKind(1210);
                    if (heroClass == 2) {
                        selectedOffhandLevel = Battle.profile.heroOffhand;
                    } else {
                        selectedOffhandLevel = 0;
                    }
                } else {
                    copyPosition(action, 1210);
                    selectedOffhandLevel = level;
                }
                if (Unit.isPassive(heroClass)) {
                    updateTutorialNode(heroClass == 2);
                }
                return 1;
            }

            case 1221:
            case 1222:
            case 1223:
            case 1224:
            case 1225: {
                if (!Unit.isPassive(heroClass)) {
                    int nCost = equipmentCost(heroClass, selectedMainLevel, selectedOffhandLevel, selectedAccessoryLevel, 3);
                    if (EquipmentRenderer.getPrice(EquipmentRenderer.getAccessoryItem(heroClass), action - 1220) + nCost > Battle.profile.gems) {
                        showNotice(2, 2.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_not_enough_coins), Color.RED);
                        return 1;
                    }
                }
                int level = action - 1220;
                // The third slot falls back to heroAccessory for tier 1, companionAccessory for
                // tier 2, and 0 otherwise.
                if (selectedAccessoryLevel == level) {
                    removeNodesByKind(1220);
                    switch (Lookup.ordinal(heroClass)) {
                        case 1:
                            selectedAccessoryLevel = Battle.profile.heroAccessory;
                            break;
                        case 2:
                            selectedAccessoryLevel = Battle.profile.companionAccessory;
                            break;
                        default:
                            selectedAccessoryLevel = 0;
                            break;
                    }
                } else {
                    copyPosition(action, 1220);
                    selectedAccessoryLevel = level;
                }
                if (Unit.isPassive(heroClass)) {
                    updateTutorialNode(heroClass == 2);
                }
                return 1;
            }

            default:
                return 0;
        }
        return 1;
    }

   /**
    * Every coordinate is divided by Battle.textureDivisor separately with integer division, so it
    * must be non-zero. With a value of 2 the card is 128x512/2=256 and a top of 30 becomes 15.
    */
   public static RenderBatch drawCard(RenderBatch cached, BitmapCanvas cardFrame, int unitType) {
      BitmapCanvas card = new BitmapCanvas();
      if(cached == null) {
         card.create(256 / Battle.textureDivisor, 512 / Battle.textureDivisor);
      } else {
         card.setBitmap(cached.getChannel(0).getBitmap());
      }

      card.clear();
      card.drawBitmap(cardFrame.bitmap, 0, 0, 256 / Battle.textureDivisor, 512 / Battle.textureDivisor);
      // The card reflects the profile slot for this unit. A missing slot means locked, and
      // slot.level 2 means an upgrade is running, as the countdown below shows.
      Slot slot = Battle.profile.findSlot(Unit.getTroopId(unitType));
      // count is the unit's level; it is 0 when the unit is locked.
      int level = slot == null?0:slot.count;
      // Locked units still show the group-1 icon.
      BitmapCanvas icon = level == 0?loadIcon(unitType, 1):loadIcon(unitType, level);
      byte top = 30;
      // Cases are unitType - 1, matching loadIcon's switch. Types 5 to 8 are drawn in grayscale
      // while their level is 0, and types 16 and 17 get a shorter, lower box.
      switch(unitType - 1) {
      case 1:
      case 12:
      case 13:
      case 14:
         card.drawBitmap(icon.bitmap, 54 / Battle.textureDivisor, top / Battle.textureDivisor, 138 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         break;
      case 2:
      case 3:
         card.drawBitmap(icon.bitmap, 60 / Battle.textureDivisor, top / Battle.textureDivisor, 130 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         break;
      case 4:
         if(level == 0) {
            card.drawBitmapGrayscale(icon.bitmap, 50 / Battle.textureDivisor, top / Battle.textureDivisor, 144 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         } else {
            card.drawBitmap(icon.bitmap, 50 / Battle.textureDivisor, top / Battle.textureDivisor, 144 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         }
         break;
      case 5:
         if(level == 0) {
            card.drawBitmapGrayscale(icon.bitmap, 20 / Battle.textureDivisor, top / Battle.textureDivisor, 200 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         } else {
            card.drawBitmap(icon.bitmap, 20 / Battle.textureDivisor, top / Battle.textureDivisor, 200 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         }
         break;
      case 6:
         if(level == 0) {
            card.drawBitmapGrayscale(icon.bitmap, 60 / Battle.textureDivisor, top / Battle.textureDivisor, 132 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         } else {
            card.drawBitmap(icon.bitmap, 60 / Battle.textureDivisor, top / Battle.textureDivisor, 132 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         }
         break;
      case 7:
         if(level == 0) {
            card.drawBitmapGrayscale(icon.bitmap, 20 / Battle.textureDivisor, top / Battle.textureDivisor, 174 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         } else {
            card.drawBitmap(icon.bitmap, 20 / Battle.textureDivisor, top / Battle.textureDivisor, 174 / Battle.textureDivisor, 400 / Battle.textureDivisor);
         }
         break;
      case 15:
         card.drawBitmap(icon.bitmap, 50 / Battle.textureDivisor, 70 / Battle.textureDivisor, 150 / Battle.textureDivisor, 360 / Battle.textureDivisor);
         break;
      case 16:
         card.drawBitmap(icon.bitmap, 30 / Battle.textureDivisor, 70 / Battle.textureDivisor, 186 / Battle.textureDivisor, 360 / Battle.textureDivisor);
         break;
      default:
         break;
      }

      // The level badge appears only for unlocked units.
      if(level > 0) {
         card.drawBitmap(levelBackground.bitmap, 10 / Battle.textureDivisor, 10 / Battle.textureDivisor, 64 / Battle.textureDivisor, 64 / Battle.textureDivisor);
         card.setColor(Color.BLACK);
         card.setTextStyle(50 / Battle.textureDivisor, true, Paint.Align.CENTER);
         card.drawText(String.valueOf(level), 40 / Battle.textureDivisor, 54 / Battle.textureDivisor);
      }

      if(slot == null) {
         card.setColor(Color.WHITE);
         card.setTextStyle(40 / Battle.textureDivisor, false, Paint.Align.CENTER);
         card.drawBitmap(commentBackground.bitmap, 10 / Battle.textureDivisor, 332 / Battle.textureDivisor, 236 / Battle.textureDivisor, 40 / Battle.textureDivisor);
         card.drawText(Engine.activity.getString(R.string.level) + " " + Unit.getUnlockLevel(unitType) + " " + Engine.activity.getString(R.string.unlock), 128 / Battle.textureDivisor, 358 / Battle.textureDivisor);
         card.drawBitmap(commentBackground.bitmap, 20 / Battle.textureDivisor, 400 / Battle.textureDivisor, 216 / Battle.textureDivisor, 34 / Battle.textureDivisor);
         card.drawText(Engine.activity.getString(R.string.unlock_now), 128 / Battle.textureDivisor, 426 / Battle.textureDivisor);
      } else if(slot.level == 2) {
         card.setColor(Color.WHITE);
         card.setTextStyle(46 / Battle.textureDivisor, false, Paint.Align.CENTER);
         card.drawBitmap(commentBackground.bitmap, 20 / Battle.textureDivisor, 302 / Battle.textureDivisor, 216 / Battle.textureDivisor, 34 / Battle.textureDivisor);
         card.drawText(Engine.activity.getString(R.string.upgrading), 128 / Battle.textureDivisor, 328 / Battle.textureDivisor);
         // 28 / textureDivisor is computed before the subtraction. At multiplier 1 the bar top is
         // 370 - 28 = 342.
         int barBottom = 370 / Battle.textureDivisor;
         // share of the upgrade time already passed
         float progress = (float)(ServerProtocol.getAdjustedTime() - slot.startTime) / (float)(slot.endTime - slot.startTime);
         // Example at divisor 1: started at 0, ending at 1000, now 250 gives progress 0.25, so the
         // green fill is 46 of 184 pixels.
         card.drawBitmapTinted(barBackground.bitmap, 36 / Battle.textureDivisor, barBottom - 28 / Battle.textureDivisor, 184 / Battle.textureDivisor, 30 / Battle.textureDivisor, -10461088);
         card.drawBitmapTinted(Battle.whiteTexture.getBitmap(), 36 / Battle.textureDivisor, barBottom - 28 / Battle.textureDivisor, (int)((float)(184 / Battle.textureDivisor) * progress), 30 / Battle.textureDivisor, Color.GREEN);
         card.drawText(Battle.formatClock(slot.endTime - ServerProtocol.getAdjustedTime()), 128 / Battle.textureDivisor, 370 / Battle.textureDivisor);
         card.drawBitmap(commentBackground.bitmap, 20 / Battle.textureDivisor, 400 / Battle.textureDivisor, 216 / Battle.textureDivisor, 34 / Battle.textureDivisor);
         card.drawText(Engine.activity.getString(R.string.finish_upgrade), 128 / Battle.textureDivisor, 426 / Battle.textureDivisor);
      }

      if(cached == null) {
         return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(card.bitmap));
      }
      cached.getChannel(0).reuploadSingle();
      return cached;
   }

   /**
    * Paints the unit panel into canvas: the backdrop, an optional title with the unit name and
    * currentLevel, and the unit's large icon in a box chosen by type. drawScreen uses it for
    * screens 1, 2, 3 and 5 and re-uploads the result.
    */
   public static void drawPanel(boolean announce) {
      Bitmap backgroundBitmap = background.getChannel(0).getBitmap();
      // size is 1024 / divisor, the full panel at this texture scale.
      int size = 1024 / Battle.textureDivisor;
      canvas.drawBitmap(backgroundBitmap, 0, 0, size, size);
      if(announce) {
         StringBuilder message = new StringBuilder();
         String name;
         // The title switch uses Lookup.ordinal(heroClass). An unmatched ordinal gives an empty
         // name but still shows the level.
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
         default:
            name = "";
            break;
         }

         showMessage(message.append(name).append(" (").append(Engine.activity.getString(R.string.level)).append(" ").append(currentLevel).append(")").toString());
      }

      // The icon is the cached one for heroClass at currentLevel's group. Ordinals 8 to 11 and
      // unmatched ones draw no icon.
      BitmapCanvas icon = loadIcon(heroClass, currentLevel);
      switch(Lookup.ordinal(heroClass)) {
      case 1:
      case 12:
      case 13:
      case 14:
         canvas.drawBitmap(icon.bitmap, 56 / Battle.textureDivisor, 120 / Battle.textureDivisor, 274 / Battle.textureDivisor, 800 / Battle.textureDivisor);
         break;
      case 2:
      case 3:
         canvas.drawBitmap(icon.bitmap, 60 / Battle.textureDivisor, 120 / Battle.textureDivisor, 262 / Battle.textureDivisor, 800 / Battle.textureDivisor);
         break;
      case 4:
         canvas.drawBitmap(icon.bitmap, 50 / Battle.textureDivisor, 120 / Battle.textureDivisor, 290 / Battle.textureDivisor, 800 / Battle.textureDivisor);
         break;
      case 5:
         canvas.drawBitmap(icon.bitmap, 20 / Battle.textureDivisor, 120 / Battle.textureDivisor, 400 / Battle.textureDivisor, 800 / Battle.textureDivisor);
         break;
      case 6:
         canvas.drawBitmap(icon.bitmap, 60 / Battle.textureDivisor, 120 / Battle.textureDivisor, 266 / Battle.textureDivisor, 800 / Battle.textureDivisor);
         break;
      case 7:
         canvas.drawBitmap(icon.bitmap, 20 / Battle.textureDivisor, 120 / Battle.textureDivisor, 350 / Battle.textureDivisor, 800 / Battle.textureDivisor);
         break;
      case 8:
      case 9:
      case 10:
      case 11:
      default:
         break;
      case 15:
         canvas.drawBitmap(icon.bitmap, 50 / Battle.textureDivisor, 160 / Battle.textureDivisor, 292 / Battle.textureDivisor, 700 / Battle.textureDivisor);
         break;
      case 16:
         canvas.drawBitmap(icon.bitmap, 30 / Battle.textureDivisor, 160 / Battle.textureDivisor, 360 / Battle.textureDivisor, 700 / Battle.textureDivisor);
      }

   }
	/**
	 * Repaints the shared canvas for the given panel type and re-uploads frame's texture. Each
	 * case draws the paper backdrop, a title through showMessage, then its own text and icons; the
	 * unit cases delegate to drawPanel. updateFrame calls drawScreen(6) again every half second to
	 * reveal result rows.
	 */
	public static void drawScreen(int type)
	{
		// Cleared first so no text from the previous panel survives. Types without a case leave
		// canvas empty.
		canvas.clear();
		
		Context ctx = Engine.activity;
		
		switch (type)
		{
			case 17: // settings
				// Positions are laid out on a 1024-unit square and divided by
				// Battle.textureDivisor with integer division. With a multiplier of 3, 1024
				// becomes 341. A multiplier of 0 throws ArithmeticException.
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);

				showMessage(ctx.getString(R.string.settings));
				// Only profiles with hasProfile show their uid, in green, with the first two
				// characters of playerName dropped, above two warning lines.
				if(Battle.profile.hasProfile)
				{
					int pX = toGridUnits(970);
					canvas.setTextStyle(toGridUnits(68), false, Align.RIGHT);
					canvas.setColor(Color.BLACK);
					
					canvas.drawText(ctx.getString(R.string.uid_header), pX, toGridUnits(170));
					canvas.setTextStyle(toGridUnits(68), false, Align.LEFT);
					canvas.setColor(0xFF00A000);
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
				
			// Credits: fixed name strings in one centred column, then in two columns at x 340 and
			// 680, then two closing lines.
			case 18: // info
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);

				showMessage(ctx.getString(R.string.producers));
				
				canvas.setTextStyle(60/Battle.textureDivisor, false, Align.CENTER);
				
				canvas.drawText(ctx.getString(R.string.babak), 512/Battle.textureDivisor, 190/Battle.textureDivisor);
				canvas.drawText(ctx.getString(R.string.hadi), 512/Battle.textureDivisor, 270/Battle.textureDivisor);
				canvas.drawText(ctx.getString(R.string.morteza), 512/Battle.textureDivisor, 350/Battle.textureDivisor);
				canvas.drawText(ctx.getString(R.string.fatemeh), 512/Battle.textureDivisor, 430/Battle.textureDivisor);
				
				
				canvas.drawText(ctx.getString(R.string.mazyar), 340/Battle.textureDivisor, 510/Battle.textureDivisor);
				canvas.drawText(ctx.getString(R.string.narges), 680/Battle.textureDivisor, 510/Battle.textureDivisor);
				canvas.drawText(ctx.getString(R.string.ramin), 340/Battle.textureDivisor, 590/Battle.textureDivisor);
				canvas.setTextStyle(54/Battle.textureDivisor, false, Align.CENTER);
				canvas.drawText(ctx.getString(R.string.aysel), 680/Battle.textureDivisor, 600/Battle.textureDivisor);
				
				
				canvas.drawText(ctx.getString(R.string.melika), 340/Battle.textureDivisor, 670/Battle.textureDivisor);
				canvas.drawText(ctx.getString(R.string.mahyar), toGridUnits(680), toGridUnits(670));
				
				canvas.setTextStyle(toGridUnits(54), false, Align.CENTER);
				canvas.drawText(ctx.getString(R.string.sfx_site), toGridUnits(512), toGridUnits(760));
				canvas.drawText(ctx.getString(R.string.copyright), toGridUnits(512), toGridUnits(820));
				break;
				
			case 20: // rating
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, toGridUnits(1024), toGridUnits(1024));

				showMessage(ctx.getString(R.string.get_rating));
				// drawRatingPrompt chooses the text by feature flag and adds the stars image.
				drawRatingPrompt();
				break;
				
			case 16: // pause menu
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);

				
				canvas.setTextStyle(120/Battle.textureDivisor, false, Align.CENTER);
				canvas.setColor(Color.BLACK);
				canvas.drawText(ctx.getString(R.string.pause_menu), 512/Battle.textureDivisor, toGridUnits(200));
				break;
				
			case 15: // need energy
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				
				showMessage(ctx.getString(R.string.energy));
				
				canvas.setTextStyle(100/Battle.textureDivisor, false, Align.CENTER);
				// The explanation text wraps at 800 / divisor with 130 / divisor line spacing. The
				// fill caption below sits above the fill button.
				wrapTextLines(canvas, ctx.getString(R.string.energy_comments), 800/Battle.textureDivisor, 512/Battle.textureDivisor, 280/Battle.textureDivisor, 130/Battle.textureDivisor);
				
				canvas.setTextStyle(70/Battle.textureDivisor, true, Align.CENTER);
				canvas.drawText(ctx.getString(R.string.fill_energy_with)+":", 710/Battle.textureDivisor, toGridUnits(820));
				break;	
				
			case 14: // mission briefing
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				// The story level shown is storyLevel, the same value passed to rewardFor and
				// tierOf below.
				showMessage(ctx.getString(R.string.story_level)+" "+storyLevel);
				
				// showStory wraps the level's story text from y 200, above the reward line at 720.
				showStory();
				canvas.setTextStyle(80/Battle.textureDivisor, false, Align.RIGHT);
				canvas.drawText(ctx.getString(R.string.win_reward)+":", 800/Battle.textureDivisor, 720/Battle.textureDivisor);
				
				canvas.drawBitmap(gemImage.bitmap, 260/Battle.textureDivisor, 660/Battle.textureDivisor,64/Battle.textureDivisor, 64/Battle.textureDivisor);
				canvas.setColorGreen();
				canvas.setTextStyle(100/Battle.textureDivisor, false, Align.LEFT);
				// rewardFor(storyLevel) is the gem reward for winning this level.
				canvas.drawText(String.valueOf(Battle.rewardFor(storyLevel)), 320/Battle.textureDivisor, 720/Battle.textureDivisor);
				
				canvas.setColor(Color.BLACK);
				// An equal value counts as enough, so the start prompt appears when points equals
				// the tier.
				if(Battle.profile.energy < Battle.tierOf(storyLevel)) {
					canvas.setTextStyle(toGridUnits(50), false, Align.CENTER);
					canvas.drawText(ctx.getString(R.string.not_enough_energy), toGridUnits(720), toGridUnits(830));
				}
				else {
					canvas.setTextStyle(toGridUnits(56), true, Align.CENTER);
					canvas.drawText(ctx.getString(R.string.start_battle)+":", toGridUnits(710), toGridUnits(830));
				}
				break;
				
			case 19: // daily prize
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, toGridUnits(1024), toGridUnits(1024));
				showMessage(ctx.getString(R.string.daily_reward));
				
				canvas.setTextStyle(toGridUnits(60), false, Align.CENTER);
				canvas.setColor(Color.BLACK);
				wrapTextLines(canvas, ctx.getString(R.string.daily_reward_comment), toGridUnits(390), toGridUnits(766), toGridUnits(150), toGridUnits(60));
				
				// The day labels follow the 3x3 grid that showScreen(19) highlights, with day 10
				// larger on the right. The amounts below are fixed per day.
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
				
				// Color is sticky state. Each group below sets orange for coinTexture icons and
				// green for gemImage icons before drawing its amounts.
				canvas.setColorOrange();
				canvas.setTextStyle(toGridUnits(80), false, Align.LEFT);
				
				canvas.drawBitmap(coinTexture.getBitmap(),toGridUnits(50),toGridUnits(246), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(200), toGridUnits(100), toGridUnits(290));
				canvas.drawBitmap(coinTexture.getBitmap(),toGridUnits(220),toGridUnits(246), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(300), toGridUnits(270), toGridUnits(290));
				
				canvas.drawBitmap(coinTexture.getBitmap(),toGridUnits(390),toGridUnits(246), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(400), toGridUnits(440), toGridUnits(290));
				
				canvas.setColorGreen();
				canvas.drawBitmap(gemImage.bitmap,toGridUnits(50),toGridUnits(466), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(60), toGridUnits(100), toGridUnits(510));
				canvas.drawBitmap(gemImage.bitmap,toGridUnits(220),toGridUnits(466), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(70), toGridUnits(270), toGridUnits(510));
				
				canvas.drawBitmap(gemImage.bitmap,toGridUnits(390),toGridUnits(466), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(80), toGridUnits(440), toGridUnits(510));
				
				canvas.setColorOrange();
				canvas.drawBitmap(coinTexture.getBitmap(),toGridUnits(50),toGridUnits(686), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(1000), toGridUnits(100), toGridUnits(730));
				
				canvas.setColorGreen();
				canvas.drawBitmap(gemImage.bitmap,toGridUnits(220),toGridUnits(686), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(120), toGridUnits(270), toGridUnits(730));
				
				canvas.drawBitmap(gemImage.bitmap,toGridUnits(390),toGridUnits(686), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(150), toGridUnits(440), toGridUnits(730));
				
				
				canvas.drawBitmap(gemImage.bitmap,toGridUnits(696),toGridUnits(718), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(300), toGridUnits(746), toGridUnits(760));
				
				canvas.setColorOrange();
				canvas.drawBitmap(coinTexture.getBitmap(),toGridUnits(686),toGridUnits(788), toGridUnits(50), toGridUnits(50));
				canvas.drawText(String.valueOf(3000), toGridUnits(736), toGridUnits(830));
				break;
				
			case 5:
			case 1:
				drawPanel(true);
				break;
			case 3: // upgrade
				drawPanel(false);
				// Upgrade panel: the unit panel without its title, a question naming the next
				// level, then drawUpgradePanel's stat comparison.
				showMessage(ctx.getString(R.string.ask_upgrade_1)+" "+(currentLevel + 1) +" "+ctx.getString(R.string.ask_upgrade_2));
				drawUpgradePanel();
				break;
				
			case 2:
				drawPanel(true);
				drawSpellInfo();
				break;
				
			case 8:
			case 12:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				// clearRect cuts the list area out of the backdrop; initScroll's ranking pages
				// fill it.
				canvas.clearRect(32/Battle.textureDivisor, 100/Battle.textureDivisor, 960/Battle.textureDivisor, 800/Battle.textureDivisor);
				showMessage(ctx.getString(R.string.my_rank));
				break;
				
			case 9:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				canvas.clearRect(32/Battle.textureDivisor, 100/Battle.textureDivisor, 960/Battle.textureDivisor, 800/Battle.textureDivisor);
				showMessage(ctx.getString(R.string.top_players));
				
				// The no-records line appears only after the request has finished and the top list
				// is empty.
				if(!ServerProtocol.requestPending && ServerProtocol.trnTopEntries.size() == 0)
					canvas.drawText(ctx.getString(R.string.no_records), toGridUnits(512), toGridUnits(400));
				break;
				
			case 11:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				showMessage(ctx.getString(R.string.new_message));
				canvas.setTextStyle(110/Battle.textureDivisor, false, Align.CENTER);
				wrapTextLines(canvas, ctx.getString(R.string.warn_lose_for_leaving),800/Battle.textureDivisor,512/Battle.textureDivisor,300/Battle.textureDivisor,130/Battle.textureDivisor);
				break;
				
			case 22:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, toGridUnits(1024), toGridUnits(1024));
				showMessage(ctx.getString(R.string.new_message));
				drawMessage();
				break;
				
			case 13:
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				canvas.clearRect(32/Battle.textureDivisor, 100/Battle.textureDivisor, 960/Battle.textureDivisor, 800/Battle.textureDivisor);
				showMessage(ctx.getString(R.string.top_players));
				break;
				
			case 4: // level up
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				
				showMessage(ctx.getString(R.string.levelup));
				canvas.setTextStyle(100/Battle.textureDivisor, false, Align.CENTER);
				// Level-up rewards: levelBonus() gems and twenty times as many coins.
				canvas.drawText(ctx.getString(R.string.levelup_to)+": "+Battle.profile.level , 512/Battle.textureDivisor, 300/Battle.textureDivisor);
				
				canvas.drawText(ctx.getString(R.string.reward), 512/Battle.textureDivisor, 500/Battle.textureDivisor);
				
				canvas.setTextStyle(120/Battle.textureDivisor, false, Align.LEFT);
				canvas.setColorGreen();
				canvas.drawBitmap(gemImage.bitmap, 300/Battle.textureDivisor, 616/Battle.textureDivisor,80/Battle.textureDivisor, 80/Battle.textureDivisor);
				canvas.drawText(String.valueOf(Battle.profile.levelBonus()), 390/Battle.textureDivisor, 680/Battle.textureDivisor);
				
				canvas.setColorOrange();
				canvas.drawBitmap(coinTexture.getBitmap(), 600/Battle.textureDivisor, 616/Battle.textureDivisor,80/Battle.textureDivisor, 80/Battle.textureDivisor);
				canvas.drawText(String.valueOf(Battle.profile.levelBonus() * 20), 690/Battle.textureDivisor, 680/Battle.textureDivisor);
				
				break;
				
			case 6: // battle results
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				showMessage(ctx.getString(R.string.battle_results));
				drawResults();
				break;
				
			case 7: // rewards table
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				showMessage(ctx.getString(R.string.prizes));
				drawRewardTable();
				break;
			
			case 10: // last tornament result
				canvas.drawBitmap(background.getChannel(0).getBitmap(),0,0, 1024/Battle.textureDivisor,1024/Battle.textureDivisor);
				showMessage(ctx.getString(R.string.last_trn_results));
				
				canvas.setTextStyle(80/Battle.textureDivisor, false, Align.CENTER);
				// Rank 1 shows champion, 0 or less shows participant, and any rank above 1 shows
				// the number.
				if(ServerProtocol.lastTournamentRank == 1) {
					canvas.drawText(ctx.getString(R.string.ranking)+" : "+ctx.getString(R.string.champion), toGridUnits(512), toGridUnits(300));
				}
				else if(ServerProtocol.lastTournamentRank <= 1) {
					canvas.drawText(ctx.getString(R.string.participant), toGridUnits(512), toGridUnits(300));
				}
				else {
					canvas.drawText(ctx.getString(R.string.ranking)+" : "+ServerProtocol.lastTournamentRank, toGridUnits(512), toGridUnits(300));
				}
				
				canvas.drawText(ctx.getString(R.string.reward), toGridUnits(512), toGridUnits(440));
				
				canvas.setColorGreen();
				canvas.setTextStyle(toGridUnits(90), true, Align.LEFT);
				canvas.drawBitmap(gemImage.bitmap, toGridUnits(420), toGridUnits(516), toGridUnits(64), toGridUnits(64));
				canvas.drawText(String.valueOf(ServerProtocol.lastTournamentReward), toGridUnits(500), toGridUnits(570));
				
				canvas.setColorOrange();
				canvas.drawBitmap(coinTexture.getBitmap(), toGridUnits(420), toGridUnits(616), toGridUnits(64), toGridUnits(64));
				canvas.drawText(String.valueOf(ServerProtocol.lastTournamentReward * 20), toGridUnits(500), toGridUnits(670));
				break;
		}
		
		
		
		// Panel changes reach the screen only through this re-upload of frame's texture channel.
		frame.getChannel(0).reuploadSingle();
	}
	


	/**
	 * Draws the battle result panel on the shared canvas. Nothing is drawn above the rows until
	 * reportStep is above 0. The header depends on the game mode's kind: 0 for victory or
	 * defeat, 1 for the losses count, 2 for the reward.
	 */
	public static void drawResults() {
		// textureDivisor is an integer, so every coordinate here is an integer quotient. With 2,
		// rowStep is 55, labelSize is 38, labelX is 470 and valueX is 85.
		int rowStep = 110 / Battle.textureDivisor;
		int labelSize = 76 / Battle.textureDivisor;
		int labelX = 940 / Battle.textureDivisor;
		int valueX = 170 / Battle.textureDivisor;
		// reportStep rises by one each half second in updateFrame while screen 6 is open, up to 5,
		// and each step calls drawScreen(6) again.
		if (BillingHelper.reportStep > 0) {
			int kind = Lookup.ordinal(Battle.mode);
			if (kind ==  0) {
				if (BillingHelper.battleResult == 2) {
					canvas.setTextStyle(110 / Battle.textureDivisor, false, Align.CENTER);
					canvas.setColor(Color.BLACK);
					canvas.drawText (Engine.activity.getString(R.string.victory), 750/Battle.textureDivisor, 250/Battle.textureDivisor);
					canvas.setTextStyle(80 / Battle.textureDivisor, false, Align.LEFT);
					canvas.drawText (Engine.activity.getString(R.string.reward) + ":", 270/Battle.textureDivisor, 210/Battle.textureDivisor);
					canvas.setTextStyle(110/Battle.textureDivisor, false, Align.LEFT);
					canvas.drawBitmap(gemImage.bitmap, 110 / Battle.textureDivisor, 150 / Battle.textureDivisor, 64 / Battle.textureDivisor, 64 / Battle.textureDivisor);
					canvas.setColorGreen();
					// ServerProtocol.packageId is shown as the gem reward.
					canvas.drawText (String.valueOf(ServerProtocol.packageId), 176/Battle.textureDivisor, 210/Battle.textureDivisor);
			
					// Display level's experience
					canvas.setTextStyle(80 / Battle.textureDivisor, false, Align.LEFT);
					canvas.setColor(Color.BLACK);
					canvas.drawText (Engine.activity.getString(R.string.experience) + ":", 270/Battle.textureDivisor, 310/Battle.textureDivisor);
					canvas.setTextStyle(110 / Battle.textureDivisor, false, Align.LEFT);
					canvas.setColor(0xFF4F95FF);
					
					int xpGain = 5;
					// Experience shown is +5, or only +1 once difficulty is above storyLevel.
					if(Battle.profile.difficulty > storyLevel)
							xpGain = 1;
					canvas.drawText (String.valueOf("+" + xpGain), 120/Battle.textureDivisor, 310/Battle.textureDivisor);
				}else {
				canvas.setTextStyle(110 / Battle.textureDivisor, false, Align.CENTER);
				canvas.setColor(Color.BLACK);
				canvas.drawText (Engine.activity.getString(R.string.defeat), 750/Battle.textureDivisor, 250/Battle.textureDivisor);
				}
			}else if (kind == 1) {
			
				canvas.drawBitmap (cupTexture.getBitmap(), 360/Battle.textureDivisor, 170/Battle.textureDivisor, 130/Battle.textureDivisor, 130/Battle.textureDivisor);
				canvas.setTextStyle(140 / Battle.textureDivisor, false, Align.LEFT);
				canvas.setColor(0xFFB77837);
				canvas.drawText (String.valueOf(Battle.profile.losses), 500/Battle.textureDivisor, 280/Battle.textureDivisor);
			}else if (kind == 2) {
				canvas.setTextStyle(140 / Battle.textureDivisor, false, Align.LEFT);
				
				// A league win shows the rating gain with the cup, the gem reward and +1
				// experience.
				if (BillingHelper.battleResult == 2) {
					canvas.drawBitmap (cupTexture.getBitmap(), 230/Battle.textureDivisor, 170/Battle.textureDivisor, 130/Battle.textureDivisor, 130/Battle.textureDivisor);
					canvas.setColor(0xFFB77837);
					canvas.drawText (String.valueOf("+" + Battle.ratingChange(true)), 360/Battle.textureDivisor, 280/Battle.textureDivisor);
					canvas.setTextStyle(110 / Battle.textureDivisor, false, Align.LEFT);
					canvas.drawBitmap(gemImage.bitmap, 640 / Battle.textureDivisor, 264 / Battle.textureDivisor, 64 / Battle.textureDivisor, 64 / Battle.textureDivisor);
					canvas.setColorGreen();
					canvas.drawText (String.valueOf(ServerProtocol.packageId), 706/Battle.textureDivisor, 330/Battle.textureDivisor);
					canvas.setColor(0xFF4F95FF);
					canvas.drawText ("+1", 806/Battle.textureDivisor, 330/Battle.textureDivisor);
					canvas.setColor(Color.BLACK);
					canvas.setTextStyle(70 / Battle.textureDivisor, false, Align.CENTER);
					canvas.drawText (Engine.activity.getString(R.string.reward), 800/Battle.textureDivisor, 222/Battle.textureDivisor);
				}else {
				// A league loss shows ratingChange(false); a negative value is drawn in red.
				int reward = Battle.ratingChange(false);
				canvas.drawBitmap (cupTexture.getBitmap(), 360/Battle.textureDivisor, 170/Battle.textureDivisor, 130/Battle.textureDivisor, 130/Battle.textureDivisor);
				if (reward < 0)
					canvas.setColor(Color.RED);
				else
					canvas.setColor(0xFFB77837);
				canvas.drawText (String.valueOf(reward), 500/Battle.textureDivisor, 280/Battle.textureDivisor);
				}
			}
		}
		// Every row advances y by rowStep whether or not it is drawn, so each statistic keeps a fixed
		// slot. Rows appear one by one as reportStep rises past 1, 2, 3 and 4.
		int y = 420 / Battle.textureDivisor;
		canvas.setColor(Color.BLACK);
		if (BillingHelper.reportStep > 1) {
			canvas.setTextStyle(labelSize, false, Align.RIGHT);
			canvas.drawText (Engine.activity.getString(R.string.killed_enemies), labelX, y);
			canvas.setTextStyle(labelSize, false, Align.LEFT);
			canvas.drawText (String.valueOf(BillingHelper.killCount), valueX, y);
		}
		y += rowStep;
		if (BillingHelper.reportStep > 2) {
			canvas.setTextStyle(labelSize, false, Align.RIGHT);
			canvas.drawText (Engine.activity.getString(R.string.trained_chars), labelX, y);
			canvas.setTextStyle(labelSize, false, Align.LEFT);
			canvas.drawText (String.valueOf(BillingHelper.unitsTrained), valueX, y);
		}
		
		y += rowStep;
		if (BillingHelper.reportStep > 3) {
			canvas.setTextStyle(labelSize, false, Align.RIGHT);
			canvas.setColor(Color.BLACK);
			canvas.drawText(Engine.activity.getString(R.string.coins_earned), labelX, y);
			canvas.setTextStyle(labelSize, false, Align.LEFT);
			canvas.setColorOrange();
			canvas.drawText (String.valueOf(BillingHelper.coinsEarned), valueX, y);
			// The coin icon is a 64-pixel square placed 74/textureDivisor left of the value and
			// raised 50/textureDivisor to line up with the text baseline.
			canvas.drawBitmap (coinTexture.getBitmap(), valueX - 74 / Battle.textureDivisor, y - 50 / Battle.textureDivisor, 64 / Battle.textureDivisor, 64 / Battle.textureDivisor);
		}
		
		y += rowStep;
		if (BillingHelper.reportStep > 4) {
			// The "coins spent" label is drawn 4/textureDivisor smaller than the other labels. With
			// textureDivisor 1 it is 72 instead of 76.
			canvas.setTextStyle(labelSize - 4 / Battle.textureDivisor, false, Align.RIGHT);
			canvas.setColor(Color.BLACK);
			canvas.drawText (Engine.activity.getString(R.string.coins_spent), labelX, y);
			canvas.setTextStyle(labelSize, false, Align.LEFT);
			canvas.setColorOrange();
			canvas.drawText( String.valueOf(BillingHelper.coinsSpent), valueX, y);
			canvas.drawBitmap (coinTexture.getBitmap(), valueX - 74 / Battle.textureDivisor, y - 50 / Battle.textureDivisor, 64 / Battle.textureDivisor, 64 / Battle.textureDivisor);
		}
	}
	
	/**
	 * Shows a unit's or spell's current stats, with bars measured against the stats at
	 * Unit.getMaxLevel: level, the main score, then either description lines or hitpoints and
	 * agility. Screen 2 uses it after drawPanel.
	 */
	public static void drawSpellInfo() {

		int textSize = 70 / Battle.textureDivisor;
		int y =  300 / Battle.textureDivisor;
		int offset = 94 / Battle.textureDivisor;
		int imageOffset = 36 / Battle.textureDivisor;
		
		int valueXPos = 920 / Battle.textureDivisor;
		int contentXPos = 500 / Battle.textureDivisor;
		
		// Current and maximal stats
		LevelStats currentStats = new LevelStats();
		// The top level is Unit.getMaxLevel(heroClass). Each bar below is current divided by top,
		// so it ends full at the top level.
		LevelStats maxStats = new LevelStats();
		currentStats.level = currentLevel;
		currentStats.setLevel(heroClass);
		// maxStats holds the top level's values, so each bar is current divided by top.
		maxStats.level = Unit.getMaxLevel(heroClass);
		maxStats.setLevel(heroClass);
        
		// Display level
		canvas.setColor(Color.BLACK);
		canvas.setTextStyle(textSize, false, Align.RIGHT);
		// Example: currentLevel 3 out of a maximum of 12 fills a quarter of the level bar.
		drawProgressBar (y - imageOffset, (float) currentLevel / Unit.getMaxLevel(heroClass), 0.0F);
		canvas.drawText(Engine.activity.getString(R.string.level), valueXPos, y);
		canvas.setTextStyle(textSize, false, Align.CENTER);
		canvas.drawText (String.valueOf(currentLevel), contentXPos, y +  6 / Battle.textureDivisor);

		// Display spell's score
		y += offset;
		canvas.setTextStyle(textSize, false, Align.RIGHT);
		// These two tests use heroClass itself, while the label and value switches below use
		// Lookup.ordinal(heroClass).
		if(heroClass == 17 )
			drawProgressBar (y - imageOffset, currentStats.rate / maxStats.rate, 0.0F);
		else if(heroClass == 15 )  
			drawProgressBar (y - imageOffset, (currentStats.score-1) / (maxStats.score-1), 0.0F);
		else drawProgressBar (y - imageOffset, currentStats.score / maxStats.score, 0.0F);

		switch (Lookup.ordinal(heroClass)) {
		case 6:
			canvas.drawText(Engine.activity.getString(R.string.heal_power), valueXPos, y);
			break;
		case 13:
			canvas.drawText(Engine.activity.getString(R.string.speed_decrease), valueXPos, y);
			break;
		case 14:
			canvas.drawText(Engine.activity.getString(R.string.speed_increase), valueXPos, y);
			break;
		case 15:
			canvas.drawText(Engine.activity.getString(R.string.attack_ability), valueXPos, y);
			break;
		case 16:
			canvas.drawText(Engine.activity.getString(R.string.agility_ability), valueXPos, y);
			break;
		default:
			canvas.drawText(Engine.activity.getString(R.string.attack), valueXPos, y);
			break;
		}
		
		// Score's value
		canvas.setTextStyle(textSize, false, Align.CENTER);

		// Score formats: ordinal 13 shows the score as a percent, 14 shows the percent above 1
		// (1.25 gives %25), 16 shows rate, and the others show the whole score.
		switch (Lookup.ordinal(heroClass)) {
		case 13:
			canvas.drawText("%" + String.valueOf((int)(currentStats.score * 100)), contentXPos, y +  6 / Battle.textureDivisor);
			break;
		case 14:
			canvas.drawText("%" + String.valueOf((int)((currentStats.score - 1) * 100)), contentXPos, y +  6 / Battle.textureDivisor);
			break;
		case 16:
			canvas.drawText(String.valueOf((int)currentStats.rate), contentXPos, y +  6 / Battle.textureDivisor);
			break;
		default:
			canvas.drawText(String.valueOf((int)currentStats.score), contentXPos, y +  6 / Battle.textureDivisor);
			break;
		}

        // Description, or hitpoints and agility
        switch (Lookup.ordinal(heroClass)) {
		case 13: {
			y += offset * 2;
			int centerX = 640 / Battle.textureDivisor;
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment1), centerX, y);
			y += 70 / Battle.textureDivisor;
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment2), centerX, y);
			y += 70 / Battle.textureDivisor;
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment3), centerX, y);
			y += 70 / Battle.textureDivisor;
			// The last description line uses a font 20/textureDivisor smaller than the lines above it.
			canvas.setTextStyle(textSize - 20 / Battle.textureDivisor, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment4), centerX, y);
			break;
		}
		case 16: {
			y += offset * 2;
			int centerX = 640 / Battle.textureDivisor;
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.queen_ability_comment1), centerX, y);
			y += 70 / Battle.textureDivisor;
            canvas.drawText(Engine.activity.getString(R.string.queen_ability_comment2), centerX, y);
            y += 70 / Battle.textureDivisor;
            canvas.drawText(Engine.activity.getString(R.string.queen_ability_comment3), centerX, y);
            break;
        }
        case 15: {
            y += offset * 2;
            int centerX = 640 / Battle.textureDivisor;
            canvas.setTextStyle(textSize, false, Align.CENTER);
            canvas.drawText(Engine.activity.getString(R.string.hero_ability_comment1), centerX, y);
            y += 70 / Battle.textureDivisor;
            canvas.drawText(Engine.activity.getString(R.string.hero_ability_comment2), centerX, y);
            y += 70 / Battle.textureDivisor;
            canvas.drawText(Engine.activity.getString(R.string.hero_ability_comment3), centerX, y);
            break;
        }
        case 12: {
            y += offset * 2;
            int centerX = 640 / Battle.textureDivisor;
            canvas.setTextStyle(textSize, false, Align.CENTER);
            canvas.drawText(Engine.activity.getString(R.string.thunder_spell_comment1), centerX, y);
            y += 70 / Battle.textureDivisor;
            canvas.drawText(Engine.activity.getString(R.string.thunder_spell_comment2), centerX, y);
            y += 70 / Battle.textureDivisor;
            canvas.drawText(Engine.activity.getString(R.string.thunder_spell_comment3), centerX, y);
            break;
        }
		case 14: {
			y += offset * 2;
			int centerX = 640 / Battle.textureDivisor;
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment1), centerX, y);
			y += 70 / Battle.textureDivisor;
			canvas.drawText(Engine.activity.getString(R.string.speed_spell_comment2), centerX, y);
			y += 70 / Battle.textureDivisor;
			canvas.drawText(Engine.activity.getString(R.string.speed_spell_comment3), centerX, y);
			y += 70 / Battle.textureDivisor;
			canvas.setTextStyle(textSize - 20 / Battle.textureDivisor, false, Align.CENTER);
			canvas.drawText(Engine.activity.getString(R.string.freeze_spell_comment4), centerX, y);
			break;
		}
		default: {
			// Display hitpoints
			y += offset;
			canvas.setTextStyle(textSize, false, Align.RIGHT);
			drawProgressBar (y - imageOffset, currentStats.maxHitpoints / maxStats.maxHitpoints, 0.0F);
			canvas.drawText (Engine.activity.getString(R.string.hitpoints), valueXPos, y);
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText (String.valueOf((int)currentStats.maxHitpoints), contentXPos, y +  6 / Battle.textureDivisor);

			// Display agility
			y += offset;
			canvas.setTextStyle(textSize, false, Align.RIGHT);
			// Agility is always drawn as a full bar; only its number changes.
			drawProgressBar (y - imageOffset, 1.0F, 0.0F);
			canvas.drawText (Engine.activity.getString(R.string.agility), valueXPos, y);
			canvas.setTextStyle(textSize, false, Align.CENTER);
			canvas.drawText (String.valueOf((int)currentStats.rate), contentXPos, y +  6 / Battle.textureDivisor);
			break;
		}
		}
	}
	
	/**
	 * Redraws the player's level badge, experience bar and name into heroInfoCanvas and re-uploads
	 * heroInfoMaterial. Nothing happens until heroInfoCanvas exists.
	 */
	public static void drawHeroInfo() {
		if (heroInfoCanvas == null) {
			return;
		}	
		heroInfoCanvas.clear();
		// Draw party experience
		float bar = (float)Battle.profile.kills / (Battle.profile.level * 10);
		int barLength = 376;
		// The division by textureDivisor is done before the multiply. With textureDivisor 2 and
		// bar 0.5 this gives 188 * 0.5 = 94 pixels.
		barLength = (int)(barLength / Battle.textureDivisor * bar);
		
		// The fill is drawn before the health-bar frame so the frame sits on top of it.
		heroInfoCanvas.drawBitmapTinted (Battle.whiteTexture.getBitmap(), 120 / Battle.textureDivisor, 30 / Battle.textureDivisor,
				barLength, 64 / Battle.textureDivisor, 0xFF4F95FF);

		// Draw Frame
		heroInfoCanvas.drawBitmap(Battle.healthBarTexture.getBitmap(), 100 / Battle.textureDivisor, 22 / Battle.textureDivisor,
				410 / Battle.textureDivisor, 80 / Battle.textureDivisor);
		
		// Draw level's background
		heroInfoCanvas.drawBitmap(levelBackground.bitmap, 2 / Battle.textureDivisor, 2 / Battle.textureDivisor, 124 / Battle.textureDivisor, 124 / Battle.textureDivisor);

		// Display hero's level
		if (Battle.profile.level > 99)
			heroInfoCanvas.setTextStyle(70 / Battle.textureDivisor, false, Align.CENTER);
		else
			heroInfoCanvas.setTextStyle(80 / Battle.textureDivisor, false, Align.CENTER);
		heroInfoCanvas.setColor(Color.BLACK);
		heroInfoCanvas.drawText(String.valueOf(Battle.profile.level), 64 / Battle.textureDivisor, 84 / Battle.textureDivisor);

		// Display hero's title
		if ((Battle.profile.flags & 16) > 0) {
			heroInfoCanvas.setColor(Color.WHITE);
			fitText(heroInfoCanvas, Battle.profile.nickname, 60 / Battle.textureDivisor, 4 / Battle.textureDivisor,
					Align.CENTER, 376 / Battle.textureDivisor);
			heroInfoCanvas.drawText(Battle.profile.nickname, 300 / Battle.textureDivisor, 74 / Battle.textureDivisor);
		}
		
		heroInfoMaterial.getChannel(0).reuploadSingle();
	}
    /**
     * Draws the stat comparison for upgrading heroClass from currentLevel to currentLevel + 1.
     * Each bar is scaled against the stats at the level returned by Unit.getMaxLevel, so a full bar
     * means that level's value.
     */
    public static void drawUpgradePanel() {
        int textSize = 70 / Battle.textureDivisor;
        int y = 300 / Battle.textureDivisor;
        int rowStep = 98 / Battle.textureDivisor;
        int barOffset = 36 / Battle.textureDivisor;
        int labelX = 920 / Battle.textureDivisor;
        int valueX = 510 / Battle.textureDivisor;
        LevelStats currentStats = new LevelStats();
        LevelStats nextStats = new LevelStats();
        LevelStats maxStats = new LevelStats();
        currentStats.level = currentLevel;
        currentStats.setLevel(heroClass);
        nextStats.level = currentLevel + 1;
        nextStats.setLevel(heroClass);
        maxStats.level = Unit.getMaxLevel(heroClass);
        maxStats.setLevel(heroClass);
        canvas.setColor(Color.BLACK);
        canvas.setTextStyle(textSize, false, Paint.Align.RIGHT);
        // The branches test heroClass directly, while the label switches below test
        // Lookup.ordinal(heroClass). Keep the two in step when adding classes.
        if (heroClass == 17) {
            ScreenDrawer.drawProgressBar(y - barOffset, currentStats.rate / maxStats.rate, nextStats.rate / maxStats.rate);
        } else if (heroClass == 15) {
            ScreenDrawer.drawProgressBar(y - barOffset, (currentStats.score - 1.0f) / (maxStats.score - 1.0f), (nextStats.score - 1.0f) / (maxStats.score - 1.0f));
        } else {
            ScreenDrawer.drawProgressBar(y - barOffset, currentStats.score / maxStats.score, nextStats.score / maxStats.score);
        }
        switch (Lookup.ordinal(heroClass)) {
            case 6: {
                canvas.drawText(Engine.activity.getString(R.string.heal_power), labelX, y);
                break;
            }
            case 14: {
                canvas.drawText(Engine.activity.getString(R.string.speed_increase), labelX, y);
                break;
            }
            case 13: {
                canvas.drawText(Engine.activity.getString(R.string.speed_decrease), labelX, y);
                break;
            }
            case 15: {
                canvas.drawText(Engine.activity.getString(R.string.attack_ability), labelX, y);
                break;
            }
            case 16: {
                canvas.drawText(Engine.activity.getString(R.string.agility_ability), labelX, y);
                break;
            }
            default: {
                canvas.drawText(Engine.activity.getString(R.string.attack), labelX, y);
            }
        }
        canvas.setTextStyle(textSize, false, Paint.Align.CENTER);
        // Value text shows "current+gain" for the next level, centred at column valueX and 6 units
        // below the label baseline.
        switch (Lookup.ordinal(heroClass)) {
            case 13: {
                canvas.drawText(new StringBuilder().append("%(").append(String.valueOf((int) (100.0f * currentStats.score))).append("+").append(String.valueOf((int) ((nextStats.score - currentStats.score) * 101.0f))).append(")").toString(), valueX, 6 / Battle.textureDivisor + y);
                break;
            }
            case 14: {
                canvas.drawText(new StringBuilder().append("%(").append(String.valueOf((int) (100.0f * (currentStats.score - 1.0f)))).append("+").append(String.valueOf((int) ((nextStats.score - currentStats.score) * 101.0f))).append(")").toString(), valueX, 6 / Battle.textureDivisor + y);
                break;
            }
            case 15: {
                canvas.drawText(new StringBuilder().append(String.valueOf((int) currentStats.score)).append("+").append(String.valueOf((int) (nextStats.score - currentStats.score))).toString(), valueX, 6 / Battle.textureDivisor + y);
                break;
            }
            case 16: {
                canvas.drawText(new StringBuilder().append(String.valueOf((int) currentStats.rate)).append("+").append(String.valueOf((int) (nextStats.rate - currentStats.rate))).toString(), valueX, 6 / Battle.textureDivisor + y);
                break;
            }
            default: {
                canvas.drawText(new StringBuilder().append(String.valueOf((int) currentStats.score)).append("+").append(String.valueOf((int) (nextStats.score - currentStats.score))).toString(), valueX, 6 / Battle.textureDivisor + y);
                break;
            }
        }
        // The hitpoints row is drawn only for classes other than 13 to 17, so those classes leave
        // the y + rowStep row empty.
        if (heroClass != 16 && heroClass != 17 && heroClass != 13 && heroClass != 14 && heroClass != 15) {
            canvas.setTextStyle(textSize, false, Paint.Align.RIGHT);
            ScreenDrawer.drawProgressBar(y + rowStep - barOffset, currentStats.maxHitpoints / maxStats.maxHitpoints, nextStats.maxHitpoints / maxStats.maxHitpoints);
            canvas.drawText(Engine.activity.getString(R.string.hitpoints), labelX, y + rowStep);
            canvas.setTextStyle(textSize, false, Paint.Align.CENTER);
            canvas.drawText(new StringBuilder().append(String.valueOf((int) currentStats.maxHitpoints)).append("+").append(String.valueOf((int) (nextStats.maxHitpoints - currentStats.maxHitpoints))).toString(), valueX, 6 / Battle.textureDivisor + y + rowStep);
        }
        canvas.setTextStyle(textSize, false, Paint.Align.RIGHT);
        // Rows 3 and 4 (time and price) use fixed offsets, so they keep their place whether or not
        // the hitpoints row is drawn.
        canvas.drawText(new StringBuilder().append(Engine.activity.getString(R.string.upgrade_time)).append(":").toString(), labelX, y + 3 * rowStep);
        canvas.setTextStyle(textSize, false, Paint.Align.CENTER);
        // upgrade durations in milliseconds
        long upgradeMillis = 0L;
        switch (Lookup.ordinal(heroClass)) {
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
                // Example: currentLevel 4 upgrades to 5 and takes 7,200,000 ms, two hours. Level
                // 15 and beyond use the 345,600,000 ms default.
                switch (currentLevel + 1) {
                    case 2: {
                        upgradeMillis = 900000L;
                        break;
                    }
                    case 3: {
                        upgradeMillis = 1800000L;
                        break;
                    }
                    case 4: {
                        upgradeMillis = 3600000L;
                        break;
                    }
                    case 5: {
                        upgradeMillis = 7200000L;
                        break;
                    }
                    case 6: {
                        upgradeMillis = 10800000L;
                        break;
                    }
                    case 7: {
                        upgradeMillis = 14400000L;
                        break;
                    }
                    case 8: {
                        upgradeMillis = 21600000L;
                        break;
                    }
                    case 9: {
                        upgradeMillis = 32400000L;
                        break;
                    }
                    case 10: {
                        upgradeMillis = 43200000L;
                        break;
                    }
                    case 11: {
                        upgradeMillis = 64800000L;
                        break;
                    }
                    case 12: {
                        upgradeMillis = 86400000L;
                        break;
                    }
                    case 13: {
                        upgradeMillis = 172800000L;
                        break;
                    }
                    case 14: {
                        upgradeMillis = 259200000L;
                        break;
                    }
                    default: {
                        upgradeMillis = 345600000L;
                        break;
                    }
                }
                break;
            }
            // Ordinal 15 has its own shorter table, ending at 86,400,000 ms.
            case 15: {
                switch (currentLevel + 1) {
                    case 2: {
                        upgradeMillis = 600000L;
                        break;
                    }
                    case 3: {
                        upgradeMillis = 900000L;
                        break;
                    }
                    case 4: {
                        upgradeMillis = 1800000L;
                        break;
                    }
                    case 5: {
                        upgradeMillis = 3600000L;
                        break;
                    }
                    case 6: {
                        upgradeMillis = 7200000L;
                        break;
                    }
                    case 7: {
                        upgradeMillis = 10800000L;
                        break;
                    }
                    case 8: {
                        upgradeMillis = 14400000L;
                        break;
                    }
                    case 9: {
                        upgradeMillis = 18000000L;
                        break;
                    }
                    case 10: {
                        upgradeMillis = 21600000L;
                        break;
                    }
                    case 11: {
                        upgradeMillis = 32400000L;
                        break;
                    }
                    case 12: {
                        upgradeMillis = 43200000L;
                        break;
                    }
                    case 13: {
                        upgradeMillis = 64800000L;
                        break;
                    }
                    default: {
                        upgradeMillis = 86400000L;
                        break;
                    }
                }
                break;
            }
            // Other ordinals show a zero duration.
            default: {
                upgradeMillis = 0L;
            }
        }
        canvas.drawText(Battle.formatDuration(upgradeMillis, false, false), valueX, y + 3 * rowStep);
        String priceText = String.valueOf(Unit.getPrice(heroClass, currentLevel + 1));
        canvas.setTextStyle(textSize, false, Paint.Align.RIGHT);
        canvas.drawText(new StringBuilder().append(Engine.activity.getString(R.string.upgrade_price)).append(":").toString(), labelX, y + 4 * rowStep);
        canvas.setTextStyle(86 / Battle.textureDivisor, false, Paint.Align.CENTER);
        canvas.setColorGreen();
        // The gem icon sits left of the centred price. Example at divisor 1: a 100-pixel price
        // centred at 530 spans 480 to 580, and the 60-pixel icon starts at 510 - 50 - 50 = 410.
        canvas.drawBitmap(gemImage.bitmap, valueX - (int) (0.5f * canvas.measureText(priceText)) - 50 / Battle.textureDivisor, y + 4 * rowStep - 50 / Battle.textureDivisor, 60 / Battle.textureDivisor, 60 / Battle.textureDivisor);
        canvas.drawText(priceText, valueX + 20 / Battle.textureDivisor, y + 4 * rowStep);
    }

    /**
     * Adds the rating text and the img_5stars image to canvas for screen 20. The image is decoded
     * on each call and recycled after drawing.
     */
    public static void drawRatingPrompt() {
        BitmapCanvas surfaceCanvas = ScreenDrawer.loadScaledBitmap(R.raw.img_5stars);
        canvas.setTextStyle(100 / Battle.textureDivisor, false, Paint.Align.CENTER);
        canvas.setColor(Color.BLACK);
        // Bit 0x10 of featureFlags selects the alternate rating text.
        if ((ServerProtocol.featureFlags & 0x10) > 0) {
            wrapTextLines(canvas, Engine.activity.getString(R.string.get_rating_comment5star), 800 / Battle.textureDivisor, 512 / Battle.textureDivisor, 480 / Battle.textureDivisor, 110 / Battle.textureDivisor);
        } else {
            wrapTextLines(canvas, Engine.activity.getString(R.string.get_rating_comment), 800 / Battle.textureDivisor, 512 / Battle.textureDivisor, 480 / Battle.textureDivisor, 110 / Battle.textureDivisor);
        }
        canvas.drawBitmap(surfaceCanvas.bitmap, 262 / Battle.textureDivisor, 230 / Battle.textureDivisor, 500 / Battle.textureDivisor, 100 / Battle.textureDivisor);
        surfaceCanvas.recycle();
    }

    public static void drawMessage() {
        int n;
        // notice.floats is cast to String, so it must hold a non-null String when this screen
        // is drawn.
        if (((String)ServerProtocol.notice.floats).length() < 160) {
            canvas.setTextStyle(68 / Battle.textureDivisor, false, Paint.Align.CENTER);
            n = 100;
        } else if (((String)ServerProtocol.notice.floats).length() < 240) {
            canvas.setTextStyle(60 / Battle.textureDivisor, false, Paint.Align.CENTER);
            n = 90;
        } else {
            canvas.setTextStyle(52 / Battle.textureDivisor, false, Paint.Align.CENTER);
            n = 80;
        }
        n /= Battle.textureDivisor;
        canvas.setColor(Color.BLACK);
        wrapTextLines(canvas, (String)ServerProtocol.notice.floats, 880 / Battle.textureDivisor, 512 / Battle.textureDivisor, 280 / Battle.textureDivisor, n);
    }

    /**
     * Draws one stat bar at row y: a full-width tinted base, the next-level share when
     * nextFraction is above 0, then the current share in green on top. Example at divisor 1:
     * current 0.4 and next 0.5 give a 200-pixel green bar over a 250-pixel next bar, within 500.
     */
    public static void drawProgressBar(int y, float currentFraction, float nextFraction) {
        int barX = 420 / Battle.textureDivisor;
        int barWidth = 500 / Battle.textureDivisor;
        int barHeight = 50 / Battle.textureDivisor;
        canvas.drawBitmapTinted(barBackground.bitmap, barX, y, barWidth, barHeight, -8355712);
        if (nextFraction > 0.0f) {
            canvas.drawBitmapTinted(barBackground.bitmap, barX, y, (int)(barWidth * nextFraction), barHeight, -16719872);
        }
        canvas.drawBitmapTinted(Battle.whiteTexture.getBitmap(), barX, y, (int)(barWidth * currentFraction), barHeight, Color.GREEN);
    }

    /**
     * Renders up to 10 entries, starting at index first, into a square of 1024 units. If existing
     * is given, its channel-0 bitmap is redrawn and re-uploaded and the same batch is returned.
     * Otherwise a new material is created. When first is at or past the list end, nothing is drawn but
     * the surface is still cleared.
     */
    public static RenderBatch drawRankingList(RenderBatch existing, ArrayList<LabelInfo> entries, int first) {
        float rowY = 94 / Battle.textureDivisor;
        float rowStep = 94 / Battle.textureDivisor;
        BitmapCanvas surfaceCanvas = new BitmapCanvas();
        if (rankRowBackground == null) {
            rankRowBackground = ScreenDrawer.loadScaledBitmap(R.raw.img_lbi_bg);
        }
        if (existing == null) {
            int size = 1024 / Battle.textureDivisor;
            surfaceCanvas.create(size, size);
        } else {
            surfaceCanvas.setBitmap(existing.getChannel(0).getBitmap());
        }
        surfaceCanvas.clear();
        // Example: 25 entries with first 20 draw 5 rows. first 30 gives a negative count and no
        // rows.
        int rows = entries.size() - first;
        if (rows >= 10) {
            rows = 10;
        }
        for (int i = 0; i < rows; ++i) {
            LabelInfo labelInfo;
            surfaceCanvas.setColor(Color.BLACK);
            labelInfo = entries.get(first + i);
            // The entry matching the player's profileId is tinted first and wins over rank-based
            // tints. Otherwise rank 1, ranks 2 to 5 and ranks 6 to 10 each get their own tint, and
            // rank 11 and beyond are drawn untinted.
            if (labelInfo.playerId == Battle.profile.profileId) {
                surfaceCanvas.drawBitmapTinted(rankRowBackground.bitmap, 2 / Battle.textureDivisor, (int)rowY - 62 / Battle.textureDivisor, 1020 / Battle.textureDivisor, 86 / Battle.textureDivisor, -15925504);
            } else if (labelInfo.rank == 1) {
                surfaceCanvas.drawBitmapTinted(rankRowBackground.bitmap, 2 / Battle.textureDivisor, (int)rowY - 62 / Battle.textureDivisor, 1020 / Battle.textureDivisor, 86 / Battle.textureDivisor, -6897);
            } else if (labelInfo.rank < 6) {
                surfaceCanvas.drawBitmapTinted(rankRowBackground.bitmap, 2 / Battle.textureDivisor, (int)rowY - 62 / Battle.textureDivisor, 1020 / Battle.textureDivisor, 86 / Battle.textureDivisor, -4144897);
            } else if (labelInfo.rank >= 11) {
                surfaceCanvas.drawBitmap(rankRowBackground.bitmap, 2 / Battle.textureDivisor, (int)rowY - 62 / Battle.textureDivisor, 1020 / Battle.textureDivisor, 86 / Battle.textureDivisor);
            } else {
                surfaceCanvas.drawBitmapTinted(rankRowBackground.bitmap, 2 / Battle.textureDivisor, (int)rowY - 62 / Battle.textureDivisor, 1020 / Battle.textureDivisor, 86 / Battle.textureDivisor, -3309774);
            }
            // The rank text shrinks for ranks of 4 or more digits, and the level text for levels
            // above 99.
            surfaceCanvas.setTextStyle(labelInfo.rank < 1000 ? (float)(74 / Battle.textureDivisor) : (labelInfo.rank < 10000 ? (float)(70 / Battle.textureDivisor) : (float)(66 / Battle.textureDivisor)), false, Paint.Align.CENTER);
            surfaceCanvas.drawText(formatter.format(labelInfo.rank), 940 / Battle.textureDivisor, rowY);
            surfaceCanvas.drawBitmap(levelBackground.bitmap, 784 / Battle.textureDivisor, (int)rowY - 60 / Battle.textureDivisor, 80 / Battle.textureDivisor, 84 / Battle.textureDivisor);
            surfaceCanvas.setTextStyle((labelInfo.level > 99 ? 52 : 56) / Battle.textureDivisor, false, Paint.Align.CENTER);
            surfaceCanvas.drawText(String.valueOf(labelInfo.level), 824 / Battle.textureDivisor, rowY - 6 / Battle.textureDivisor);
            // The name is fitted to 500 / divisor and right-aligned at 770, left of the level
            // badge.
            ScreenDrawer.fitText(surfaceCanvas, labelInfo.text, 66 / Battle.textureDivisor, 4 / Battle.textureDivisor, Paint.Align.RIGHT, 500 / Battle.textureDivisor);
            surfaceCanvas.drawText(labelInfo.text, 770 / Battle.textureDivisor, rowY - 6 / Battle.textureDivisor);
            surfaceCanvas.drawBitmap(cupTexture.getBitmap(), 10 / Battle.textureDivisor, (int)rowY - 60 / Battle.textureDivisor, 76 / Battle.textureDivisor, 80 / Battle.textureDivisor);
            surfaceCanvas.setTextStyle(labelInfo.points < 10000 ? (float)(76 / Battle.textureDivisor) : (float)(70 / Battle.textureDivisor), false, Paint.Align.LEFT);
            surfaceCanvas.setColor(-10338021);
            surfaceCanvas.drawText(formatter.format(labelInfo.points), 90 / Battle.textureDivisor, rowY);
            rowY += rowStep;
        }
        if (existing == null) {
            return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(surfaceCanvas.bitmap));
        }
        existing.getChannel(0).reuploadSingle();
        return existing;
    }

    /**
     * Draws eight prize rows. The gem value for each rank is prizeFactor times 100, 75, 50, 30,
     * 20, 10, 6 or 3. Coins use the same multipliers on prizeFactor * 20. With prizeFactor 5,
     * the champion row shows 500 gems and 10,000 coins.
     */
    public static void drawRewardTable() {
        int y = 180 / Battle.textureDivisor;
        int rowStep = 78 / Battle.textureDivisor;
        int firstRowY = 270 / Battle.textureDivisor;
        int rankX = 940 / Battle.textureDivisor;
        int gemX = 480 / Battle.textureDivisor;
        int coinX = 160 / Battle.textureDivisor;
        int iconSize = 54 / Battle.textureDivisor;
        canvas.setColor(Color.BLACK);
        canvas.setTextStyle(78 / Battle.textureDivisor, false, Paint.Align.RIGHT);
        canvas.drawText(Engine.activity.getString(R.string.ranking), rankX, y);
        canvas.drawText(Engine.activity.getString(R.string.gem), 560 / Battle.textureDivisor, y);
        canvas.drawText(Engine.activity.getString(R.string.coin), 240 / Battle.textureDivisor, y);
        // The label rows step down from 270 by rowStep. The eighth label is drawn at y + rowStep
        // without storing it, since nothing follows.
        y += 90 / Battle.textureDivisor;
        canvas.setTextStyle(64 / Battle.textureDivisor, false, Paint.Align.RIGHT);
        canvas.drawText(Engine.activity.getString(R.string.champion), rankX, y);
        canvas.drawText(Engine.activity.getString(R.string.ranking_2), rankX, y += rowStep);
        canvas.drawText(Engine.activity.getString(R.string.ranking_3), rankX, y += rowStep);
        canvas.drawText(Engine.activity.getString(R.string.ranking_4), rankX, y += rowStep);
        canvas.drawText(Engine.activity.getString(R.string.ranking_5), rankX, y += rowStep);
        canvas.drawText(Engine.activity.getString(R.string.ranking_6), rankX, y += rowStep);
        canvas.drawText(Engine.activity.getString(R.string.ranking_7), rankX, y += rowStep);
        canvas.drawText(Engine.activity.getString(R.string.ranking_8), rankX, y + rowStep);
        // Resetting to firstRowY (180 + 90 = 270) lines the value rows up with the rank labels drawn
        // above.
        y = firstRowY;
        canvas.setTextStyle(64 / Battle.textureDivisor, true, Paint.Align.LEFT);
        canvas.setColorGreen();
        canvas.drawText(formatter.format(ServerProtocol.prizeFactor * 100), gemX, y);
        // Each icon is drawn iconSize units to the left of its left-aligned value and 44 units above the
        // baseline.
        canvas.drawBitmap(gemImage.bitmap, gemX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(ServerProtocol.prizeFactor * 75), gemX, y);
        canvas.drawBitmap(gemImage.bitmap, gemX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(ServerProtocol.prizeFactor * 50), gemX, y);
        canvas.drawBitmap(gemImage.bitmap, gemX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(ServerProtocol.prizeFactor * 30), gemX, y);
        canvas.drawBitmap(gemImage.bitmap, gemX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(ServerProtocol.prizeFactor * 20), gemX, y);
        canvas.drawBitmap(gemImage.bitmap, gemX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(ServerProtocol.prizeFactor * 10), gemX, y);
        canvas.drawBitmap(gemImage.bitmap, gemX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(ServerProtocol.prizeFactor * 6), gemX, y);
        canvas.drawBitmap(gemImage.bitmap, gemX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(ServerProtocol.prizeFactor * 3), gemX, y);
        canvas.drawBitmap(gemImage.bitmap, gemX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        int coinBase = ServerProtocol.prizeFactor * 20;
        y = firstRowY;
        canvas.setTextStyle(64 / Battle.textureDivisor, true, Paint.Align.LEFT);
        canvas.setColorOrange();
        canvas.drawText(formatter.format(coinBase * 100), coinX, y);
        canvas.drawBitmap(coinTexture.getBitmap(), coinX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(coinBase * 75), coinX, y);
        canvas.drawBitmap(coinTexture.getBitmap(), coinX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(coinBase * 50), coinX, y);
        canvas.drawBitmap(coinTexture.getBitmap(), coinX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(coinBase * 30), coinX, y);
        canvas.drawBitmap(coinTexture.getBitmap(), coinX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(coinBase * 20), coinX, y);
        canvas.drawBitmap(coinTexture.getBitmap(), coinX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(coinBase * 10), coinX, y);
        canvas.drawBitmap(coinTexture.getBitmap(), coinX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(coinBase * 6), coinX, y);
        canvas.drawBitmap(coinTexture.getBitmap(), coinX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
        y += rowStep;
        canvas.drawText(formatter.format(coinBase * 3), coinX, y);
        canvas.drawBitmap(coinTexture.getBitmap(), coinX - iconSize, y - 44 / Battle.textureDivisor, iconSize, iconSize);
    }

	/**
	 * Picks the story text for storyLevel and wraps it onto canvas for screen 14. Several levels
	 * share a text, and levels outside 1 to 32 draw nothing.
	 */
	public static void showStory() {
		String msg;
		switch (storyLevel) {
		case 1:
			msg = Engine.activity.getString(R.string.story_1);
			break;
		case 2:
			msg = Engine.activity.getString(R.string.story_2);
			break;
		case 3:
			msg = Engine.activity.getString(R.string.story_2_2);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			msg = Engine.activity.getString(R.string.story_3);
			break;
		case 8:
			msg = Engine.activity.getString(R.string.story_4);
			break;
		case 9:
			msg = Engine.activity.getString(R.string.story_5);
			break;
		case 10:
		case 11:
		case 12:
			msg = Engine.activity.getString(R.string.story_6);
			break;
		case 13:
			msg = Engine.activity.getString(R.string.story_7);
			break;
		case 14:
		case 15:
			msg = Engine.activity.getString(R.string.story_8);
			break;
		case 16:
			msg = Engine.activity.getString(R.string.story_9);
			break;
		case 17:
			msg = Engine.activity.getString(R.string.story_10);
			break;
		case 18:
			msg = Engine.activity.getString(R.string.story_11);
			break;
		case 19:
		case 20:
			msg = Engine.activity.getString(R.string.story_12);
			break;
		case 21:
			msg = Engine.activity.getString(R.string.story_13);
			break;
		case 22:
		case 23:
			msg = Engine.activity.getString(R.string.story_14);
			break;
		case 24:
			msg = Engine.activity.getString(R.string.story_15);
			break;
		case 25:
			msg = Engine.activity.getString(R.string.story_16);
			break;
		case 26:
		case 27:
		case 28:
			msg = Engine.activity.getString(R.string.story_17);
			break;
		case 29:
		case 30:
		case 31:
			msg = Engine.activity.getString(R.string.story_18);
			break;
		case 32:
			msg = Engine.activity.getString(R.string.story_19);
			break;
		default:
			return;
		}
		// All sizes and positions are divided by Battle.textureDivisor using integer division.
		// For example, a multiplier of 2 gives text size 38 and centre x 256.
		canvas.setTextStyle(76 / Battle.textureDivisor, false, Paint.Align.CENTER);
		ScreenDrawer.wrapTextLines(canvas, msg, 800 / Battle.textureDivisor,
				512 / Battle.textureDivisor, 200 / Battle.textureDivisor, 96 / Battle.textureDivisor);
	}

	// Loads (and caches) the icon of the given type; unit icons are reloaded when the level group changes.
	public static BitmapCanvas loadIcon(int type, int level) {
		// Levels are grouped in fours into icon sets: 1 to 4 give group 1, 5 to 8 group 2, up to
		// 21 to 24 for group 6. Example: level 6 gives (6 + 3) / 4 = 2.
		level = (level + 3) / 4;
		BitmapCanvas icon = null;
		if (type == 0) {
			throw new NullPointerException();
		}
		// Cases are type - 1. Unit types 2 to 8 each keep one cached icon with its group, and a
		// different group recycles the old bitmap. An icon returned earlier must therefore not be
		// drawn after a call for another group of the same type.
		switch (type - 1) {
			case 1:
				if (heroIcon != null) {
					if (level == heroIconLevel)
						return heroIcon;

					heroIcon.recycle();
				}

				// A group outside 1 to 6 loads nothing, and null is cached and returned.
				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_hero_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_hero_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_hero_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_hero_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_hero_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_hero_icon06);
				}

				heroIcon = icon;
				heroIconLevel = level;
				return icon;
			case 2:
				if (queenIcon != null) {
					if (level == queenIconLevel)
						return queenIcon;

					queenIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_queen_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_queen_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_queen_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_queen_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_queen_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_queen_icon06);
				}

				queenIcon = icon;
				queenIconLevel = level;
				return icon;
			case 3:
				if (spearmanIcon != null) {
					if (level == spearmanIconLevel)
						return spearmanIcon;

					spearmanIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_spearman_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_spearman_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_spearman_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_spearman_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_spearman_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_spearman_icon06);
				}

				spearmanIcon = icon;
				spearmanIconLevel = level;
				return icon;
			case 4:
				if (archerIcon != null) {
					if (level == archerIconLevel)
						return archerIcon;

					archerIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_archer_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_archer_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_archer_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_archer_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_archer_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_archer_icon06);
				}

				archerIcon = icon;
				archerIconLevel = level;
				return icon;
			case 5:
				if (axemanIcon != null) {
					if (level == axemanIconLevel)
						return axemanIcon;

					axemanIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_axeman_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_axeman_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_axeman_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_axeman_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_axeman_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_axeman_icon06);
				}

				axemanIcon = icon;
				axemanIconLevel = level;
				return icon;
			case 6:
				if (healerIcon != null) {
					if (level == healerIconLevel)
						return healerIcon;

					healerIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_healer_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_healer_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_healer_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_healer_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_healer_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_healer_icon06);
				}

				healerIcon = icon;
				healerIconLevel = level;
				return icon;
			case 7:
				if (wizardIcon != null) {
					if (level == wizardIconLevel)
						return wizardIcon;

					wizardIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_wizard_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_wizard_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_wizard_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_wizard_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_wizard_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_wizard_icon06);
				}

				wizardIcon = icon;
				wizardIconLevel = level;
				return icon;
			// Spell and ability icons (types 13 to 17) ignore the level and are loaded only once.
			case 12:
				return thunderIcon != null ?
						thunderIcon :
						(thunderIcon = loadScaledBitmap(
								R.raw.img_thunder_icon));
			case 13:
				return freezeIcon != null ?
						freezeIcon :
						(freezeIcon = loadScaledBitmap(
								R.raw.img_freeze_icon));
			case 14:
				return speedIcon != null ?
						speedIcon :
						(speedIcon = loadScaledBitmap(
								R.raw.img_speed_icon));
			case 15:
				return attackAbilityIcon != null ?
						attackAbilityIcon :
						(attackAbilityIcon = loadScaledBitmap(
								R.raw.img_attack_ability));
			case 16:
				return queenAbilityIcon != null ?
						queenAbilityIcon :
						(queenAbilityIcon = loadScaledBitmap(
								R.raw.img_queen_ability));
			default:
				return null;
		}
	}

	/**
	 * Builds the shared quad on the first call (create true) and, on every call, rewrites its
	 * projection for the current aspect ratio. A later call with create false only refreshes the
	 * matrix.
	 */
	public static void setupProjection(boolean create) {
		if (create) {
			DrawBatch batch = new DrawBatch();
			uiQuadBatch = batch;
			// The quad has 4 vertices of 5 floats (x, y, z, u, v) at 4 bytes each, hence the
			// 80-byte buffer.
			batch.stride = 5;
			batch.vertexCount = 4;
			// unit quad: x, y, z, u, v per vertex
			(batch.vertices = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer())
					.put(new float[]{-0.5F, 0.5F, 1.0F, 0.0F, 0.0F, 0.5F, 0.5F, 1.0F, 1.0F, 0.0F, -0.5F, -0.5F, 1.0F,
					0.0F, 1.0F, 0.5F, -0.5F, 1.0F, 1.0F, 1.0F});
			((Buffer) batch.vertices).position(0);
		}
		// Column-major matrix. x is scaled by 2 / aspect, so world x from -aspect/2 to aspect/2
		// maps onto -1 to 1; y is scaled by 2, so -0.5 to 0.5 does the same. Depth is scaled by
		// 0.01, so a node depth of 5.5 becomes 0.055.
		DrawBatch current = uiQuadBatch;
		float aspect = GameRenderer.aspectRatio;
		// orthographic projection scaled to the screen aspect ratio
		float[] matrix = current.projection.values;
		matrix[0] = 2.0F / aspect;
		matrix[4] = 0.0F;
		matrix[8] = 0.0F;
		matrix[12] = 0.0F;
		matrix[1] = 0.0F;
		matrix[5] = 2.0F;
		matrix[9] = 0.0F;
		matrix[13] = 0.0F;
		matrix[2] = 0.0F;
		matrix[6] = 0.0F;
		matrix[10] = 0.01F;
		matrix[14] = 0.0F;
		matrix[3] = 0.0F;
		matrix[7] = 0.0F;
		matrix[11] = -0.0F;
		matrix[15] = 1.0F;
	}

	/**
	 * Per-frame update. It animates grow and shrink nodes and removes fully shrunk ones, and
	 * expires notices. Every half second it runs timed work for the current page and pending
	 * profile popups. It also scrolls lists and rows, and moves the spinner, the energy bar and
	 * the hand hint.
	 */
	public static void updateFrame() {
		// Walks backward because removeNode shortens the list. Only nodes with state bit 2 (set by
		// addButtonNode) are animated.
		for (int index = activeNodes.size() - 1; index > -1; --index) {
			Joint node = activeNodes.get(index);
			if ((node.state & 2) > 0) {
				if (node.dirty) {
					// An opening node grows at 16 per second and reaches full size in 1/16 s.
					node.rx = Engine.deltaTime * 16.0F + node.rx;
					if (node.rx > 1.0F) {
						node.rx = 1.0F;
					}
				} else {
					node.rx -= Engine.deltaTime * 16.0F;
					if (node.rx < 0.0F) {
						// When a closing node matches pendingAction and dispatchAction returns 2, the
						// node is kept and the whole pass stops. Nodes at lower indices are then
						// not updated this frame.
						if (pendingAction > 0 && pendingAction == node.kind && dispatchAction(node.kind) == 2) {
							break;
						}

						removeNode(node);
						// The action may have removed nodes below this one (the hand hint).
						index = Math.min(index, activeNodes.size());
						continue;
					}
				}

				// emissive[0] follows the animation value, and the size is interpolated: height
				// from sx (0 for addButtonNode) to sz, width from z to sy. Example: rx 0.5 and sz
				// 0.08 give a height of 0.04.
				node.mesh.emissive[0] = node.rx;
				node.width = (node.sy - node.z) * node.rx + node.z;
				node.height = (node.sz - node.sx) * node.rx + node.sx;
				node.updateMatrix();
			}
		}

		// An expired notice only starts shrinking here; the node loop above removes it once its rx
		// drops below 0.
		for (int index = effectList.size() - 1; index >= 0; --index) {
			Motion effect = effectList.get(index);
			effect.age += Engine.deltaTime;
			if (effect.age > effect.duration) {
				effect.node.dirty = false;
				effectList.remove(index);
			}
		}

		// The timer subtracts 0.5 instead of resetting, so leftover time carries over to the next
		// tick.
		halfSecondTimer += Engine.deltaTime;
		if (halfSecondTimer > 0.5F) {
			halfSecondTimer -= 0.5F;
			if (currentMode != 64) {
				if (currentMode != 256) {
					if (currentMode == 2048
							&& ServerProtocol.getAdjustedTime() - Battle.profile.playTime < 86402000L) {
						showOffer();
					}
				} else {
					Joint panel = tournamentBoard;
					drawTournamentPanel(panel.mesh, panel);
				}
			} else {
				// Upgrade page: each upgrading slot (level 2) either finishes, which raises count
				// and sets level 1, or refreshes its card and the price on its countdown badge.
				int size = Battle.profile.slots.size();

				for (int slotIndex = 0; slotIndex < size; ++slotIndex) {
					Slot slot = Battle.profile.slots.get(slotIndex);
					if (slot.level == 2) {
						if (ServerProtocol.getAdjustedTime() >= slot.endTime) {
							slot.level = 1;
							slot.count++;
							// Request 2 starts only when no dialog is open, no node is closing and
							// no request is pending.
							if (activeMenu != -1 && !hasBlockingNode()
									&& !ServerProtocol.requestPending) {
								ServerProtocol.startRequest(2);
							}

							updateSlotNode(Unit.getKindForTroop(slot.id), true);
							redrawUnitCard(Unit.getKindForTroop(slot.id));
						} else {
							redrawUnitCard(Unit.getKindForTroop(slot.id));
							Joint badge = findNodeById(slot.id + 240);
							if (badge != null) {
								buildCountBadge(badge.mesh, normalButtonImage,
										Battle.speedUpCost(slot.endTime - ServerProtocol.getAdjustedTime()), 1);
							}
						}
					}
				}
			}

			// Pending profile popups run only with no panel open (activeMenu 0) and gameState 6.
			if (activeMenu == 0 && GameRenderer.gameState == 6) {
				if (!ServerProtocol.requestPending
						&& Battle.profile.fastForward
						&& currentMode != 2048
						&& BillingHelper.billingService != null
						&& BillingHelper.billingReady
						&& !ServerProtocol.requestPending) {
					try {
						// Asks the billing service for owned purchases; the first one found is
						// stored in BillingHelper and verified.
						Bundle bundle = BillingHelper.billingService.getPurchases(Engine.activity.getPackageName());
						if (bundle != null && BillingHelper.getResponseCode(bundle) == 0) {
							ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							if (purchaseDataList != null && signatureList != null && purchaseDataList.size() != 0) {
								BillingHelper.purchaseData = purchaseDataList.get(0);
								BillingHelper.developerPayload = signatureList.get(0);
								BillingHelper.verifyPurchaseData();
							}
						}
					} catch (RemoteException e) {
						// billing service unavailable; checked again on a later tick
					}
				}

				// Request 2 is repeated when nothing has been received for 30,000 ms, provided no
				// node is closing, the surface is active and the profile exists.
				if (!hasBlockingNode() && Engine.activity.surfaceActive
						&& !ServerProtocol.requestPending && Battle.profile.hasProfile
						&& ServerProtocol.getAdjustedTime() - ServerProtocol.lastReceiveTime > 30000L) {
					ServerProtocol.startRequest(2);
				}

				SaveProfile profile = Battle.profile;
				int flags = profile.flags;
				// Profile flag bits queue popups, and one is handled per tick in this order: 512
				// level-up (with an upgrade page rebuild), 1024 daily prize, 256 leave warning, 4
				// without 8 last tournament result, then a server notice. Each clears its bit,
				// except 4, which sets 8 instead.
				if ((flags & 512) > 0) {
					profile.flags = flags & -513;
					showScreen(4);
					if (currentMode == 64) {
						// The upgrade cards are rebuilt at the hero card's current x, so the row
						// keeps its scroll position. 68 is 64 | 4: the page bit and the drag bit.
						float defaultX = (-GameRenderer.aspectRatio + 0.37F) * 0.5F + 0.02F;
						Joint node = findNodeById(-Unit.getTroopId(2));
						float nodeX = node != null ? node.pivot.x : defaultX;
						removeNodesByFlag(4);
						layoutSlotNodes(68, nodeX);
					}
				} else if ((flags & 1024) > 0) {
					profile.flags = flags & -1025;
					showScreen(19);
				} else if ((flags & 256) > 0) {
					profile.flags = flags & -257;
					showScreen(11);
				} else if ((flags & 4) > 0 && (flags & 8) == 0) {
					profile.flags = flags | 8;
					showScreen(10);
				} else if (ServerProtocol.notice.count > 0) {
					showScreen(22);
					ServerProtocol.notice.count = 0;
				}
			} else if (activeMenu == 6 && BillingHelper.reportStep < 5) {
				++BillingHelper.reportStep;
				SoundManager.play(SoundManager.resultItemSound, 1.0F, 1);
				drawScreen(6);
			}
		}

		// The upgrade, store and league main pages drag horizontally while no panel is open.
		// Ranking screens 8, 9, 12 and 13 scroll their lists vertically instead.
		boolean dragLanes = false;
		if (currentMode == 64 || currentMode == 2048) {
			dragLanes = activeMenu == 0;
		} else if (currentMode == 256) {
			if (activeMenu == 8) {
				scrollLanes(ServerProtocol.trnOtherEntries);
			} else if (activeMenu == 9) {
				scrollLanes(ServerProtocol.trnTopEntries);
			}
		} else if (currentMode == 1024) {
			if (activeMenu == 0) {
				dragLanes = true;
			} else if (activeMenu == 12) {
				scrollLanes(ServerProtocol.leagueOtherEntries);
			} else if (activeMenu == 13) {
				scrollLanes(ServerProtocol.leagueTopEntries);
			}
		}

		if (dragLanes) {
			float aspect = GameRenderer.aspectRatio;
			dragBetween(buttonSelected, buttonFocused, -aspect * 0.5F + 0.02F, aspect * 0.5F - 0.02F);
		}

		// ry grows by 5 per second while the spinner is visible.
		if (loadingIcon != null && loadingIcon.visible) {
			loadingIcon.ry = Engine.deltaTime * 5.0F + loadingIcon.ry;
			loadingIcon.updateMatrix();
		}

		// Example: aspect 1.6 and energy 6 give width 0.73 and pivot x -0.365, so the left edge
		// stays at -0.73, which is 0.07 inside the screen edge.
		if (energyBar != null) {
			float ratio = Battle.playerEnergy / 12.0F;
			float aspect = GameRenderer.aspectRatio;
			energyBar.width = (aspect - 0.14F) * ratio;
			Joint confirm = energyBar;
			confirm.pivot.x = (confirm.width - aspect) * 0.5F + 0.07F;
			confirm.updateMatrix();
		}

		// The hand floats around sx + 0.12 plus half its height (0.1 for the 0.2 hint), moving 0.1
		// up and down with sin(rx).
		if (bobbingSprite != null) {
			bobbingSprite.rx = Engine.deltaTime * 4.0F + bobbingSprite.rx;
			Joint sprite = bobbingSprite;
			float offset = (float) Math.sin(sprite.rx) * 0.1F + sprite.sx + 0.12F;
			sprite.pivot.y = sprite.height * 0.5F + offset;
			sprite.updateMatrix();
		}
	}

	/**
	 * Draws a panel title centred at the top of canvas, shrunk in steps of 6 / divisor from 70 /
	 * divisor until it is narrower than 740 / divisor.
	 */
	public static void showMessage(String message) {
		canvas.setColor(Color.BLACK);
		fitText(canvas, message, 70 / Battle.textureDivisor, 6 / Battle.textureDivisor,
				Paint.Align.CENTER,
				740 / Battle.textureDivisor);
		canvas.drawText(message, 512 / Battle.textureDivisor, 58 / Battle.textureDivisor);
	}
    /**
     * Builds a square stat card. Layout is in a 256-unit space divided by Battle.textureDivisor
     * using integer division. For example, scale 2 gives a 128 px card and puts 194 at 97, while
     * scale 3 turns 194 into 64.
     */
    public static RenderBatch makeStatCard(int itemType, int level, int count, boolean isSelected) {
        BitmapCanvas source = loadScaledBitmap(itemType);
        BitmapCanvas card = new BitmapCanvas();
        // The price label is EquipmentRenderer.getPrice(level, count), the same price
        // dispatchAction checks for the tapped card.
        String levelStr = String.valueOf(EquipmentRenderer.getPrice(level, count));
        String enhanceStr;
        float[] bonus = new float[3];
        EquipmentRenderer.setLevelBonus(level, count, bonus);
        // The bonus caption shows the first bonus above 0.1, in the order attack, armor, agility.
        if (bonus[0] > 0.1F)
            enhanceStr = "+" + ((int)bonus[0]) + " " + Engine.activity.getString(R.string.attack);
        else if (bonus[1] > 0.1F)
            enhanceStr = "+" + ((int)bonus[1]) + " " + Engine.activity.getString(R.string.armor);
        else
            enhanceStr = "+" + ((int)bonus[2]) + " " + Engine.activity.getString(R.string.agility);
        card.create(256/ Battle.textureDivisor, 256/ Battle.textureDivisor);
        card.clear();
        card.drawBitmap(source.bitmap, 0, 0, 256/ Battle.textureDivisor, 256/ Battle.textureDivisor);
        source.recycle();
        card.drawBitmap(commentBackground.bitmap, 0, 194/ Battle.textureDivisor, 256/ Battle.textureDivisor, 50/ Battle.textureDivisor);
        card.setTextStyle(68/ Battle.textureDivisor, true, Paint.Align.CENTER);
        // isSelected chooses the coin colour and coin icon over the gem colour and gem icon.
        // drawEquipment passes true for troop ordinals and false for ordinals 1 and 2.
        if (isSelected) card.setColorOrange(); else card.setColorGreen();
        card.drawText(levelStr, 140/ Battle.textureDivisor, 240/ Battle.textureDivisor);
        // The currency icon's left edge is 80 minus half the price width, which puts it left of
        // the price centred at 140.
        int xOff = (int)((float)card.measureText(levelStr) * 0.5F);
        Bitmap givenBmp2 = isSelected ? coinTexture.getBitmap() : gemImage.bitmap;
        card.drawBitmap(givenBmp2, 80/ Battle.textureDivisor - xOff, 195/ Battle.textureDivisor, 50/ Battle.textureDivisor, 50/ Battle.textureDivisor);
        card.drawBitmap(commentBackground.bitmap, 0, 18/ Battle.textureDivisor, 256/ Battle.textureDivisor, 50/ Battle.textureDivisor);
        card.setTextStyle(60/ Battle.textureDivisor, true, Paint.Align.CENTER);
        card.setColor(-2302756);
        card.drawText(enhanceStr, 128/ Battle.textureDivisor, 52/ Battle.textureDivisor);
        // Always returns a new texture. drawEquipment adds these nodes locked, so removing them
        // frees the texture.
        return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(card.bitmap));
    }

    /**
     * Before switching pages, restores the current page's tab to the normal label, or the store
     * tab to its off texture, so that only the new tab is highlighted afterwards.
     */
    public static void setModeTitle() {
        String title;
        int panelId;
        switch (currentMode) {
            case 64:
                title = Engine.activity.getString(R.string.upgrade_mode);
                panelId = 4;
                replaceNodeContent(panelId, normalButtonImage, title);
                break;
            case 256:
                title = Engine.activity.getString(R.string.tournament_mode);
                panelId = 2;
                replaceNodeContent(panelId, normalButtonImage, title);
                break;
            case 512:
                title = Engine.activity.getString(R.string.story_mode);
                panelId = 1;
                replaceNodeContent(panelId, normalButtonImage, title);
                break;
            case 1024:
                title = Engine.activity.getString(R.string.league_mode);
                panelId = 3;
                replaceNodeContent(panelId, normalButtonImage, title);
                break;
            case 2048:
                // The store texture is loaded before the button is looked up. The old texture is
                // removed before the mesh is replaced, so node 17 never points at a freed texture.
                // Without node 17 the new texture is removed again.
                RenderBatch storeTexture = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_btn_store_off, 1));
                Joint storeButton = findNodeById(17);
                if (storeButton != null) {
                    TextureManager.removeTexture(storeButton.mesh.getChannel(0));
                    storeButton.mesh = storeTexture;
                    break;
                }
                TextureManager.removeTexture(storeTexture.getChannel(0));
                break;
        }
    }

    /**
     * Applies the energyCost of playing a unit. Energy is charged first, then the buttons are disabled
     * and the unit spawns, and coins are charged only when equipmentCost gives a positive amount.
     */
    public static void recordPlay(int unitType, int level, int mainLevel, int offhandLevel, int accessoryLevel) {
        int coinCost;
        float energyCost = Unit.getEnergyCost(unitType);
        // Energy is charged first, and the battle buttons below are then redrawn as disabled.
        Battle.playerEnergy -= energyCost;
        playCooldown = -0.5F;
        // All eight battle buttons (101 to 108) switch to their disabled face.
        setItemButtonEnabled(101, 4, false);
        setItemButtonEnabled(102, 5, false);
        setItemButtonEnabled(103, 7, false);
        setItemButtonEnabled(104, 6, false);
        setItemButtonEnabled(105, 8, false);
        setItemButtonEnabled(106, 13, false);
        setItemButtonEnabled(107, 14, false);
        setItemButtonEnabled(108, 15, false);
        Battle.spawnUnit(unitType, level, mainLevel, offhandLevel, accessoryLevel, false);
        // Gear is charged from profile.gems, the coin bar balance, only when its total price is
        // positive. The amount is also counted in coinsSpent for the report.
        if ((coinCost = equipmentCost(unitType, mainLevel, offhandLevel, accessoryLevel, 0)) > 0) {
            Battle.profile.gems -= coinCost;
            drawCoinBar();
            BillingHelper.coinsSpent += coinCost;
        }
        // The volume is computed for a point at x 15 and the sound plays at 60 percent of it. It
        // is skipped when the volume is below 0.1 or sound is off.
        Engine.scratchVector2.set(15.0F, 0.0F, 0.0F);
        float vol = SoundManager.volumeFor(Engine.scratchVector2);
        if (SoundManager.soundEnabled && !(vol < 0.1F))
            SoundManager.soundPool.play(SoundManager.soldierOutSound, vol * 0.6F, vol * 0.6F, 1, 0, 1.0F);
        LevelManager.stage = 1;
        LevelManager.stageTime = 0.0F;
        BillingHelper.unitsTrained++;
        if (unitType == 0) {
            throw null;
        }
        // These per-type counters feed shareReport's used-units clauses.
        switch (unitType) {
            case 4: BillingHelper.spearmenTrained++; break;
            case 5: BillingHelper.archersTrained++; break;
            case 6: BillingHelper.axemenTrained++; break;
            case 7: BillingHelper.healersTrained++; break;
            case 8: BillingHelper.wizardsTrained++; break;
            case 13: BillingHelper.thunderSpellsUsed++; break;
            case 14: BillingHelper.freezeSpellsUsed++; break;
            case 15: BillingHelper.speedSpellsUsed++; break;
        }
    }

    /**
     * Paints a battle button: card background and level badge in colour or grayscale, a crop of
     * the unit's icon, the unit count, and, when stackCount is positive, that number beside
     * coinBarCanvas's bitmap. A null atlasRegionIndex creates a new material; otherwise that
     * batch's bitmap is repainted and re-uploaded, as setItemButtonEnabled does.
     */
    public static RenderBatch makeItemCard(RenderBatch atlasRegionIndex, int itemCode, int unitCount, int stackCount, boolean showAmount) {
        BitmapCanvas card = new BitmapCanvas();
        if (atlasRegionIndex == null)
            card.create(256/ Battle.textureDivisor, 256/ Battle.textureDivisor);
        else
            card.setBitmap(atlasRegionIndex.getChannel(0).getBitmap());
        card.clear();
        Bitmap bg = itemCardBackground.bitmap;
        if (showAmount) {
            card.drawBitmap(bg, 0, 0, 256/ Battle.textureDivisor, 256/ Battle.textureDivisor);
            card.drawBitmap(levelBackground.bitmap, 2/ Battle.textureDivisor, 2/ Battle.textureDivisor, 80/ Battle.textureDivisor, 80/ Battle.textureDivisor);
        } else {
            card.drawBitmapGrayscale(bg, 0, 0, 256/ Battle.textureDivisor, 256/ Battle.textureDivisor);
            card.drawBitmapGrayscale(levelBackground.bitmap, 2/ Battle.textureDivisor, 2/ Battle.textureDivisor, 80/ Battle.textureDivisor, 80/ Battle.textureDivisor);
        }
        BitmapCanvas icon = loadIcon(itemCode, unitCount);
        if (itemCode == 0) {
            throw null;
        }
        switch (itemCode) {
            case 2: case 3:
                // drawn in colour whatever showAmount says
                Bitmap ib1 = icon.bitmap;
                card.drawBitmapRegion(ib1, 30/ Battle.textureDivisor, 0/ Battle.textureDivisor, 110/ Battle.textureDivisor, 110/ Battle.textureDivisor, 10/ Battle.textureDivisor, 10/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                break;
            case 4: case 5:
                Bitmap ib2 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib2, 44/ Battle.textureDivisor, 0/ Battle.textureDivisor, 110/ Battle.textureDivisor, 110/ Battle.textureDivisor, 10/ Battle.textureDivisor, 10/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                else
                    card.drawBitmapRegionGrayscale(ib2, 44/ Battle.textureDivisor, 0/ Battle.textureDivisor, 110/ Battle.textureDivisor, 110/ Battle.textureDivisor, 10/ Battle.textureDivisor, 10/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                break;
            case 6:
                Bitmap ib3 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib3, 66/ Battle.textureDivisor, 0/ Battle.textureDivisor, 110/ Battle.textureDivisor, 110/ Battle.textureDivisor, 10/ Battle.textureDivisor, 10/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                else
                    card.drawBitmapRegionGrayscale(ib3, 66/ Battle.textureDivisor, 0/ Battle.textureDivisor, 110/ Battle.textureDivisor, 110/ Battle.textureDivisor, 10/ Battle.textureDivisor, 10/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                break;
            case 7:
                Bitmap ib4 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib4, 34/ Battle.textureDivisor, 0/ Battle.textureDivisor, 110/ Battle.textureDivisor, 110/ Battle.textureDivisor, 10/ Battle.textureDivisor, 10/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                else
                    card.drawBitmapRegionGrayscale(ib4, 34/ Battle.textureDivisor, 0/ Battle.textureDivisor, 110/ Battle.textureDivisor, 110/ Battle.textureDivisor, 10/ Battle.textureDivisor, 10/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                break;
            case 13: case 8:
                Bitmap ib5 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib5, 74/ Battle.textureDivisor, 0/ Battle.textureDivisor, 110/ Battle.textureDivisor, 110/ Battle.textureDivisor, 10/ Battle.textureDivisor, 10/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                else
                    card.drawBitmapRegionGrayscale(ib5, 74/ Battle.textureDivisor, 0/ Battle.textureDivisor, 110/ Battle.textureDivisor, 110/ Battle.textureDivisor, 10/ Battle.textureDivisor, 10/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                break;
            case 14: case 15:
                Bitmap ib6 = icon.bitmap;
                if (showAmount)
                    card.drawBitmapRegion(ib6, 40/ Battle.textureDivisor, 10/ Battle.textureDivisor, 180/ Battle.textureDivisor, 180/ Battle.textureDivisor, 10/ Battle.textureDivisor, 20/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                else
                    card.drawBitmapRegionGrayscale(ib6, 40/ Battle.textureDivisor, 10/ Battle.textureDivisor, 180/ Battle.textureDivisor, 180/ Battle.textureDivisor, 10/ Battle.textureDivisor, 20/ Battle.textureDivisor, 240/ Battle.textureDivisor, 240/ Battle.textureDivisor);
                break;
        }
        card.setTextStyle(80/ Battle.textureDivisor, false, Paint.Align.CENTER);
        card.setColor(Color.BLACK);
        card.drawText(String.valueOf(unitCount), 40/ Battle.textureDivisor, 62/ Battle.textureDivisor);
        // stackCount is drawn twice: first bold at size 130, then at size 120 in red, shifted 2
        // pixels right and up, so the first copy frames the red one.
        if (stackCount > 0) {
            card.drawBitmap(coinBarCanvas.bitmap, 120/ Battle.textureDivisor, 170/ Battle.textureDivisor, 80/ Battle.textureDivisor, 80/ Battle.textureDivisor);
            card.setTextStyle(130/ Battle.textureDivisor, true, Paint.Align.CENTER);
            card.drawText(String.valueOf(stackCount), 210/ Battle.textureDivisor, 246/ Battle.textureDivisor);
            card.setTextStyle(120/ Battle.textureDivisor, false, Paint.Align.CENTER);
            card.setColorRed();
            card.drawText(String.valueOf(stackCount), 212/ Battle.textureDivisor, 244/ Battle.textureDivisor);
        }
        if (atlasRegionIndex == null) {
            return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(card.bitmap));
        } else {
            atlasRegionIndex.getChannel(0).reuploadSingle();
            return atlasRegionIndex;
        }
    }

    /**
     * Paints the fill-energy button: two caption lines and the price 50 with a gem icon, in colour
     * when active and in grayscale otherwise. The 50 matches the gems that action 110 charges.
     */
    public static RenderBatch makeFillCard(RenderBatch existing, boolean active) {
        BitmapCanvas card = new BitmapCanvas();
        if (existing == null)
            card.create(256/ Battle.textureDivisor, 256/ Battle.textureDivisor);
        else
            card.setBitmap(existing.getChannel(0).getBitmap());
        card.clear();
        Bitmap bg = itemCardBackground.bitmap;
        if (active) {
            card.drawBitmap(bg, 0, 0, 256/ Battle.textureDivisor, 256/ Battle.textureDivisor);
        } else {
            card.drawBitmapGrayscale(bg, 0, 0, 256/ Battle.textureDivisor, 256/ Battle.textureDivisor);
        }
        card.setTextStyle(70/ Battle.textureDivisor, true, Paint.Align.CENTER);
        card.setColor(Color.BLACK);
        String fillStr = Engine.activity.getString(R.string.fill);
        card.drawText(fillStr, 128/ Battle.textureDivisor, 70/ Battle.textureDivisor);
        String energyStr = Engine.activity.getString(R.string.energy);
        card.drawText(energyStr, 128/ Battle.textureDivisor, 130/ Battle.textureDivisor);
        card.setTextStyle(160/ Battle.textureDivisor, false, Paint.Align.LEFT);
        if (active) {
            card.drawBitmap(gemImage.bitmap, 30/ Battle.textureDivisor, 162/ Battle.textureDivisor, 80/ Battle.textureDivisor, 80/ Battle.textureDivisor);
            BitmapCanvas.paint.setColor(-16724992);
        } else {
            card.drawBitmapGrayscale(gemImage.bitmap, 30/ Battle.textureDivisor, 162/ Battle.textureDivisor, 80/ Battle.textureDivisor, 80/ Battle.textureDivisor);
            card.setColor(Color.DKGRAY);
        }
        card.drawText(String.valueOf(50), 108/ Battle.textureDivisor, 246/ Battle.textureDivisor);
        if (existing == null) {
            return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(card.bitmap));
        } else {
            existing.getChannel(0).reuploadSingle();
            return existing;
        }
    }

    /**
     * Draw order sets the layering: visible active nodes first, then the waiting node, then the
     * cancel node on top. networkIcon must already be set before any server request can run.
     */
    public static void drawNodes() {
        Joint joint;
        int count = activeNodes.size();
        for (int i = 0; i < count; i++) {
            joint = activeNodes.get(i);
            // Invisible nodes stay in the list but are skipped.
            if (joint.visible) {
                joint.batch.material = joint.mesh;
                joint.batch.vertices = joint.vertices;
                joint.batch.draw();
            }
        }
        // show the waiting node once a server request takes longer than three seconds
        if (ServerProtocol.requestPending && ServerProtocol.getAdjustedTime() - ServerProtocol.requestStartTime > 3000L) {
            joint = networkIcon;
            joint.batch.material = joint.mesh;
            joint.batch.vertices = joint.vertices;
            joint.batch.draw();
        }
        if (heroInfoNode != null) {
            joint = heroInfoNode;
            joint.batch.material = joint.mesh;
            joint.batch.vertices = joint.vertices;
            joint.batch.draw();
        }
    }

    /**
     * Scrolls a ranking list made of two 10-row pages, rankLane above buttonFocused, and recycles
     * the pages as the player scrolls. Lists with fewer than five entries never scroll.
     */
    public static void scrollLanes(ArrayList<LabelInfo> labels) {
        if (rankLane == null || buttonFocused == null || labels.size() < 5) return;
        Joint rank = rankLane;
        Joint vrank = buttonFocused;
        if (activeMenu != -1 && rank != null && vrank != null) {
            // Scrolling waits until rankLane has grown to its full width and the page stack is at
            // least 0.9 high.
            if (!(rank.width < rank.sy - 0.01F) && !(rank.pivot.y - vrank.pivot.y + rank.height + 0.02F < 0.9F)) {
                updateTouchPosition();
                // The limits keep the top page's top below 0.43 and the bottom page's bottom above
                // -0.47. Example with page height 1.0: topLimit -0.07, bottomLimit 0.03.
                float bottomLimit = rank.height * 0.5F + -0.47F;
                float topLimit = 0.43F - rank.height * 0.5F;
                boolean touchInside = false;
                if (Battle.dragging) {
                    if (touchY < 0.43F && touchY > -0.47F) {
                        float rankLeft = rank.pivot.x - rank.width * 0.5F;
                        float rankRight = rank.pivot.x + rank.width * 0.5F;
                        if (touchX > rankLeft && touchX < rankRight)
                            touchInside = true;
                    }
                }

                if (touchInside) {
                    float dy = 0.0F;
                    if (Battle.dragHorizontal) {
                        // When Battle.dragHorizontal is set, the vertical drag is scaled by -1.7
                        // because screen y grows downward, and moves inside dragEpsilon are
                        // ignored. Near a limit the step is damped by how far past it the page is,
                        // down to nothing at 0.1 past.
                        float moveDy = (Battle.touchY[0] - Battle.prevTouchY[0]) / Battle.screenHeight;
                        dy = moveDy < Battle.dragEpsilon && moveDy > -Battle.dragEpsilon ? 0.0F : moveDy * -1.7F;
                    }
                    float epsilon = 0.1F;
                    // TOP CHECK
                    if (dy < 0.0F && rank.pivot.y < topLimit) {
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
                    // Released pages ease back by Engine.scrollSpeed per frame without
                    // overshooting the limit.
                    float adjust = Engine.scrollSpeed;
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
        if (buttonFocused.pivot.y > 0.0F && labels.size() > rankPageStart + 20) {

            // Page recycling: when the lower page rises past y 0 and entries remain beyond
            // rankPageStart + 20, the upper page moves 0.95 below it and is repainted with the
            // next 10 rows. Example: rankPageStart 0 shows rows 0 to 19; after the swap it is 10,
            // and the moved page shows rows 20 to 29.
            Joint tmp = rankLane;
            rankLane = buttonFocused;
            buttonFocused = tmp;
            tmp.pivot.y = rankLane.pivot.y - 0.95F;
            tmp.updateMatrix();
            rankPageStart += 10;
            ScreenDrawer.drawRankingList(buttonFocused.mesh, labels, rankPageStart + 10);
        }
        else if (rankLane.pivot.y < -0.05F && rankPageStart > 0) {
            // The reverse case: when the upper page drops below -0.05 and earlier rows exist, the
            // lower page moves above it and shows the previous 10 rows.
            Joint tmp = buttonFocused;
            buttonFocused = rankLane;
            rankLane = tmp;
            tmp.pivot.y = buttonFocused.pivot.y + 0.95F;
            tmp.updateMatrix();
            rankPageStart -= 10;
            ScreenDrawer.drawRankingList(rankLane.mesh, labels, rankPageStart);
        }
    }

    /**
     * Creates the ranking pages. With defaultSelection false, the list opens at the player's own
     * entry, and nothing is added if the player is absent. With true, it opens at the top, or
     * shows a no-records notice when the list is empty.
     */
    public static void initScroll(ArrayList<LabelInfo> labels, boolean defaultSelection) {
        float positionFocus;
        if (!defaultSelection) {
            int i = -1;
            for (int size = labels.size(), j = 0; j < size; j++) {
                if ((labels.get(j)).playerId == Battle.profile.profileId) {
                    i = j;
                    break;
                }
            }
            if (i == -1) return;
            // Example: the player at index 37 gives page 30. Since that is 10 or more, the upper
            // page shows rows 20 to 29 at y 0.87 and the lower page rows 30 to 39 at -0.08, with
            // the player's page in view.
            rankPageStart = i/10*10;
            if (rankPageStart >= 10) {
                positionFocus = 0.87F;
                rankPageStart -= 10;
            } else {
                positionFocus = -0.08F;
            }
        } else {
            if (labels.size() == 0) {
                showNotice(9, 2.0F, Engine.activity.getString(R.string.no_records), Color.WHITE);
                return;
            }
            rankPageStart = 0;
            positionFocus = -0.08F;
        }
        // Pages use state 12 (8 | 4): they close with the panel and move with moveFlaggedNodes.
        // Each page is locked, so its texture is freed on removal.
        rankLane = addButtonNode(1.0F, 1.0F, 0.0F, positionFocus, 3.0F, 12, 0, null, true);
        rankLane.mesh = drawRankingList(null, labels, rankPageStart);
        // With 10 or fewer entries there is a single page, and buttonFocused points at the same
        // node as rankLane.
        if (labels.size() > 10) {
            buttonFocused = addButtonNode(1.0F, 1.0F, 0.0F, positionFocus - 0.95F, 3.0F, 12, 0, null, true);
            buttonFocused.mesh = drawRankingList(null, labels, rankPageStart + 10);
        } else {
            buttonFocused = rankLane;
        }
    }

    /**
     * Nothing happens when the source is missing. A missing target is created at the source
     * position using selectionFrame.
     */
    public static void copyPosition(int sourceId, int targetId) {
        Joint source = findNodeById(sourceId);
        if (source != null) {
            Joint target = findNodeById(targetId);
            if (target == null)
                addButtonNode(0.2F, 0.2F, source.pivot.x, source.pivot.y, 1.5F, 8, targetId, selectionFrame, false);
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
     * Sets the text style and shrinks size by step until the text measures narrower than maxwidth.
     * The canvas keeps the final style, so callers draw right after calling it. Example: size 70,
     * step 4 and text that fits at 62 end at 62 after two shrinks.
     */
    public static void fitText(BitmapCanvas canvas, String text, int size, int step, Paint.Align alignment, float maxwidth) {
        while (true) {
            canvas.setTextStyle(size, false, alignment);
            if (canvas.measureText(text) < maxwidth) break;
            size -= step;
        }
    }

    /**
     * Returns true to let the caller go on with the tap, or false when the code was handled here
     * or must wait. Gear cards and a few toggles dispatch directly, and request-starting kinds are
     * refused while a request is pending.
     */
    public static boolean isActionAllowed(Joint joint) {
        int code = joint.kind;
        // Gear cards 1200 to 1299 dispatch immediately.
        if (code >= 1200 && code < 1300) {
            dispatchAction(code);
            return false;
        }
        // Speed-up and unlock badges (241 to 279) wait for any pending request.
        if (code > 240 && code < 280) {
            return !ServerProtocol.requestPending;
        }
        switch (code) {
            case 9:
            case 15:
            case 500: {
                dispatchAction(code);
                return false;
            }
            // Without a name (bit 0x10 clear), kind 6 dispatches at once so that checkNameEntered
            // can show the prompt.
            case 6:
                if ((Battle.profile.flags&0x10) == 0) {
                    dispatchAction(code);
                    return false;
                }
                return !ServerProtocol.requestPending;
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
                return !ServerProtocol.requestPending;
            case 1026: {
                dispatchAction(code);
                return false;
            }
            // Kind 1013 dispatches only when no request is pending, and always returns false.
            case 1013:
                if (!ServerProtocol.requestPending)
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
        // loadingIcon must be non-null when this is called.
        if (Battle.phase == 0 && !loadingIcon.visible) {
            showScreen(16);
            GameRenderer.gameState = 7;
        }
    }

    /** creates level bitmap on the fly and returns its texture */
    public static RenderBatch makeLevelBadge(BitmapCanvas src, int index) {
        BitmapCanvas b = new BitmapCanvas();
        // This badge is a fixed 128 px and is not divided by textureDivisor.
        b.create(128, 128);
        b.clear();
        // Badges below difficulty are tinted, the badge equal to it is drawn plain, and later ones
        // are drawn in grayscale. Two-digit numbers use a smaller font.
        int level = Battle.profile.difficulty;
        if (index < level)
            b.drawBitmapTinted(src.bitmap, 10, 10, 108, 108, -7798904);
        else if (index == level)
            b.drawBitmap(src.bitmap, 10, 10, 108, 108);
        else
            b.drawBitmapGrayscale(src.bitmap, 10, 10, 108, 108);
        b.setColor(Color.BLACK);
        b.setTextStyle(index<10 ? 100f : 84f, false, Paint.Align.CENTER);
        b.drawText(String.valueOf(index), 64f, 90f);
        return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(b.bitmap));
    }

    /**
     * Writes the losses count on the board canvas and adds a selectionFrame marker (kind 12)
     * beside it. plusSign true puts the count at x 140 with the marker 0.24 left of the board
     * centre; false uses x 250 and 0.1.
     */
    public static void drawStatText(BitmapCanvas src, Joint node, boolean plusSign) {
        src.setColorWhite();
        src.setTextStyle(80f, false, Paint.Align.LEFT);
        if (plusSign) {
            src.drawText(String.valueOf(Battle.profile.losses), 140f, 220f);
            addSpriteNode(0.13f, 0.13f, node.pivot.x - 0.24f, node.pivot.y + 0.08f, 4.5f, node.state, 12, selectionFrame, false);
        } else {
            src.drawText(String.valueOf(Battle.profile.losses), 250f, 220f);
            addSpriteNode(0.13f, 0.13f, node.pivot.x - 0.1f, node.pivot.y + 0.08f, 4.5f, node.state, 12, selectionFrame, false);
        }
    }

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
     * Starts an ACTION_VIEW for the link. Any exception, such as no app handling the link, returns
     * false so callers can fall back. b only changes whether the Uri is passed to the constructor
     * or through setData.
     */
    public static boolean openUrl(final String url, final boolean b) {
        try {
            Intent intent;
            if (b) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
            }
            Engine.activity.startActivity(intent);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Adds a unit card at x with the given state flags. The card's kind is -troopId and its badges
     * use troopId+200 (backdrop), +220 (end frame), +240 (countdown) and +260 (cost);
     * updateSlotNode and findNodeById rely on these kinds.
     */
    public static Joint addSlotNode(final int unitType, final float x, final int flags) {
        int troopId = Unit.getTroopId(unitType);
        final Slot slot = Battle.profile.findSlot(Unit.getTroopId(unitType));
        // The card sits at y 0.015 and depth 4.5. The info button goes 0.3125 above its centre and
        // the badge 0.31 below, the same offsets updateSlotNode uses.
        final Joint card = addSpriteNode(0.37f, 0.74f, x, 0.015f, 4.5f, flags, -troopId, drawCard(null, ScreenDrawer.cardFrameImage, unitType), true);
        RenderBatch badge;
        boolean locked;
        if (slot != null) {
            addSpriteNode(0.12f, 0.12f, x + 0.125f, 0.3275f, 4.0f, flags, troopId + 200, ScreenDrawer.infoButton, false);
            // Level 1 below the max level gets the upgrade label, and level 2 gets a live
            // countdown price badge. A slot at max level, or at any other level, gets no badge.
            if (slot.level == 1 && slot.count < Unit.getMaxLevel(unitType)) {
                troopId += 220;
                badge = ScreenDrawer.upgradeLabel;
                locked = false;
            }
            else {
                if (slot.level != 2) {
                    return card;
                }
                troopId += 240;
                badge = buildCountBadge(null, ScreenDrawer.normalButtonImage, Battle.speedUpCost(slot.endTime - ServerProtocol.getAdjustedTime()), 1);
                locked = true;
            }
        }
        else {
            // No slot: the badge shows the unlock price, Unit.getUpgradeCost(unitType).
            troopId += 260;
            badge = buildCountBadge(null, ScreenDrawer.normalButtonImage, Unit.getUpgradeCost(unitType), 1);
            locked = true;
        }
        // Built badges are locked so their textures are freed; the shared upgradeLabel is not
        // locked.
        addSpriteNode(0.3f, 0.075f, x, -0.29500002f, 4.0f, flags, troopId, badge, locked);
        return card;
    }

    public static boolean isNodeHit(final Joint joint, final float pointX, final float pointY) {
        float width = joint.width;
        if (width < 0.0f) {
            width = -width;
        }
        float height = joint.height;
        final Vector3 pivot = joint.pivot;
        final float centerX = pivot.x;
        final float centerY = pivot.y;
        // pointX is in the -0.5 to 0.5 touch range and is scaled by the aspect ratio into node
        // units. Example with aspect 1.6: pointX 0.25 tests x 0.4. The edges are exclusive.
        final float scaledX = pointX * GameRenderer.aspectRatio;
        final float halfWidth = width * 0.5f;
        boolean hit = false;
        if (scaledX > centerX - halfWidth) {
            if (scaledX < centerX + halfWidth) {
                final float halfHeight = height * 0.5f;
                if (pointY > centerY - halfHeight) {
                    if (pointY < centerY + halfHeight) {
                        hit = true;
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Lays cards out 0.39 apart starting at x. Cards 3 and 17 appear only when their slot exists,
     * and each pushes the rest right. With both present, card 8 sits at x + 11 * 0.39 = x +
     * 4.29; without them it sits at x + 3.51.
     */
    public static void layoutSlotNodes(final int flags, float x) {
        // The hero card always comes first and becomes buttonSelected, the left drag limit.
        ScreenDrawer.buttonSelected = addSlotNode(2, x, flags);
        final SaveProfile profile = Battle.profile;
        // A gear button (kind 200) is added above the hero card while any hero gear slot is below
        // 5; kind 199 does the same for the companion.
        if (profile.heroMain < 5 || profile.heroOffhand < 5 || profile.heroAccessory < 5) {
            addSpriteNode(0.09f, 0.09f, x + 0.125f, ScreenDrawer.buttonSelected.pivot.y + 0.21f, 4.0f, flags, 200, ScreenDrawer.accessoriesOnButton, false);
        }
        x += 0.39000002f;
        if (Battle.profile.findSlot(Unit.getTroopId(3)) != null) {
            final Joint companionCard = addSlotNode(3, x, flags);
            final SaveProfile profile2 = Battle.profile;
            if (profile2.companionMain < 5 || profile2.companionAccessory < 5) {
                addSpriteNode(0.09f, 0.09f, x + 0.125f, companionCard.pivot.y + 0.21f, 4.0f, flags, 199, ScreenDrawer.accessoriesOnButton, false);
            }
            x += 0.39000002f;
        }
        addSlotNode(16, x, flags);
        x += 0.39000002f;
        if (Battle.profile.findSlot(Unit.getTroopId(17)) != null) {
            addSlotNode(17, x, flags);
            x += 0.39000002f;
        }
        addSlotNode(4, x, flags);
        x += 0.39000002f;
        addSlotNode(5, x, flags);
        x += 0.39000002f;
        addSlotNode(13, x, flags);
        x += 0.39000002f;
        addSlotNode(15, x, flags);
        x += 0.39000002f;
        addSlotNode(7, x, flags);
        x += 0.39000002f;
        addSlotNode(6, x, flags);
        x += 0.39000002f;
        addSlotNode(14, x, flags);
        // The last card becomes buttonFocused, the right drag limit.
        ScreenDrawer.buttonFocused = addSlotNode(8, x + 0.39000002f, flags);
    }

    /**
     * Builds "count unitName level-word level" with the localized level word; when first is false,
     * the localized "and" is put in front.
     */
    public static String formatLevelText(final int count, final int level, final String unitName, final boolean first) {
        String prefix;
        if (first) {
            prefix = "";
        }
        else {
            prefix = Engine.activity.getString(com.seldedor.sheed2.R.string.and) + " ";
        }
        // Example: count 3, unitName "Archer", level 4 and first false give "and 3 Archer level
        // 4", using the localized words.
        return prefix + count + " " + unitName + " " + Engine.activity.getString(com.seldedor.sheed2.R.string.level) + " " + level;
    }

    public static void removeNodesByFlag(final int flags) {
        // Walks backward so remove(i) does not shift the nodes not yet visited. A node matches
        // when it shares any bit with flags.
        for (int i = ScreenDrawer.activeNodes.size() - 1; i >= 0; --i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            if ((joint.state & flags) > 0) {
                // Locked nodes own their texture, which is freed here; unlocked nodes share
                // theirs. forgetNode drops the drag references to the removed node.
                if (joint.locked) {
                    TextureManager.removeTexture(joint.mesh.getChannel(0));
                }
                ScreenDrawer.activeNodes.remove(i);
                forgetNode(joint);
            }
        }
    }

    /**
     * Redraws the coin counter into coinBarCanvas, then reloads coinBarMaterial's texture so the change
     * shows. Does nothing before coinBarCanvas exists.
     */
    public static void drawCoinBar() {
        final BitmapCanvas coinCanvas = ScreenDrawer.coinBarCanvas;
        if (coinCanvas == null) {
            return;
        }
        coinCanvas.clear();
        final BitmapCanvas loadScaledBitmap = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_bar_alpha);
        // Layers: a tinted alpha strip, the health-bar frame, the coin icon at the right, then the
        // amount right-aligned at 182.
        coinCanvas.drawBitmapTinted(loadScaledBitmap.bitmap, 6, 6, 240, 52, 1996488704);
        loadScaledBitmap.recycle();
        coinCanvas.drawBitmap(Battle.healthBarTexture.getBitmap(), 0, 4, 250, 56);
        coinCanvas.drawBitmap(ScreenDrawer.coinTexture.getBitmap(), 190, 0, 64, 64);
        coinCanvas.setTextStyle(54.0f, false, Paint.Align.RIGHT);
        coinCanvas.setColorOrange();
        final String format = ScreenDrawer.numberFormat.format(Battle.profile.gems);
        // Amounts wider than 120 pixels at size 54 drop to size 46.
        if (coinCanvas.measureText(format) > 120.0f) {
            coinCanvas.setTextStyle(46.0f, false, Paint.Align.RIGHT);
        }
        coinCanvas.drawText(format, 182.0f, 45.0f);
        ScreenDrawer.coinBarMaterial.getChannel(0).reuploadSingle();
    }

    /**
     * Cancels spell targeting. pendingSpell goes back to 0, and the first type-3 notice (the
     * select-position prompt from actions 106 to 108) starts closing and leaves effectList.
     */
    public static void clearPendingActions() {
        ScreenDrawer.pendingSpell = 0;
        for (int size = ScreenDrawer.effectList.size(), i = 0; i < size; ++i) {
            final Motion motion = ScreenDrawer.effectList.get(i);
            if (motion.type == 3) {
                motion.node.dirty = false;
                ScreenDrawer.effectList.remove(i);
                break;
            }
        }
    }

    /**
     * Same layout as drawCoinBar, showing coins (the gem count) in green and reloading gemBarMaterial's texture.
     */
    public static void drawGemBar() {
        final BitmapCanvas gemCanvas = ScreenDrawer.gemBarCanvas;
        if (gemCanvas == null) {
            return;
        }
        gemCanvas.clear();
        final BitmapCanvas loadScaledBitmap = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_bar_alpha);
        ScreenDrawer.gemBarCanvas.drawBitmapTinted(loadScaledBitmap.bitmap, 6, 6, 240, 52, 1996488704);
        loadScaledBitmap.recycle();
        ScreenDrawer.gemBarCanvas.drawBitmap(Battle.healthBarTexture.getBitmap(), 0, 4, 250, 56);
        ScreenDrawer.gemBarCanvas.drawBitmap(ScreenDrawer.gemImage.bitmap, 190, 0, 64, 64);
        ScreenDrawer.gemBarCanvas.setTextStyle(54.0f, false, Paint.Align.RIGHT);
        ScreenDrawer.gemBarCanvas.setColorGreen();
        final String format = ScreenDrawer.numberFormat.format(Battle.profile.coins);
        if (ScreenDrawer.gemBarCanvas.measureText(format) > 120.0f) {
            ScreenDrawer.gemBarCanvas.setTextStyle(46.0f, false, Paint.Align.RIGHT);
        }
        ScreenDrawer.gemBarCanvas.drawText(format, 182.0f, 45.0f);
        ScreenDrawer.gemBarMaterial.getChannel(0).reuploadSingle();
    }

    /**
     * Mirror of the coin bar: icon at the left, losses left aligned from x 78, reloading
     * cupBarMaterial.
     */
    public static void drawCupBar() {
        final BitmapCanvas cupCanvas = ScreenDrawer.cupBarCanvas;
        if (cupCanvas == null) {
            return;
        }
        cupCanvas.clear();
        final BitmapCanvas loadScaledBitmap = loadScaledBitmap(com.seldedor.sheed2.R.raw.img_bar_alpha);
        ScreenDrawer.cupBarCanvas.drawBitmapTinted(loadScaledBitmap.bitmap, 20, 6, 230, 52, 1996488704);
        loadScaledBitmap.recycle();
        ScreenDrawer.cupBarCanvas.drawBitmap(Battle.healthBarTexture.getBitmap(), 20, 4, 236, 56);
        // The cup bar shows profile.losses.
        ScreenDrawer.cupBarCanvas.drawBitmap(ScreenDrawer.cupTexture.getBitmap(), 0, 0, 64, 64);
        ScreenDrawer.cupBarCanvas.setTextStyle(54.0f, false, Paint.Align.LEFT);
        ScreenDrawer.cupBarCanvas.setColorGray();
        final String format = ScreenDrawer.numberFormat.format(Battle.profile.losses);
        if (ScreenDrawer.cupBarCanvas.measureText(format) > 120.0f) {
            ScreenDrawer.cupBarCanvas.setTextStyle(46.0f, false, Paint.Align.LEFT);
        }
        ScreenDrawer.cupBarCanvas.drawText(format, 78.0f, 45.0f);
        ScreenDrawer.cupBarMaterial.getChannel(0).reuploadSingle();
    }

    // Draws the text wrapped at spaces to the given width and returns the number of lines drawn.
    public static int wrapTextLines(final BitmapCanvas canvas, final String text, final int maxWidth, final int x, int y, final int lineHeight) {
        String remaining = text;
        // lineCount starts at 1 for the final line and grows by one with each broken line.
        // Example: three lines drawn return 3.
        int lineCount = 1;
        // Text with no space left is drawn as one line even when it is wider than maxWidth.
        while (canvas.measureText(remaining) > maxWidth) {
            final int firstSpace = remaining.indexOf(32, 0);
            if (firstSpace != -1) {
                int overflowAt = firstSpace;
                int breakAt = 0;
                int space = firstSpace;
                // Finds the last space whose prefix still fits: breakAt ends at that space and overflowAt at
                // the first space whose prefix is too wide. Example: for "aa bb cc" where only "aa
                // bb" fits, the line breaks after "bb".
                while (true) {
                    String prefix;
                    if (space == -1) {
                        prefix = remaining.substring(0, remaining.length());
                    }
                    else {
                        prefix = remaining.substring(0, space);
                    }
                    if (space == -1 || canvas.measureText(prefix) >= maxWidth) {
                        break;
                    }
                    final int nextSpace = remaining.indexOf(32, space + 1);
                    breakAt = space;
                    space = (overflowAt = nextSpace);
                }
                String line;
                String rest;
                // breakAt stays 0 when even the first word is too wide, so the split falls at the first
                // space and that word gets a line of its own.
                if (breakAt == 0) {
                    rest = remaining.substring(overflowAt + 1, remaining.length());
                    line = remaining.substring(0, overflowAt);
                }
                else {
                    rest = remaining.substring(breakAt + 1, remaining.length());
                    line = remaining.substring(0, breakAt);
                }
                canvas.drawText(line, x, y);
                y += lineHeight;
                remaining = rest;
                ++lineCount;
            }
            else {
                break;
            }
        }
        canvas.drawText(remaining, x, y);
        return lineCount;
    }

    /**
     * Rebuilds card nodeId's face for unit unitType, but only when the unit has a positive slot
     * value. Bit 0x10 records which face is shown: enabled true needs the bit set and clears it,
     * enabled false needs it clear and sets it, so repeating the same call does nothing.
     */
    public static void setItemButtonEnabled(final int nodeId, final int unitType, final boolean enabled) {
        final int level = Battle.profile.getCount(Unit.getTroopId(unitType));
        if (level > 0) {
            // energyCost is the number makeItemCard draws on the button face.
            final int energyCost = Unit.getEnergyCost(unitType);
            final Joint node = findNodeById(nodeId);
            if (node != null && ((!enabled || (node.state & 0x10) != 0x0) && (enabled || (node.state & 0x10) <= 0))) {
                makeItemCard(node.mesh, unitType, level, energyCost, enabled);
                if (enabled) {
                    node.state = (node.state & 0xFFFFFFEF);
                }
                else {
                    node.state = (node.state | 0x10);
                }
            }
        }
    }

    /**
     * Searches from the newest node, so when kinds repeat the latest one wins. Returns null if no
     * node has kind id.
     */
    public static Joint findNodeById(final int id) {
        for (int i = ScreenDrawer.activeNodes.size() - 1; i >= 0; --i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            if (joint.kind == id) {
                return joint;
            }
        }
        return null;
    }

    // Sums the prices of the three gear levels, leaving out the one selected by excludedSlot (1, 2 or 3).
    public static int equipmentCost(final int unitType, final int mainLevel, final int offhandLevel, final int accessoryLevel, final int excludedSlot) {
        int mainPrice = 0;
        // The first level counts only from 2 up and the other two from 1 up. An excludedSlot outside
        // 1 to 3 excludes nothing.
        if (mainLevel > 1 && excludedSlot != 1) {
            mainPrice = 0 + EquipmentRenderer.getPrice(EquipmentRenderer.getMainItem(unitType), mainLevel);
        }
        // Example: main 3, offhand 0, accessory 2 and excludedSlot 0 give getPrice(main item, 3) +
        // getPrice(accessory item, 2). With excludedSlot 3, only the main price remains.
        int withOffhand = mainPrice;
        if (offhandLevel > 0) {
            withOffhand = mainPrice;
            if (excludedSlot != 2) {
                withOffhand = mainPrice + EquipmentRenderer.getPrice(EquipmentRenderer.getOffhandItem(unitType), offhandLevel);
            }
        }
        int total = withOffhand;
        if (accessoryLevel > 0) {
            if (excludedSlot != 3) {
                total = withOffhand + EquipmentRenderer.getPrice(EquipmentRenderer.getAccessoryItem(unitType), accessoryLevel);
            }
        }
        return total;
    }

    /**
     * Maps the touch to a range centred on 0: x = touchX / screenWidth - 0.5, so 300 / 600 gives
     * 0. y is flipped so larger deltas give smaller values.
     */
    public static void updateTouchPosition() {
        ScreenDrawer.touchX = Battle.touchX[0] / Battle.screenWidth - 0.5f;
        ScreenDrawer.touchY = 0.5f - Battle.touchY[0] / Battle.screenHeight;
    }

    /**
     * Decodes a raw resource without density scaling, downsampled by Battle.textureDivisor
     * through inSampleSize. The bitmap is null if decoding fails. The caller owns the result and
     * recycles it, as the bar drawers do.
     */
    public static BitmapCanvas loadScaledBitmap(final int resId) {
        final BitmapCanvas bitmapCanvas = new BitmapCanvas();
        if (bitmapCanvas.bitmap == null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false stops density scaling. inSampleSize shrinks the image by
            // textureDivisor, matching the layouts that divide their coordinates by it.
            options.inScaled = false;
            options.inSampleSize = Battle.textureDivisor;
            bitmapCanvas.bitmap = BitmapFactory.decodeResource(Engine.activity.getResources(), resId, options);
        }
        return bitmapCanvas;
    }

    /**
     * Input is refused while a blocking node exists and always in menus 6 and 16. Menu 14 allows
     * it only with hasProfile.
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
                return Battle.profile.hasProfile;
        }
    }

    public static RenderBatch musicToggleButton() {
        return Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(SoundManager.musicEnabled ? com.seldedor.sheed2.R.raw.tex_music_on : com.seldedor.sheed2.R.raw.tex_music_off, 1));
    }

    /**
     * Frees the node'text old texture before giving it a new label; does nothing if no node has kind
     * nodeId.
     */
    public static void replaceNodeContent(final int nodeId, final BitmapCanvas bitmapCanvas, final String text) {
        final Joint node = findNodeById(nodeId);
        if (node != null) {
            TextureManager.removeTexture(node.mesh.getChannel(0));
            node.mesh = makeLabelTexture(bitmapCanvas, text, 50);
        }
    }

    public static RenderBatch soundToggleButton() {
        return Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(SoundManager.soundEnabled ? com.seldedor.sheed2.R.raw.tex_sound_on : com.seldedor.sheed2.R.raw.tex_sound_off, 1));
    }

    /**
     * Bit 0x10 of flags marks the name as set. Returns true when the name dialog was shown.
     */
    public static boolean checkNameEntered() {
        if ((Battle.profile.flags & 0x10) == 0x0) {
            Engine.activity.showNamePrompt(0, GameRenderer.GameEvent.EVENT_CHANGE_NAME,
                            Engine.activity.getString(com.seldedor.sheed2.R.string.enter_name) + " "
                            + Engine.activity.getString(com.seldedor.sheed2.R.string.enter_name_alert1), 20);
            return true;
        }
        return false;
    }

    public static int openStoreMenu() {
        if (ScreenDrawer.currentMode != 2048) {
            setModeTitle();
            // Nodes of the current mode are removed before openPage draws the store page.
            removeNodesByFlag(ScreenDrawer.currentMode);
            openPage(2048);
            // The store tab gets its active texture; setModeTitle gives it the off texture when
            // another page opens.
            final RenderBatch material = Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(com.seldedor.sheed2.R.raw.tex_btn_store, 1));
            final Joint nodeById = findNodeById(17);
            if (nodeById != null) {
                TextureManager.removeTexture(nodeById.mesh.getChannel(0));
                nodeById.mesh = material;
            }
            return 2;
        }
        return 1;
    }

    /**
     * A removed node must not stay as a drag end; dragBetween returns at once when either end is
     * null.
     */
    public static void forgetNode(final Joint joint) {
        if (ScreenDrawer.buttonFocused == joint) {
            ScreenDrawer.buttonFocused = null;
        }
        if (ScreenDrawer.buttonSelected == joint) {
            ScreenDrawer.buttonSelected = null;
        }
    }

    public static void resetMenuState() {
        // 137 is 0x80 | 8 | 1, which covers every page node, panel node and dialog node.
        removeNodesByFlag(137);
        ScreenDrawer.currentMode = 0;
    }

    public static boolean hasBlockingNode() {
        for (int size = ScreenDrawer.activeNodes.size(), i = 0; i < size; ++i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            // An animated node (bit 2) with dirty false is still shrinking away. While any such
            // node exists, input, server polling and panel popups wait.
            if ((joint.state & 0x2) > 0 && !joint.dirty) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears dirty on nodes sharing a bit with flags. Then restores defaultMenu if activeMenu was -1,
     * otherwise resets it to 0.
     */
    public static void clearNodeFlags(final int flags) {
        for (int size = ScreenDrawer.activeNodes.size(), i = 0; i < size; ++i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            if ((joint.state & flags) > 0) {
                // dirty false makes updateFrame shrink and then remove these nodes.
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
     * isHero selects the check: the selected main, offhand and accessory levels against the hero's,
     * or the selected main and accessory levels against the companion's. While the check is unmet,
     * node 1003 is added once. Once it is met, the node's kind is set to 0 so findNodeById(1003) no
     * longer finds it.
     */
    public static void updateTutorialNode(final boolean isHero) {
        final Joint node = findNodeById(1003);
        boolean met = false;
        if (isHero) {
            final SaveProfile profile = Battle.profile;
            if (ScreenDrawer.selectedMainLevel <= profile.heroMain && ScreenDrawer.selectedOffhandLevel <= profile.heroOffhand && ScreenDrawer.selectedAccessoryLevel <= profile.heroAccessory) {
                met = true;
            }
        }
        else {
            final SaveProfile profile2 = Battle.profile;
            if (ScreenDrawer.selectedMainLevel <= profile2.companionMain && ScreenDrawer.selectedAccessoryLevel <= profile2.companionAccessory) {
                met = true;
            }
        }
        if (!met) {
            if (node == null) {
                addButtonNode(0.32f, 0.08f, 0.22f, -0.38f, 2.0f, 8, 1003, ScreenDrawer.buyLabel, false);
            }
        }
        else if (node != null) {
            // Clearing the kind stops findNodeById from returning this node, and dirty false makes
            // updateFrame shrink and remove it.
            node.kind = 0;
            node.dirty = false;
        }
    }

    /**
     * Adds a node sized width by height, centred at (centerX, centerY) at the given depth. A locked
     * node owns its mesh texture, which removeNodesByFlag frees when it drops the node.
     */
    public static Joint addSpriteNode(final float width, final float height, final float centerX, final float centerY, final float depth, final int state, final int kind, final RenderBatch mesh, final boolean locked) {
        // Static node at full size. Unlike addButtonNode, it adds no animation bit and stores the
        // state exactly as given.
        final Joint joint = new Joint();
        joint.batch = ScreenDrawer.uiQuadBatch;
        joint.locked = locked;
        joint.width = width;
        joint.height = height;
        joint.pivot.x = centerX;
        joint.pivot.y = centerY;
        joint.pivot.z = depth;
        joint.visible = true;
        joint.updateMatrix();
        joint.mesh = mesh;
        joint.state = state;
        joint.kind = kind;
        ScreenDrawer.activeNodes.add(joint);
        return joint;
    }

    public static void moveFlaggedNodes(final float dx, final float dy) {
        for (int size = ScreenDrawer.activeNodes.size(), i = 0; i < size; ++i) {
            final Joint joint = ScreenDrawer.activeNodes.get(i);
            // Only nodes with state bit 4 (draggable rows and ranking pages) move.
            if ((joint.state & 0x4) > 0) {
                final Vector3 pivot = joint.pivot;
                pivot.x += dx;
                pivot.y += dy;
                joint.updateMatrix();
            }
        }
    }

    /**
     * Builds a node with no state, kind or lock and does not add it to activeNodes; the caller
     * must keep and draw it.
     */
    public static Joint addPlainNode(final float width, final float height, final float centerX, final float centerY, final float depth, final RenderBatch mesh) {
        final Joint joint = new Joint();
        joint.batch = ScreenDrawer.uiQuadBatch;
        joint.width = width;
        joint.height = height;
        joint.pivot.x = centerX;
        joint.pivot.y = centerY;
        joint.pivot.z = depth;
        joint.visible = true;
        joint.updateMatrix();
        joint.mesh = mesh;
        return joint;
    }

    /**
     * Counts owned unit types. The count starts at 2 when type 5 is owned and at 1 otherwise, then
     * adds one each for types 7, 6, 8, 13, 14 and 15. Example: owning only 5 and 13 gives 3.
     */
    public static int countOwnedSlots() {
        int n = 0;
        if (Battle.profile.getCount(Unit.getTroopId(5)) > 0) {
            n = 2;
        }
        else {
            n = 1;
        }
        int n2 = n;
        if (Battle.profile.getCount(Unit.getTroopId(7)) > 0) {
            n2 = n + 1;
        }
        n = n2;
        if (Battle.profile.getCount(Unit.getTroopId(6)) > 0) {
            n = n2 + 1;
        }
        n2 = n;
        if (Battle.profile.getCount(Unit.getTroopId(8)) > 0) {
            n2 = n + 1;
        }
        n = n2;
        if (Battle.profile.getCount(Unit.getTroopId(13)) > 0) {
            n = n2 + 1;
        }
        n2 = n;
        if (Battle.profile.getCount(Unit.getTroopId(14)) > 0) {
            n2 = n + 1;
        }
        if (Battle.profile.getCount(Unit.getTroopId(15)) > 0) {
            ++n2;
        }
        return n2;
    }

    // Adds a node that starts at a tenth of its full size; the full size is kept for the grow animation.
    public static Joint addButtonNode(final float width, final float height, final float centerX, final float centerY, final float depth, int state, final int kind, final RenderBatch mesh, final boolean locked) {
        final Joint joint = new Joint();
        joint.batch = ScreenDrawer.uiQuadBatch;
        joint.locked = locked;
        // sy and sz keep the full width and height, while width and height start at 10%. For
        // example, 0.32 x 0.08 starts at 0.032 x 0.008.
        joint.sy = width;
        joint.sz = height;
        joint.width = joint.baseX = width * 0.1f;
        joint.height = joint.baseY = height * 0.1f;
        joint.sx = 0.0f;
        joint.pivot.x = centerX;
        joint.pivot.y = centerY;
        joint.pivot.z = depth;
        joint.visible = true;
        joint.updateMatrix();
        joint.mesh = mesh;
        // Bit 2 and dirty true make updateFrame grow the node from this point; setting dirty false
        // later shrinks and removes it.
        joint.state = (state | 0x2);
        joint.kind = kind;
        joint.dirty = true;
        if (mesh != null) {
            // The mesh is not copied here, so a shared batch such as buyLabel has emissive[0]
            // zeroed for every node using it.
            mesh.emissive[0] = 0.0f;
        }
        ScreenDrawer.activeNodes.add(joint);
        return joint;
    }

    /**
     * Rebuilds a unit card's badges after its slot changes. upgradeFinished true removes the info,
     * countdown and cost badges, adds the info button again and, below the max level, the upgrade
     * label. false replaces the upgrade label with a countdown price badge.
     */
    public static void updateSlotNode(final int unitType, final boolean upgradeFinished) {
        final int troopId = Unit.getTroopId(unitType);
        final Slot slot = Battle.profile.findSlot(troopId);
        final Joint card = findNodeById(-troopId);
        if (card != null && slot != null) {
            float x;
            float y;
            int flags;
            int kind;
            RenderBatch badge;
            boolean locked;
            if (upgradeFinished) {
                final int infoKind = troopId + 200;
                removeNodesByKind(infoKind);
                removeNodesByKind(troopId + 240);
                removeNodesByKind(troopId + 260);
                addSpriteNode(0.12f, 0.12f, card.pivot.x + 0.125f, card.pivot.y + 0.3125f, 4.0f, card.state, infoKind, ScreenDrawer.infoButton, false);
                if (slot.count >= Unit.getMaxLevel(unitType)) {
                    return;
                }
                x = card.pivot.x;
                // card.y - 0.31 puts the badge where addSlotNode places it: 0.015 - 0.31 = -0.295.
                y = card.pivot.y - 0.37f + 0.06f;
                flags = card.state;
                kind = Unit.getTroopId(unitType) + 220;
                badge = ScreenDrawer.upgradeLabel;
                locked = false;
            }
            else {
                removeNodesByKind(troopId + 220);
                x = card.pivot.x;
                y = card.pivot.y - 0.37f + 0.06f;
                flags = card.state;
                kind = troopId + 240;
                badge = buildCountBadge(null, ScreenDrawer.normalButtonImage, Battle.speedUpCost(slot.endTime - ServerProtocol.getAdjustedTime()), 1);
                locked = true;
            }
            addSpriteNode(0.3f, 0.075f, x, y, 4.0f, flags, kind, badge, locked);
        }
    }
    /**
     * Code 527 closes the dialog and opens the store; 501 only closes it.
     */
    public static void showNotEnoughGems() {
        String title = Engine.activity.getString(R.string.not_enough_gems);
        String message = Engine.activity.getString(R.string.msg_not_enough_gems);
        String positive = Engine.activity.getString(R.string.ask_goto_store);
        drawDialog(title, message, positive, null, 527, 501);
    }

    /**
     * Adds the selectable gear level cards for heroClass on screens 1 and 5, one row per slot.
     * Hero and companion rows show only levels above what the profile owns, and a row disappears
     * once its slot reaches 5; troop rows depend on the unit's own level. Cards are 0.19 square,
     * 0.2 apart from x -0.05, locked, with kinds 1202 to 1225 that dispatchAction uses to pick
     * levels.
     */
    public static void drawEquipment() {
        switch (Lookup.ordinal(heroClass)) {
            case 1:
                float y0 = 0.24F;

                if (Battle.profile.heroMain < 5) {
                    float x = -0.05F;
                    // Example: heroMain 1 shows levels 2, 3 and 4; heroMain 3 shows 4 and 5;
                    // heroMain 4 shows only 5.
                    if (Battle.profile.heroMain < 2) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1202, makeStatCard(R.raw.img_hero_sword02, 3, 2, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroMain < 3) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1203, makeStatCard(R.raw.img_hero_sword03, 3, 3, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroMain < 4) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1204, makeStatCard(R.raw.img_hero_sword04, 3, 4, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroMain > 1) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1205, makeStatCard(R.raw.img_hero_sword05, 3, 5, false), true);
                    }
                    // The next row moves 0.22 down only when this row was shown.
                    y0 = y0 - 0.22F;
                }

                if (Battle.profile.heroOffhand < 5) {
                    float x = -0.05F;
                    if (Battle.profile.heroOffhand < 2) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1212, makeStatCard(R.raw.img_hero_armor02, 2, 2, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroOffhand < 3) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1213, makeStatCard(R.raw.img_hero_armor03, 2, 3, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroOffhand < 4) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1214, makeStatCard(R.raw.img_hero_armor04, 2, 4, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroOffhand > 1) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1215, makeStatCard(R.raw.img_hero_armor05, 2, 5, false), true);
                    }
                    y0 = y0 - 0.22F;
                }

                if (Battle.profile.heroAccessory < 5) {
                    float x = -0.05F;
                    // Accessory examples: 0 shows levels 1, 2 and 3; 1 shows 2, 3 and 4; 2 shows
                    // 3, 4 and 5.
                    if (Battle.profile.heroAccessory < 1) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1221, makeStatCard(R.raw.img_hero_belt01, 4, 1, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroAccessory < 2) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1222, makeStatCard(R.raw.img_hero_belt02, 4, 2, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroAccessory < 3) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1223, makeStatCard(R.raw.img_hero_belt03, 4, 3, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroAccessory > 0 && Battle.profile.heroAccessory < 4) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1224, makeStatCard(R.raw.img_hero_belt04, 4, 4, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.heroAccessory > 1) {
                        addButtonNode(0.19F, 0.19F, x, y0, 2, 8, 1225, makeStatCard(R.raw.img_hero_belt05, 4, 5, false), true);
                    }
                }
                break;
            case 2:
                float y1 = 0.24F;

                if (Battle.profile.companionMain < 5) {
                    float x = -0.05F;
                    if (Battle.profile.companionMain < 2) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1202, makeStatCard(R.raw.img_queen_weapon02, 5, 2, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.companionMain < 3) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1203, makeStatCard(R.raw.img_queen_weapon03, 5, 3, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.companionMain < 4) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1204, makeStatCard(R.raw.img_queen_weapon04, 5, 4, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.companionMain > 1) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1205, makeStatCard(R.raw.img_queen_weapon05, 5, 5, false), true);
                    }
                    y1 = y1 - 0.22F;
                }

                if (Battle.profile.companionAccessory < 5) {
                    float x = -0.05F;
                    if (Battle.profile.companionAccessory < 1) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1221, makeStatCard(R.raw.img_queen_belt01, 6, 1, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.companionAccessory < 2) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1222, makeStatCard(R.raw.img_queen_belt02, 6, 2, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.companionAccessory < 3) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1223, makeStatCard(R.raw.img_queen_belt03, 6, 3, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.companionAccessory > 0 && Battle.profile.companionAccessory < 4) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1224, makeStatCard(R.raw.img_queen_belt04, 6, 4, false), true);
                        x += 0.2F;
                    }
                    if (Battle.profile.companionAccessory > 1) {
                        addButtonNode(0.19F, 0.19F, x, y1, 2, 8, 1225, makeStatCard(R.raw.img_queen_belt05, 6, 5, false), true);
                    }
                }
                break;
            case 3:
                int level = Battle.profile.getCount(Unit.getTroopId(4));

                {
                    float x = -0.05F;
                    // Troop cards pass true to makeStatCard, so they show coin prices; hero and
                    // companion cards show gem prices.
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1202, makeStatCard(R.raw.img_spearman_spear02, 8, 2, true), true);
                    x += 0.2F;
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1203, makeStatCard(R.raw.img_spearman_spear03, 8, 3, true), true);
                    x += 0.2F;
                    addButtonNode(0.19F, 0.19F, x, 0.24F, 2, 8, 1204, makeStatCard(R.raw.img_spearman_spear04, 8, 4, true), true);
                }

                {
                    float x = -0.05F;
                    // The troop's level shifts the offered window: below 7 the first armor level
                    // is offered, and from 7 on the fourth level is offered instead.
                    if (level < 7) {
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
                int archerLevel = Battle.profile.getCount(Unit.getTroopId(5));

                {
                    float x = -0.05F;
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
                int axemanLevel = Battle.profile.getCount(Unit.getTroopId(6));

                {
                    float x = -0.05F;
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
                // Ordinal 6 has only an accessory row, placed in the top row position.
                int wizardLevel = Battle.profile.getCount(Unit.getTroopId(7));

                {
                    float x = -0.05F;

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
                int wizObjLevel = Battle.profile.getCount(Unit.getTroopId(8));

                {
                    float x = -0.05F;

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

    /**
     * Refreshes the HUD counters and hero info on every call. On the league page, once energy
     * reaches 1, it replaces the not-enough-energy line (kind -4) with the match buttons at its x
     * and closes the fill button (kind 15).
     */
    public static void updateHudTick() {
        drawRewardSlots();
        drawHeroInfo();

        // The menu redraw runs only in mode 1024 once points reach 1.0. The reward slots and
        // hero info above are redrawn on every tick.
        if (currentMode == 1024 && Battle.profile.energy >= 1.0F) {
            Joint button = ScreenDrawer.findNodeById(-4);

            if (button != null && button.dirty) {
                // Mark the button as clean
                button.dirty = false;

                drawMenuButtons(button.pivot.x);

                Joint checkbox = ScreenDrawer.findNodeById(15);

                if (checkbox != null) {
                    checkbox.dirty = false;
                }
            }
        }
    }

    /**
     * Builds a 256x64 button texture: the source image as background and white text fitted to 224
     * pixels, starting at textSize and shrinking by 4.
     */
    public static RenderBatch makeLabelTexture(BitmapCanvas source, String text, int textSize) {
        // Create the canvas used for drawing the text
        BitmapCanvas canvas = new BitmapCanvas();

        canvas.create(256, 64);
        canvas.clear();

        // Copy the source image onto the canvas; the text is drawn over it
        canvas.drawBitmap(source.bitmap, 0, 0, 256, 64);
        canvas.setColor(Color.WHITE);

        // Fit the text to the available width
        fitText(canvas, text, textSize, 4, Paint.Align.CENTER, 224);

        // Draw the text at the horizontal centre of the canvas
        canvas.drawText(text, 128, 40);
        return Battle.createMaterial(Battle.spriteShader, TextureManager.createTexture(canvas.bitmap));
    }

    /**
     * Runs every half second on the store page. It repaints the first offer card so its countdown
     * moves, and shows or hides that card's price button (kind 31) depending on whether a day has
     * passed since playTime.
     */
    public static void showOffer() {
        if (currentMode != 2048) return;

        BitmapCanvas offerSprite = loadScaledBitmap(R.raw.img_offer01);
        drawOfferCard(buttonSelected.mesh, cardFrameImage, offerSprite, 1);
        offerSprite.recycle();

        // Within a day of the stored time the price label (node 31) is removed, otherwise it is shown.
        if (ServerProtocol.getAdjustedTime() - Battle.profile.playTime < 86400000L) {
            removeNodesByKind(31);
        } else if (findNodeById(31) == null) {
            String priceLabel = numberFormat.format(BillingHelper.billingRequestCode * 200) + " " +
                    Engine.activity.getString(R.string.currency);
            // The price button takes the card's x and the usual badge offset of 0.31 below it.
            addSpriteNode(0.3f, 0.075f, buttonSelected.pivot.x,
                    buttonSelected.pivot.y - 0.37f + 0.06f, 4.0f,
                    buttonSelected.state, 31,
                    makeLabelTexture(normalButtonImage, priceLabel, 54), true);
        }
    }

    public static void drawRewardSlots() {
        // gemCounter shows profile.coins with the gem icon, coinCounter shows profile.gems with
        // the coin icon, and energyCounter shows energy with the energy icon. Each badge is
        // repainted in place.
        buildCountBadge(gemCounter.mesh, resourceBackground, Battle.profile.coins, 1);
        buildCountBadge(coinCounter.mesh, resourceBackground, Battle.profile.gems, 2);
        // The cast drops any fraction of points.
        buildCountBadge(energyCounter.mesh, resourceBackground, (int) Battle.profile.energy, 3);
    }

    /**
     * Adds a battle button for itemId when the profile owns it and returns the x for the next
     * button; unowned items take no space. Example: size 0.15 and gap 0.02 move x from 0 to 0.17.
     */
    public static float addItemButton(int itemId, int nodeId, float size, float x, float y, float gap) {
        int slotLevel = Battle.profile.getCount(Unit.getTroopId(itemId));
        if (slotLevel > 0) {
            boolean available = Battle.playerEnergy >= Unit.getEnergyCost(itemId);
            RenderBatch icon = makeItemCard(null, itemId, slotLevel, Unit.getEnergyCost(itemId), available);

            // Buttons the player cannot afford start with bit 0x10 (the disabled face), matching
            // setItemButtonEnabled's rule.
            addSpriteNode(size, size, x, y, 4.5f, (!available ? 16 : 0) | 0x20, nodeId, icon, true);
            x = size + gap + x;
        }
        return x;
    }

    /**
     * Repaints in place the card whose kind is -troopId.
     */
    public static void redrawUnitCard(int itemId) {
        int key = Unit.getTroopId(itemId);
        Joint node = findNodeById(-key);
        if (node != null) {
            drawCard(node.mesh, cardFrameImage, Unit.getKindForTroop(key));
        }
    }

    /**
     * Opens a unit screen. heroClass and currentLevel are set before showScreen because drawScreen
     * reads both.
     */
    public static void selectItem(int screenId, int itemId) {
        heroClass = itemId;
        currentLevel = Battle.profile.getCount(Unit.getTroopId(itemId));
        showScreen(screenId);
    }

    public static void removeNodesByKind(int group) {
        Joint node;
        int i = activeNodes.size() - 1;
        while (true) {
            if (i < 0) break;
            node = activeNodes.get(i);
            // Every node of this kind is removed, not just the newest.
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

    /**
     * Paints a 64x64 energy cell: icon and value in colour when enabled, in grayscale otherwise.
     * Values above 10 use size 52.
     */
    public static RenderBatch buildEnergyCell(RenderBatch targetBatch, int value, boolean enabled) {
        BitmapCanvas canvas = new BitmapCanvas();
        if (targetBatch == null) canvas.create(64, 64);
        else canvas.setBitmap(targetBatch.getChannel(0).getBitmap());

        canvas.clear();
        Bitmap cache = energyImage.bitmap;
        if (enabled) canvas.drawBitmap(cache, 0, 10, 38, 38);
        else canvas.drawBitmapGrayscale(cache, 0, 10, 38, 38);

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

    /**
     * Returns false when the node is not in activeNodes. A locked node's texture is freed.
     */
    public static boolean removeNode(Joint node) {
        for (int i = activeNodes.size() - 1; i >= 0; i--) {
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
        removeNode(bobbingSprite);
        bobbingSprite = null;
    }

    /**
     * Adds the league page's match row at x: a find-opponent text line (kind 0) and, below it, the
     * kind-6 button showing an energy cost of 1.
     */
    public static void drawMenuButtons(float buttonX) {
        float buttonY = -0.08f;

        addButtonNode(0.64f, 0.08f, buttonX, buttonY, 4.5f,
                1152, 0,
                buildTextSprite(Engine.activity.getString(R.string.find_opponent), Color.WHITE, 48), true);

        buttonY = -0.17f;
        addButtonNode(0.28f, 0.07f, buttonX, buttonY, 4.5f,
                1152, 6,
                buildCountBadge(null, normalButtonImage, 1, 3), true);
    }

    /**
     * Shows a timed notice strip at the top centre. A notice type that is already showing is
     * replaced in place by a new node at the same height, with its timer reset. Otherwise older
     * notices shift down 0.1 and the new one appears at y 0.35.
     */
    public static void showNotice(int noticeType, float duration, String message, int color) {
        Motion motion;
        int size = effectList.size();
        int i = 0;
        // A notice of the same type is refreshed in place instead of being added again.
        while (true) {
            if (i >= size) break;
            motion = effectList.get(i);
            if (motion.type == noticeType) {
                motion.age = 0;
                motion.duration = duration;

                motion.node.dirty = false;
                // The old node gives up ownership (locked false), so its shrink-and-remove keeps
                // the texture, which the new locked node now owns.
                motion.node.locked = false;
                Joint source = motion.node;
                motion.node = addButtonNode(0.8f, 0.1f, 0, source.pivot.y, 0, 32,
                        0, source.mesh, true);
                return;
            }
            i++;
        }

        // Shift the other notices down to make room for the new one.
        for (i = 0; i < size; i++) {
            motion = effectList.get(i);
            // Type 6 notices keep their place.
            if (motion.type != 6) {
                motion.node.pivot.y -= 0.1f;
                motion.node.updateMatrix();
            }
        }

        motion = new Motion();
        motion.age = 0;
        motion.duration = duration;
        motion.type = noticeType;
        // Notice nodes use state 32, with bit 2 added by addButtonNode, at depth 0.
        motion.node = addButtonNode(0.8f, 0.1f, 0, 0.35f, 0, 32,
                0, buildTextSprite(message, color, 44), true);
        effectList.add(motion);
    }

    public static int toGridUnits(int pixels) {
        // Integer division truncates, so 250 / 4 gives 62. A textureDivisor of 0 throws
        // ArithmeticException.
        return pixels / Battle.textureDivisor;
    }

    public static void showHandHint(int flags, float spriteX, float spriteY, float depth) {
        // The hand texture is loaded once and shared, so hint nodes are added unlocked and
        // removing them never frees it.
        if (handMaterial == null) {
            handMaterial = Battle.createMaterial(Battle.spriteShader,
                    TextureManager.loadTexture(R.raw.tex_hand, 1));
        }

        bobbingSprite = addSpriteNode(0.2f, 0.2f, spriteX, spriteY, depth, flags,
                0, handMaterial, false);
        bobbingSprite.rx = 0;
        // sx keeps the target y. updateFrame bobs the hand about 0.22 above it by up to 0.1, using
        // rx as the phase.
        bobbingSprite.sx = spriteY;
        bobbingSprite.ry = 0.7f;
        bobbingSprite.updateMatrix();
    }

    /**
     * Slides the bit-4 row between sprite1 (left end) and sprite2 (right end) so that the row
     * stays within minX to maxX. Returns true when something moved.
     */
    public static boolean dragBetween(Joint sprite1, Joint sprite2, float minX, float maxX) {
        if (sprite1 == null || sprite2 == null || sprite1 == sprite2) return false;

        // The row already fits between the limits, nothing to scroll.
        if ((sprite2.pivot.x - sprite1.pivot.x) + sprite1.width + 0.02f < maxX - minX) {
            return false;
        }

        updateTouchPosition();
        // leftLimit and rightLimit are where the end cards' centres sit when their edges touch the
        // limits.
        float halfWidth = sprite1.width * 0.5f;
        float leftLimit = halfWidth + minX;
        float rightLimit = maxX - halfWidth;

        float deltaX;
        if (Battle.dragging && touchX > minX && touchX < maxX &&
                touchY > sprite1.pivot.y - sprite1.height * 0.5f &&
                touchY < sprite1.height * 0.5f + sprite1.pivot.y) {

            if (Battle.dragHorizontal) {
                // The slide is scaled by screenWidth. Anything inside ±dragEpsilon is ignored, so
                // tiny jitters do not move the row; larger slides are tripled. For example, 0.05
                // becomes 0.15.
                float slide = (Battle.touchX[0] - Battle.prevTouchX[0]) / Battle.screenWidth;
                boolean negligible = slide < Battle.dragEpsilon && slide > -Battle.dragEpsilon;
                deltaX = negligible ? 0.0f : slide * 3.0f;
            } else {
                deltaX = 0.0f;
            }

            // Dampen the drag once the row is pulled past its limits.
            float correction;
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
        if (findNodeById(167) != null) return;

        // The width is the aspect ratio held between 1.62 and 1.77. Kind 167 keeps a second call
        // from adding another logo.
        float logoW = GameRenderer.aspectRatio > 1.77f ? 1.77f : GameRenderer.aspectRatio < 1.62f ? 1.62f : GameRenderer.aspectRatio;
        float logoH = 1.0f;
        addSpriteNode(logoW, logoH, 0.0f, 0.0f, 2.5f, 0, 167,
                Battle.createMaterial(Battle.spriteShader, TextureManager.loadTexture(R.raw.tex_logo, 1)), true);
    }

    public static void shareGame(String customMessage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, Engine.activity.getString(R.string.app_name));

        String message = customMessage;
        // With no message, the promo string and a fixed download line are shared.
        if (message == null) {
            message = Engine.activity.getString(R.string.promo_text) + "\n\n" +
                    "http://myket.ir/app/" + "com.seldedor.sheed2";
        }
        intent.putExtra(Intent.EXTRA_TEXT, message);
        Context ctx = Engine.activity;
        // Shows the share chooser titled with promo_choose.
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.promo_choose)));
    }
}
