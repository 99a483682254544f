/*
 * Stand-in for the GCM client library (com.google.android.gcm), which is not served: the base
 * service that GCMBroadcastReceiver hands GCM's intents to. It keeps the registration id in
 * GCMRegistrar's store and dispatches to the callbacks below.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/** The error GCM reports when it can't be reached for now; handled by onRecoverableError. */
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
				onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
			} else if (error != null) {
				if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
					onRecoverableError(context, error);
				} else {
					onError(context, error);
				}
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}

	/** The device got a registration id, already stored. */
	protected abstract void onRegistered(Context context, String registrationId);

	/** The device was unregistered; the id it had is passed. */
	protected abstract void onUnregistered(Context context, String registrationId);

	/** A message was pushed; its data are the intent's extras. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Registration failed for good. */
	protected abstract void onError(Context context, String errorId);

	/** Registration failed for now; returns whether to retry (no retry is made here). */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}
