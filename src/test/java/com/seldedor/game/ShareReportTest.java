/*
 * Plays one tournament battle for a returning player under Robolectric, then checks the share
 * intent built from its report. The test first moves GameServer's clock into the tournament hours.
 * It then creates an account with request 1, saves it as the device profile and edits that account
 * through reflection, all before launch, so the game's first sync already carries the changed
 * progress and flags.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.graphics.BillingHelper;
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
 * J6 report: a returning player with story progress 4 and a name (set on the server stand-in's
 * account) plays a tournament battle until his hero falls; screen 6 then offers to share the
 * report (1026), which goes out as a text (ACTION_SEND) with the points, kills and coins.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareReportTest {

    @Test
    public void shareTheTournamentReport() throws Exception {
        GameHost host = new GameHost();
        // The server's time becomes now + (3600000 - now % day), which is today's midnight plus
        // one hour. That lies inside the first twelve hours of the day, where GameServer accepts
        // tournament requests 7 and 8.
        Class.forName("GameServer").getField("clockOffset").setLong(null, 3600000L - System.currentTimeMillis() % 86400000L);
        // In the answer to request 1, field 4 is the new account's id and field 5 is the uid that
        // GameServer checks, together with the id, on every later request.
        String[] fields = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        SaveProfile saved = new SaveProfile();
        saved.profileId = Integer.parseInt(fields[4]);
        saved.playerName = fields[5];
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro").toPath(), saved.toBytes());
        Object account = Class.forName("GameServer").getMethod("account", int.class).invoke(null, saved.profileId);
        for (String name : new String[] {"story", "flags"}) {
            Field field = account.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Flag 16 is the bit GameServer's first rename sets, so the account counts as named
            // and the tournament start goes straight to the battle instead of asking for a name.
            field.setInt(account, name.equals("story") ? 4 : 16);
        }
        host.launch();

        host.tap(2).tap(10).settle();
        assertEquals(5, GameRenderer.gameState);
        assertEquals(2, Battle.mode);
        host.until(() -> ScreenDrawer.activeMenu == 6, 120000).settle();
        assertEquals(7, ServerProtocol.lastRequestType);
        assertNotNull(host.node(1004));
        host.tap(1026);
        // The share goes out wrapped in an ACTION_CHOOSER intent, and its ACTION_SEND target
        // travels in EXTRA_INTENT.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("In the tournament, in "));
        assertTrue(text, text.contains("I scored " + Battle.profile.losses + " points"));
        assertTrue(text, text.contains(BillingHelper.killCount + " beasts defeated, " + BillingHelper.coinsEarned + " coins earned."));
        assertEquals("the screen stays", 6, ScreenDrawer.activeMenu);
    }
}
