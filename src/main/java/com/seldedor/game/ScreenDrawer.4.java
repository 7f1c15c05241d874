package com.seldedor.game;

import android.content.Intent;
import android.net.Uri;

import app.graphics.BillingHelper;
import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Joint;
import app.graphics.Lookup;
import app.graphics.RenderBatch;
import app.graphics.TextureManager;

import app.texture.Battle;
import app.texture.BitmapCanvas;
import app.texture.EquipmentRenderer;
import app.texture.SaveProfile;
import app.texture.Slot;
import app.texture.SoundManager;
import game.Unit;
import java.text.DecimalFormat;

// Shared menu screen state and the dispatcher that reacts to menu button codes.
public final class ScreenDrawer {
    public static BitmapCanvas canvas;
    public static int gridSpan;
    public static int activeMenu;
    public static BitmapCanvas canvasBar;
    public static float touchY;
    public static int dialogCode;
    public static int tickCount;
    public static BitmapCanvas canvasText;
    public static Joint buttonSelected;
    public static RenderBatch cardTexture;
    public static Joint buttonConfirm;
    public static RenderBatch dialogFrame;
    public static RenderBatch alertSprite;
    public static RenderBatch energyScene;
    public static RenderBatch background;
    public static DrawBatch animator;
    public static BitmapCanvas canvasMenu;
    public static RenderBatch centerFrame;
    public static BitmapCanvas canvasPanel;
    public static RenderBatch endFrame;
    public static BitmapCanvas canvasCard;
    public static RenderBatch activeLane;
    public static BitmapCanvas alertStyle;
    public static RenderBatch exitSprite;
    public static BitmapCanvas badgeSheet;
    public static BitmapCanvas iconSheet;
    public static RenderBatch shadowSprite;
    public static BitmapCanvas iconCanvas;
    public static BitmapCanvas backgroundTexture;
    public static float animationScale;
    public static int pendingItemCode;
    public static int baseExperience;
    public static BitmapCanvas atlasLayer;
    /**
     * Starts true; codes 7, 10 and 1009 clear it just before their server requests.
     */
    public static boolean soundEnabled = true;
    public static BitmapCanvas bannerCanvas;
    public static int currentMode;
    public static int count;
    public static int beltLevel;
    public static BitmapCanvas barLayer;
    public static int fillCount;
    public static int goldCount;
    public static int heroClass;
    public static BitmapCanvas barSheet;
    public static int currentLevel;
    public static int rowCount;
    public static int flagOne;
    public static BitmapCanvas overlayCanvas;
    public static int flagTwo;
    public static int columnCount;
    public static int flagThree;
    /**
     * Groups digits by thousands, so 1234567 formats as "1,234,567". The separator symbol follows
     * the default locale.
     */
    public static DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    /**
     * Stays null until assigned elsewhere. Every case below that sets activeScene.visible needs it
     * assigned first, or the dispatch throws NullPointerException.
     */
    public static Joint activeScene = null;
    public static Joint buttonSecondary = null;
    public static Joint bobbingSprite = null;

    // Returns 0 when the code is not handled, 1 when handled, 2 when handled and the page was rebuilt.
    public static int dispatchAction(int action) {

        // Range codes are checked before the switch, and every bound is exclusive, so 200, 220,
        // 240, 260, 300 and 400 are not caught here. 200 reaches its own case below; 220, 240 and
        // 260 hit the default and return 0. Example: 205 calls selectItem(2, Unit.getSoundKey(5)),
        // and 225 does the same with group 3.
        if ((action > 200) && (action < 220)) {
            selectItem(2, Unit.getSoundKey(action - 200));
            return 1;
        } else if ((action > 220) && (action < 240)) {
            selectItem(3, Unit.getSoundKey(action - 220));
            return 1;
        } else if ((action > 240) && (action < 260)) {
            // While a server request is in flight, the tap is swallowed and still reported as
            // handled (1).
            if (ServerProtocol.requestPending) {
                return 1;
            }
            SaveProfile profile = Battle.profile;
            // Example: code 243 looks up slot 3. The gem price comes from the slot's remaining
            // time, converted by toMinuteSlot from endTime minus the server-adjusted clock.
            int selected = action - 240;
            Slot slot = profile.findSlot(selected);
            if (Battle.profile.health < Battle.toMinuteSlot(slot.endTime - ServerProtocol.getAdjustedTime())) {
                showNotEnoughGems();
            } else {
                // The chosen item is stored in consumableType before startRequest runs; keep that
                // order.
                ServerProtocol.consumableType = Unit.getSoundKey(selected);
                ServerProtocol.startRequest(4);
            }
            return 1;
        } else if ((action > 260) && (action < 280)) {
            if (ServerProtocol.requestPending) {
                return 1;
            }
            // profile.health holds the gem count here and in every gem check below. Code 262 is
            // priced as the upgrade of Unit.getSoundKey(2).
            int gems = Battle.profile.health;
            int selected = action - 260;
            if (gems < Unit.getUpgradeCost(Unit.getSoundKey(selected))) {
                showNotEnoughGems();
            } else {
                ServerProtocol.consumableType = Unit.getSoundKey(selected);
                ServerProtocol.startRequest(5);
            }
            return 1;
        } else if ((action > 300) && (action < 400)) {
            // Codes 301 to 399 map to 1 to 99. The value is stored even when it exceeds
            // profile.difficulty; screen 14 only opens when it does not.
            baseExperience = action - 300;
            if (baseExperience <= Battle.profile.difficulty) {
                showScreen(14);
            }
            return 1;
        }

        // This is never set in this method, so "heroClass == 2 ? true : defaultFlag" always equals
        // heroClass == 2.
        boolean defaultFlag = false;
        switch (action) {
            case 1:
                // Mode pages use the codes 512, 256, 1024 and 64. Tapping the mode already shown
                // changes nothing and returns 1. Switching removes the nodes flagged with the old
                // currentMode before drawPage builds the new page, then returns 2.
                if (currentMode != 512) {
                    setModeTitle();
                    removeNodesByFlag(currentMode);
                    drawPage(512);
                    replaceNodeContent(action, alertStyle, Engine.activity.getString(com.seldedor.sheed2.R.string.story_mode));
                    return 2;
                }
                return 1;

            case 2: {
                SaveProfile profile = Battle.profile;
                if (!profile.autoPlay) {
                    return 2;
                }
                // Tournament and league stay locked below difficulty 4. The notice dialog gets
                // code 501, whose case does nothing beyond returning 1.
                if (profile.difficulty < 4) {
                    drawDialog(Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_mode),
                            Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_mode),
                            Engine.activity.getString(com.seldedor.sheed2.R.string.activation_lvl3), null, 501, 0);
                    return 1;
                }
                if (currentMode != 256) {
                    setModeTitle();
                    removeNodesByFlag(currentMode);
                    drawPage(256);
                    replaceNodeContent(action, alertStyle, Engine.activity.getString(com.seldedor.sheed2.R.string.tournament_mode));
                    return 2;
                }
                return 1;
            }

            case 3: {
                SaveProfile profile = Battle.profile;
                if (!profile.autoPlay) {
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
                    drawPage(1024);
                    replaceNodeContent(action, alertStyle, Engine.activity.getString(com.seldedor.sheed2.R.string.league_mode));
                    return 2;
                }
                return 1;
            }

            case 4:
                if (!Battle.profile.autoPlay) {
                    return 1;
                }
                if (currentMode != 64) {
                    setModeTitle();
                    removeNodesByFlag(currentMode);
                    drawPage(64);
                    replaceNodeContent(action, alertStyle, Engine.activity.getString(com.seldedor.sheed2.R.string.upgrade_mode));
                    removeHandHint();

                    SaveProfile profile = Battle.profile;
                    // hardMode acts as a one-time marker here. It is set and saved before the
                    // intro dialog, so the dialog appears only on the first visit to the upgrade
                    // page.
                    if (!profile.hardMode) {
                        profile.hardMode = true;
                        profile.save();
                        drawDialog(Engine.activity.getString(com.seldedor.sheed2.R.string.upgrade_mode),
                                Engine.activity.getString(com.seldedor.sheed2.R.string.upgrade_comment_1),
                                Engine.activity.getString(com.seldedor.sheed2.R.string.upgrade_comment_2), null, 501, 0);
                    }
                    return 2;
                }
                return 1;

            // 199 and 200 live in the switch because the range test above starts above 200.
            case 199:
                if (ServerProtocol.requestPending) return 1;
                selectItem(5, 3);
                return 1;

            case 200:
                if (ServerProtocol.requestPending) return 1;
                selectItem(5, 2);
                return 1;

            case 6:
                if (ServerProtocol.requestPending) return 1;
                // A true result from checkNameEntered ends handling before any request starts.
                if (checkNameEntered()) return 1;
                activeScene.visible = true;
                ServerProtocol.startRequest(12);
                return 1;

            case 7:
                if (ServerProtocol.requestPending) return 1;
                soundEnabled = false;
                activeScene.visible = true;
                ServerProtocol.startRequest(13);
                return 1;

            case 8:
                removeNodesByFlag(currentMode);
                drawPage(1024);
                return 2;

            case 9:
                if (ServerProtocol.requestPending) return 1;
                if (checkNameEntered()) return 1;
                activeScene.visible = true;
                ServerProtocol.startRequest(15);
                showScreen(12);
                return 1;

            case 10:
                if (ServerProtocol.requestPending) return 1;
                if (checkNameEntered()) return 1;
                soundEnabled = false;
                activeScene.visible = true;
                baseExperience = 0;
                ServerProtocol.startRequest(8);
                return 1;

            case 11:
                showScreen(7);
                return 1;

            case 12:
                if (ServerProtocol.requestPending) return 1;
                activeScene.visible = true;
                ServerProtocol.startRequest(10);

                if (Battle.profile.losses > 0) {
                    showScreen(8);
                } else {
                    showScreen(9);
                }
                return 1;

            case 13: {
                removeNodesByFlag(currentMode);
                // Steps by 8 and clamps to profile.difficulty: 5 with difficulty 10 gives 13,
                // which becomes 10.
                baseExperience += 8;
                int maxDifficulty = Battle.profile.difficulty;
                if (baseExperience > maxDifficulty) {
                    baseExperience = maxDifficulty;
                }
                drawPage(512);
                return 1;
            }

            case 14:
                removeNodesByFlag(currentMode);
                baseExperience -= 8;
                drawPage(512);
                return 1;

            case 15:
                showScreen(15);
                return 1;

            case 16:
                updateStateIfEmpty();
                return 1;

            case 17:
                if (!Battle.profile.autoPlay) {
                    return 1;
                }
                return openStoreMenu();

            case 18:
                if (ServerProtocol.requestPending) return 1;
                showScreen(17);
                return 1;

            case 19: {
                MainActivity activity = Engine.activity;
                activity.showInputDialog(1, Dialogs.Event.EVENT_LOAD_BY_UID,
                        activity.getString(com.seldedor.sheed2.R.string.enter_uid), 14);
                return 1;
            }

            case 31:
                BillingHelper.launchPurchase(Engine.activity, "s2_offer1", 1271);
                return 1;

            case 32:
            case 33:
            case 34:
                // The gem floor is checked before the pending-request guard, so the notice shows
                // even while a request runs. packageId becomes 1, 2 or 3 for codes 32, 33 and 34.
                if ((action == 32 && Battle.profile.health < 100)
                        || (action == 33 && Battle.profile.health < 500)
                        || (action == 34 && Battle.profile.health < 2000)) {
                    showNotice(7, 2.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_not_enough_gems), -4521984);
                    return 1;
                }
                if (ServerProtocol.requestPending) {
                    return 1;
                }
                ServerProtocol.packageId = action - 31;
                activeScene.visible = true;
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

            case 100: {
                // The flag is flipped before the node lookup, so the panel side changes even when
                // no node with id 100 exists; only the button image update is skipped.
                boolean wasLeft = Battle.useLeftPanel;
                Joint node = findNodeById(action);
                RenderBatch mesh;
                if (wasLeft) {
                    Battle.useLeftPanel = false;
                    if (node == null) {
                        return 1;
                    }
                    mesh = energyScene;
                } else {
                    Battle.useLeftPanel = true;
                    if (node == null) {
                        return 1;
                    }
                    mesh = alertSprite;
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
                // Blocked while textureCount is above zero. The code 1, 2 or 3 is left in
                // pendingItemCode while the notice asks the player for a position.
                if (BillingHelper.textureCount > 0) {
                    return 1;
                }
                pendingItemCode = 1;
                showNotice(3, 10.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_select_pos), -16729344);
                return 1;

            case 107:
                if (BillingHelper.textureCount > 0) {
                    return 1;
                }
                pendingItemCode = 2;
                showNotice(3, 10.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_select_pos), -16729344);
                return 1;

            case 108:
                if (BillingHelper.textureCount > 0) {
                    return 1;
                }
                pendingItemCode = 3;
                showNotice(3, 10.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_select_pos), -16729344);
                return 1;

            case 110:
                // Spends 50 gems on a timed boost during the battle.
                if (BillingHelper.textureCount <= 0 && Battle.phase == 0) {
                    SaveProfile profile = Battle.profile;
                    int gems = profile.health;
                    if (gems >= 50) {
                        gems -= 50;
                        profile.health = gems;
                        Battle.boostTime = 12.0F;
                        drawGemBar();
                        ServerProtocol.sendEvent("5");
                    }
                }
                return 1;

            case 500:
            case 523:
                Engine.activity.finish();
                return 1;

            // This is the dismiss code given to the dialogs above. It breaks out and returns 1
            // with no other effect, and code 1000 behaves the same.
            case 501:
                break;

            case 502:
                // Request 2 starts when autoPlay is set and request 20 otherwise; both paths fall
                // through to return 1.
                if (Battle.profile.autoPlay) {
                    ServerProtocol.startRequest(2);
                    break;
                }
                ServerProtocol.startRequest(20);
                break;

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
                activeScene.visible = true;
                ServerProtocol.startRequest(8);
                return 1;
            case 510:
                activeScene.visible = true;
                ServerProtocol.startRequest(9);
                return 1;
            case 511:
                activeScene.visible = true;
                ServerProtocol.startRequest(10);
                return 1;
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
                activeScene.visible = true;
                ServerProtocol.startRequest(15);
                return 1;
            case 518:
                activeScene.visible = true;
                ServerProtocol.startRequest(16);
                return 1;
            case 519:
                activeScene.visible = true;
                ServerProtocol.startRequest(17);
                return 1;
            case 520:
                // Unlike 510, which starts request 9 without a guard, this path and 1004 skip it
                // while a request is pending.
                if (!ServerProtocol.requestPending) {
                    activeScene.visible = true;
                    ServerProtocol.startRequest(9);
                }
                return 1;
            case 521:
                activeScene.visible = true;
                ServerProtocol.startRequest(18);
                return 1;
            case 522:
                // Returns 2 after the battle starts.
                Battle.start(true, false);
                return 2;
            case 524: {
                SaveProfile profile = Battle.profile;
                openUrl("myket://download/com.example.game", false);
                Engine.activity.finish();
                return 1;
            }
            case 525:
                removeNodesByFlag(currentMode);
                drawPage(1024);
                return 1;
            case 526:
                ServerProtocol.startRequest(20);
                return 1;
            case 527:
                removeNodesByFlag(1);
                // Always returns 2, whatever openStoreMenu returns, while code 17 passes its
                // result through.
                openStoreMenu();
                return 2;

            case 1000:
                break;

            case 1001:
                // Records the current selection, then falls through to return 1.
                recordPlay(heroClass, currentLevel, flagOne, flagTwo, flagThree);
                break;

            case 1002:
                if (ServerProtocol.requestPending) return 1;
                // The price of the next level, currentLevel + 1, is checked against gems.
                // heroClass goes into consumableType before request 3 starts.
                if (Battle.profile.health < Unit.getPrice(heroClass, currentLevel + 1)) {
                    showNotEnoughGems();
                } else {
                    ServerProtocol.consumableType = heroClass;
                    ServerProtocol.startRequest(3);
                }
                return 1;

            case 1003:
                if (ServerProtocol.requestPending) return 1;
                // The total for all three slot levels is computed with 0 as the last argument; the
                // per-slot cases below pass 1, 2 or 3.
                if (Battle.profile.health < countStatUnits(heroClass, flagOne, flagTwo, flagThree, 0)) {
                    showNotEnoughGems();
                } else {
                    boolean isHeroClass = heroClass == 2 ? true : defaultFlag;
                    int first = flagOne;
                    int second = flagTwo;
                    int third = flagThree;
                    if (isHeroClass) {
                        // Builds '#'-separated lists. heroClass 2 sends three ability codes and
                        // three levels; other classes send two codes with the first and third
                        // levels. A first or second level of 1 or less is sent as 0, and a third
                        // level of 0 or less as 0. Example: levels 3, 1, 2 give "3#0#2" for class
                        // 2 and "3#2" otherwise.
                        ServerProtocol.attackTypes = EquipmentRenderer.getAbilityCode(3) + "#" +
                                EquipmentRenderer.getAbilityCode(2) + "#" +
                                EquipmentRenderer.getAbilityCode(4);
                        if (first > 1) {
                            ServerProtocol.attackLevels = first + "#";
                        } else {
                            ServerProtocol.attackLevels = "0#";
                        }
                        ServerProtocol.attackLevels += (second > 1) ? second + "#" : "0#";
                        ServerProtocol.attackLevels += (third > 0) ? String.valueOf(third) : "0";
                    } else {
                        ServerProtocol.attackTypes = EquipmentRenderer.getAbilityCode(5) + "#" +
                                EquipmentRenderer.getAbilityCode(6);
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

            case 1004:
                if (!ServerProtocol.requestPending) {
                    activeScene.visible = true;
                    ServerProtocol.startRequest(9);
                }
                return 1;

            case 1005:
                if (ServerProtocol.requestPending) return 1;
                showScreen(9);
                activeScene.visible = true;
                ServerProtocol.startRequest(10);
                return 1;

            case 1006:
                if (ServerProtocol.requestPending) return 1;
                showScreen(8);
                activeScene.visible = true;
                ServerProtocol.startRequest(10);
                return 1;

            case 1007:
                if (ServerProtocol.requestPending) return 1;
                showScreen(13);
                activeScene.visible = true;
                ServerProtocol.startRequest(15);
                return 1;

            case 1008:
                if (ServerProtocol.requestPending) return 1;
                showScreen(12);
                activeScene.visible = true;
                ServerProtocol.startRequest(15);
                return 1;

            case 1009:
                if (ServerProtocol.requestPending) {
                    return 1;
                }
                soundEnabled = false;
                activeScene.visible = true;
                // With autoPlay, request 16 starts. Otherwise the hand hint is removed,
                // baseExperience is set to 1 and useLeftPanel is cleared before request 1.
                if (Battle.profile.autoPlay) {
                    ServerProtocol.startRequest(16);
                } else {
                    removeHandHint();
                    baseExperience = 1;
                    Battle.useLeftPanel = false;
                    ServerProtocol.startRequest(1);
                }
                return 1;

            case 1010:
                // The gem floor of 100 is checked before the pending-request guard.
                if (Battle.profile.health < 100) {
                    showNotEnoughGems();
                    return 1;
                }
                if (ServerProtocol.requestPending) return 1;
                activeScene.visible = true;
                ServerProtocol.startRequest(17);
                return 1;

            case 1011:
                showScreen(15);
                return 1;

            case 1013: {
                // The tier of the running mode picks the exit wording, and any tier other than 0
                // to 2 returns without a dialog. The dialog is given the codes 520 and 501.
                int tier = Lookup.tierOf(Battle.mode);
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
                // When music is unmuted, muteMusic does the muting; when it is muted, only the
                // flag is cleared here.
                if (!SoundManager.musicMuted) {
                    SoundManager.muteMusic();
                } else {
                    SoundManager.musicMuted = false;
                }
                Joint node = findNodeById(action);
                if (node != null) {
                    // The old button texture is released before the node gets a mesh built for the
                    // new state. The setting is saved only for autoPlay profiles.
                    TextureManager.release(node.mesh.textureAt(0));
                    node.mesh = musicToggleButton();
                }
                SaveProfile profile = Battle.profile;
                if (profile.autoPlay) {
                    profile.save();
                }
                return 1;
            }

            case 1015: {
                // enableSound is called while still muted, and then the flag flips, so a muted
                // state ends unmuted. From unmuted the flag simply becomes true.
                if (SoundManager.soundMuted) {
                    SoundManager.enableSound();
                }
                SoundManager.soundMuted ^= true;
                Joint node = findNodeById(action);
                if (node != null) {
                    TextureManager.release(node.mesh.textureAt(0));
                    node.mesh = soundToggleButton();
                }
                SaveProfile profile = Battle.profile;
                if (profile.autoPlay) {
                    profile.save();
                }
                return 1;
            }

            case 1016: {
                SaveProfile profile = Battle.profile;
                if (profile.autoPlay) {
                    profile.save();
                }
                openUrl("https://www.game.example/s2_agreement.html", true);
                return 1;
            }

            case 1017: {
                MainActivity activity = Engine.activity;
                int alertId;
                // Bit 0x10 of profile.flags selects the second alert wording.
                if ((Battle.profile.flags & 0x10) > 0) {
                    alertId = com.seldedor.sheed2.R.string.enter_name_alert2;
                } else {
                    alertId = com.seldedor.sheed2.R.string.enter_name_alert1;
                }
                activity.showInputDialog(0, Dialogs.Event.EVENT_CHANGE_NAME,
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

            case 1020: {
                removeHandHint();
                MainActivity activity = Engine.activity;
                activity.showInputDialog(1, Dialogs.Event.EVENT_LOAD_BY_UID,
                        activity.getString(com.seldedor.sheed2.R.string.enter_uid), 14);
                return 1;
            }

            case 1021: {
                // SENDTO with a bare "mailto:" URI limits the choice to mail apps. The
                // resolveActivity check guards startActivity, which throws
                // ActivityNotFoundException when no app can handle the intent.
                Intent intent = new Intent("android.intent.action.SENDTO");
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@game.example"});
                intent.putExtra("android.intent.extra.SUBJECT",
                        Engine.activity.getString(com.seldedor.sheed2.R.string.app_name));
                // Username and level are added to the body only for autoPlay profiles.
                if (Battle.profile.autoPlay) {
                    intent.putExtra("android.intent.extra.TEXT",
                            Engine.activity.getString(com.seldedor.sheed2.R.string.username)
                                    + ": " + Battle.profile.username + "\n"
                                    + Engine.activity.getString(com.seldedor.sheed2.R.string.level)
                                    + ": " + Battle.profile.level + "\n");
                }
                if (intent.resolveActivity(Engine.activity.getPackageManager()) != null) {
                    Engine.activity.startActivity(intent);
                }
                return 1;
            }

            case 1022: {
                SaveProfile profile = Battle.profile;
                // rated is set and saved before the link opens, whether or not opening works. If
                // the first link cannot be opened, openUrl returns false and the second link is
                // tried with true as the second argument.
                profile.rated = true;
                if (profile.autoPlay) {
                    profile.save();
                }
                SaveProfile current = Battle.profile;
                if (!openUrl("myket://comment?id=com.example.game", false)) {
                    openUrl("http://myket.ir/app/com.example.game", true);
                }
                return 1;
            }

            case 1023:
                openUrl((String) ServerProtocol.notice.link, false);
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
                // level in this slot plus countStatUnits for slot 1 must not exceed
                // profile.timeLimit, which the notice treats as the coin balance. Example: code
                // 1203 asks for level 3 in the first slot.
                if (!Unit.isPassive(heroClass)) {
                    int nCost = countStatUnits(heroClass, flagOne, flagTwo, flagThree, 1);
                    if (EquipmentRenderer.levelCost(EquipmentRenderer.slotOffsetAlt(heroClass), action - 1200) + nCost > Battle.profile.timeLimit) {
                        showNotice(2, 2.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_not_enough_coins), -65536);
                        return 1;
                    }
                }
                int level = action - 1200;
                // Tapping the level already chosen clears group 1200 and falls back to a profile
                // default by tier: stars for tier 1, rewardCount for tier 2, and 1 otherwise. Any
                // other level calls copyPosition with this code and group 1200 before storing it.
                if (flagOne == level) {
                    removeEffectsByGroup(1200);
                    switch (Lookup.tierOf(heroClass)) {
                        case 1:
                            flagOne = Battle.profile.stars;
                            break;
                        case 2:
                            flagOne = Battle.profile.rewardCount;
                            break;
                        default:
                            flagOne = 1;
                            break;
                    }
                } else {
                    copyPosition(action, 1200);
                    flagOne = level;
                }
                // Only passive classes refresh through updateTutorialNode, passing true for
                // heroClass 2.
                if (Unit.isPassive(heroClass)) {
                    updateTutorialNode(heroClass == 2 ? true : defaultFlag);
                }
                return 1;
            }

            case 1211:
            case 1212:
            case 1213:
            case 1214:
            case 1215: {
                if (!Unit.isPassive(heroClass)) {
                    int nCost = countStatUnits(heroClass, flagOne, flagTwo, flagThree, 2);
                    if (EquipmentRenderer.levelCost(EquipmentRenderer.secondSlotOffset(heroClass), action - 1210) + nCost > Battle.profile.timeLimit) {
                        showNotice(2, 2.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_not_enough_coins), -65536);
                        return 1;
                    }
                }
                int level = action - 1210;
                // The second slot falls back to secondSlotLevel for heroClass 2 and to 0 for every
                // other class.
                if (flagTwo == level) {
                    removeEffectsByGroup(1210);
                    if (heroClass == 2) {
                        flagTwo = Battle.profile.secondSlotLevel;
                    } else {
                        flagTwo = 0;
                    }
                } else {
                    copyPosition(action, 1210);
                    flagTwo = level;
                }
                if (Unit.isPassive(heroClass)) {
                    updateTutorialNode(heroClass == 2 ? true : defaultFlag);
                }
                return 1;
            }

            case 1221:
            case 1222:
            case 1223:
            case 1224:
            case 1225: {
                if (!Unit.isPassive(heroClass)) {
                    int nCost = countStatUnits(heroClass, flagOne, flagTwo, flagThree, 3);
                    if (EquipmentRenderer.levelCost(EquipmentRenderer.thirdSlotOffset(heroClass), action - 1220) + nCost > Battle.profile.timeLimit) {
                        showNotice(2, 2.0F, Engine.activity.getString(com.seldedor.sheed2.R.string.msg_not_enough_coins), -65536);
                        return 1;
                    }
                }
                int level = action - 1220;
                // The third slot falls back to thirdSlotLevel for tier 1, thirdSlotLevelAlt for
                // tier 2, and 0 otherwise.
                if (flagThree == level) {
                    removeEffectsByGroup(1220);
                    switch (Lookup.tierOf(heroClass)) {
                        case 1:
                            flagThree = Battle.profile.thirdSlotLevel;
                            break;
                        case 2:
                            flagThree = Battle.profile.thirdSlotLevelAlt;
                            break;
                        default:
                            flagThree = 0;
                            break;
                    }
                } else {
                    copyPosition(action, 1220);
                    flagThree = level;
                }
                if (Unit.isPassive(heroClass)) {
                    updateTutorialNode(heroClass == 2 ? true : defaultFlag);
                }
                return 1;
            }

            // Unknown codes return 0, meaning not handled.
            default:
                return 0;
        }
        return 1;
    }

}
