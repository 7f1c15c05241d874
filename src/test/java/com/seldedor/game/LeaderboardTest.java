/*
 * Sets up the server's accounts and clock by reflection before launch. It then taps through the
 * tournament and league lists with GameHost and checks what ServerProtocol received and where
 * ScreenDrawer placed the lanes. The drag helper feeds raw touch events to the GL view one frame
 * apart, so scrolling is driven the way a finger drives it.
 */
package com.seldedor.game;

import static com.seldedor.game.ReturningPlayer.newAccount;
import static com.seldedor.game.ReturningPlayer.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J9 leaderboards: nobody has tournament points yet (notice "no records"); in the league 23 other
 * players have 10 to 230 trophies and this player 125 (12th): my rank (screen 12) shows the page
 * before his above the visible band, the top list (screen 13) scrolls on to its third page.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    @Test
    public void showAndScrollLists() throws Exception {
        GameHost host = new GameHost();
        long now = System.currentTimeMillis(), day = 86400000L;
        // The server's clock at 01:00 of today: the tournament runs.
        Class.forName("GameServer").getField("clockOffset").setLong(null, 3600000L - now % day);
        // Ratings 10, 20, ... 230: eleven of them (130 to 230) are above the 125 set below, which
        // is why the player ranks 12th.
        for (int i = 1; i <= 23; i++) set(newAccount(false), "rating", i * 10);
        int id = newAccount(true);
        set(id, "story", 4);
        set(id, "flags", 16);
        set(id, "rating", 125);
        host.launch();

        host.tap(2).tap(12).settle();
        assertEquals(9, ScreenDrawer.activeMenu);
        assertNull("no points, no my-rank button", host.node(1006));
        assertTrue(ServerProtocol.trnTopEntries.isEmpty());
        assertTrue(ScreenDrawer.effectList.stream().anyMatch(notice -> notice.type == 9));
        host.tap(1000);

        host.tap(3).tap(9).settle();
        assertEquals(12, ScreenDrawer.activeMenu);
        // Index 10 is the player, so the list holds ten rows before him and ten after.
        assertEquals(21, ServerProtocol.leagueOtherEntries.size());
        assertEquals(id, ServerProtocol.leagueOtherEntries.get(10).playerId);
        assertEquals(12, ServerProtocol.leagueOtherEntries.get(10).rank);
        assertEquals(0.87f, ScreenDrawer.rankLane.pivot.y, 0.001f);
        assertEquals(-0.08f, ScreenDrawer.buttonFocused.pivot.y, 0.001f);
        // The lanes follow the finger: down brings the page above into view.
        drag(host, 150, 400);
        assertTrue(ScreenDrawer.rankLane.pivot.y < 0.5f);

        host.tap(1007).settle();
        assertEquals(13, ScreenDrawer.activeMenu);
        // 24 is the 23 other accounts plus the player, highest rating first.
        assertEquals(24, ServerProtocol.leagueTopEntries.size());
        assertEquals(230, ServerProtocol.leagueTopEntries.get(0).points);
        assertEquals(0, ScreenDrawer.rankPageStart);
        drag(host, 650, 150);
        assertEquals(10, ScreenDrawer.rankPageStart);
        host.tap(1008).settle();
        assertEquals(12, ScreenDrawer.activeMenu);
    }

    /** Presses at mid-width, moves in 25 steps of one frame each, releases. */
    private static void drag(GameHost host, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        host.activity.glView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 640, fromY, 0));
        host.frames(1);
        for (int i = 1; i <= 25; i++) {
            // Linear steps: for 150 to 400, step 1 is at 160 and step 25 lands on 400 exactly, so
            // the release point matches the last move.
            float y = fromY + (toY - fromY) * i / 25;
            // Event times run 20, 40, ... 500 ms after the down event, and the up comes 20 ms
            // after the last move.
            host.activity.glView.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, 640, y, 0));
            host.frames(1);
        }
        host.activity.glView.dispatchTouchEvent(MotionEvent.obtain(time, time + 520, MotionEvent.ACTION_UP, 640, toY, 0));
        host.frames(5);
    }
}
