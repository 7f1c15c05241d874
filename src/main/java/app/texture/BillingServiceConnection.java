/*
 * Receives the in-app billing service binding and publishes it through the static
 * BillingHelper.billingService field, which this class sets on both connect and disconnect. On
 * connect it turns the binder into an InAppBillingService and stores it. It then calls fetchCode
 * with this app's package name, and only a reply of 0 sets BillingHelper.billingReady. On
 * disconnect the shared field goes back to null, but billingReady is not changed here.
 */
package app.texture;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.graphics.BillingHelper;
import app.graphics.Engine;
import billing.InAppBillingService;

/**
 * Запоминает коннект с сервисом платежей
 */
public final class BillingServiceConnection implements ServiceConnection 
{	
   /*
    * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
    */
   @Override
   public final void onServiceDisconnected(ComponentName name) 
   {
   		BillingHelper.billingService = null;
   }
   
	/*
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) 
	{
	      // обрабатываем соединение с сервисом после бинда
		InAppBillingService billingService;
		
		if (service == null)
			billingService = null;
		else
		{
			IInterface local = service.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
			
			// An implementation living in the same process is used directly; otherwise every call
			// goes across the binder through the Stub.Proxy.
			billingService = local != null && local instanceof InAppBillingService ? (InAppBillingService) local : new InAppBillingService.Stub.Proxy(service);
		}
		
		// The field is set before the fetchCode call below, because that call is made through it.
		BillingHelper.billingService = billingService;
		
		String packageName = Engine.activity.getPackageName();
		
		try
		{
			int response = BillingHelper.billingService.fetchCode (packageName);
			
			if (response != 0)
				return;
		}
		catch (RemoteException e)
		{
			return;
		}
		
		// Reached only when fetchCode returned 0 without a RemoteException; any other code or an
		// exception returns early and leaves the flag as it was.
		BillingHelper.billingReady = true;
	}
}
