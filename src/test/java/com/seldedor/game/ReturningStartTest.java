/*
 * Runs a first start that makes an account, ends that activity, and starts another with
 * Battle.initialized cleared. It then waits on GameRenderer.pendingEvents for the sync answer and
 * compares the new profile with the first.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.texture.Battle;
import app.texture.SaveProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J2: the file the first start saves is what the next start reads: its onCreate loads it and
 * request 2 answers the same account. The next process is simulated in this JVM by a new activity
 * created while Battle.initialized is false, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturningStartTest {

    @Test
    public void nextStartLoadsTheSavedAccountAndSyncsIt() throws Exception {
        GameHost host = new GameHost().launch();
        // These taps create the account, so request 1 is the last one sent.
        host.tap(301).tap(1009).settle();
        SaveProfile first = Battle.profile;
        assertEquals(1, ServerProtocol.lastRequestType);

        // The old process ends; the new one's onCreate reads the file and sends request 2. Its
        // answer is checked once queued, as the battle left in this JVM is no new process's state.
        host.controller.pause().stop().destroy();
        Battle.initialized = false;
        Robolectric.buildActivity(MainActivity.class).create();
        // Set back as soon as create has returned, so only this onCreate sees a fresh process.
        Battle.initialized = true;
        long end = System.currentTimeMillis() + 20000;
        // No frames run here; the loop polls every 20 ms and fails once 20 s have passed without
        // the event.
        while (!GameRenderer.pendingEvents.contains(GameRenderer.GameEvent.EVENT_DATA_RECEIVED)) {
            assertTrue("no answer to request 2", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }

        SaveProfile next = Battle.profile;
        assertNotSame(first, next);
        assertEquals(2, ServerProtocol.lastRequestType);
        assertEquals(1, ServerProtocol.statusCode);
        assertTrue(next.hasProfile);
        assertEquals(first.profileId, next.profileId);
        assertEquals(first.playerName, next.playerName);
        assertEquals("Player" + first.profileId, next.nickname);
        // The balance the server holds for the account matches what the first start had.
        assertEquals(first.coins, ServerProtocol.playerState.coins);
        assertEquals(first.gems, ServerProtocol.playerState.gems);
        assertFalse("same id: nothing to save", GameRenderer.pendingEvents.contains(GameRenderer.GameEvent.EVENT_SAVE_PROFILE));
    }
}
