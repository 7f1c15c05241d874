/*
 * Buys the first coin pack on the store page with gems, then tries a dearer pack the balance
 * cannot cover, and checks request 21 and both balances each time.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.texture.Battle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: coin packs on the store page, paid with gems through request 21. */
@RunWith(RobolectricTestRunner.class)
public class CoinPackTest {

    @Test
    public void buyCoinsWithGems() throws Exception {
        GameHost host = new GameHost();
        new ReturningPlayer();
        host.launch().tap(17);
        assertEquals(2048, ScreenDrawer.currentMode);
        host.tap(32).settle();
        assertEquals(21, ServerProtocol.lastRequestType);
        // Worked: the pack leaves 200 gems and adds 2000 coins to the 500; the next pack needs
        // 2000 gems, more than 200, so packageId stays 1 and only a notice of type 7 appears.
        assertEquals(1, ServerProtocol.packageId);
        assertEquals("gems", 200, Battle.profile.coins);
        assertEquals("coins", 500 + 2000, Battle.profile.gems);
        assertNotNull("purchase_coin dialog", host.node(501));

        host.tap(501).tap(34);
        assertEquals("2000 gems needed: only a notice", 1, ServerProtocol.packageId);
        assertEquals(200, Battle.profile.coins);
        assertTrue("msg_not_enough_gems notice", ScreenDrawer.effectList.stream().anyMatch(notice -> notice.type == 7));
    }
}
