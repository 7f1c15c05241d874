/*
 * Saves a profile for an account made on the in-process server, launches into the main menu and
 * walks its tabs, settings, periodic sync and quit dialog. State is read from ScreenDrawer,
 * Battle.profile and ServerProtocol. The account must exist and be saved before launch for the
 * start to take the returning path.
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** J3 and the sync of J2: a returning start lands on the main menu; its tabs, settings, request 2 every 30 s, quit. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** An account made by request 1 on the in-process server, saved as the game saves it. */
    private static String[] account() throws Exception {
        // Fields 4 and 5 of the '#'-split answer are the id and UID, the only fields the profile
        // file needs here.
        String[] f = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        SaveProfile p = new SaveProfile();
        p.profileId = Integer.parseInt(f[4]);
        p.playerName = f[5];
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro").toPath(), p.toBytes());
        return f;
    }

    @Test
    public void menuTabsSettingsSyncAndQuit() throws Exception {
        GameHost host = new GameHost();
        String[] account = account();
        host.launch();
        assertEquals(2, ServerProtocol.lastRequestType);
        assertEquals(6, GameRenderer.gameState);
        assertEquals(0, ScreenDrawer.activeMenu);
        assertEquals("Player" + account[4], Battle.profile.nickname);
        // 300 coins and 500 gems are the new account's starting balance.
        assertEquals(300, Battle.profile.coins);
        assertEquals(500, Battle.profile.gems);
        assertTrue(ScreenDrawer.gemCounter.visible && ScreenDrawer.coinCounter.visible && ScreenDrawer.energyCounter.visible);
        assertTrue("hero panel", ScreenDrawer.heroInfoNode.visible);
        for (int tab : new int[] {4, 2, 3, 1, 18, 17}) assertNotNull("tab " + tab, host.node(tab));
        assertNull("no load-account label with an account", host.node(19));
        assertEquals("hand hint on the upgrade tab", host.node(4).pivot.x, ScreenDrawer.bobbingSprite.pivot.x, 1e-6);

        host.tap(4);
        assertEquals(64, ScreenDrawer.currentMode);
        // While this dialog is up the menu reads -1; node 501 closes it, and the next taps on
        // locked tabs also answer with a dialog.
        assertEquals("first visit: intro dialog", -1, ScreenDrawer.activeMenu);
        assertTrue(Battle.profile.tutorialSeen);
        host.tap(501).tap(2);
        assertEquals("tournament locked below story 4", -1, ScreenDrawer.activeMenu);
        assertEquals(64, ScreenDrawer.currentMode);
        host.tap(501).tap(3);
        assertEquals("league locked below story 4", -1, ScreenDrawer.activeMenu);
        host.tap(501).tap(17);
        assertEquals(2048, ScreenDrawer.currentMode);
        assertNotNull(host.node(32));
        host.tap(4);
        assertEquals(64, ScreenDrawer.currentMode);
        assertEquals("intro dialog only on the first visit", 0, ScreenDrawer.activeMenu);
        host.tap(1);
        assertEquals(512, ScreenDrawer.currentMode);
        assertNotNull(host.node(301));
        assertNull("upgrade page seen: no hint", ScreenDrawer.bobbingSprite);
        host.tap(18);
        assertEquals(17, ScreenDrawer.activeMenu);
        host.back();
        assertEquals(0, ScreenDrawer.activeMenu);

        long received = ServerProtocol.lastReceiveTime;
        // Cleared so that only a new request can set it; the last receive time is pushed 27 s
        // back, just under the 30 s interval.
        ServerProtocol.lastRequestType = 0;
        ServerProtocol.lastReceiveTime = ServerProtocol.getAdjustedTime() - 27000;
        host.frames(40);
        assertEquals("no sync before 30 s", 0, ServerProtocol.lastRequestType);
        // Another 4 s back makes 31 s, past the interval, so request 2 goes out within the 5 s
        // wait.
        ServerProtocol.lastReceiveTime -= 4000;
        host.until(() -> ServerProtocol.lastRequestType == 2, 5000).settle();
        // A newer receive time shows the answer arrived, not only that the request left.
        assertTrue(ServerProtocol.lastReceiveTime > received);
        assertEquals(6, GameRenderer.gameState);

        host.back();
        assertNotNull(host.node(523));
        host.tap(501);
        assertEquals(0, ScreenDrawer.activeMenu);
        assertFalse(host.activity.isFinishing());
        // Back reopens the quit dialog, and this time 523 confirms it so the activity finishes,
        // where 501 had only closed it.
        host.back().tap(523);
        assertTrue(host.activity.isFinishing());
    }
}
