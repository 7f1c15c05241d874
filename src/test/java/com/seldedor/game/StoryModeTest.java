/*
 * Plays the story page of a returning player whose progress and energy are edited on GameServer's
 * account before launch. It follows the chapter arrows, the briefing's energy check and the start
 * of a level. The helpers reach the account through GameServer.account by reflection, since its
 * fields are package-private.
 */
package com.seldedor.game;

import static com.seldedor.game.ReturningPlayer.newAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.texture.Battle;
import app.texture.SaveProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * J4 story mode: a returning player with story progress 10 and 2.5 energy (set on the server
 * stand-in's account) walks the chapters with the arrows, finds a locked level, lacks the energy
 * for level 10 (screen 15 to fill it) and starts level 2, which request 16 pays for.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryModeTest {

    @Test
    public void chaptersBriefingAndStart() throws Exception {
        GameHost host = new GameHost();
        int id = newAccount(true);
        set(id, "story", 10);
        set(id, "energy", 2.5f);
        host.launch();
        SaveProfile profile = Battle.profile;
        assertEquals(10, profile.difficulty);
        assertEquals(512, ScreenDrawer.currentMode);

        // The page opens on the chapter of the last level: 9 to 16, back arrow only.
        for (int kind = 309; kind <= 316; kind++) assertNotNull(host.node(kind));
        assertNull(host.node(301));
        assertNotNull(host.node(14));
        assertNull(host.node(13));
        host.tap(312);
        assertEquals("level 12 is locked", 0, ScreenDrawer.activeMenu);

        // Level 10 costs 3 energy: the briefing offers to fill it instead (screen 15).
        host.tap(310);
        assertEquals(14, ScreenDrawer.activeMenu);
        assertEquals(10, ScreenDrawer.storyLevel);
        assertNull(host.node(1009));
        host.tap(1011);
        assertEquals(15, ScreenDrawer.activeMenu);
        assertNotNull(host.node(1010));
        host.tap(1000);
        assertEquals(0, ScreenDrawer.activeMenu);

        // Node 14 goes back one chapter, to levels 1 to 8, and is absent there; node 13 then goes
        // forward again.
        host.tap(14);
        for (int kind = 301; kind <= 308; kind++) assertNotNull(host.node(kind));
        assertNull(host.node(309));
        assertNull(host.node(14));
        host.tap(13);
        assertNotNull(host.node(316));
        host.tap(14);

        // Level 2 costs 2: request 16 takes it and the story battle of level 2 starts.
        host.tap(302);
        assertEquals(14, ScreenDrawer.activeMenu);
        host.tap(1009).settle();
        assertEquals(16, ServerProtocol.lastRequestType);
        assertEquals(5, GameRenderer.gameState);
        assertEquals(1, Battle.mode);
        assertEquals(2, ScreenDrawer.storyLevel);
        // 2.5 - (2 / 8 + 2) = 0.5. The margin covers the energy GameServer gives back, 1 per 6
        // minutes, while the test runs.
        assertEquals(0.5f, profile.energy, 0.05f);
        assertEquals(0.5f, (Float) get(id, "energy"), 0.05f);
        assertEquals(2, get(id, "storyLevel"));
        assertNotNull("pause button", host.node(16));
        assertNotNull(host.node(101));
    }

    /**
     * Finds the named field on the account's class and makes it accessible; get and set fetch the
     * account again to read or write it.
     */
    private static Field field(int id, String name) throws Exception {
        Object account = Class.forName("GameServer").getMethod("account", int.class).invoke(null, id);
        Field field = account.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(int id, String name) throws Exception {
        return field(id, name).get(Class.forName("GameServer").getMethod("account", int.class).invoke(null, id));
    }

    private static void set(int id, String name, Object value) throws Exception {
        field(id, name).set(Class.forName("GameServer").getMethod("account", int.class).invoke(null, id), value);
    }
}
