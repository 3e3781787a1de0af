/*
 * Static entry points that package each request as a Message, with a request code in arg1 and any
 * parameters in a Bundle, and pass it to the Handler held in kakaoMessageHandler. Until that
 * reference is set, PushMessage holds messages in a first-in, first-out queue. It flushes the
 * queue on the first push after the handler exists, so requests made early keep their order.
 * IsRooting and IsOtherAudioPlaying answer directly instead of going through the handler.
 */
package com.callatra.one.kakaomodule;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class KakaoStaticCaller {
    /**
     * Being a WeakReference, this static field does not keep the handler alive by itself.
     */
    public static WeakReference<Handler> kakaoMessageHandler = null;
    static String TAG = "KakaoStaticCaller";
    /**
     * Holds requests made before the handler is set; every access locks on this list itself.
     */
    private static LinkedList<Message> queuedMessages = new LinkedList<Message>();

    /**
     * Once the handler is set, the queued messages are sent first, oldest first, and then the one
     * passed in. KakaoCallActivity passes null right after setting the handler, so queued
     * requests go out then without waiting for a later one.
     */
    public static void PushMessage(Message msg) {
        if (kakaoMessageHandler != null) {
            synchronized (queuedMessages) {
                while (queuedMessages.isEmpty() == false) {
                    // removeFirst paired with addLast keeps arrival order: a SendEmail queued
                    // before a ScreenCapture is delivered first.
                    Message message = queuedMessages.removeFirst();
                    kakaoMessageHandler.get().sendMessage(message);
                }
            }

            // The new message goes out only after the backlog, so it never overtakes older
            // requests.
            if (msg != null)
                kakaoMessageHandler.get().sendMessage(msg);
        }
        else {
            synchronized (queuedMessages) {
                queuedMessages.addLast(msg);
            }
        }
    }

    /**
     *
     * 결제시작하기
     *
     */
    public static void SendPayment(float price, String currency) {
        Log.i(TAG, "SendPayment");
        
        Message msg = new Message();
        // The request codes are KakaoCallActivity's MESSAGE_ constants. Each kind of request needs
        // its own code.
        msg.arg1 = KakaoCallActivity.MESSAGE_KAKAO_SENDPAYMENT;
        // Bundle keys are the contract with the code that reads the message, so a renamed key must
        // change on both sides.
        Bundle bundle = new Bundle();
        bundle.putFloat("price", price);
        bundle.putString("currency", currency);
        msg.setData(bundle);
        
        PushMessage(msg);
    }

    /**
     *
     * 이메일 보내기
     *
     */
    public static void SendEmail(String to, String cc, String subject, String body) {
        Log.i(TAG, "SendEmail");
        
        Message msg = new Message();
        msg.arg1 = KakaoCallActivity.MESSAGE_KAKAO_SENDEMAIL;
        Bundle bundle = new Bundle();
        bundle.putString("to", to);
        bundle.putString("cc", cc);
        bundle.putString("subject", subject);
        bundle.putString("body", body);
        msg.setData(bundle);
        
        PushMessage(msg);
    }

    /**
     * 
     * 화면 캡처하기
     *
     */
    public static void ScreenCapture() {
        Log.i(TAG, "ScreenCapture");
        
        Message msg = new Message();
        // No Bundle is attached; the request code alone describes this request.
        msg.arg1 = KakaoCallActivity.MESSAGE_KAKAO_SCREENCAPTURE;
        
        PushMessage(msg);
    }
    
    /**
     * 
     * 구글 마켓으로 고고링
     *
     */
    public static void GotoMarket(String package_id) {
        Log.i(TAG, "GotoMarket");
        
        Message msg = new Message();
        msg.arg1 = KakaoCallActivity.MESSAGE_KAKAO_GOTOMARKET;
        Bundle bundle = new Bundle();
        // The package id is the only parameter carried.
        bundle.putString("package_id", package_id);
        msg.setData(bundle);
        
        PushMessage(msg);
    }
    
    /**
     * 
     * 로컬 푸시 등록하기
     *
     */
    public static void PushAlarm(int requestCode, int delay, String msgtxt) {
        Log.i(TAG, "PushAlarm");
        
        Message msg = new Message();
        // This uses the same code as the five-argument overload but leaves out ticker and
        // title.
        msg.arg1 = KakaoCallActivity.MESSAGE_KAKAO_PUSHALARM;
        Bundle bundle = new Bundle();
        // PopAlarm sends the same requestCode key, which pairs a registration with its removal.
        bundle.putInt("requestCode", requestCode);
        bundle.putInt("delay", delay);
        bundle.putString("msg", msgtxt);
        msg.setData(bundle);
        
        PushMessage(msg);
    }
        
    /**
     * 
     * 로컬 푸시 등록하기
     *
     */
    public static void PushAlarm(int requestCode, int delay, String ticker, String title, String msgtxt) {
        Log.i(TAG, "PushAlarm");
        
        Message msg = new Message();
        // Here the bundle also carries ticker and title on top of the three-argument fields.
        msg.arg1 = KakaoCallActivity.MESSAGE_KAKAO_PUSHALARM;
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        bundle.putInt("delay", delay);
        bundle.putString("ticker", ticker);
        bundle.putString("title", title);
        bundle.putString("msg", msgtxt);
        msg.setData(bundle);
        
        PushMessage(msg);
    }
    
    /**
     * 
     * 로컬 푸시 해지하기
     *
     */
    public static void PopAlarm(int requestCode) {
        Log.i(TAG, "PopAlarm");
        
        Message msg = new Message();
        msg.arg1 = KakaoCallActivity.MESSAGE_KAKAO_POPALARM;
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        msg.setData(bundle);
        
        PushMessage(msg);
    }
    
    /**
     * 
     * 디바이스 정보 가져오기
     *
     */
    public static void DeviceInfo() {
        Log.i(TAG, "DeviceInfo -- test");
        
        Message msg = new Message();
        // Nothing is returned; any device information comes from whatever handles this request
        // code.
        msg.arg1 = KakaoCallActivity.MESSAGE_KAKAO_DEVICEINFO;

        PushMessage(msg);
    }

    /**
     * 
     * 루팅확인
     *
     */
    public static boolean IsRooting() {
        Log.i(TAG, "IsRooting");
        // This calls KakaoCallActivity directly, so it answers at once even before the handler is
        // set.
        return KakaoCallActivity.IsRooting();
    }    

    /**
     * 
     * 백그라운드에서 다른 오디오가 실행되어있는지 확인
     *
     */
    public static boolean IsOtherAudioPlaying() {
        // True while music is active, or while the top task belongs to another package. The
        // volume is only logged.
        Log.i(TAG, "IsOtherAudioPlaying");
        // UnityPlayer.currentActivity must be non-null when this runs.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
    	AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
       	Log.i("isMusicActive -- test", ""+am.isMusicActive());
       	int streamvolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
       	Log.i("STREAM_MUSIC -- test", ""+streamvolume);
   	   
       	ActivityManager avm = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
       	// Only the single top task is requested, which is all the package comparison below needs.
       	List<ActivityManager.RunningTaskInfo> taskInfo = avm.getRunningTasks(1);
       	// With an empty task list the package check is skipped and the music check alone decides.
       	if(!taskInfo.isEmpty()) {
	   		ComponentName topActivity = taskInfo.get(0).topActivity;
	   		Log.d("event", "jo topActivity.getPackageName()="+topActivity.getPackageName());
	   		Log.d("event", "jo context.getPackageName()="+context.getPackageName());
	   		// A top task from another package returns true even with no music playing; the music
	   		// check is then never reached.
	   		if(!topActivity.getPackageName().equals(context.getPackageName())) {
    	        Log.i(TAG, "IsOtherAudioPlaying -- true");
	   			return true;
	   		}
       	}
       	if(am.isMusicActive()) {
            Log.i(TAG, "IsOtherAudioPlaying -- true");
       		return true;
       	}
       	
        Log.i(TAG, "IsOtherAudioPlaying -- false");
       	return false;
    }
    
    /**
     * 
     * GCM Register 요청
     * 
     */
    public static void RegisterGCM() {
        // The outcome is not returned here; a registration id, when one is issued, arrives through
        // CallatraGCMIntentService.onRegistered.
        Message msg = new Message();
        msg.arg1 = KakaoCallActivity.MESSAGE_GCM_REGISTER;

        PushMessage(msg);
    }
    
    /**
     * 
     * GCM Unregister 요청
     * 
     */
    public static void UnregisterGCM() {
        // Completion is reported through CallatraGCMIntentService.onUnregistered.
        Message msg = new Message();
        msg.arg1 = KakaoCallActivity.MESSAGE_GCM_UNREGISTER;

        PushMessage(msg);
    }

	/*
	 *
	 * 인앱결제
	 *
	 */
    public static void PurchaseProductInCustomMarket(String product_name, String product_desc, String product_id, int price, String currency, String gamecode, String user_id, String mac, String imei, int test) {
		Log.i(TAG, "PurchaseProductInCustomMarket");

		Message msg = new Message();
		msg.arg1 = KakaoCallActivity.MESSAGE_PURCHASE_IN_CUSTOM_MARKET;
		Bundle bundle = new Bundle();
		bundle.putString("product_name", product_name);
		bundle.putString("product_desc", product_desc);
		bundle.putString("product_id", product_id);
		// Price is an int here, unlike the float that SendPayment sends.
		bundle.putInt("price", price);
		bundle.putString("currency", currency);
		bundle.putString("gamecode", gamecode);
		bundle.putString("user_id", user_id);
		bundle.putString("mac", mac);
		bundle.putString("imei", imei);
		// Only 1 turns on test mode; 0, 2 or -1 all store false.
		bundle.putBoolean("test", test == 1);
		msg.setData(bundle);

		PushMessage(msg);
    }
}
