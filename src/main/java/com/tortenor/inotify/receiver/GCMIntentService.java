/*
 * Receives GCM callbacks and turns them into app state, local broadcasts and system notifications.
 * Registration results update the shared registration id in ApplicationData and are announced by
 * broadcast. Incoming messages are sent to a handler by their numeric id field, and that handler
 * posts its work to the main thread. Every broadcast sent here requires the app's C2D_MESSAGE
 * permission to receive.
 */
package com.tortenor.inotify.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.tortenor.inotify.ExpandableNewsListActivity;
import com.tortenor.inotify.Manifest;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.util.NotificationUtil;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMReceiver";

	public GCMIntentService() {
		// The sender id passed to the GCM base service identifies which sender this device
		// registers with.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered successfully on GCM: " + registrationId);
		// The id is stored before the broadcast is sent, so receivers of DEVICE_REGISTERED can
		// read it from ApplicationData.
		ApplicationData.getInstance().setRegId(registrationId);
		sendBroadcast("com.tortenor.inotify.DEVICE_REGISTERED");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered from GCM: " + registrationId);
		ApplicationData.getInstance().setRegId(null);
		sendBroadcast("com.tortenor.inotify.DEVICE_UNREGISTERED");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");

		final Bundle bundle = intent.getExtras();

		// Messages with no id are ignored. The id is parsed from its string form and throws
		// NumberFormatException if it is not numeric. An id of "3", for example, goes to
		// handleBroadcastNotification, and an id of 2 or any unlisted value does nothing.
		if (bundle.get("id") != null) {
			int id = Integer.valueOf(bundle.get("id").toString());
			switch (id) {
				case 1:
					handleNewsNotification(bundle);
					break;
				case 3:
					handleBroadcastNotification(bundle);
					break;
				case 4:
					handleUpgradeNotification(bundle);
					break;
				default:
					break;
			}
		}
	}

	private void handleNewsNotification(final Bundle bundle) {
		//GCM message for regular news
		final String title = (String) bundle.get("title");
		final String link = (String) bundle.get("link");
		// The collapse_key holds the feed source URL, which is used to look up that source's
		// configuration.
		final String sourceURL = (String) bundle.get("collapse_key");
		final String description = (String) bundle.get("description");
		FeedConfigBean configBean = ConfigManager.getInstance().getFeedConfigBean(getApplicationContext(), sourceURL);
		// Items from unknown sources or hidden sources are dropped without a broadcast or a
		// notification.
		if (configBean != null && configBean.isVisible()) {
			// onMessage runs on the intent service's worker thread, so the UI-facing work is
			// posted to the main looper.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {

				public void run() {
					// The whole GCM bundle is forwarded as extras, so receivers of DISPLAY_ITEM
					// read the same keys as this method.
					sendBroadcast("com.tortenor.inotify.DISPLAY_ITEM", bundle);
					// A running list activity shows the item through the broadcast, so a system
					// notification is raised only when it is not running.
					if (!ExpandableNewsListActivity.isRunning()) {
						//if the app is not running then always generate system notification
						NotificationUtil.generateNewsNotification(GCMIntentService.this.getApplicationContext(), sourceURL, title, description, link);
					}
				}
			});
		}
	}

	private void handleBroadcastNotification(final Bundle bundle) {
		//GCM message for broadcast notification
		final String message = (String) bundle.get("message");
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {

			public void run() {
				NotificationUtil.generateBroadcastNotification(GCMIntentService.this.getApplicationContext(), message);
			}
		});
	}

	private void handleUpgradeNotification(final Bundle bundle) {
		//GCM message for upgrade notification
		final String message = (String) bundle.get("message");
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {

			public void run() {
				NotificationUtil.generateUpgradeNotification(GCMIntentService.this.getApplicationContext(), message);
			}
		});
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		sendBroadcast("com.tortenor.inotify.REGISTRATION_ERROR");
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		sendBroadcast("com.tortenor.inotify.REGISTRATION_ERROR");
		// The value returned by the superclass decides whether the GCM library retries.
		return super.onRecoverableError(context, errorId);
	}

	private void sendBroadcast(final String action) {
		// A null bundle means the intent is sent with no extras.
		sendBroadcast(action, null);
	}

	private void sendBroadcast(final String action, final Bundle bundle) {
		Intent intent = new Intent();
		intent.setAction(action);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// Only receivers that hold the app's C2D_MESSAGE permission get these intents.
		sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
	}
}
