/*
 * Turns incoming GCM push messages into system notifications that open KakaoCallActivity when
 * tapped, and handles the GCM base service's registration callbacks. onMessage passes only RECEIVE
 * intents to showMessage, which builds the notification from the notify_id, title, msg and ticker
 * extras. A non-empty registration id is handed to GCMUtilities.InitDeviceRegId, while errors and
 * unregistration are only logged.
 */
package com.callatra.one.kakaomodule;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

public class CallatraGCMIntentService extends GCMBaseIntentService {

    public CallatraGCMIntentService() {
        // The base service is built with GCMUtilities.SENDER_ID as the sender it registers for.
        super(GCMUtilities.SENDER_ID);
    }
                                  
    @Override
    protected void onMessage(Context context, Intent intent) {

        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            showMessage(context, intent);
        }

    }
 
    @Override
    protected void onError(Context context, String errorId) {
        Log.w("GCMBaseIntentService", "onError!! " + errorId);
    }
 
    @Override
    protected void onRegistered(Context context, String registrationId) {
        // A null or empty id is only logged, so InitDeviceRegId never receives one.
        if(registrationId != null && !registrationId.equals("")){
            Log.w("GCMBaseIntentService", "onRegistered!! " + registrationId);

            GCMUtilities.InitDeviceRegId(context, registrationId);
        }
        else {
            Log.w("GCMBaseIntentService", "onRegistered error!! " + registrationId);
        }
    }
    
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.w("GCMBaseIntentService", "onUnregistered!! " + registrationId);
    }
    
    // 토스트 메시지 표시
    public void showToast(){
        Toast.makeText(this, "RegID \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
    }
    
    private void showMessage(Context context, Intent intent){

        String strNoti = intent.getStringExtra("notify_id");
        Log.w("GCMBaseIntentService", String.valueOf(strNoti));
        // Without notify_id the id falls back to 0, so such messages replace one another instead
        // of stacking; a non-numeric value makes parseInt below throw NumberFormatException.
        if(strNoti == null || strNoti.equals(""))
            strNoti = "0";

        int noti_id = Integer.parseInt(strNoti);
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");
        String ticker = intent.getStringExtra("ticker");

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
          
        Intent i = new Intent(context, KakaoCallActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with an equal Intent yields an equivalent PendingIntent for every
        // notification.
        PendingIntent pi = PendingIntent.getActivity(context, 
                0, i, 0);

        Notification notification = new Notification();
            // The icon is looked up by name in the app's own drawable resources, and getIdentifier
            // gives 0 when no such resource exists.
            notification.icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
            notification.tickerText = ticker;
            notification.when = System.currentTimeMillis();
            // Values alternate wait and vibrate, in milliseconds: wait 500, buzz 100, wait 500,
            // buzz 100.
            notification.vibrate = new long[]{500, 100, 500, 100};
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(
                    context,
                    title,
                    msg,
                    pi);
        // Posting with an id that is already showing replaces that notification, so two pushes
        // with notify_id 7 leave one.
        manager.notify(noti_id, notification);
        
    } 
}
