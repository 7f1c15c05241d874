/*
 * Works through the troop cards of the upgrade page for a returning player. It covers info, an
 * upgrade paid by request 3, a speed-up of that upgrade by request 4, an unlock by request 5, and
 * a card whose price the player cannot pay.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.texture.Battle;
import app.texture.Slot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the upgrade page's troop cards: info, upgrade (request 3), speed-up (4), unlock (5), not enough gems. */
@RunWith(RobolectricTestRunner.class)
public class TroopsTest {

    @Test
    public void upgradeSpeedUpAndUnlockTroops() throws Exception {
        GameHost host = new GameHost();
        new ReturningPlayer();
        host.launch().tap(4);
        assertEquals(64, ScreenDrawer.currentMode);
        assertNotNull("first visit shows the intro dialog", host.node(501));
        host.tap(501).tap(201);
        assertEquals("hero info", 2, ScreenDrawer.activeMenu);

        host.back().tap(221);
        assertEquals("hero upgrade", 3, ScreenDrawer.activeMenu);
        host.tap(1002).settle();
        Slot hero = Battle.profile.findSlot(1);
        assertEquals(3, ServerProtocol.lastRequestType);
        assertEquals("upgrading", 2, hero.level);
        // Raising troop 1 from level 1 costs PRICE_A[0] = 90 gems, taken from the 300;
        // profile.coins holds the gems.
        assertEquals(300 - 90, Battle.profile.coins);
        assertNotNull("timer badge", host.node(241));

        // The cost is taken from the time left before the tap. The delta of 1 allows for a minute
        // boundary that the server's own count may cross in between.
        int cost = Battle.speedUpCost(hero.endTime - ServerProtocol.getAdjustedTime());
        host.tap(241).settle();
        hero = Battle.profile.findSlot(1);
        assertEquals(4, ServerProtocol.lastRequestType);
        assertEquals(2, hero.count);
        assertEquals(1, hero.level);
        assertEquals(210 - cost, Battle.profile.coins, 1);
        assertNotNull("upgrade badge again", host.node(221));

        // For a level-1 player, GameServer prices troop 3's unlock at (1 + 1) × 1 / 2 × 10 + 100 =
        // 110 gems.
        host.tap(263).settle();
        assertEquals(5, ServerProtocol.lastRequestType);
        assertEquals("archer unlocked", 1, Battle.profile.getCount(3));
        assertNotNull(host.node(203));
        assertNull(host.node(263));
        int gems = Battle.profile.coins;

        host.tap(274);
        assertEquals("not enough gems for the thunder spell", 5, ServerProtocol.lastRequestType);
        assertEquals(gems, Battle.profile.coins);
        host.tap(527);
        assertEquals("store", 2048, ScreenDrawer.currentMode);
    }
}
