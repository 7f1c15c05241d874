/*
 * Plays a league session through GameHost against accounts edited by reflection. A first search
 * finds nobody; a second runs once an opponent and energy exist; then a full battle is fought.
 * Energy and rating are checked on the shared Battle.profile after each step.
 */
package com.seldedor.game;

import static com.seldedor.game.ReturningPlayer.newAccount;
import static com.seldedor.game.ReturningPlayer.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.texture.Battle;
import app.texture.SaveProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J8 league: a returning player with story progress 4 (set on the server stand-in's account) finds
 * nobody (%no_opponent), then, once another player with 100 trophies has joined, looks for
 * opponents for 1 energy each, goes back, fights one (requests 13 and 14) and is left without energy.
 */
@RunWith(RobolectricTestRunner.class)
public class LeagueTest {

    @Test
    public void findAndFightOpponent() throws Exception {
        GameHost host = new GameHost();
        int id = newAccount(true);
        set(id, "story", 4);
        host.launch();
        // Held once here; the later energy and wins assertions read this object.
        SaveProfile profile = Battle.profile;

        host.tap(3);
        assertEquals(1024, ScreenDrawer.currentMode);
        assertNotNull(host.node(9));
        host.tap(6);
        // Answers the text prompt the tap opened; status 7 after the next search is the
        // no-opponent answer.
        host.answer("Tester");
        host.settle();
        host.tap(6).settle();
        assertEquals(7, ServerProtocol.statusCode);
        host.tap(525);
        assertNotNull(host.node(6));

        int other = newAccount(false);
        set(other, "rating", 100);
        set(id, "energy", 3.5f);
        host.tap(6).settle();
        assertEquals("Player" + other, ServerProtocol.leagueInfo.name);
        assertEquals(100, ServerProtocol.leagueInfo.rating);
        assertEquals(5, ServerProtocol.leagueInfo.heroes.size());
        assertEquals(2.5f, profile.energy, 0.01f);
        // Against this 100-rated opponent, a win is worth 11 rating points and a loss 0.
        assertEquals(11, Battle.ratingChange(true));
        assertEquals(0, Battle.ratingChange(false));
        host.tap(6).settle();
        assertEquals(1.5f, profile.energy, 0.01f);
        host.tap(8);
        assertNotNull(host.node(9));
        host.tap(6).settle();
        assertNull("no energy for the next one", host.node(6));

        host.tap(7).settle();
        assertEquals(5, GameRenderer.gameState);
        assertEquals(3, Battle.mode);
        // The battle is left to run until the result screen (menu 6) appears, allowing up to 90 s.
        host.until(() -> ScreenDrawer.activeMenu == 6, 90000).settle();
        assertEquals(14, ServerProtocol.lastRequestType);
        // The outcome is not controlled, so a positive packageId is taken as a win and the wins
        // check follows it.
        boolean won = ServerProtocol.packageId > 0;
        host.tap(1004).settle();
        assertEquals(1024, ScreenDrawer.currentMode);
        assertEquals(won ? 11 : 0, profile.wins);
        assertTrue(profile.energy < 1);
        host.tap(15);
        assertEquals(15, ScreenDrawer.activeMenu);
    }
}
