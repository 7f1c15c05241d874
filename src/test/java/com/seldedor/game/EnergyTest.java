/*
 * Uses up the account's energy with four replayed story battles, then checks that the briefing
 * hides its start button until energy is filled with request 17. Worked: four battles at 2 energy
 * each take 8; after the fill, energy is 10 and profile.coins is 200 after the 100 gem price.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.texture.Battle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: too little energy for a story level: fill energy (screen 15) for 100 gems with request 17. */
@RunWith(RobolectricTestRunner.class)
public class EnergyTest {

    @Test
    public void fillEnergyFromTheStoryBriefing() throws Exception {
        GameHost host = new GameHost();
        ReturningPlayer player = new ReturningPlayer();
        for (int i = 0; i < 4; i++) {
            player.play(16, "&s_level=1"); // earlier story battles, 2 energy each
        }
        host.launch().tap(301);
        assertEquals(14, ScreenDrawer.activeMenu);
        assertNull("no start button without energy", host.node(1009));
        // 1011 opens the fill screen, menu 15, and 1010 pays.
        host.tap(1011);
        assertEquals(15, ScreenDrawer.activeMenu);
        host.tap(1010).settle();
        assertEquals(17, ServerProtocol.lastRequestType);
        assertEquals(10f, Battle.profile.energy, 0.01f);
        assertEquals(200, Battle.profile.coins);
        // The paid fill closes the menus to 0, so the level node has to be tapped again.
        assertEquals(0, ScreenDrawer.activeMenu);
        host.tap(301);
        assertNotNull("the level can start now", host.node(1009));
    }
}
