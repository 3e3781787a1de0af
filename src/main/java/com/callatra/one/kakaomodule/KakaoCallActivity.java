/*
 * Hosts the Unity player and serves as the native bridge for it. Callers post a Message whose arg1
 * picks an action to kakaoHandler, which is published as a weak reference in onCreate.
 * kakaoHandler forwards the Message's Bundle to one per-action Handler; that handler reads named
 * keys and calls the matching method on this activity. Results go back to Unity through
 * SendMessageToUnity, which targets the "AndroidManager" object with a method name and a string
 * argument. Local alarms are scheduled and cancelled as broadcasts to AlarmReceiver keyed by
 * requestCode, and GCM registration is tracked by gcm_registered around GCMUtilities calls.
 */
package com.callatra.one.kakaomodule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.Session;
import com.facebook.unity.FB;
import com.callatra.kakaomodule.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class KakaoCallActivity extends UnityPlayerActivity {

	/**
	 * The values 8 to 17 are the arg1 selectors that kakaoHandler switches on; 8 is dispatched
	 * like the others.
	 */
	public static final int MESSAGE_KAKAO_SENDPAYMENT = 8;
	public static final int MESSAGE_KAKAO_SENDEMAIL = 9;
	public static final int MESSAGE_KAKAO_GOTOMARKET = 10;
	public static final int MESSAGE_KAKAO_SCREENCAPTURE = 11;
	public static final int MESSAGE_KAKAO_PUSHALARM = 12;
	public static final int MESSAGE_KAKAO_POPALARM = 13;
	public static final int MESSAGE_KAKAO_DEVICEINFO = 14;
	public static final int MESSAGE_GCM_REGISTER = 15;
	public static final int MESSAGE_GCM_UNREGISTER = 16;
	public static final int MESSAGE_KAKAO_AUDIOINFO = 17;

	/**
	 * No case in kakaoHandler matches 100, so a message carrying it is dropped there.
	 */
	public static final int MESSAGE_PURCHASE_IN_CUSTOM_MARKET = 100;

	private static final int PAY_REQUEST_CODE = 1304001;

	/**
	 * Static, and set only by Initialize, so it stays null until an initialize message has been
	 * handled.
	 */
	public static KakaoCallActivity currentActivity = null;
	
	static String TAG = "KAKAO_CALL_ACTIVITY";

	/**
	 * Static so isKakaoEnabled can read it without an instance; only setApiEnabled writes it.
	 */
	static boolean apiEnabled = false;

	String DEVICE_ID = "";

	/**
	 * Becomes true in Initialize and is never reset within this class.
	 */
	boolean HandlerInitialized = false;

	/**
	 * Uses reflection so the class still loads where android.os.StrictMode is absent. A failure at
	 * any step is logged, and the null checks skip the later steps.
	 */
	private void enableStrictMode()
	{
		Class strictModeClass = null;
		try {
			strictModeClass = Class.forName("android.os.StrictMode");
		} catch (ClassNotFoundException e1) {
			Log.e(TAG, e1.getMessage(), e1);
		}
		Method enableDefaults = null;

		if(strictModeClass != null)
		{
			try {
				enableDefaults = strictModeClass.getMethod("enableDefaults");
			} catch (NoSuchMethodException e1) {
				Log.e(TAG, e1.getMessage(), e1);
			}
		}

		if(enableDefaults != null)
		{
			try {
				// enableDefaults is static, so the receiver passed to invoke is null.
				enableDefaults.invoke(null);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (IllegalAccessException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (InvocationTargetException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		// Set after super.onCreate, once the Unity player exists. The weak reference keeps the
		// static field from holding this activity, which each anonymous Handler references, alive
		// after it is destroyed.
		KakaoStaticCaller.kakaoMessageHandler = new WeakReference<Handler>(kakaoHandler);
		KakaoStaticCaller.PushMessage(null);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		String code = null;
		if (uri != null && uri.getEncodedQuery() != null) {
			// Every "code=" is stripped from the raw query, so "code=abc" yields "abc". The flag
			// is set only for a non-empty result; a URI with no query leaves it unset.
			code = uri.getEncodedQuery().replace("code=", "");
		}
		if (code != null) {
			if (!TextUtils.isEmpty(code)) {
				kakao_intent_data_processed = true;
			}
		}

		TelephonyManager tM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId requires the READ_PHONE_STATE permission.
		DEVICE_ID = tM.getDeviceId();

		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Failures from the window flag or GCM setup are only printed, so onCreate still
			// finishes.
			GCMUtilities.OnCreate(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * gcm_registered becomes true only when Register returns without throwing.
	 */
	void RegisterGCM()
	{
		try {
			Log.i( TAG, "registering gcm" );
			GCMUtilities.Register(this);
			gcm_registered = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls Unregister only after a successful RegisterGCM. It leaves gcm_registered unchanged;
	 * only DestroyGCM clears it.
	 */
	void UnregisterGCM()
	{
		if(gcm_registered == false){
			Log.i( TAG, "gcm hasn't been registered." );
		}else{
			Log.i( TAG, "unregistering gcm" );
			GCMUtilities.Unregister(this);
		}
	}

	void DestroyGCM()
	{
		try {
			Log.i( TAG, "destroying gcm" );
			GCMUtilities.OnDestroy(this);
			gcm_registered = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy()
	{
		Log.i( TAG, "onDestroy" );
		// Unregistering runs before super.onDestroy, while the activity is still a valid Context
		// for GCMUtilities.
		UnregisterGCM();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.i( TAG, "onResume" );

		super.onResume();

		try {
			SendMessageToUnity( "Log", "onResume" );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");

		super.onPause();

		try {
			SendMessageToUnity( "Log", "onPause" );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null action sends nothing, and a null arg is sent as "". For example, ("Kakao", null)
	 * calls Kakao("") on AndroidManager.
	 */
	public static void SendMessageToUnity( String action, String arg )
	{
		if(action != null)
		{
			try{
				UnityPlayer.UnitySendMessage( "AndroidManager", action, arg == null ? "" : arg );
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	private void Initialize(KakaoCallActivity activity)
	{
		Log.i(TAG, "Initialize");
		currentActivity = activity;

		HandlerInitialized = true;
	}

	/**
	 * The flag is stored before the Runnable runs, so the UI thread reads the new value. Unity
	 * receives the string "true" or "false" as the Kakao message.
	 */
	private void setApiEnabled(boolean enabled) {
		Log.i(TAG, "setApiEnabled : " + enabled);
		apiEnabled = enabled;

		// Send message to Unity3D
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if( apiEnabled )
					SendMessageToUnity( "Kakao", "true" );
				else
					SendMessageToUnity( "Kakao", "false" );
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");

		// Results go only to an active Facebook session; with none, they are not handled here.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	public static boolean isKakaoEnabled() {
		return apiEnabled;
	}

	public void GotoMarket( String package_name )
	{
		Log.i( TAG, "GotoMarket()" );

		try {
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.addCategory(Intent.CATEGORY_DEFAULT);
			marketLaunch.setData(Uri.parse("market://details?id=" + package_name));
			startActivity(marketLaunch);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SendEmail( String to, String cc, String subject, String body )
	{
		Log.i( TAG, "SendEmail()" );

		try {
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			/* Fill it with Data */
			String[] TO = {to};
			// EXTRA_EMAIL and EXTRA_CC expect String arrays, so each address is wrapped in a
			// one-element array. A null cc becomes an array holding one null.
			String[] CC = {cc};
			email.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
			email.putExtra(android.content.Intent.EXTRA_CC, CC);
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			email.putExtra(android.content.Intent.EXTRA_TEXT, body);
			/* Send it off to the Activity-Chooser */
			email.setType("message/rfc822");
			// The chooser lets the user pick any app that accepts message/rfc822.
			startActivity(Intent.createChooser(email, "Choose an Email client :"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 결제 시스템 연동
	 */ 

	public void SendPayment( float price, String currency )
	{
		Log.i( TAG, "SendPayment (" + price + "," + currency + ")" );

		try {
			// Unity is told "start" before the worker thread is created or started.
			SendMessageToUnity( "SendPayment", "start" );

			// Worker thread with its own looper; no payment work is posted to it, so the looper is
			// quit at once and the thread ends.
			Thread t = new Thread( new Runnable(){

				@Override
				public void run()
				{
					try {
						Looper.prepare();
						Looper.myLooper().quit();
						Looper.loop();
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			t.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void GCMSendMessage( int delay, String msg) {

	}
	public void GCMSendMessage( int delay, String ticker, String title, String msg) {

	}
	/*
	 * GCM System 연동
	 */
	

	private boolean gcm_registered = false;


	/*
	 * Message Handlers
	 */

	
	Handler kakaoDeviceInfoHandler = new Handler()
	{
		// Handlers built with the no-argument constructor bind to the looper of the thread that
		// creates the activity. So every handler here runs its work on that thread.
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoDeviceInfoHandler");
			try{
				KakaoCallActivity.this.DeviceInfo();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	Handler kakaoAudioInfoHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoAudioInfoHandler");
			try{
				KakaoCallActivity.this.IsOtherAudioPlaying();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	Handler gcmRegisterHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			KakaoCallActivity.this.RegisterGCM();
		}
	};
	Handler gcmUnregisterHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			KakaoCallActivity.this.UnregisterGCM();
		}
	};

	Handler kakaoHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// A Message that is being dispatched cannot be sent again, so a new one carries the
			// same Bundle reference. arg1 is not copied, and the target handlers read only the
			// Bundle.
			Message newMsg = new Message();
			newMsg.setData(msg.getData());

			// An arg1 with no case is ignored, and nothing is sent to Unity.
			switch(msg.arg1)
			{
			case MESSAGE_KAKAO_SENDEMAIL:
				kakaoSendEmailHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_GOTOMARKET:
				kakaoGotoMarketHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_SCREENCAPTURE:
				kakaoScreenCaptureHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_SENDPAYMENT:
				kakaoSendPaymentHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_PUSHALARM:
				kakaoPushAlarmHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_POPALARM:
				kakaoPopAlarmHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_DEVICEINFO:
				kakaoDeviceInfoHandler.sendMessage(newMsg);
				break;
			case MESSAGE_GCM_REGISTER:
				gcmRegisterHandler.sendMessage(newMsg);
				break;
			case MESSAGE_GCM_UNREGISTER:
				gcmUnregisterHandler.sendMessage(newMsg);
				break;
			case MESSAGE_KAKAO_AUDIOINFO:
				kakaoAudioInfoHandler.sendMessage(newMsg);
				break;
			}
		}
	};

	Handler kakaoInitializeHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "InitializeHandler");
			Bundle bundle = msg.getData();
			String gamecode = bundle.getString( "gamecode" );
			String regid = bundle.getString( "regid");

			// Publishes this instance through currentActivity and marks the handlers initialized
			// before Unity gets the "onCreate" log.
			KakaoCallActivity.this.Initialize(KakaoCallActivity.this);
			SendMessageToUnity( "Log", "onCreate" );
		}
	};

	Handler kakaoLoginHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoLoginHandler");
		}
	};
	Handler kakaoLogoutHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoLogoutHandler");
		}
	};

	Handler kakaoSendPaymentHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoSendPaymentHandler");

			try{
				Bundle bundle = msg.getData();
				// A missing "price" key yields 0.0f, and a missing "currency" yields null.
				float price = bundle.getFloat( "price" );
				String currency = bundle.getString( "currency" );

				KakaoCallActivity.this.SendPayment(price, currency);

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	Handler kakaoSendEmailHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoSendEmailHandler");

			try{
				Bundle bundle = msg.getData();
				String to = bundle.getString( "to" );
				String cc = bundle.getString( "cc" );
				String subject = bundle.getString( "subject" );
				String body = bundle.getString( "body" );

				KakaoCallActivity.this.SendEmail(to, cc, subject, body);

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	Handler kakaoScreenCaptureHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoScreenCaptureHandler NOT DEFINED");
		}
	};

	Handler kakaoGotoMarketHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoGotoMarketHandler");

			try{
				Bundle bundle = msg.getData();
				// The key here is "package_id"; a Bundle without it passes null, which builds
				// details?id=null.
				String package_name = bundle.getString( "package_id" );

				KakaoCallActivity.this.GotoMarket(package_name);

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};


	Handler kakaoPushAlarmHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoPushAlarmHandler");

			try{
				Bundle bundle = msg.getData();
				// Missing int keys default to 0, so requestCode and delay both read as 0 when
				// absent.
				int requestCode = bundle.getInt( "requestCode" );
				int delay = bundle.getInt( "delay" );
				String ticker = bundle.getString( "ticker" );
				String title = bundle.getString( "title" );
				String msgtxt = bundle.getString("msg");
				// Whether "title" is present picks the overload. Without it, the three-argument
				// form supplies the app name as both ticker and title.
				if(title == null)
					KakaoCallActivity.this.PushAlarm(requestCode, delay, msgtxt);
				else
					KakaoCallActivity.this.PushAlarm(requestCode, delay, ticker, title, msgtxt);

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	Handler kakaoPopAlarmHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Log.i(TAG, "kakaoPopAlarmHandler");

			try{
				Bundle bundle = msg.getData();
				int requestCode = bundle.getInt( "requestCode" );

				KakaoCallActivity.this.PopAlarm(requestCode);

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	private boolean kakao_intent_data_processed = false;

	/**
	 * Builds MANUFACTURER-MODEL(ID,kernel), for example "Maker-X1(ABC12,3.4.0)", then sends four
	 * messages in KEY|value form. An exception while building leaves whatever prefix was already
	 * appended, and the later messages are still sent.
	 */
	public void DeviceInfo()
	{
		String device_info = "";
		/*
		 * 제조사 정보 획득 : MANUFACTURER
		 */
		try
		{
			device_info += Build.MANUFACTURER + "-";

			/*
			 * Device Business Name : MODEL
			 */
			device_info += Build.MODEL + "(";

			/*
			 * Device Version Name : ID
			 */
			device_info += Build.ID + ",";

			/*
			 * Kernel version : os.version
			 */
			device_info += System.getProperty("os.version") + ")";

		}catch(Exception e){
			e.printStackTrace();
		}

		try{
			Log.i( TAG, "DeviceInfo()" );

			// String concatenation turns a null registration id into the text "null".
			SendMessageToUnity( "DeviceInfo", "REGID|" + GCMUtilities.DEVICE_REGID );
			SendMessageToUnity( "DeviceInfo", "DEVICE|" + device_info );
			SendMessageToUnity( "DeviceInfo", "VERSION|" + Build.VERSION.RELEASE );

			TelephonyManager telManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number may return null or an empty string, which is then sent as
			// "PHONENUMBER|null" or "PHONENUMBER|".
			SendMessageToUnity( "DeviceInfo", "PHONENUMBER|" + telManager.getLine1Number() );
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * 루팅 체크
	 */
	public static boolean IsRooting()
	{
		Log.i( TAG, "IsRooting()" );
		boolean rooting = false;

		try
		{
			// Any one signal marks the device as rooted. This first one counts if a process named
			// su can be started at all; the process is not needed after that.
			Runtime.getRuntime().exec( "su" ).destroy();
			rooting = true;
		}catch(Exception e){
			Log.d( TAG, "rooting X" );
		}

		try
		{
			File file1 = new File( "/system/bin/su" );
			File file2 = new File( "/system/xbin/su" );
			File file3 = new File( "/system/app/superuser.apk" );
			File file4 = new File( "/data/data/com.noshufou.android.su" );

			Log.d( TAG, "File Check 1 : " + file1.exists() );
			Log.d( TAG, "File Check 2 : " + file2.exists() );
			Log.d( TAG, "File Check 3 : " + file3.exists() );
			Log.d( TAG, "File Check 4 : " + file4.exists() );

			// Each check can only set the flag to true, so the result is true if any one of the
			// exec attempt or the four paths succeeds.
			if( file1.exists() )
				rooting = true;
			if( file2.exists() )
				rooting = true;
			if( file3.exists() )
				rooting = true;
			if( file4.exists() )
				rooting = true;

		}catch(Exception e){
			e.printStackTrace();
		}

		return rooting;
	}

	public void IsOtherAudioPlaying()
	{
		getApplicationContext();
	}

	public void PushAlarm(int requestCode, int delay, String msg)
	{
		// Falls back to a fixed name when the app_name resource is empty. The resulting ticker is
		// then used as both ticker and title.
		String ticker = getString(R.string.app_name);
		if(ticker == null || ticker.length() == 0)
			ticker = "Warstory";
		PushAlarm(requestCode, delay, ticker, ticker, msg);
	}
	/**
	 * delay is in seconds from now: with delay 90 at 10:00:00, the alarm is set for 10:01:30.
	 * AlarmManager fires an alarm set with a past time, such as one from a negative delay, right
	 * away.
	 */
	public void PushAlarm(int requestCode, int delay, String ticker, String title, String msg)
	{
		try{
			Log.i("alarm", "setAlarm");

			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

			Intent intent = new Intent(this, AlarmReceiver.class);

			intent.putExtra("ticker", ticker);
			intent.putExtra("title", title);
			intent.putExtra("msg", msg);
			// notify_id carries the requestCode to AlarmReceiver along with the text extras.
			intent.putExtra("notify_id", requestCode);

			// Cancelling in PopAlarm matches on requestCode plus an Intent for the same receiver;
			// extras are ignored when matching. Scheduling again under a live requestCode
			// replaces the pending extras with the new ones.
			PendingIntent sender = PendingIntent.	 
					getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calendar = Calendar.getInstance();

			calendar.setTimeInMillis(System.currentTimeMillis());

			calendar.add(Calendar.SECOND, delay);

			// RTC uses wall-clock time and does not wake a sleeping device; the alarm is delivered
			// once the device next wakes.
			am.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);			

			// Logs the computed trigger time as hour, minute and second.
			Log.i( TAG, "?\u5360\uc384\ufffd?\u5360\uc38c\ufffd:" + Integer.toString( calendar.get( Calendar.HOUR_OF_DAY ) ) + ":" + Integer.toString( calendar.get( Calendar.MINUTE ) ) + ":" + Integer.toString( calendar.get( Calendar.SECOND ) ) );
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void PopAlarm(int requestCode)
	{
		try {
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(this, AlarmReceiver.class);

			// Flags 0 with the same requestCode and receiver class yields a PendingIntent that
			// matches the one from PushAlarm, so cancel removes that scheduled alarm.
			PendingIntent sender = PendingIntent.
					getBroadcast(this, requestCode, intent, 0);
			am.cancel(sender);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Passes each new launch intent to the Facebook Unity plugin after the framework's own
		// handling.
		FB.SetIntent(intent);
	}

	/**
	 * Non-static inner class, so each instance keeps a reference to its enclosing activity.
	 */
	class GCMSendInfo
	{
		public int delay;
		public String message;
		public int id;
		public Calendar sendtime;
		public String ticker;
		public String title;
	}



}
