// Stand-in for the Facebook SDK's Session. No sign-in service runs here, so no one is ever
// signed in and there is no active session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
	public static Session getActiveSession() {
		return null;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
