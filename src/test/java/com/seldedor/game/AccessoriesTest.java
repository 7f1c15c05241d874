/*
 * Drives the gear screen with GameHost taps, then checks what ServerProtocol sent and what the
 * shared Battle.profile holds after each purchase. Six gem purchases are replayed on the server's
 * account first, so the balance covers the hero's upgrades. The hero is upgraded twice, a queen
 * weapon is then refused for lack of gems, and a queen accessory is bought. Every step reads the
 * same static state, so the taps must stay in this order.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.texture.Battle;
import app.texture.SaveProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: hero and queen accessories bought on screen 5 with request 6; the hero's marker goes at 5/5/5. */
@RunWith(RobolectricTestRunner.class)
public class AccessoriesTest {

    @Test
    public void buyHeroAndQueenAccessories() throws Exception {
        GameHost host = new GameHost();
        ReturningPlayer player = new ReturningPlayer();
        // The token changes with the loop index on each pass, from earlier0 to earlier5.
        for (int i = 0; i < 6; i++) {
            player.play(22, "&signature=s&data=d&sku=s2_gem05&token=earlier" + i + "&store=myket");
        }
        host.launch().tap(4).tap(501).tap(200);
        assertEquals(5, ScreenDrawer.activeMenu);
        host.tap(1204).tap(1214).tap(1223).tap(1003).settle();
        SaveProfile p = Battle.profile;
        assertEquals(6, ServerProtocol.lastRequestType);
        assertEquals("2#1#3", ServerProtocol.attackTypes);
        assertEquals("4#4#3", ServerProtocol.attackLevels);
        assertEquals("4/4/3", p.heroMain + "/" + p.heroOffhand + "/" + p.heroAccessory);
        // Worked: 42300 minus 4000, 4000 and 3000 leaves 31300 in profile.coins, which the
        // messages call gems.
        assertEquals("gems paid as the cards show", 42300 - 4000 - 4000 - 3000, p.coins);
        assertNotNull("marker stays below 5/5/5", host.node(200));

        host.tap(200).tap(1205).tap(1215).tap(1225).tap(1003).settle();
        assertEquals("5#5#5", ServerProtocol.attackLevels);
        assertEquals("5/5/5", p.heroMain + "/" + p.heroOffhand + "/" + p.heroAccessory);
        // From 31300 the second round leaves 3300, so the three level 5 items cost 28000 together.
        assertEquals(3300, p.coins);
        assertNull("marker removed at 5/5/5", host.node(200));

        host.tap(199).tap(1204).tap(1003);
        // With 3300 against a price of 4000, node 527 shows, and neither the queen weapon level
        // nor the balance moves.
        assertNotNull("queen weapon 4 costs 4000: not enough gems", host.node(527));
        assertEquals(1, p.companionMain);
        assertEquals(3300, p.coins);

        host.tap(501).tap(199).tap(1222).tap(1003).settle();
        assertEquals("17#18", ServerProtocol.attackTypes);
        assertEquals("0#2", ServerProtocol.attackLevels);
        assertEquals(2, p.companionAccessory);
        // The two fields sent name both queen items, and the accessory goes at level 2; 3300 minus
        // 1800 means 1500 was paid.
        assertEquals(1800, p.coins);
    }
}
