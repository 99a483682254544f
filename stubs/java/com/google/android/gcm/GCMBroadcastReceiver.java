/*
 * Stand-in for the GCM client library (com.google.android.gcm), which is not served: the
 * receiver for GCM's REGISTRATION and RECEIVE broadcasts hands each intent on, with its action
 * and extras, to the app's GCM intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setComponent(null);
		service.setPackage(null);
		service.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	/** Names the service that gets the intents; by default {@code <package>.GCMIntentService}. */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
