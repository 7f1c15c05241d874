/*
 * Tries each battle control in turn against the live static state of Battle, ScreenDrawer,
 * BillingHelper and ServerProtocol. Before launch the test reaches into the server's account by
 * reflection: it raises story progress and adds troops 14 to 16 as new GameServer$Troop objects,
 * so level 2 opens with the spell buttons. The steps depend on their order. The panel is turned
 * off before the second spearman, frames refill the energy before each spend, and the pause menu
 * is left open for the quit. The helpers at the end wait for energy and wrap the reflection calls.
 */
package com.seldedor.game;

import static com.seldedor.game.ReturningPlayer.newAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.graphics.BillingHelper;
import app.texture.Battle;
import app.texture.SaveProfile;
import app.texture.SoundManager;
import app.texture.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

/**
 * J5 battle controls: a returning player with story progress 3 and the three spells (troops 14,
 * 15 and 16, set on the server stand-in's account) plays level 2. He sends a spearman geared
 * through the panel (1202 a level 2 spear for coins, 1001 trains), turns the panel off (100) and
 * sends one at once, casts thunder on the ground, buys a full energy bar (110), pauses with the button and
 * with back, and quits through the pause menu.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleHudTest {

    @Test
    public void controlsOfTheStoryBattle() throws Exception {
        GameHost host = new GameHost();
        int id = newAccount(true);
        Object account = account(id);
        field(account, "story").setInt(account, 3);
        // The list is the account's own, so the troops added below are on the account when launch
        // fetches it.
        List<Object> troops = (List<Object>) field(account, "troops").get(account);
        for (int troop = 14; troop <= 16; troop++) {
            // setAccessible lets the no-argument constructor be called whatever its declared
            // access.
            Constructor<?> make = Class.forName("GameServer$Troop").getDeclaredConstructor();
            make.setAccessible(true);
            Object t = make.newInstance();
            field(t, "id").setInt(t, troop);
            troops.add(t);
        }
        host.launch();
        SaveProfile profile = Battle.profile;
        host.tap(302).tap(1009).settle();
        assertEquals(5, GameRenderer.gameState);
        // The steps below use 16 as pause, 100 as the panel switch, 101 as the spearman, 106 as
        // thunder and 110 as the energy bar; 107 and 108 are only checked to be visible.
        for (int kind : new int[] {16, 100, 101, 106, 107, 108, 110}) assertNotNull("node " + kind, host.node(kind));

        // The gear panel is on: a level 2 spear costs coins, 1001 trains the spearman.
        assertTrue(Battle.useLeftPanel);
        energy(host, 3);
        int coins = profile.gems;
        host.tap(101);
        assertEquals(1, ScreenDrawer.activeMenu);
        host.tap(1202);
        float energy = Battle.playerEnergy;
        host.tap(1001);
        assertEquals(0, ScreenDrawer.activeMenu);
        assertEquals(1, BillingHelper.spearmenTrained);
        // A cost of 3 checked against a drop of more than 1.5 leaves up to 1.5 for the energy that
        // builds up over the 40 frames of the tap.
        assertTrue(Battle.playerEnergy < energy - 1.5f);
        assertTrue(BillingHelper.coinsSpent > 0);
        assertEquals(coins - BillingHelper.coinsSpent, profile.gems);

        // 100 turns the panel off: the next spearman goes at once, for 3 energy and no coins.
        host.tap(100);
        assertFalse(Battle.useLeftPanel);
        energy(host, 3);
        energy = Battle.playerEnergy;
        host.tap(101);
        assertEquals(0, ScreenDrawer.activeMenu);
        assertEquals(2, BillingHelper.spearmenTrained);
        assertTrue(Battle.playerEnergy < energy - 1.5f);
        // coinsSpent has not grown since the first training, so the balance still equals coins
        // minus that first spend.
        assertEquals(coins - BillingHelper.coinsSpent, profile.gems);
        // Kind 4 with isEnemy false counts the player's spearmen, so both trainings must have made
        // a unit on the field.
        assertEquals(2, Battle.units.stream().filter(u -> u.kind == 4 && !u.isEnemy).count());

        // Thunder: the button asks for a place, the ground tap casts it there.
        energy(host, Unit.getEnergyCost(13));
        host.tap(106);
        assertEquals(1, ScreenDrawer.pendingSpell);
        energy = Battle.playerEnergy;
        // Worked: half the width and 60 percent of the height is pixel 640, 432 on the 1280 by 720
        // surface, which hits the ground and no button.
        host.touch(GameHost.WIDTH / 2f, GameHost.HEIGHT * 0.6f);
        assertEquals(0, ScreenDrawer.pendingSpell);
        assertTrue("thunder (troop 14) reported", ServerProtocol.queuedCommands.contains("#3#0#14#1#0#0#0#0#"));
        // Thunder must take more than 5 energy, measured from the value read just before the
        // ground tap.
        assertTrue(Battle.playerEnergy < energy - 5f);

        // A full bar for 50 gems.
        int gems = profile.coins;
        host.tap(110);
        // 12 within 0.5 counts as the full bar.
        assertEquals(12f, Battle.playerEnergy, 0.5f);
        assertEquals(gems - 50, profile.coins);
        // The refill shows in the queued commands as a 5 field, either last or between separators.
        assertTrue(ServerProtocol.queuedCommands.endsWith("#5") || ServerProtocol.queuedCommands.contains("#5#"));

        // Pause: the button and back open the pause menu (screen 16) and stop the battle.
        host.tap(16);
        // Pausing sets gameState 7 as well as menu 16, and the battle runs again only at gameState
        // 5.
        assertEquals(16, ScreenDrawer.activeMenu);
        assertEquals(7, GameRenderer.gameState);
        energy = Battle.playerEnergy;
        boolean sound = SoundManager.soundEnabled;
        host.tap(1015);
        assertEquals(!sound, SoundManager.soundEnabled);
        // Energy that stays the same through the 40 frames of the sound tap shows the battle does
        // not advance while paused.
        assertEquals(energy, Battle.playerEnergy, 0.001f);
        host.tap(1000);
        assertEquals(5, GameRenderer.gameState);
        // Back in a running battle opens the same pause menu as button 16.
        host.back();
        assertEquals(16, ScreenDrawer.activeMenu);
        host.tap(1013);
        // 1013 closes the menu to -1, and the tap on 520 then leaves: request 9 brings back state
        // 6 with no spearman left on the field.
        assertEquals(-1, ScreenDrawer.activeMenu);
        host.tap(520).settle();
        assertEquals(9, ServerProtocol.lastRequestType);
        assertEquals(6, GameRenderer.gameState);
        assertFalse(Battle.units.stream().anyMatch(u -> u.kind == 4));
    }

    /** Runs frames until the battle's energy reaches the amount. */
    private static void energy(GameHost host, float amount) {
        // If the amount is never reached, for example above the 12 a full bar holds,
        // GameHost.until throws AssertionError after 20 seconds.
        host.until(() -> Battle.playerEnergy >= amount, 20000);
    }

    /**
     * Calls the static GameServer.account by reflection and returns the account object for that
     * id.
     */
    private static Object account(int id) throws Exception {
        return Class.forName("GameServer").getMethod("account", int.class).invoke(null, id);
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * is not found here.
     */
    private static Field field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
