/*
 * Makes and saves an account, then raises its story progress to 5 on the server by reflection
 * before launch. It checks that the prompt appears, that its button opens a view intent, and that
 * the rated flag reaches both memory and the profile file.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
 * J19 rating prompt: the story page of a returning player with story progress 5 (set on the server
 * stand-in's account, whose feature flags have bit 1) asks for a rating once (screen 20); 1022 opens
 * the store's comment page and keeps "rated" in the profile file.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @Test
    public void rateFromTheStoryPage() throws Exception {
        GameHost host = new GameHost();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro");
        String[] fields = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        SaveProfile saved = new SaveProfile();
        saved.profileId = Integer.parseInt(fields[4]);
        saved.playerName = fields[5];
        Files.write(file.toPath(), saved.toBytes());
        // GameServer.account is a static method, hence the null receiver; setAccessible lets the
        // test write story even if it is not public.
        Object account = Class.forName("GameServer").getMethod("account", int.class).invoke(null, saved.profileId);
        Field story = account.getClass().getDeclaredField("story");
        story.setAccessible(true);
        story.setInt(account, 5);

        host.launch();
        // The prompt is already open right after launch, with no taps.
        assertEquals(512, ScreenDrawer.currentMode);
        assertEquals(20, ScreenDrawer.activeMenu);
        assertNotNull(host.node(1022));
        assertFalse(Battle.profile.rated);

        host.tap(1022);
        // Robolectric records started activities instead of starting them, so the intent can be
        // read back here.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("myket://comment?id=com.example.game", intent.getDataString());
        assertEquals(0, ScreenDrawer.activeMenu);
        assertTrue(Battle.profile.rated);
        SaveProfile loaded = new SaveProfile();
        // A fresh SaveProfile read from the file shows the flag was written, not only set in
        // memory.
        loaded.load(Files.readAllBytes(file.toPath()));
        assertTrue(loaded.rated);
    }
}
