// Stand-in for Unity's UnityPlayer. No Unity engine or scene runs here to receive a message, so
// each one is written to the log under the tag "Unity", as GameObject.Method(arg).
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String arg) {
		Log.i("Unity", gameObject + "." + method + "(" + arg + ")");
	}
}
