/*
 * Checks Main's billing calls against stores running in the test process: Robolectric hands their
 * binder to the billing bind intent, and results are read back from UnityPlayer.messages.
 * PaidStore lets every step succeed, while the plain IInAppBillingService.Stub refuses purchases.
 * start must register the store before Main is set up, because binding happens during setup, and
 * it must idle the main looper so that onServiceConnected delivers the binder before any purchase
 * call.
 */
package com.TeaM.AvatarHD;

import static com.TeaM.AvatarHD.MainTest.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.InAppPurchase.AndroidInappBilling;
import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** The store set to paid, here in the tests alone: it sells, owns "gems" and "coins", and consumes. */
	static class PaidStore extends IInAppBillingService.Stub
	{
		/**
		 * Keeps the last token passed to consumePurchase so a test can check which purchase was
		 * consumed.
		 */
		String consumed;

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			// No RESPONSE_CODE is put, and checked reads the missing key as 0, meaning success.
			Bundle answer = new Bundle();
			// PendingIntent needs FLAG_IMMUTABLE or FLAG_MUTABLE on API 31 and up; the test only
			// reads back which intent was started.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle answer = new Bundle();
			// The order gems, coins sets the order of the messages expected from
			// handleAllPurchases.
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(purchase("gems"), purchase("coins"))));
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			consumed = purchaseToken;
			return 0;
		}
	}

	/**
	 * For example, "gems" gives {"productId":"gems","purchaseToken":"token-gems"}.
	 */
	static String purchase(String productId)
	{
		return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId + "\"}";
	}

	/**
	 * Both values are static and outlive a test within one JVM, so each test starts from an empty
	 * message list and initSV false.
	 */
	@Before
	public void reset()
	{
		UnityPlayer.messages.clear();
		Main.initSV = false;
	}

	ActivityController<Main> start(IBinder store)
	{
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Store"), store);
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		// Runs the queued onServiceConnected so the billing service is set before the test buys
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void paidPurchaseOwnedConsumeAndUnbind()
	{
		PaidStore store = new PaidStore();
		ActivityController<Main> controller = start(store);
		Main main = controller.get();
		Main.purchaseProduct("gems");
		IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
		// The result goes back under the request code the buy intent was started with, which
		// routes it to notifyPurchase.
		shadowOf(main).receiveResult(buy.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase("gems")));
		assertTrue(sent("JavaCompletePurchase", "gems"));
		UnityPlayer.messages.clear();
		Main.handleAllPurchases();
		// "gems" is reported again because PaidStore still lists it as owned after the buy.
		assertEquals("[Main Camera.JavaCompletePurchase: gems, Main Camera.JavaCompletePurchase: coins]", UnityPlayer.messages.toString());
		Main.consumePurchase("coins");
		assertEquals("token-coins", store.consumed);
		// Destroying Main is expected to unbind the billing singleton.
		controller.destroy();
		assertTrue(shadowOf(main.getApplication()).getUnboundServiceConnections().contains(AndroidInappBilling.instance()));
	}

	@Test
	public void unpaidStoreSellsNothing()
	{
		// The plain Stub answers getBuyIntent with code 1, so the purchase is logged and never
		// completed.
		start(new IInAppBillingService.Stub());
		Main.purchaseProduct("gems");
		assertTrue(sent("JavaLog", "ERROR purchase: response code 1"));
		assertFalse(UnityPlayer.messages.toString().contains("JavaCompletePurchase"));
	}

	@Test
	public void failedBindIsRetried()
	{
		// bindService then returns false, so initService throws during setup.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
		Robolectric.buildActivity(Main.class).setup();
		assertTrue(sent("JavaLog", "ERROR initServiceInApp: billing service can't be bound"));
		UnityPlayer.messages.clear();
		Main.handleAllPurchases();
		// The same bind error after the clear shows that handleAllPurchases binds again instead of
		// using a null service.
		assertTrue(sent("JavaLog", "ERROR initServiceInApp: billing service can't be bound"));
	}
}
