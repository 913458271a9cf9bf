/*
 * Wraps the billing service as one shared instance: initService binds it, the ServiceConnection
 * callbacks set and clear the service interface, and stopService unbinds it. A purchase runs in
 * two steps: purchase launches the store's buy screen with request code REQUEST_PURCHASE, and the
 * activity's result must then be passed to notifyPurchase, which reads the bought product id.
 * handleAllPurchases and consumePurchase both work from the owned list that owned() fetches. Every
 * method but initService catches its failures and reports them through Main.Log rather than
 * throwing.
 */
package com.InAppPurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.TeaM.AvatarHD.Main;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;

/** In-app billing on the Play Store's billing service, version 3. Answers reach Unity through Main. */
public class AndroidInappBilling implements ServiceConnection
{
	private static final int REQUEST_PURCHASE = 1001; // any code but Main's SELECT_PICTURE (100)
	private static AndroidInappBilling instance;
	private Activity activity;
	private IInAppBillingService service;

	/**
	 * The first call creates the instance; later calls return the same one, so activity and
	 * service carry over between calls.
	 */
	public static AndroidInappBilling instance()
	{
		if (instance == null)
		{
			instance = new AndroidInappBilling();
		}
		return instance;
	}

	/**
	 * Binding is asynchronous: true only means the bind has started, and service stays null until
	 * onServiceConnected runs, so calls made before then fail in connected().
	 */
	public void initService(Activity activity) throws Exception
	{
		this.activity = activity;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Service intents must name a package for bindService on current Android, so the bind goes
		// only to the Play Store.
		intent.setPackage("com.android.vending");
		if (!activity.bindService(intent, this, Context.BIND_AUTO_CREATE))
		{
			throw new Exception("billing service can't be bound");
		}
	}

	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		service = IInAppBillingService.Stub.asInterface(binder);
	}

	public void onServiceDisconnected(ComponentName name)
	{
		service = null;
	}

	/**
	 * Asks for a buy intent (API 3, type "inapp", empty payload); a nonzero RESPONSE_CODE throws,
	 * so code 1 is logged as "ERROR purchase: response code 1" and nothing is launched.
	 */
	public void purchase(String productId)
	{
		try
		{
			Bundle buy = checked(connected().getBuyIntent(3, activity.getPackageName(), productId, "inapp", ""));
			PendingIntent pending = buy.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(pending.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		}
		catch (Exception exx)
		{
			Main.Log("ERROR purchase: " + exx.getMessage());
		}
	}

	/**
	 * resultCode is not read; success rests on RESPONSE_CODE in the extras. Null data, as on a
	 * cancel, throws and is logged.
	 */
	public void notifyPurchase(int resultCode, Intent data)
	{
		try
		{
			checked(data.getExtras());
			Main.purchaseComplete(new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"));
		}
		catch (Exception exx)
		{
			Main.Log("ERROR notifyPurchase: " + exx.getMessage());
		}
	}

	/**
	 * Reports each owned product in list order; a bad entry stops the loop after the earlier ones
	 * were reported.
	 */
	public void handleAllPurchases()
	{
		try
		{
			for (String json : owned())
			{
				Main.purchaseComplete(new JSONObject(json).getString("productId"));
			}
		}
		catch (Exception exx)
		{
			Main.Log("ERROR handleAllPurchases: " + exx.getMessage());
		}
	}

	/**
	 * Only the first owned purchase with this id is consumed, by its purchaseToken; when none
	 * matches, "<id> is not owned" is logged.
	 */
	public void consumePurchase(String productId)
	{
		try
		{
			for (String json : owned())
			{
				JSONObject purchase = new JSONObject(json);
				if (purchase.getString("productId").equals(productId))
				{
					check(service.consumePurchase(3, activity.getPackageName(), purchase.getString("purchaseToken")));
					return;
				}
			}
			throw new Exception(productId + " is not owned");
		}
		catch (Exception exx)
		{
			Main.Log("ERROR consumePurchase: " + exx.getMessage());
		}
	}

	/**
	 * The service is cleared even if unbinding throws, because onServiceDisconnected is not called
	 * for a deliberate unbind.
	 */
	public void stopService(Context context)
	{
		try
		{
			context.unbindService(this);
		}
		catch (Exception exx)
		{
			Main.Log("ERROR stopService: " + exx.getMessage());
		}
		service = null;
	}

	private ArrayList<String> owned() throws Exception
	{
		// A null continuation token asks for the first page of purchases only; a missing list
		// gives null, which makes the callers' loops throw.
		return checked(connected().getPurchases(3, activity.getPackageName(), "inapp", null)).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	private IInAppBillingService connected() throws Exception
	{
		if (service == null)
		{
			throw new Exception("billing service is not connected");
		}
		return service;
	}

	private static Bundle checked(Bundle answer) throws Exception
	{
		// Bundle.getInt returns 0 for a missing key, so an answer without RESPONSE_CODE counts as
		// success.
		check(answer.getInt("RESPONSE_CODE"));
		return answer;
	}

	private static void check(int code) throws Exception
	{
		if (code != 0)
		{
			throw new Exception("response code " + code);
		}
	}
}
