package com.seldedor.game;

import static org.junit.Assert.assertEquals;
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
 * J18 server notices. On the server stand-in the player got a level (one-shot flag 512), left a
 * league battle, played in today's tournament and has a message waiting; he comes back a day later
 * at 13:00, when the server sends the daily reward (1024), the lost battle (256) and the
 * tournament's result (4) with them. The menu shows one screen per notice, in the game's order.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerNoticesTest {

    @Test
    public void showNoticesOneAfterAnother() throws Exception {
        GameHost host = new GameHost();
        clock(1);
        int other = newAccount(false);
        int id = newAccount(true);
        set(id, "story", 4);
        set(id, "flags", 17);
        set(id, "trnPoints", 5);
        set(id, "level", 2);
        set(id, "notes", 512);
        set(id, "opponent", other);
        set(id, "inLeagueBattle", true);
        set(id, "message", "2#Read the news.#https://www.game.example/news#");
        clock(24 + 13);
        host.launch();
        SaveProfile profile = Battle.profile;

        host.until(() -> ScreenDrawer.activeMenu == 4, 5000);
        assertEquals(2, profile.level);
        host.tap(1000).until(() -> ScreenDrawer.activeMenu == 19, 5000);
        assertEquals(2, profile.retries);
        host.tap(1000).until(() -> ScreenDrawer.activeMenu == 11, 5000);
        host.tap(1000).until(() -> ScreenDrawer.activeMenu == 10, 5000);
        assertEquals(1, ServerProtocol.extraA);
        assertEquals(100, ServerProtocol.extraB);
        assertEquals(300 + 100, profile.coins);
        assertEquals(500 + 300 + 2000, profile.gems);
        host.tap(1000).until(() -> ScreenDrawer.activeMenu == 22, 5000);
        assertEquals("Read the news.", ServerProtocol.pendingData.floats);
        host.tap(1023);
        Intent link = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.game.example/news", link.getDataString());
        host.frames(50);
        assertEquals(0, ScreenDrawer.activeMenu);
    }

    /** Sets the server stand-in's clock to that hour, counted from the start of today. */
    private static void clock(long hour) throws Exception {
        long now = System.currentTimeMillis(), day = 86400000L;
        Class.forName("GameServer").getField("clockOffset").setLong(null, hour * 3600000L - now % day);
    }

    private static Object account(int id) throws Exception {
        return Class.forName("GameServer").getMethod("account", int.class).invoke(null, id);
    }

    /** Sets a field of the server stand-in's account. */
    private static void set(int id, String name, Object value) throws Exception {
        Field field = account(id).getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(account(id), value);
    }

    /** An account made by request 1; this device's is saved as the device saves it. */
    private static int newAccount(boolean mine) throws Exception {
        String[] fields = ServerProtocol.postRequest("s2_code=S2_CODE_PLACEHOLDER&req_type=1&version=10").split("#");
        SaveProfile saved = new SaveProfile();
        saved.profileId = Integer.parseInt(fields[4]);
        saved.playerName = fields[5];
        if (mine) Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "s2_profile.pro").toPath(), saved.toBytes());
        return saved.profileId;
    }
}
