// Stand-in for the store's billing service interface (AIDL style), for running and testing here.
// It holds only the members that BillingHelper, BillingServiceConnection and ScreenDrawer call.
package billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Declares the billing calls without the API version and purchase type arguments of the store's
 * published AIDL interface. Its Stub has no asInterface or onTransact, so calls never cross a
 * process boundary.
 */
public interface InAppBillingService extends IInterface {

    /** Whether billing is supported for the package; 0 means yes. */
    int fetchCode(String packageName) throws RemoteException;

    /** Buy intent for a product: RESPONSE_CODE and, when 0, the BUY_INTENT PendingIntent. */
    Bundle fetchBundleFor(String packageName, String productId) throws RemoteException;

    /** Consumes the purchase with that token; returns a response code. */
    int fetchCodeFor(String packageName, String purchaseToken) throws RemoteException;

    /** Owned purchases: RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(String packageName) throws RemoteException;

    /** Base of a service implementation; attaches itself so queryLocalInterface finds it in-process. */
    abstract class Stub extends Binder implements InAppBillingService {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client side over a binder. Only in-process binders are served: each call goes to the
         * binder's local interface; any other binder answers with a RemoteException.
         */
        public static class Proxy implements InAppBillingService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private InAppBillingService local() throws RemoteException {
                IInterface local = remote == null ? null : remote.queryLocalInterface(DESCRIPTOR);
                if (local instanceof InAppBillingService && local != this) {
                    return (InAppBillingService) local;
                }
                // A generated AIDL proxy would send the call to the remote binder here instead of
                // failing.
                throw new RemoteException("billing service is not in this process");
            }

            @Override
            public int fetchCode(String packageName) throws RemoteException {
                return local().fetchCode(packageName);
            }

            @Override
            public Bundle fetchBundleFor(String packageName, String productId) throws RemoteException {
                return local().fetchBundleFor(packageName, productId);
            }

            @Override
            public int fetchCodeFor(String packageName, String purchaseToken) throws RemoteException {
                return local().fetchCodeFor(packageName, purchaseToken);
            }

            @Override
            public Bundle getPurchases(String packageName) throws RemoteException {
                return local().getPurchases(packageName);
            }
        }
    }
}
