/*
 * Plays one tournament from its start to its result, with GameServer's clock moved by hand. The
 * test plays at 01:00, inside the twelve hours that accept tournament requests, then jumps to
 * 13:00. After that jump, GameServer ranks the player and pays the prize on the next request.
 * Fields of the account are read through reflection.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.texture.Battle;
import app.texture.SaveProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * J7 tournament (and J9's tournament lists): a returning player whose story progress is 4 (set on
 * the server stand-in's account) opens the tournament tab at 01:00 server time, looks at the prizes,
 * names himself, plays a survival battle until defeat, then tries again after the tournament ended
 * at the server (%tournament_time), gets the last tournament's result and looks at the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentTest {

    @Test
    public void playTournamentUntilItsResult() throws Exception {
        GameHost host = new GameHost();
        clock(1);
        int id = returningPlayer();
        host.launch();
        SaveProfile profile = Battle.profile;

        host.tap(2);
        assertEquals(256, ScreenDrawer.currentMode);
        assertTrue(host.node(10) != null && host.node(11) != null && host.node(12) != null);
        host.tap(11);
        assertEquals(7, ScreenDrawer.activeMenu);
        assertEquals(1, ServerProtocol.prizeFactor);
        host.tap(1000);

        // No name yet: the start asks for one first (request 18), the next tap starts (request 8).
        host.tap(10);
        host.answer("Tester");
        host.settle();
        // Bit 16 is what GameServer's first rename sets on the account.
        assertEquals(16, profile.flags & 16);
        host.tap(10).settle();
        assertEquals(5, GameRenderer.gameState);
        assertEquals(2, Battle.mode);
        // Bit 1 marks the first of two tickets as used; bit 2 would mark the second, which is why
        // one ticket is left afterwards.
        assertEquals(1, profile.flags & 3);

        // Survival battle until the hero falls: request 7 sends the reports, screen 6 shows the end.
        host.until(() -> ScreenDrawer.activeMenu == 6, 90000).settle();
        assertEquals(7, ServerProtocol.lastRequestType);
        // Request 7 adds the number of the player's own hits in the report to trnPoints, so points
        // counts those hits.
        int points = (Integer) get(account(id), "trnPoints");
        assertTrue(points > 0);
        host.tap(1004).settle();
        assertEquals(256, ScreenDrawer.currentMode);
        assertNotNull("one ticket left", host.node(10));

        // The tournament ends at the server while the board still offers a start.
        clock(13);
        // profile.coins holds gems and profile.gems holds coins, so these names follow the values,
        // not the fields.
        int gems = profile.coins, coins = profile.gems;
        host.tap(10).settle();
        assertEquals(8, ServerProtocol.statusCode);
        host.tap(522).until(() -> ScreenDrawer.activeMenu == 10, 20000);
        // The rank is 1 plus the number of accounts with more points. Rank 1 earns PRIZES[0] ×
        // PRIZE_FACTOR = 100 × 1 gems and 20 × 100 = 2000 coins.
        assertEquals(1, ServerProtocol.lastTournamentRank);
        assertEquals(100, ServerProtocol.lastTournamentReward);
        assertEquals(gems + 100, profile.coins);
        assertEquals(coins + 2000, profile.gems);
        host.tap(1000).frames(30);
        assertEquals(0, ScreenDrawer.activeMenu);
        assertNull(host.node(10));
        assertNotNull(host.node(11));
        assertTrue(ServerProtocol.getResetTime(1) > ServerProtocol.getAdjustedTime());

        host.tap(12).settle();
        assertEquals(8, ScreenDrawer.activeMenu);
        // The period's points still count after its end, so the list shows the points just played.
        assertEquals(points, ServerProtocol.trnOtherEntries.get(0).points);
        assertNotNull(ScreenDrawer.rankLane);
        host.tap(1005).settle();
        assertEquals(9, ScreenDrawer.activeMenu);
        assertEquals(id, ServerProtocol.trnTopEntries.get(0).playerId);
        assertNotNull(host.node(1006));
    }

    /** Sets the server stand-in's clock to that hour of today. */
    private static void clock(long hour) throws Exception {
        long now = System.currentTimeMillis(), day = 86400000L;
        // now + (hour × 3600000 - now % day) is today's midnight plus that hour. For 13 that is
        // 46800000 ms into the day, past HALF_DAY (43200000), which ends the tournament.
        Class.forName("GameServer").getField("clockOffset").setLong(null, hour * 3600000L - now % day);
    }

    private static Object account(int id) throws Exception {
        return Class.forName("GameServer").getMethod("account", int.class).invoke(null, id);
    }

    private static Object get(Object account, String name) throws Exception {
        Field field = account.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(account);
    }

    /** An account made by request 1 with story progress 4, saved as the device saves it. */
    private static int returningPlayer() throws Exception {
        // Field 4 of request 1's answer is the id, and field 5 is the uid that GameServer requires
        // with the id on every later request.
        String[] fields = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        SaveProfile saved = new SaveProfile();
        saved.profileId = Integer.parseInt(fields[4]);
        saved.playerName = fields[5];
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro").toPath(), saved.toBytes());
        Field story = account(saved.profileId).getClass().getDeclaredField("story");
        story.setAccessible(true);
        story.set(account(saved.profileId), 4);
        return saved.profileId;
    }
}
