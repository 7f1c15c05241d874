/*
 * Plays the last story level to a loss with a single spearman, then checks the battle report, the
 * defeat screen and the return request. The account's story field is set by reflection on the
 * GameServer class before launch, so the progress the client loads comes from the server. Balances
 * are read before the battle and compared after request 9, to show that only the spear's cost was
 * taken.
 */
package com.seldedor.game;

import static com.seldedor.game.ReturningPlayer.newAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.graphics.BillingHelper;
import app.texture.Battle;
import app.texture.SaveProfile;
import app.texture.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * J6 results, lost: a returning player (sound off, so no spoken intro) at the last story level (32,
 * set on the server stand-in's account) starts it and sends just one spearman, with a level 2 spear
 * from the gear panel; the beasts reach the hero and kill him. Request 11 reports the battle, screen
 * 6 shows the defeat without a reward, and request 9 goes back to the same chapter with nothing
 * gained and the spear's coins spent.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleDefeatTest {

    @Test
    public void loseTheLastStoryLevel() throws Exception {
        GameHost host = new GameHost();
        SoundManager.soundEnabled = false;
        int id = newAccount(true);
        // GameServer is reached only through reflection, and setAccessible is needed before its
        // story field can be written.
        Object account = Class.forName("GameServer").getMethod("account", int.class).invoke(null, id);
        Field story = account.getClass().getDeclaredField("story");
        story.setAccessible(true);
        story.setInt(account, 32);
        host.launch();
        SaveProfile profile = Battle.profile;
        int gems = profile.coins;
        assertNotNull("chapter 4", host.node(332));

        host.tap(332).tap(1009).settle();
        assertEquals(5, GameRenderer.gameState);
        // Waits at most 20 seconds of real time for 3 energy, the spearman's cost in the victory
        // test.
        host.until(() -> Battle.playerEnergy >= 3, 20000);
        int coins = profile.gems;
        host.tap(101).tap(1202).tap(1001);
        int spent = BillingHelper.coinsSpent;
        assertEquals("a level 2 spear", 100, spent);
        // The 90 second limit is real time, and each frame sleeps about 20 ms, so the loss may
        // take thousands of frames.
        host.until(() -> ScreenDrawer.activeMenu == 6, 90000).settle();
        assertEquals(11, ServerProtocol.lastRequestType);
        assertEquals("lost", 1, BillingHelper.battleResult);
        // A packageId of 0 means no reward, where a first win in BattleVictoryTest gives 40.
        assertEquals(0, ServerProtocol.packageId);
        assertNotNull(host.node(1004));
        assertNull(host.node(1026));

        host.tap(1004).settle();
        assertEquals(9, ServerProtocol.lastRequestType);
        assertEquals(6, GameRenderer.gameState);
        assertNotNull(host.node(332));
        assertEquals(32, profile.difficulty);
        assertEquals(gems, profile.coins);
        // Worked: if coins was 500, the spear cost 100 and the kills earned 20, profile.gems must
        // be 420 after request 9.
        assertEquals("the server took the spear's coins", coins - spent + BillingHelper.coinsEarned, profile.gems);
        assertEquals(0, profile.kills);
    }
}
