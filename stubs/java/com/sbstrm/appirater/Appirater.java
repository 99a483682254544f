/*
 * Stand-in for the Appirater library (com.sbstrm.appirater), which is not served: counts the
 * app's launches and, once there have been enough, asks the user to rate the app in the market.
 * Plain strings only, as the library's own resources don't exist here.
 */
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public final class Appirater {

	/** Launches counted before the rating dialog shows. */
	public static final int LAUNCHES_UNTIL_PROMPT = 3;

	private static final String PREFERENCES = "apprater";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_RATED = "rated";
	private static final String KEY_DECLINED = "declined";

	private Appirater() {
	}

	/** Records a launch and shows the rating dialog once the count reaches the threshold. */
	public static void appLaunched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_RATED, false) || prefs.getBoolean(KEY_DECLINED, false)) {
			return;
		}
		int launches = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
		prefs.edit().putInt(KEY_LAUNCH_COUNT, launches).commit();
		if (launches >= LAUNCHES_UNTIL_PROMPT) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		new AlertDialog.Builder(context)
				.setTitle("Rate " + label)
				.setMessage("If you enjoy using " + label + ", please take a moment to rate it."
						+ " Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_RATED, true).commit();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName()));
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.w("Appirater", "No market app to rate in", e);
						}
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(KEY_LAUNCH_COUNT, 0).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DECLINED, true).commit();
					}
				})
				.show();
	}
}
