/*
 * Loads an existing account by its code through the start screen and checks the result both in
 * memory and in the saved profile file. It then types a well-formed code that no account has and
 * checks that the error dialog leads back to a sync of the current account.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.texture.Battle;
import app.texture.SaveProfile;

import com.seldedor.sheed2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** J16: a first start loads an existing account by its code (label 19); a code no account has shows the error, then request 2 goes back. */
@RunWith(RobolectricTestRunner.class)
public class LoadByCodeTest {

    @Test
    public void loadAccountByCode() throws Exception {
        GameHost host = new GameHost().launch();
        // Request 1, sent directly, makes the account to load; its answer splits on '#', with the
        // id in field 4 and the UID in field 5.
        String[] f = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        int id = Integer.parseInt(f[4]);
        String uid = f[5];
        String invalid = RuntimeEnvironment.getApplication().getString(R.string.invalid_uid);

        host.tap(19);
        // Each malformed code (one character short, a letter among the digits, a digit among the
        // letters) gets the invalid_uid text back.
        assertEquals(invalid, host.answer("12345678901ab"));
        assertEquals(invalid, host.answer("1234567890x2ab"));
        assertEquals(invalid, host.answer("123456789012a1"));
        // The player types the UID without its first two characters; the loaded profile still
        // holds the full UID.
        host.answer(uid.substring(2));
        host.settle();
        assertEquals(19, ServerProtocol.lastRequestType);
        assertEquals(6, GameRenderer.gameState);
        assertEquals(id, Battle.profile.profileId);
        assertEquals(uid, Battle.profile.playerName);
        assertEquals("Player" + id, Battle.profile.nickname);
        assertTrue(Battle.profile.hasProfile);
        SaveProfile saved = new SaveProfile();
        // Reading the file back shows the load was saved, not only held in memory.
        saved.load(Files.readAllBytes(new File(host.activity.getFilesDir(), "s2_profile.pro").toPath()));
        assertEquals(id, saved.profileId);
        assertEquals(uid, saved.playerName);

        host.tap(18).tap(1020);
        host.answer("000000000000zz");
        host.settle();
        assertEquals(19, ServerProtocol.lastRequestType);
        assertEquals(4, ServerProtocol.statusCode);
        assertNotNull("error dialog", host.node(522));
        host.tap(522).settle();
        assertEquals(2, ServerProtocol.lastRequestType);
        assertEquals(6, GameRenderer.gameState);
        assertEquals(0, ScreenDrawer.activeMenu);
        assertEquals(uid, Battle.profile.playerName);

        // Typed with Persian digits, the code reaches the server as typed: no account has it.
        ServerProtocol.statusCode = 1;
        host.tap(18).tap(1020);
        host.answer("\u06f0".repeat(12) + "zz");
        host.settle();
        assertEquals(4, ServerProtocol.statusCode);
        assertNotNull("error dialog", host.node(522));
    }
}
