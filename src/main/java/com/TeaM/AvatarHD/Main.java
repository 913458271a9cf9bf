/*
 * Bridges a Unity game to Android services through static methods that Unity code calls. Each
 * result or log line goes back through UnitySendMessage to the "Main Camera" object. onCreate
 * stores the activity in the static mActivity and mContext fields that the static helpers read,
 * and it starts in-app billing, recording success in initSV. Picking an image is asynchronous:
 * GetImageFromGallery opens a chooser, onActivityResult routes SELECT_PICTURE to GetImageResult,
 * and GetImageComplete delivers a path. The activity also reports mock-location settings and apps,
 * and it keeps the screen immersive after resume and after volume key presses.
 */
package com.TeaM.AvatarHD;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.InAppPurchase.AndroidInappBilling;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

public class Main extends UnityPlayerActivity
{
	/**
	 * Static so Unity can call the helpers without an instance; they stay null until onCreate
	 * runs, which is why several helpers check them first.
	 */
	public static UnityPlayerActivity mActivity;
	public static Context mContext;
	/**
	 * Request code that tells the gallery result apart from billing results in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 100;
	/**
	 * Set only after initService returns without throwing; checkInitServer retries while it is
	 * false.
	 */
	public static boolean initSV = false; //Init server InAppBilling
    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        mContext = this;
        mActivity = this;
        try
		{
        	// A failure here is logged, not thrown, so the activity still starts and later billing
        	// calls retry through checkInitServer.
        	AndroidInappBilling.instance().initService(this);
        	initSV = true;
		}
		catch (Exception exx)
		{
			Log("ERROR initServiceInApp: "+exx.getMessage());
		}
    }
    ////////////For PICTURE GALLERY
    public static String getDirectoryPicture()
    {
    	// Path of the shared public Pictures directory, not an app-private one.
    	return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    }
    public static void GalleryRefresh()
    {
    	if(mContext!=null)
    	{
    		// Asks the media scanner to scan the whole Pictures directory so newly saved images
    		// show in the gallery.
    		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))));
    	}
    }
    /**
     * Scans a single file, for use right after that file is written.
     */
    public static void GalleryRefresh(String path)
    {
    	if(mContext!=null)
    	{
    		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    		File f = new File(path);
    		Uri contentUri = Uri.fromFile(f);
    		mediaScanIntent.setData(contentUri);
    		mContext.sendBroadcast(mediaScanIntent);
    	}
    }
    public static void GetImageFromGallery()
    {
    	if(mActivity != null)
		{
    		Log("GetImageFromGallery");
			// let the user select an image; the result arrives in onActivityResult
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			mActivity.startActivityForResult(Intent.createChooser(intent,
			        "Select Picture"), SELECT_PICTURE);
		}
    }
    
    /**
     * Resolves the chosen image in order of preference: the MediaStore DATA column, then the URI's
     * own path, then an empty string. A cancelled pick also yields an empty string, so each call
     * sends Unity one reply.
     */
    public static void GetImageResult(int resultCode, Intent data)
    {
    	Log("GetImageResult "+resultCode);
    	if (resultCode == Activity.RESULT_OK) 
		{
            Uri selectedImageUri = data.getData();
            // OI FILE Manager
            String filemanagerstring = selectedImageUri.getPath();

            // MEDIA GALLERY
            String selectedImagePath = getPath(selectedImageUri);
            if (selectedImagePath != null) 
            {
                GetImageComplete(selectedImagePath);
            } 
            else if (filemanagerstring != null) 
            {
            	GetImageComplete(filemanagerstring);
            } 
            else 
            {
            	GetImageComplete("");
            }
        }
    	else
    	{
    		GetImageComplete("");
    	}
    }
    /**
     * Looks up the file path behind a content URI by querying the DATA column through mActivity,
     * so onCreate must have run first. Returns null when there is no cursor, no such column or no
     * row.
     */
    static String getPath(Uri uri) 
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null,
                null);
        String path = null;
        if (cursor != null) {

            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Only the first row is read, and the DATA column may be missing or hold null.
            if (column_index >= 0 && cursor.moveToFirst())
            	path = cursor.getString(column_index);
            // The cursor is closed only when one exists, because the query can return null.
            cursor.close();

        }
        return path;
    }

    /**
     * Opens the URI read-only, decodes the bitmap from its descriptor, then closes the descriptor;
     * it uses this instance's content resolver, not mActivity.
     */
    public Bitmap getBitmapFromUri(Uri uri) throws IOException 
    {
        ParcelFileDescriptor parcelFileDescriptor =
        getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }
    public static void GetImageComplete(String message)
	{
		// Unity finds the GameObject named Main Camera and calls JavaCompleteGetImage; an empty
		// string means no image.
		UnityPlayer.UnitySendMessage("Main Camera", "JavaCompleteGetImage", message);
	}
    ////////////////////End for GetImageFromgallery
    
    //////For iNAP
    public static void purchaseProduct(String productID)
    {
    	// Each billing call first retries a failed startup init, so purchases can still work if
    	// the init in onCreate threw.
    	checkInitServer();
    	AndroidInappBilling.instance().purchase(productID);
    }
    public static void consumePurchase(String productID)
    {
    	checkInitServer();
    	AndroidInappBilling.instance().consumePurchase(productID);
    }
    public static void handleAllPurchases()
    {
    	checkInitServer();
    	AndroidInappBilling.instance().handleAllPurchases();
    }
	/**
	 * Does nothing once initSV is true; it passes mActivity, so it relies on onCreate having run.
	 */
	public static void checkInitServer()
    {
    	//Init server
		if(!initSV)
		{
			try
			{
				AndroidInappBilling.instance().initService(mActivity);
				initSV = true;
			}
			catch (Exception exx)
			{
				Log("ERROR initServiceInApp: "+exx.getMessage());
			}
		}
    }
    
    public static void purchaseComplete(String productID)
    {
    	
    	UnityPlayer.UnitySendMessage("Main Camera", "JavaCompletePurchase", productID);
    }
    //////END iNAP
    public static void Log(String log)
	{
		// Messages go to Unity's JavaLog handler rather than to the Android system log.
		UnityPlayer.UnitySendMessage("Main Camera", "JavaLog", log);
	}
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
        // Any other request with RESULT_OK goes to billing; a cancelled result for another request
        // is dropped.
        if (requestCode == SELECT_PICTURE) 
        {
        	GetImageResult(resultCode, data);
        }
        else if(resultCode == Activity.RESULT_OK)
        {
        	AndroidInappBilling.instance().notifyPurchase(resultCode, data);
        }
    }
//For check mock location
    public static void checkMockLocation()
    {
    	try
		{
    		if(mContext != null)
    		{
    			// A stored value of 0 means mock locations are off and reports 0; any other value
    			// reports 1.
    			if(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0"))
    			{
    				UnityPlayer.UnitySendMessage("Main Camera", "JavaCheckMockLocation", "0");
    			}
    			else
    			{
    				UnityPlayer.UnitySendMessage("Main Camera", "JavaCheckMockLocation", "1");
    			}
    		}
    		else
    		{
    			// Without a context the check cannot run, so it reports 0.
    			UnityPlayer.UnitySendMessage("Main Camera", "JavaCheckMockLocation", "0");
    		}
		}
		catch (Exception exx)
		{
			Log("ERROR checkMockLocation: "+exx.getMessage());
			// Any exception falls back to 0, so Unity still gets an answer.
			UnityPlayer.UnitySendMessage("Main Camera", "JavaCheckMockLocation", "0");
		}
    }
    public static void checkMockPermissionApps()
    {
    	// Stays 0 unless a match is found; the loop keeps going after a match, but the result does
    	// not change.
    	String found = "0";
    	try
		{
    		if(mContext != null)
    		{
    			// Another installed app that asks for ACCESS_MOCK_LOCATION can fake the location.
    			for(PackageInfo info : mContext.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS))
    			{
    				// Skips this app itself and packages whose requestedPermissions array is null
    				// because they request no permissions.
    				if(!info.packageName.equals(mContext.getPackageName()) && info.requestedPermissions != null
    						&& Arrays.asList(info.requestedPermissions).contains("android.permission.ACCESS_MOCK_LOCATION"))
    				{
    					found = "1";
    				}
    			}
    		}
		}
		catch (Exception exx)
		{
			Log("ERROR checkMockPermissionApps: "+exx.getMessage());
			found = "0";
		}
    	// Sent once after the scan, including after an error.
    	UnityPlayer.UnitySendMessage("Main Camera", "JavaCheckMockPermissionApps", found);
    }
    public static void removeMockLocation()
    {
    	if(mActivity != null)
		{
    		try
    		{
    			LocationManager lm = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
				// Removes the GPS test provider; any failure is only logged and nothing is
				// reported to Unity.
				lm.removeTestProvider(LocationManager.GPS_PROVIDER);
    		}
    		catch(Exception error)
			{
				Log("ERROR removeMockLocation: "+error.getMessage());
			}
		}
    }
    
 // Hide the system bars in sticky immersive mode
    @Override
	@SuppressLint("NewApi") 
	public void onResume() 
	{   
    	super.onResume();
    	
    	// The sticky immersive flag exists from KitKat on, so older versions keep the normal
    	// system bars.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
    	{    	
    	int uiOptions =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    	| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    	| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    	| View.SYSTEM_UI_FLAG_FULLSCREEN
    	| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    	| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;   
    	
    	findViewById(android.R.id.content).setSystemUiVisibility(uiOptions);
    	}
    	    
    	// Logs through Unity on every resume.
    	Log("Immersive Mode Activity onResume Called!"); 
   	
    	} //onResume func
    	
 // Pressing the hardware volume buttons brings back the normal nav bar. Call the delayed task
    	
    	private Handler mHandler = new Handler();
    	
    	/**
    	 * Posted on mHandler, which binds to the thread that creates the activity, so it runs on
    	 * the UI thread. It reapplies the onResume flags, but to the decor view.
    	 */
    	private Runnable resetImmersive = new Runnable() 
    	{   
    	@Override   
    	@SuppressLint("NewApi")    
    	public void run() 
    	{    
    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
    	View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
    	View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
    	View.SYSTEM_UI_FLAG_FULLSCREEN |
    	View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |   
    	View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);   
    	}  
    	}; // resetImm func
    	
   // Key Code Mapping   
    	
    	@Override @SuppressLint("NewApi") 
    	public boolean onKeyDown(int iKeyCode, KeyEvent event)
    	{   
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
    	{    
    	switch (iKeyCode) 
    	{    
    	case KeyEvent.KEYCODE_BACK: 
    	// finish closes the activity, yet the event still goes on to super below.
    	finish(); // Back key pressed - exit app 
    	break;       
    	case KeyEvent.KEYCODE_VOLUME_DOWN: 
    	case KeyEvent.KEYCODE_VOLUME_UP: 
    	// Volume keys bring back the system bars; after 500 ms the immersive flags are restored,
    	// and the key still reaches super, so the volume changes as usual.
    	mHandler.postDelayed(resetImmersive,500); // Delay and trigger visibility change   
    	break;   
    	}  
    	}   
    	// Every key is passed on whether or not it was handled, so behavior below KitKat is
    	// unchanged.
    	return super.onKeyDown(iKeyCode, event);
    	} // keymapping func    
    	@Override
    	public void onDestroy()
    	{
    		// Billing is stopped before super.onDestroy tears down the activity.
    		AndroidInappBilling.instance().stopService(this);
    		super.onDestroy();
    	}
    	
}
