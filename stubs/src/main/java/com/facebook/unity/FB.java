// Stand-in for Facebook's Unity plug-in: it keeps the last intent handed to it.
package com.facebook.unity;

import android.content.Intent;

public class FB {
	public static Intent intent;

	public static void SetIntent(Intent intent) {
		FB.intent = intent;
	}
}
