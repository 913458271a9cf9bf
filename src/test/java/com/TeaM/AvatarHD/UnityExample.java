/*
 * Runs Main as Unity would: each entry in the "calls" property, separated by ';', names a public
 * static Main method, with one optional string argument after the first space, for example
 * "purchaseProduct gems; GetImageFromGallery". Billing is bound to the plain Stub, so every
 * purchase comes back unpaid. After each call, any activity started for a result is answered with
 * the file named in the "image" property, or canceled when that property is unset.
 */
package com.TeaM.AvatarHD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

/** The start: Android's and the Unity scripts' part, as the README says. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void run() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "Store"), new IInAppBillingService.Stub());
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).create().start().resume();
		for (String call : System.getProperty("calls", "").split(";"))
		{
			// A limit of 2 keeps any spaces inside the argument.
			String[] words = call.trim().split(" ", 2);
			// Skips empty entries, such as those from an unset property or a trailing ';'.
			if (words[0].isEmpty())
			{
				continue;
			}
			System.out.println("Unity calls " + call.trim());
			// getMethod finds only public methods, and invoke(null) works only for static ones; a
			// failing call ends the run.
			Object answer = words.length > 1 ? Main.class.getMethod(words[0], String.class).invoke(null, words[1])
					: Main.class.getMethod(words[0]).invoke(null);
			if (answer != null)
			{
				System.out.println("returned " + answer);
			}
			shadowOf(Looper.getMainLooper()).idle();
			IntentForResult chooser = shadowOf(main.get()).getNextStartedActivityForResult();
			if (chooser != null)
			{
				String image = System.getProperty("image");
				shadowOf(main.get()).receiveResult(chooser.intent, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
						image == null ? null : new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile())));
			}
		}
		main.pause().stop().destroy();
	}
}
