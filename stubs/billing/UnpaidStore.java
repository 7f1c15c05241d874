// Stand-in for the store's billing service (ir.mservices.market), for running and testing here.
// It answers unpaid; only a test's own call to setPaid makes it hold a purchase.
package billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the billing calls from memory and holds at most one purchase, set only through setPaid.
 * It ignores the requested product id and checks no signature.
 */
public class UnpaidStore extends InAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private final Context context;
    private String paidProductId;
    private String paidPurchaseJson;
    private String paidSignature;

    /** Tokens passed to consume (fetchCodeFor), in call order. */
    public final List<String> consumedTokens = new ArrayList<>();

    /** A store that cannot build a buy intent: every buy ends cancelled. */
    public UnpaidStore() {
        this(null);
    }

    /** The context is used only to build the BUY_INTENT of a paid buy. */
    public UnpaidStore(Context context) {
        this.context = context;
    }

    /**
     * For tests only: from now on the store holds this purchase, returns it from getPurchases and
     * answers a buy with a BUY_INTENT whose result carries it (see buyResult).
     */
    public synchronized void setPaid(String productId, String purchaseJson, String signature) {
        paidProductId = productId;
        paidPurchaseJson = purchaseJson;
        paidSignature = signature;
    }

    /** Purchase JSON in the store's format, with the fields that BillingHelper reads. */
    public static String purchaseJson(String productId, String purchaseToken, String developerPayload) {
        try {
            return new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
                    .put("developerPayload", developerPayload).put("purchaseState", 0).toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized boolean isPaid() {
        return paidPurchaseJson != null;
    }

    /** Result data of the buy activity: the held purchase with code 0, or cancelled. */
    public synchronized Intent buyResult() {
        Intent data = new Intent();
        if (!isPaid()) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return data;
        }
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", paidPurchaseJson);
        data.putExtra("INAPP_DATA_SIGNATURE", paidSignature);
        return data;
    }

    @Override
    public int fetchCode(String packageName) {
        // Ignores the package name and always reports billing as supported, where a real store can
        // answer that billing is unavailable.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle fetchBundleFor(String packageName, String productId) {
        Bundle bundle = new Bundle();
        if (!isPaid() || context == null) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        Intent buy = buyResult().setAction("ir.mservices.market.BUY").setPackage("ir.mservices.market");
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized int fetchCodeFor(String packageName, String purchaseToken) {
        consumedTokens.add(purchaseToken);
        if (isPaid() && purchaseToken != null && purchaseToken.equals(heldToken())) {
            setPaid(null, null, null);
        }
        // Answers 0 even for a token it does not hold, where a real store reports the item as not
        // owned.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getPurchases(String packageName) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (isPaid()) {
            data.add(paidPurchaseJson);
            signatures.add(paidSignature);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private String heldToken() {
        try {
            return new JSONObject(paidPurchaseJson).optString("purchaseToken", null);
        } catch (Exception e) {
            return null;
        }
    }
}
