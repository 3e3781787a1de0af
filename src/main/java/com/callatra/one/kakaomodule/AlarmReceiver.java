/*
 * Posts a status-bar notification when an alarm broadcast arrives, unless the foreground task's
 * package matches a filter. onReceive first asks ActivityManager for the top running task and
 * returns early on a match. Any failure in that check is printed and ignored, so the notification
 * still goes out. It then reads the notify_id, title, msg and ticker extras and builds a
 * notification that opens KakaoCallActivity when tapped.
 */
package com.callatra.one.kakaomodule;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

	public AlarmReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// No notification when the top task's package contains ".ucube.neowiz"
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// Asking for a single task returns the front-most one, so index 0 is the task in the
			// foreground.
			List<ActivityManager.RunningTaskInfo>  Info = 	am.getRunningTasks(1);
			if (Info != null && Info.size() > 0) {
				ComponentName topActivity = Info.get(0).topActivity;
				String strTopActivityPackage = topActivity.getPackageName();
				Log.i("WARSTORY", strTopActivityPackage);
				// Lowercasing makes the match case-insensitive, and a null package name lets the
				// notification through.
				if (strTopActivityPackage != null && strTopActivityPackage.toLowerCase().contains(".ucube.neowiz")) {
					return;
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// A missing notify_id falls back to 0, and alarms sharing an id replace each other's
			// notification.
			int noti_id 	= intent.getIntExtra("notify_id", 0);
			String title 	= intent.getStringExtra("title");
			String msg 		= intent.getStringExtra("msg");
			String ticker 	= intent.getStringExtra("ticker");

			NotificationManager nm = (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));

			PendingIntent pintent = PendingIntent.getActivity (
					context, 
					0,
					new Intent(context, KakaoCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
					0);



			Notification n = new Notification();	
			// The icon is looked up by name in the host package at runtime, which yields 0 if no
			// app_icon drawable exists.
			n.icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
			n.tickerText = ticker;
			n.when = System.currentTimeMillis();
			// The values alternate off and on durations in milliseconds: wait 500, buzz 100, wait
			// 500, buzz 100.
			n.vibrate = new long[]{500, 100, 500, 100};
			n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.setLatestEventInfo(context, title, msg, pintent);

			nm.notify(noti_id, n);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

}
