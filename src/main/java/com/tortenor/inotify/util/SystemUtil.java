package com.tortenor.inotify.util;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Checks for and adds the Google account that the app's push messages and feedback need.
 */
public class SystemUtil {

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static boolean isEmailAccountExist(Context context) {
		return AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE).length > 0;
	}

	public static void startAddGoogleAccountIntent(Context context) {
		Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
		intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { GOOGLE_ACCOUNT_TYPE });
		context.startActivity(intent);
	}
}
