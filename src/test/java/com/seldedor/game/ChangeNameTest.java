/*
 * Checks the rename prompt opened from settings: its refusals, one successful rename, and that
 * only one more rename is offered. account() writes a profile file from a fresh request 1 before
 * launch, so the game starts as a returning player. panelTexts reads the hero panel's drawing
 * history through Robolectric's legacy canvas shadow and clears it on each call, so it returns
 * only the texts drawn since the previous call.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import app.texture.Battle;
import app.texture.SaveProfile;

import com.seldedor.sheed2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.nio.file.Files;

/** J15: settings 1017 opens the name prompt; its rules; request 18 renames and the hero panel shows the name; one rename only. */
@RunWith(RobolectricTestRunner.class)
public class ChangeNameTest {

    private static void account() throws Exception {
        // Request 1 makes an account, and its reply is split on #: field 4 is the id and field 5
        // the player name.
        String[] f = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        SaveProfile p = new SaveProfile();
        p.profileId = Integer.parseInt(f[4]);
        p.playerName = f[5];
        // The profile goes to s2_profile.pro in the app's files folder, the same file
        // FirstStartTest sees written once an account exists.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro").toPath(), p.toBytes());
    }

    /** The texts drawn on the hero panel since the last call. */
    private static String panelTexts() {
        ShadowLegacyCanvas canvas = Shadow.extract(ScreenDrawer.heroInfoCanvas.canvas);
        StringBuilder texts = new StringBuilder();
        // A | follows every drawn text, so the result is searched with contains.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.append(canvas.getDrawnTextEvent(i).text).append('|');
        // Clearing the history lets the next call see only later drawings.
        canvas.resetCanvasHistory();
        return texts.toString();
    }

    @Test
    public void renameFromSettings() throws Exception {
        GameHost host = new GameHost();
        account();
        host.launch().tap(18).tap(1017);
        String badLength = RuntimeEnvironment.getApplication().getString(R.string.name_validation_1);
        String looksLikeCode = RuntimeEnvironment.getApplication().getString(R.string.name_validation_2);
        // Two letters, a name with an ampersand and one with a percent sign all get the
        // name_validation_1 message.
        assertEquals(badLength, host.answer("Ab"));
        assertEquals(badLength, host.answer("Ali&Co"));
        assertEquals(badLength, host.answer("50%off"));
        // Twelve digits and two letters, the shape of a generated player name, get
        // name_validation_2 instead.
        assertEquals(looksLikeCode, host.answer("123456789012ab"));
        host.answer("kirkuk");
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue("a bad word keeps the prompt open", prompt.isShowing());
        assertEquals("and clears the field", "", ((EditText) prompt.findViewById(R.id.userInput)).getText().toString());
        // Bit 16 of flags stays clear until a rename succeeds.
        assertEquals(0, Battle.profile.flags & 16);
        // Called here only to clear the history before the rename.
        panelTexts();

        host.answer("Hossein Ali");
        host.settle();
        assertEquals(18, ServerProtocol.lastRequestType);
        assertEquals("Hossein Ali", Battle.profile.nickname);
        // After one rename, flags & 48 is 16, with bit 16 set and bit 32 clear; the second rename
        // sets both, giving 48.
        assertEquals(16, Battle.profile.flags & 48);
        assertTrue(panelTexts().contains("Hossein Ali"));

        host.tap(18).tap(1017);
        host.answer("Babak");
        host.settle().tap(18);
        assertEquals("Babak", Battle.profile.nickname);
        assertEquals(48, Battle.profile.flags & 48);
        assertNotNull(host.node(1018));
        assertNull("no second rename", host.node(1017));
    }
}
