/*
 * Buys store items through the UnpaidStore billing service and checks the credit from request 22.
 * Before setPaid, the store gives no buy intent. After setPaid, a tap starts an intent sender, and
 * the test answers it through onActivityResult with the store's buyResult(). The game then checks
 * the purchase with request 22 and consumes its token.
 */
package com.seldedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.graphics.BillingHelper;
import app.texture.Battle;
import billing.UnpaidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** J14: in-app purchases through the store's billing service, verified by request 22 and consumed. */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {

    @Test
    public void unpaidThenPaidPurchases() throws Exception {
        GameHost host = new GameHost().withStore();
        new ReturningPlayer();
        host.launch().tap(17);
        assertTrue(BillingHelper.billingReady);
        assertNotNull("offer card", host.node(31));
        ShadowActivity device = shadowOf(host.activity);

        host.tap(35);
        // The last request is still the launch's sync (type 2), so no request 22 went out.
        assertNull("unpaid: the store gives no buy intent", device.getLastIntentSenderRequest());
        assertFalse(Battle.profile.fastForward);
        assertEquals(2, ServerProtocol.lastRequestType);

        host.store.setPaid("s2_offer1", UnpaidStore.purchaseJson("s2_offer1", "token-1", "h_iap_security"), "signature-1");
        host.tap(31);
        // Each card has its own request code here: 1271 for card 31, 1276 for 35 and 1277 for 36.
        // The results below come back with those codes.
        assertEquals(1271, device.getLastIntentSenderRequest().requestCode);
        assertTrue("pending", Battle.profile.fastForward);
        host.activity.onActivityResult(1271, Activity.RESULT_OK, host.store.buyResult());
        host.settle();
        assertEquals(22, ServerProtocol.lastRequestType);
        // The names are crossed: profile.coins holds gems and profile.gems holds coins. For
        // s2_offer1, GameServer adds 5 × 120 = 600 gems to the account's 300, and 600 × 20 = 12000
        // coins to its 500.
        assertEquals("gems", 300 + 600, Battle.profile.coins);
        assertEquals("coins", 500 + 12000, Battle.profile.gems);
        assertEquals(List.of("token-1"), host.store.consumedTokens);
        assertFalse(Battle.profile.fastForward);
        assertNotNull("purchase_done dialog", host.node(501));
        assertNull("the offer waits a day", host.node(31));

        // A purchase without the game's payload, a cancelled buy and a token already credited
        // (%consume: consumed again, no gems) end without gems.
        host.tap(501);
        host.store.setPaid("s2_gem01", UnpaidStore.purchaseJson("s2_gem01", "token-2", "other"), "signature-2");
        host.tap(35);
        host.activity.onActivityResult(1276, Activity.RESULT_OK, host.store.buyResult());
        host.frames(20);
        assertFalse(Battle.profile.fastForward);
        host.store.setPaid("s2_gem02", UnpaidStore.purchaseJson("s2_gem02", "token-3", "h_iap_security"), "signature-3");
        host.tap(36);
        assertEquals(1277, device.getLastIntentSenderRequest().requestCode);
        host.activity.onActivityResult(1277, Activity.RESULT_CANCELED, new Intent());
        host.frames(20);
        assertFalse(Battle.profile.fastForward);
        host.store.setPaid("s2_gem01", UnpaidStore.purchaseJson("s2_gem01", "token-1", "h_iap_security"), "signature-1");
        host.tap(35);
        host.activity.onActivityResult(1276, Activity.RESULT_OK, host.store.buyResult());
        host.settle();
        // Only token-1 appears, twice: the wrong payload and the cancelled buy consumed nothing,
        // and the repeated token was consumed again after %consume.
        assertEquals(List.of("token-1", "token-1"), host.store.consumedTokens);
        assertFalse(Battle.profile.fastForward);
        // 900 is the 300 + 600 from the first purchase, so nothing after it added gems.
        assertEquals(900, Battle.profile.coins);
    }
}
