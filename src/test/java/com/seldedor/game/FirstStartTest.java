/*
 * Follows a first launch with no profile file. Request 20 alone brings up the story page, and
 * nothing is saved until the start button on the level 1 briefing sends request 1. The saved file
 * is then read back with SaveProfile.load and compared with the live Battle.profile.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.texture.Battle;
import app.texture.SaveProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J1: a first start (no profile file) reaches the story page, then the briefing makes the account and starts battle 1. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartMakesTheAccountAndStartsTheTutorialBattle() throws Exception {
        GameHost host = new GameHost().launch();
        File file = new File(host.activity.getFilesDir(), "s2_profile.pro");
        assertEquals(20, ServerProtocol.lastRequestType);
        assertEquals(6, GameRenderer.gameState);
        assertEquals(512, ScreenDrawer.currentMode);
        // Before request 1 the profile exists in memory, but hasProfile is false and no file has
        // been written.
        assertFalse(Battle.profile.hasProfile);
        assertNotNull(host.node(301));
        assertNotNull("hand hint on level 1", ScreenDrawer.bobbingSprite);
        assertNotNull("already playing label", host.node(19));
        assertFalse(file.exists());

        host.tap(301);
        assertEquals(14, ScreenDrawer.activeMenu);
        assertEquals(1, ScreenDrawer.storyLevel);
        assertNotNull(host.node(1020));

        host.tap(1009).settle();
        assertEquals(1, ServerProtocol.lastRequestType);
        assertEquals(5, GameRenderer.gameState);
        assertNull(ScreenDrawer.bobbingSprite);
        assertTrue(Battle.profile.hasProfile);
        assertTrue(Battle.profile.profileId > 0);
        // A generated name is s1, twelve digits and two lowercase letters, 16 characters in all.
        assertTrue(Battle.profile.playerName.matches("s1[0-9]{12}[a-z]{2}"));
        assertEquals(300, Battle.profile.coins);
        assertEquals(500, Battle.profile.gems);

        byte[] saved = Files.readAllBytes(file.toPath());
        // The saved profile is always 96 bytes long.
        assertEquals(96, saved.length);
        SaveProfile loaded = new SaveProfile();
        // Only the id and the name are compared after the round trip.
        loaded.load(saved);
        assertEquals(Battle.profile.profileId, loaded.profileId);
        assertEquals(Battle.profile.playerName, loaded.playerName);
    }
}
