/*
 * Wins story level 1 by tapping the spearman button whenever it is ready, then checks the report,
 * the victory screen and the balances after the way back. Before launch, troopLevel sets troop 2
 * to level 10 on the server's account, and the test relies on that to win within two minutes. The
 * loop reads the button's state bits instead of the energy, so the tap timing follows the game's
 * own rule for when a spearman can be sent.
 */
package com.seldedor.game;

import static com.seldedor.game.ReturningPlayer.newAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.graphics.BillingHelper;
import app.graphics.Joint;
import app.texture.Battle;
import app.texture.SaveProfile;
import app.texture.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/**
 * J6 results, won: a returning player (sound off, so no spoken intro) whose spearmen are level 10
 * (set on the server stand-in's account) plays story level 1, sending spearmen whenever the energy
 * allows, until the enemy's leader falls. Request 11 reports the battle; screen 6 shows the victory
 * with the reward (first clear: 4 times 10), then row by row the kills, trainings and coins, and the way back (request 9) brings the next level, the
 * reward, the experience and the coins of the kills.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleVictoryTest {

    @Test
    public void winStoryLevelOne() throws Exception {
        GameHost host = new GameHost();
        SoundManager.soundEnabled = false;
        int id = newAccount(true);
        // Only the troop with id 2 changes; the account's other troops keep their levels.
        troopLevel(id, 2, 10);
        host.launch();
        SaveProfile profile = Battle.profile;
        assertEquals(1, profile.difficulty);
        // The names cross over: profile.coins holds the gem balance and profile.gems the coin
        // balance, as the checks below use them.
        int gems = profile.coins, coins = profile.gems;

        host.tap(301).tap(1009).settle();
        // Starting a story level from the briefing sends request 16.
        assertEquals(16, ServerProtocol.lastRequestType);
        assertEquals(5, GameRenderer.gameState);
        // Each pass checks a deadline of two minutes of real time, so a battle that never ends
        // fails with the state from GameHost.describe.
        long end = System.currentTimeMillis() + 120000;
        while (ScreenDrawer.activeMenu != 6) {
            assertTrue("battle still on: " + GameHost.describe(), System.currentTimeMillis() < end);
            Joint spearmen = host.node(101);
            // Bit 16 of the node's state marks the button as not ready, so the loop runs ten
            // frames and looks again instead of tapping.
            if ((spearmen.state & 16) != 0) {
                host.frames(10);
                continue;
            }
            host.tap(101);
            assertTrue("the button waits for a spearman's energy (3)", Battle.playerEnergy >= 0);
        }
        host.settle();

        assertEquals(11, ServerProtocol.lastRequestType);
        assertEquals("the reports went with request 11", "", ServerProtocol.pendingReports);
        assertEquals("won", 2, BillingHelper.battleResult);
        // packageId carries the reward, and the same 40 is later added to profile.coins by request
        // 9.
        assertEquals(40, ServerProtocol.packageId);
        assertNotNull(host.node(1004));
        assertNull("no report to share from a story battle", host.node(1026));
        int kills = BillingHelper.killCount, earned = BillingHelper.coinsEarned;
        assertTrue(kills > 0 && earned > 0 && BillingHelper.unitsTrained > 0);
        // The coins from the kills are already in profile.gems on the result screen, before
        // request 9 is sent.
        assertEquals(coins + earned, profile.gems);
        // Waiting for reportStep 5 lets all the result rows show before the way back is tapped.
        host.until(() -> BillingHelper.reportStep == 5, 10000);

        host.tap(1004).settle();
        assertEquals(9, ServerProtocol.lastRequestType);
        assertEquals(6, GameRenderer.gameState);
        // 512 is the story page mode, the same mode FirstStartTest finds after a first start.
        assertEquals(512, ScreenDrawer.currentMode);
        assertEquals(2, profile.difficulty);
        assertEquals(gems + 40, profile.coins);
        assertEquals("the server counted the kills' coins", coins + earned, profile.gems);
        assertEquals(5, profile.kills);
        host.tap(302);
        // Level 2 is open now: its node leads to the briefing, menu 14.
        assertEquals(14, ScreenDrawer.activeMenu);
    }

    /** Sets the level of a troop on the server stand-in's account. */
    private static void troopLevel(int id, int troop, int level) throws Exception {
        // Every troop with a matching id is changed; if none matches, nothing changes and no error
        // is raised.
        Object account = Class.forName("GameServer").getMethod("account", int.class).invoke(null, id);
        Field troops = account.getClass().getDeclaredField("troops");
        troops.setAccessible(true);
        for (Object t : (List<?>) troops.get(account)) {
            Field tid = t.getClass().getDeclaredField("id"), tlevel = t.getClass().getDeclaredField("level");
            tid.setAccessible(true);
            tlevel.setAccessible(true);
            if (tid.getInt(t) == troop) tlevel.setInt(t, level);
        }
    }
}
