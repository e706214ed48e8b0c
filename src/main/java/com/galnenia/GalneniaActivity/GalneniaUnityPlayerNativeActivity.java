package com.galnenia.GalneniaActivity;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Unity activity that forwards lifecycle events to GalneniaListenerManager and exposes static
 * helpers for Unity to call.
 */
public class GalneniaUnityPlayerNativeActivity extends UnityPlayerActivity implements XigncodeClientSystem.Callback {

	private static Context   		context     = null;
	private static GalneniaUnityPlayerNativeActivity activity = null;
	private static GalneniaListenerManager listener    = null;

	private static volatile String advertisingId;

	//タグ
	private static String DEBUG_LOG_TAG = "GalneniaUnityPlayerNativeActivity";
    public static Context GetContext(){
        return context;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(DEBUG_LOG_TAG, "OnCreate begin.");
		super.onCreate(savedInstanceState);

		// Hides the status and navigation bars; with sticky immersive mode they reappear only
		// briefly after a swipe.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
															| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
															| View.SYSTEM_UI_FLAG_FULLSCREEN);

		// The static helpers below read these fields, so they must not be called before onCreate
		// has run.
		activity = this;
		context = getApplicationContext();
		listener = GalneniaListenerManager.getInstance();

		// Only the package listed in IsEnableXIGNCODE initializes the client; a nonzero result is
		// passed to OnHackDetected.
		if(IsEnableXIGNCODE())
		{
			int xignCodeResult = XigncodeClient.getInstance().initialize( this, "0FHcjtpsIB46", "", this );
			if( xignCodeResult != 0 )
				OnHackDetected( xignCodeResult, "InitFail" );
			else
				Log.d(DEBUG_LOG_TAG, "Xigncode initialize success");
		}

		// Fetched off the main thread; getAdvertisingId returns null until this finishes, or for
		// good if it throws.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		//プッシュ通知チャンネル生成 一度しか呼ばれないので複数回呼び出ししても問題ないらしい
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels are needed from API 26; creating one with an existing id again leaves that
			// channel in place.
			NotificationChannel channel =
					new NotificationChannel("asbPushNotificationChannelID", "asbPushNotification", NotificationManager.IMPORTANCE_LOW);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

        Log.d(DEBUG_LOG_TAG, "OnCreate end.");
	}
	
	@Override
	public void onStart()
	{
		Log.d(DEBUG_LOG_TAG, "OnStart begin.");
		// Here and in the other lifecycle methods, the listener runs before the superclass call.
		listener.onStart();
		super.onStart();
		Log.d(DEBUG_LOG_TAG, "OnStart end.");
	}

	@Override
	public void onStop()
	{
		Log.d(DEBUG_LOG_TAG, "OnStop begin.");
		listener.onStop();
		super.onStop();
		Log.d(DEBUG_LOG_TAG, "OnStop end.");
	}

	@Override
	public void onRestart()
	{
		Log.d(DEBUG_LOG_TAG, "OnRestart begin.");
		listener.onRestart();
		super.onRestart();
		Log.d(DEBUG_LOG_TAG, "OnRestart end.");
	}

	@Override
	protected void onDestroy() {

		Log.d(DEBUG_LOG_TAG, "OnDestroy begin.");
		listener.onDestroy();
		super.onDestroy();

		// Cleanup runs after super.onDestroy and only when the client was initialized.
		if( IsEnableXIGNCODE() )
		{
			XigncodeClient.getInstance().cleanup();
		}

        Log.d(DEBUG_LOG_TAG, "OnDestroy end.");
	}
	
	@Override
	protected void onPause() {
		Log.d(DEBUG_LOG_TAG, "OnPause begin.");
		listener.onPause();
		super.onPause();

		if( IsEnableXIGNCODE() )
		{
			XigncodeClient.getInstance().onPause();
		}

        Log.d(DEBUG_LOG_TAG, "OnPause end.");
	}
	
	@Override
	protected void onResume() {
		Log.d(DEBUG_LOG_TAG, "OnResume begin.");
		listener.onResume();
		super.onResume();

		if( IsEnableXIGNCODE() )
		{
			XigncodeClient.getInstance().onResume();
		}

		//アプリがスリープ中などから復帰する場合はここからURLSchemeを取得してUnityにコールバックする
		UnityPlayer.UnitySendMessage("CommonManager", "URLSchemeHandle", "");

        Log.d(DEBUG_LOG_TAG, "OnResume end.");
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data){
		Log.d(DEBUG_LOG_TAG, "OnActivityResult begin.");
		listener.onActivityResult(requestCode, resultCode, data);
        Log.d(DEBUG_LOG_TAG, "OnActivityResult end.");
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d(DEBUG_LOG_TAG, "OnNewIntent begin.");
		super.onNewIntent(intent);
		// Stores the new intent so that a later getIntentData sees this URI.
		setIntent(intent);
		
		Uri uri = intent.getData();
		if (uri != null)
		{
			Log.d(DEBUG_LOG_TAG, "onNewIntent uri = " + uri.toString());
			UnityPlayer.UnitySendMessage("CommonManager", "URLSchemeHandle", uri.toString());
		}
		
        Log.d(DEBUG_LOG_TAG, "OnNewIntent end.");
	}

	//------------------------
	// AndroidWork
	//------------------------
	
	public static String Xigncode_GetCookieCode2( String packet )
	{
		// Without the client, a fixed "DEVELOPER" string is returned instead of a cookie.
		return IsEnableXIGNCODE() ? XigncodeClient.getInstance().getCookie2(packet) : "DEVELOPER";
	}

	public static String Xigncode_GetCookieCode3( String packet )
	{
		return IsEnableXIGNCODE() ? XigncodeClient.getInstance().getCookie3(packet) : "DEVELOPER";
	}

	public static void Xigncode_SetUserInfo( String data )
	{
		if( IsEnableXIGNCODE() )
		{
			XigncodeClient.getInstance().setUserInfo( data );
		}
	}

	/**
	 * True only when the package name is exactly "com.galnenia.mgds". It needs the context from
	 * onCreate.
	 */
	public static boolean IsEnableXIGNCODE()
	{
		boolean Enable = false;
		String[] XIGNCODE_ENABLE_PACKAGES= { "com.galnenia.mgds", };

		List<String> Packages = Arrays.asList( XIGNCODE_ENABLE_PACKAGES );
		if( Packages.contains( context.getPackageName() ) )
			Enable = true;
		return Enable;
	}

	@Override
	public void OnHackDetected( int code, String msg )
	{
		// Only msg is logged, even though the label says code.
		Log.d(DEBUG_LOG_TAG, "OnHackDetected() : code = " + msg);
	}

	@Override
	public void OnLog( String str )
	{
	}

	@Override
	public int SendPacket(byte[] data )
	{
		return 0;
	}
	
	/**
	 * Returns the launch URI once. Clearing the intent makes a second call return null, so the URI
	 * is handled only once.
	 */
	public static String getIntentData(){
		Intent intent = activity.getIntent();
		if(intent == null) return null;
		Uri uri = intent.getData();
		if(uri == null) return null;
		
		//処理を二重に行わないためにnullを割り当てる
		activity.setIntent(null);
		return uri.toString();
	}
	
	@SuppressLint("HardwareIds")
	public static String getAdvertisingId(){
		
		return advertisingId;
	}

	// WidevineID
	public static String getWidevineId(){
		// Widevine DrmのuuId
		final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
		String widevineId = null;
		try{
			MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
			byte[] wvByteId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
			// release, unlike close, is there before API 28 too
			wvDrm.release();
			// byteをStringに変換
			widevineId = arrayToHexString(wvByteId);
			Log.d(DEBUG_LOG_TAG, "WidevineID :" + widevineId);
		} catch (Exception e) {
			// 取得失敗時
			return null;
		}
		return widevineId;
	}
	// byteをStringに変換
	public static String arrayToHexString(byte[] array)
	{
		char[] hexChars = "0123456789ABCDEF".toCharArray();

		char[] hexArray = new char[2 * array.length];
		for (int i = 0; i < array.length; ++i) {
			int v = array[i] & 0xFF;
			hexArray[i * 2] = hexChars[v >>> 4];
			hexArray[i * 2 + 1] = hexChars[v & 0xF];
		}
		return new String(hexArray);
	}

	//許可ダイアログの結果をunityへ通知
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Request code 0 matches the one used by PermissionManager.requestPermission.
		if(requestCode == 0){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				SendRequestResultToUnity("OnAllow");
			}else{
				// After a denial, a false rationale means the user chose not to be asked again; an
				// interrupted request (empty arrays) may be asked again.
				boolean showRetry = grantResults.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);
				if(showRetry){
					SendRequestResultToUnity("OnDeny");
				}else{
					SendRequestResultToUnity("OnDenyAndNeverAskAgain");
				}
			}
		}
	}

	private void SendRequestResultToUnity(String Result){
		UnityPlayer.UnitySendMessage("UniAndroidPermission",Result,"");
	}

	//ファイル保存
	public static boolean SaveImageMediaStore(String fileName){
		//ANDROID10未満では使用しない
		Log.d(DEBUG_LOG_TAG,"SDKversion " + Build.VERSION.SDK_INT);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;

		Log.d(DEBUG_LOG_TAG,"SaveImageMediaStore " + fileName);
		SaveImage saveImage = new SaveImage();
		saveImage.SetFileName(fileName);
		new Thread(saveImage).start();

		return true;
	}
}
