/*
 * Routes GCM broadcasts to GCMIntentService by giving its fully qualified class name, which must
 * match that class's actual package and name.
 */
package com.tortenor.inotify.receiver;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.tortenor.inotify.receiver.GCMIntentService";
	}
}
