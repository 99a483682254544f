/*
 * Stand-in for the GCM client library (com.google.android.gcm), which is not served: the
 * registrar keeps the registration id and the "registered on our server" flag in
 * SharedPreferences. GCM itself is a push service that can't be had, so register() plays its
 * part on this machine: it issues a new local registration id to the app's own GCM receiver
 * with the REGISTRATION broadcast GCM would send.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Asks "GCM" for a registration id; the answer arrives at the app's receiver. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, "local-" + UUID.randomUUID());
		context.sendBroadcast(intent);
	}

	/** Returns the stored registration id, or "" when the device isn't registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** Nothing to release: this registrar keeps no receivers of its own. */
	public static void onDestroy(Context context) {
	}

	/** Stores a registration id and returns the one it replaces ("" when none). */
	static String setRegistrationId(Context context, String regId) {
		String oldId = getRegistrationId(context);
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		return oldId;
	}

	/** Forgets the registration id (and so the server flag too); returns the old id. */
	static String clearRegistrationId(Context context) {
		String oldId = getRegistrationId(context);
		prefs(context).edit().remove(PROPERTY_REG_ID).putBoolean(PROPERTY_ON_SERVER, false).commit();
		return oldId;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
