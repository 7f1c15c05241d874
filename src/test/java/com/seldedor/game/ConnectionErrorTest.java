/*
 * Points ServerProtocol at a closed local port so requests fail, then checks the silent retry, the
 * error dialog and its retry button, first for request 20 at start-up and then for request 1 on
 * the briefing.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.texture.Battle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/**
 * A server that cannot be reached: the first failure after a success is retried silently, the
 * next shows the connection error dialog of that request, whose retry button sends it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorTest {

    @Test
    public void retryAfterConnectionErrors() throws Exception {
        GameHost host = new GameHost();
        String server = ServerProtocol.host;
        // Opening a ServerSocket on port 0 picks a free port, and closing it at once leaves
        // nothing listening there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            ServerProtocol.host = "127.0.0.1:" + socket.getLocalPort();
        }
        // The activity is built here instead of by host.launch, whose wait for state 6 or 5 would
        // time out while the server cannot be reached.
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.controller.get();
        host.surface();
        host.until(() -> host.node(526) != null, 20000);
        assertEquals("retried once before the dialog", 1, ServerProtocol.retryCount);
        assertEquals(2, GameRenderer.gameState);
        assertEquals(-1, ScreenDrawer.activeMenu);
        // The dialog for request 20 offers only retry, node 526; the one for request 1 later adds
        // cancel, node 500.
        assertNull("request 20 has no cancel", host.node(500));

        ServerProtocol.host = server;
        host.tap(526).until(() -> GameRenderer.gameState == 6, 20000);
        assertEquals(20, ServerProtocol.lastRequestType);
        // A success sets retryCount back to 0.
        assertEquals(0, ServerProtocol.retryCount);

        host.tap(301);
        try (ServerSocket socket = new ServerSocket(0)) {
            ServerProtocol.host = "127.0.0.1:" + socket.getLocalPort();
        }
        // Start sends request 1 for the account, and after one silent retry node 503 offers to
        // retry.
        host.tap(1009).until(() -> host.node(503) != null, 20000);
        assertNotNull("cancel quits", host.node(500));
        assertEquals(1, ServerProtocol.lastRequestType);
        assertEquals(1, ServerProtocol.retryCount);

        ServerProtocol.host = server;
        // With the real address back, the retry completes request 1 and the battle starts in state
        // 5.
        host.tap(503).settle();
        assertEquals(5, GameRenderer.gameState);
        assertTrue(Battle.profile.hasProfile);
        assertTrue(Battle.profile.profileId > 0);
    }
}
