/*
 * Prepares two accounts on the in-process server at 01:00 and edits the player's account by
 * reflection. It then moves the clock on and launches. The test waits for each notice screen in
 * turn, closes it with node 1000, and checks the profile and ServerProtocol after each.
 */
package com.seldedor.game;

import static com.seldedor.game.ReturningPlayer.newAccount;
import static com.seldedor.game.ReturningPlayer.set;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.texture.Battle;
import app.texture.SaveProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J18 server notices. On the server stand-in the player got a level (one-shot flag 512), left a
 * league battle, played in today's tournament and has a message waiting; he comes back a day later
 * at 13:00, when the server sends the daily reward (1024), the lost battle (256) and the
 * tournament's result (4) with them. The menu shows one screen per notice, in the game's order.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerNoticesTest {

    @Test
    public void showNoticesOneAfterAnother() throws Exception {
        GameHost host = new GameHost();
        clock(1);
        int other = newAccount(false);
        int id = newAccount(true);
        set(id, "story", 4);
        set(id, "flags", 17);
        set(id, "trnPoints", 5);
        set(id, "level", 2);
        set(id, "notes", 512);
        set(id, "opponent", other);
        set(id, "inLeagueBattle", true);
        set(id, "message", "2#Read the news.#https://www.game.example/news#");
        // 37 * 3,600,000 = 133,200,000 ms, which is one day plus 13 hours past today's midnight.
        clock(24 + 13);
        host.launch();
        SaveProfile profile = Battle.profile;

        // Each screen is awaited for up to 5 s, so a notice shown out of order fails the wait.
        host.until(() -> ScreenDrawer.activeMenu == 4, 5000);
        assertEquals(2, profile.level);
        host.tap(1000).until(() -> ScreenDrawer.activeMenu == 19, 5000);
        assertEquals(2, profile.retries);
        host.tap(1000).until(() -> ScreenDrawer.activeMenu == 11, 5000);
        host.tap(1000).until(() -> ScreenDrawer.activeMenu == 10, 5000);
        assertEquals(1, ServerProtocol.lastTournamentRank);
        assertEquals(100, ServerProtocol.lastTournamentReward);
        // Coins rise by the 100 reward; gems rise by 300 and 2000 over the 500 start.
        assertEquals(300 + 100, profile.coins);
        assertEquals(500 + 300 + 2000, profile.gems);
        host.tap(1000).until(() -> ScreenDrawer.activeMenu == 22, 5000);
        assertEquals("Read the news.", ServerProtocol.notice.floats);
        host.tap(1023);
        Intent link = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.game.example/news", link.getDataString());
        // Fifty frames after the link is opened, no notice is left and the menu is back at 0.
        host.frames(50);
        assertEquals(0, ScreenDrawer.activeMenu);
    }

    /** Sets the server stand-in's clock to that hour, counted from the start of today. */
    private static void clock(long hour) throws Exception {
        long now = System.currentTimeMillis(), day = 86400000L;
        // now % day counts ms since UTC midnight; with hour 1 and 40,000,000 ms past midnight the
        // offset is 3,600,000 - 40,000,000 = -36,400,000.
        Class.forName("GameServer").getField("clockOffset").setLong(null, hour * 3600000L - now % day);
    }
}
