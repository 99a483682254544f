/*
 * Handles a broadcast by clearing the earlier notifications tied to one feed source.
 */
package com.tortenor.inotify.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tortenor.inotify.common.ApplicationData;

public class ApplicationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Expects the intent to carry extras, where collapse_key holds the source URL.
		String sourceURL = intent.getExtras().getString("collapse_key");
		ApplicationData.getInstance().clearOldRelatedNotifications(context, sourceURL, false);
	}
}
