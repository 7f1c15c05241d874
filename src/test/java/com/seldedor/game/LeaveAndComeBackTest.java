/*
 * Pauses and resumes the activity through its Robolectric controller and compares ids taken before
 * and after. The music player, the renderer, the shader program and a panel texture must all be
 * replaced, and taps must still reach the game.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.ViewGroup;

import app.graphics.Texture;
import app.texture.Battle;
import app.texture.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: leaving stops the music; coming back builds a new surface whose creation relinks the shaders and reloads the textures. */
@RunWith(RobolectricTestRunner.class)
public class LeaveAndComeBackTest {

    @Test
    public void leaveAndComeBack() throws Exception {
        GameHost host = new GameHost().launch();
        MediaPlayer music = SoundManager.musicPlayer;
        assertTrue(music.isPlaying());
        GameRenderer renderer = host.activity.renderer;
        // Ids are copied now because the same objects are checked after resume; a changed id shows
        // the program was relinked and the texture reloaded.
        int program = Battle.spriteShader.programId;
        Texture panel = ScreenDrawer.dialogMaterial.getChannel(0);
        int textureId = panel.textureIds[0];

        host.controller.pause();
        assertNull(SoundManager.musicPlayer);
        assertFalse(music.isPlaying());
        host.controller.resume();
        // The renderer is new, yet the view checked next must still be the first child of the
        // content view, so the new surface is the one on screen.
        assertNotSame(renderer, host.activity.renderer);
        assertSame(host.activity.glView, ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0));
        host.surface();

        assertTrue(Battle.spriteShader.linked);
        assertNotEquals(program, Battle.spriteShader.programId);
        assertNotEquals(textureId, panel.textureIds[0]);
        host.frames(5);
        assertEquals(6, GameRenderer.gameState);
        host.tap(301);
        assertEquals("taps reach the new surface", 14, ScreenDrawer.activeMenu);
    }
}
