/*
 * Opens the settings screen of a returning player and exercises each control. The drawn UID text
 * is read from Robolectric's canvas shadow. Toggles are checked through the icon resource on each
 * node and the bytes of the profile file. Links, share, mail and account change are checked
 * through the intents or dialog they start.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import app.texture.SaveProfile;
import app.texture.SoundManager;

import com.seldedor.sheed2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** J17: the settings screen: UID, music and sound toggles (icon follows the toggle, saved), policy, share, credits, mail, change account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static File profileFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro");
    }

    private static int icon(GameHost host, int kind) {
        // Channel 0 of the node's mesh holds its texture, whose resourceId tells which icon is
        // shown.
        return host.node(kind).mesh.getChannel(0).resourceId;
    }

    @Test
    public void settingsScreen() throws Exception {
        GameHost host = new GameHost();
        String[] f = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        SaveProfile p = new SaveProfile();
        p.profileId = Integer.parseInt(f[4]);
        p.playerName = f[5];
        Files.write(profileFile().toPath(), p.toBytes());
        host.launch();
        ShadowLegacyCanvas screen = Shadow.extract(ScreenDrawer.canvas.canvas);
        // Cleared after launch, so the text history holds only what the settings screen draws.
        screen.resetCanvasHistory();

        host.tap(18);
        assertEquals(17, ScreenDrawer.activeMenu);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < screen.getTextHistoryCount(); i++) texts.append(screen.getDrawnTextEvent(i).text).append('|');
        // Texts are joined with '|', so the check matches the UID without its first two characters
        // as one whole drawn text, not as part of a longer one.
        assertTrue(texts.toString(), texts.toString().contains("|" + f[5].substring(2) + "|"));

        assertEquals(R.raw.tex_music_on, icon(host, 1014));
        assertEquals(R.raw.tex_sound_on, icon(host, 1015));
        host.tap(1014);
        assertFalse(SoundManager.musicEnabled);
        assertTrue(SoundManager.soundEnabled);
        assertEquals(R.raw.tex_music_off, icon(host, 1014));
        host.tap(1015);
        assertFalse(SoundManager.soundEnabled);
        assertEquals(R.raw.tex_sound_off, icon(host, 1015));
        assertEquals("screen stays open", 17, ScreenDrawer.activeMenu);
        // ByteBuffer reads big-endian unless told otherwise; the two flags sit at byte offsets 28
        // (sound) and 32 (music), and 0 is off.
        ByteBuffer saved = ByteBuffer.wrap(Files.readAllBytes(profileFile().toPath()));
        assertEquals("sound saved off", 0, saved.getInt(28));
        assertEquals("music saved off", 0, saved.getInt(32));
        // Sound first, then music, undoing the two taps above.
        host.tap(1015).tap(1014);
        assertTrue(SoundManager.musicEnabled && SoundManager.soundEnabled);

        host.tap(1016);
        // The policy button closes the settings screen as it opens the link.
        assertEquals(0, ScreenDrawer.activeMenu);
        Intent policy = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.game.example/s2_agreement.html", policy.getDataString());

        host.tap(18).tap(1018);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and read back from its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://myket.ir/app/com.seldedor.sheed2"));

        host.tap(18).tap(1019);
        assertEquals("credits", 18, ScreenDrawer.activeMenu);
        host.tap(1000);
        assertEquals(0, ScreenDrawer.activeMenu);

        host.tap(18).tap(1021);
        // Robolectric resolves no activity for the mail intent until one is registered, and until
        // then the game starts nothing.
        assertNull("no mail app: nothing started", shadowOf(host.activity).getNextStartedActivity());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        // Registers a handler for mailto SENDTO intents, after which the same tap starts the mail
        // intent.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        host.tap(18).tap(1021);
        Intent mailIntent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mailIntent.getAction());
        assertEquals("support@game.example", mailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail text carries the player's nickname, Player followed by the id.
        assertTrue(mailIntent.getStringExtra(Intent.EXTRA_TEXT).contains("Player" + f[4]));

        host.tap(18).tap(1020);
        // Change account opens a native AlertDialog, not a game screen; ShadowAlertDialog returns
        // the last one shown.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_uid),
                ((TextView) prompt.findViewById(R.id.textView)).getText().toString());
    }
}
