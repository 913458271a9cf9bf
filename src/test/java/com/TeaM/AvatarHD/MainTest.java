/*
 * Checks Main's static calls from Unity against a Main set up fresh before each test: immersive
 * mode, key handling, gallery refresh and image picking, bitmap decoding, and the mock-location
 * checks. Each check reads what Main sent to "Main Camera" through UnityPlayer.messages, mostly by
 * exact match in sent(). Media is a content provider installed under the authority "media" or
 * "docs", so that a picked image can be resolved from a content Uri.
 */
package com.TeaM.AvatarHD;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	/**
	 * The exact flag set the content view must carry after setup and after the volume-key restore.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	Main main;

	public static class Media extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// For "media" the row is returned under whatever single column Main asks for;
			// MatrixCursor throws if the projection does not have exactly one column. Every other
			// authority gets a "name" column.
			MatrixCursor cursor = new MatrixCursor(uri.getAuthority().equals("media") ? projection : new String[] {"name"});
			cursor.addRow(new Object[] {"/sdcard/DCIM/c.jpg"});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Matches one whole message, for example "Main Camera.JavaLog: Immersive Mode Activity
	 * onResume Called!".
	 */
	static boolean sent(String method, String message)
	{
		return UnityPlayer.messages.contains("Main Camera." + method + ": " + message);
	}

	@Before
	public void start()
	{
		UnityPlayer.messages.clear();
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void startSetsStaticsAndImmersiveMode()
	{
		assertSame(main, Main.mActivity);
		assertSame(main, Main.mContext);
		assertEquals(IMMERSIVE, main.findViewById(android.R.id.content).getSystemUiVisibility());
		assertTrue(sent("JavaLog", "Immersive Mode Activity onResume Called!"));
	}

	@Test
	public void volumeKeyRestoresImmersiveModeAndBackFinishes()
	{
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Runs the tasks posted within the next 500 ms; immersive mode must be back by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(IMMERSIVE, main.getWindow().getDecorView().getSystemUiVisibility());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void galleryRefreshPickAndCancel()
	{
		Main.GalleryRefresh("/sdcard/Pictures/a.png");
		Intent scan = shadowOf(main.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/Pictures/a.png")), scan.getData());

		Main.GetImageFromGallery();
		IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		// 100 is Main's SELECT_PICTURE, the code AndroidInappBilling must not reuse.
		assertEquals(100, chooser.requestCode);
		assertEquals("Select Picture", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/b.png")));
		assertTrue(sent("JavaCompleteGetImage", "/sdcard/b.png"));
		Robolectric.setupContentProvider(Media.class, "media");
		// A "media" Uri resolves to the path the provider returns, not to the Uri's own path.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(sent("JavaCompleteGetImage", "/sdcard/DCIM/c.jpg"));
		Robolectric.setupContentProvider(Media.class, "docs");
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/document/8")));
		// For the "docs" authority the expected answer is the Uri path "/document/8", not the row
		// value.
		assertTrue(sent("JavaCompleteGetImage", "/document/8"));
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		// A cancel with null data still answers Unity, with an empty string.
		assertTrue(sent("JavaCompleteGetImage", ""));
	}

	@Test
	public void bitmapFromUriHasTheImageSize() throws Exception
	{
		File png = new File(main.getCacheDir(), "small.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// A 3 by 2 PNG, so a decode that kept its size gives width 3 and height 2.
			Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap image = main.getBitmapFromUri(Uri.fromFile(png));
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
	}

	@Test
	public void checkMockLocationReadsTheSetting()
	{
		Main.checkMockLocation();
		// Index 0 holds the message sent during setup, so the unset setting must produce an error
		// log first and then the answer "0".
		assertTrue(UnityPlayer.messages.get(1).startsWith("Main Camera.JavaLog: ERROR checkMockLocation: "));
		assertTrue(sent("JavaCheckMockLocation", "0"));
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		Main.checkMockLocation();
		assertTrue(sent("JavaCheckMockLocation", "1"));
		UnityPlayer.messages.clear();
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
		Main.checkMockLocation();
		// With the setting present and "0", exactly one message is sent and there is no error log.
		assertEquals("[Main Camera.JavaCheckMockLocation: 0]", UnityPlayer.messages.toString());
	}

	@Test
	public void checkMockPermissionAppsFindsAnotherApp()
	{
		Main.checkMockPermissionApps();
		// The packages installed by default do not request ACCESS_MOCK_LOCATION, so the answer is
		// 0 until the fake app is installed.
		assertTrue(sent("JavaCheckMockPermissionApps", "0"));
		PackageInfo fake = new PackageInfo();
		fake.packageName = "com.example.fakegps";
		fake.requestedPermissions = new String[] {"android.permission.ACCESS_MOCK_LOCATION"};
		shadowOf(main.getPackageManager()).installPackage(fake);
		Main.checkMockPermissionApps();
		assertTrue(sent("JavaCheckMockPermissionApps", "1"));
	}
}
