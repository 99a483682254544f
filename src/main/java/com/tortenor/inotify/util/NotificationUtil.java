package com.tortenor.inotify.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.tortenor.inotify.BroadCastActivity;
import com.tortenor.inotify.ExpandableNewsListActivity;
import com.tortenor.inotify.NewsItemDetailsActivity;
import com.tortenor.inotify.R;
import com.tortenor.inotify.bean.NotificationItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.receiver.ApplicationReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This Util class includes utility methods for the notification
 */
public class NotificationUtil {

	/**
	 * Generates the notification for a news item, either grouped by source or
	 * as a part of the overall notification
	 */
	public static synchronized void generateNewsNotification(Context ctx,
			String sourceURL, String title, String description, String link) {
		try {
			boolean groupNotificationEnabled = ConfigManager.getInstance()
					.isGroupNotificationsBySourceEnabled(ctx);

			// if group by source is enabled, then it just modify the existing
			// notification if exists
			if (groupNotificationEnabled) {
				sendGroupedNotification(ctx, sourceURL, title, description,
						link, System.currentTimeMillis(), true);
			} else {
				String source = ConfigManager.getInstance()
						.getFeedConfigBean(ctx, sourceURL).getRssName();

				// generate the notification item
				long when = System.currentTimeMillis(); 

				NotificationItemBean nis = new NotificationItemBean(source,
																	sourceURL, 
																	link,
																	title,
																	description, 
																	(int)when,
																	when);
							

				// add the notification item to the list
				ApplicationData.getInstance().addNotificationItem(ctx, nis);

				// dismiss and then re-generate all the notifications
				regenerateAllNotifications(ctx, groupNotificationEnabled);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This method is used to generate the notification w.r.to the source
	 * notifications
	 * 
	 * @param ctx
	 * @param sourceURL
	 * @param title
	 * @param description
	 * @param link
	 * @param when
	 * @param canSave
	 */
	private static void sendGroupedNotification(Context ctx, String sourceURL,
			String title, String description, String link, long when,
			boolean canSave) {

		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationItemBean prevNotification = null;
		// A freshly saved item counts itself; a regenerated item (canSave false) is already in the
		// queue, so it starts at zero and is counted among the kept related items, unless old
		// notifications are not dismissed, when nothing is added and it counts itself.
		boolean isDismissOldNotifications = ConfigManager.getInstance().isDismissOldNotifications(ctx);
		int notificationCount = canSave || !isDismissOldNotifications ? 1 : 0;
		int notificationIcon = R.drawable.ic_launcher;
		// The id is the post time truncated to int, so two items posted in the same millisecond
		// share an id and the later notify() replaces the earlier one under the same source tag.
		int notificationId = (int)when;
		
		// retrieve the source name from the confighandler
		String source = ConfigManager.getInstance()
				.getFeedConfigBean(ctx, sourceURL).getRssName();

		// generate the notification item
		NotificationItemBean newNotification = new NotificationItemBean(source,
																		sourceURL, 
																		link,
																		title,
																		description, 
																		notificationId,
																		when);

		// update the notification count and cancel the old one if exists
		ConcurrentLinkedQueue<NotificationItemBean> notificationItems = ApplicationData
				.getInstance().getNotificationItems(ctx);

		// Finds the newest stored item from the same source, compared case-insensitively; with an
		// empty queue prevNotification stays null and no count suffix is added.
		if (notificationItems.size() > 0) {
			long timestamp = Long.MIN_VALUE;

			for (NotificationItemBean nib : notificationItems) {
				if (nib.getSourceURL().equalsIgnoreCase(sourceURL)
						&& nib.getTimestamp() > timestamp) {
					timestamp = nib.getTimestamp();
					prevNotification = nib;
				}
			}
		}

		String notificationTitle = source;
		if (prevNotification != null) {
			// Shown notifications are keyed by source URL plus id, so the cancel must use the same
			// tag that notify() used below.
			notificationManager.cancel(sourceURL,
					(int)prevNotification.getNotificationId());

			if (isDismissOldNotifications) {
				// The count grows by whatever clearOldRelatedNotifications returns; with
				// dismissing disabled the count stays at 1.
				notificationCount += ApplicationData.getInstance()
						.clearOldRelatedNotifications(ctx, sourceURL);
			}

			// update the title with notification count
			if (notificationCount > 1)
				notificationTitle += "(" + notificationCount + ")";
		}

		// Saving happens after the previous-item search so the new item is never matched as its
		// own predecessor.
		if (canSave)
			ApplicationData.getInstance().addNotificationItem(ctx,
					newNotification);

		// invoke notification in the status bar
		// Prepare intent which is triggered if the
		// notification is selected
		Class<?> activityClass = (notificationCount == 1) ? NewsItemDetailsActivity.class
				: ExpandableNewsListActivity.class;

		Intent intent = new Intent(ctx, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("notificationItem", newNotification);

		// The request code is the notification id, so each grouped notification keeps its own
		// PendingIntent instead of overwriting another source's extras.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, notificationId,
				intent, 0);

		// Creates an Intent for the dismiss receiver
		Intent dismissReceiverIntent = new Intent(ctx,
				ApplicationReceiver.class);

		// adds data for the dismiss receiver to gather.
		dismissReceiverIntent.putExtra("collapse_key", sourceURL);

		// The request code is the notification id, so each notification keeps its own dismiss
		// intent with its own source URL.
		PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(ctx, notificationId,
				dismissReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// The later setContentTitle overrides the app-name title, so the shown title is the source
		// name with an optional "(n)" suffix.
		Notification notification = new NotificationCompat.Builder(ctx)
				.setContentText(title)
				.setContentTitle(ctx.getText(R.string.app_name))
				.setSmallIcon(notificationIcon).setContentTitle(notificationTitle)
				.setContentIntent(pIntent)
				.setTicker(newNotification.getSource() + ": " + title)
				.setWhen(when)
				.setDeleteIntent(pendingDismissIntent)
				.getNotification();

		notification = configureNotification(ctx, notification,
				notificationCount);

		// This flag is added after the PendingIntent was created, so it does not reach the intent
		// the PendingIntent holds.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		notificationManager.notify(sourceURL, notificationId, 
				notification);
	}

	/**
	 * Shows a notification tagged with the given source name; when an
	 * activity class is given, the back stack of that activity is built
	 */
	public static void generateNotification(Context ctx, String sourceName,
			String title, Intent intent, long when, Class<?> activityClass) {
		try {

			// A fixed id of 0 means one notification per tag: a later call with the same source
			// name replaces the earlier one.
			int notificationId = 0;
			int notificationIcon = R.drawable.ic_launcher;

			NotificationManager notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);

			PendingIntent pIntent;

			if (activityClass != null) {
				// The stack builder object will contain an artificial back
				// stack for the
				// started Activity.
				TaskStackBuilder stackBuilder = TaskStackBuilder.from(ctx);

				// Adds the back stack for the Intent (but not the Intent
				// itself)
				stackBuilder.addParentStack(activityClass);

				// Adds the Intent that starts the Activity to the top of the
				// stack
				stackBuilder.addNextIntent(intent);

				// Request code 0 with FLAG_UPDATE_CURRENT makes every back-stack notification
				// share one PendingIntent whose extras are replaced by the latest call.
				pIntent = stackBuilder.getPendingIntent(0,
						PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				pIntent = PendingIntent.getActivity(ctx, notificationId,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
					.setContentText(title)
					.setContentTitle(ctx.getText(R.string.app_name))
					.setSmallIcon(notificationIcon).setContentTitle(sourceName)
					.setContentIntent(pIntent)
					.setTicker(sourceName + ": " + title).setWhen(when);

			// The count is always 1 here; callers carry the item count in the title text instead.
			Notification notification = NotificationUtil.configureNotification(
					ctx, builder.getNotification(), 1);

			notificationManager.notify(sourceName, notificationId, notification);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void generateBroadcastNotification(Context ctx,
			String broadCastMsg) {
		Intent i = new Intent(ctx, BroadCastActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

		Bundle b = new Bundle();
		b.putString("broadCastMessage", broadCastMsg);

		i.putExtras(b);

		// Uses the tag "SERVER", so a new broadcast replaces a previous broadcast or upgrade
		// notification that is still shown.
		generateNotification(ctx, "SERVER", broadCastMsg, i,
				System.currentTimeMillis(), BroadCastActivity.class);
	}

	/**
	 * Shows a notification which opens the app's market page
	 */
	public static void generateUpgradeNotification(Context ctx,
			String versionInfo) {
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		notificationIntent.setData(Uri
				.parse("market://details?id=com.tortenor.inotify"));
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Passing null skips the back stack, so the market link opens directly in a new task.
		generateNotification(ctx, "SERVER", versionInfo, notificationIntent,
				System.currentTimeMillis(), null);

	}

	/**
	 * Applies the sound, vibration and light settings to the notification
	 */
	private static Notification configureNotification(Context ctx,
			Notification notification, int notificationCount) {
		if (ConfigManager.getInstance().isNotificationSoundEnabled(ctx)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		if (ConfigManager.getInstance().isVibrationEnabled(ctx)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		// Auto-cancel removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (ConfigManager.getInstance().isNotificationLightEnabled(ctx)) {
			// The LED settings are applied only when the light option is on; the timing is 100 ms
			// on and 2000 ms off.
			notification.ledARGB = 0x3E92ED;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledOnMS = 100;
			notification.ledOffMS = 2000;
		}

		// set the number of messages
		notification.number = notificationCount;

		return notification;
	}

	/**
	 * Default method to clear all the notifications in the notification bar
	 * 
	 * @param ctx
	 */
	public static void dismissAllNotifications(Context ctx) {
		// Clears the stored queue as well as the status bar.
		dismissAllNotifications(ctx, true);
	}

	/**
	 * This is the actual method which clears all the notifications in the notification bar
	 * 
	 * @param ctx
	 * @param clearQueue
	 */
	public static void dismissAllNotifications(Context ctx, boolean clearQueue) {
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// clear all existing notifications
		notificationManager.cancelAll();

		// clear all the notification items from the queue
		if (clearQueue)
			ApplicationData.getInstance().clearNotificationItems(ctx);
	}

	/**
	 * This method is used to regenerate all the notifications after old notifications clears
	 * 
	 * @param ctx
	 * @param groupNotificationEnabled
	 */
	public static synchronized void regenerateAllNotifications(Context ctx,
			boolean groupNotificationEnabled) {

		// 1. Clear invalid notifications
		ApplicationData.getInstance().clearOldNotifications(ctx);

		// 2. get the notificatin items
		ConcurrentLinkedQueue<NotificationItemBean> notificationItems = ApplicationData
				.getInstance().getNotificationItems(ctx);

		// When nothing remains after clearing, the existing notifications are left as they are.
		if (notificationItems.size() == 0)
			return;

		// 3. clear all existing notifications
		dismissAllNotifications(ctx, false);

		if (groupNotificationEnabled) {
			// grouping items by sources
			Map<String, List<NotificationItemBean>> itemsBySource = new HashMap<String, List<NotificationItemBean>>();

			// Groups items by source name, while sendGroupedNotification matches by URL; two URLs
			// with the same name fall into one group here.
			for (NotificationItemBean nib : notificationItems) {
				List<NotificationItemBean> sourceNotifications = itemsBySource
						.get(nib.getSource());

				if (sourceNotifications == null) {
					sourceNotifications = new ArrayList<NotificationItemBean>();
				}

				sourceNotifications.add(nib);

				itemsBySource.put(nib.getSource(), sourceNotifications);
			}

			// 4. re-generate all the notifications
			Set<Map.Entry<String, List<NotificationItemBean>>> groupedItems = itemsBySource
					.entrySet();

			for (Map.Entry<String, List<NotificationItemBean>> entry : groupedItems) {
				List<NotificationItemBean> sourceNotifications = entry
						.getValue();

				NotificationItemBean nib = getLatestNotification(sourceNotifications);

				// canSave is false so items already in the queue are not added a second time.
				sendGroupedNotification(ctx, nib.getSourceURL(), nib.getTitle(),
						nib.getDescription(), nib.getLink(),
						nib.getTimestamp(), false);
			}
		} else {
			Set<String> sources = new HashSet<String>();

			for (NotificationItemBean nib : notificationItems) {
				sources.add(nib.getSource());
			}

			// One source gets its own notification with the latest item and an "(n)" count;
			// several sources collapse into a single summary notification.
			if (sources.size() == 1) {
				String source = (String) sources.toArray()[0];
				// The queue is copied into a list only to match the signature of
				// getLatestNotification.
				NotificationItemBean latestNotification = getLatestNotification(new ArrayList<NotificationItemBean>(
						Arrays.asList(notificationItems
								.toArray(new NotificationItemBean[notificationItems
										.size()]))));

				// The list view is used when more than one item exists, matching the count shown
				// in the title.
				Class<?> intentClass = (notificationItems.size() > 1) ? ExpandableNewsListActivity.class
						: NewsItemDetailsActivity.class;

				Intent i = new Intent(ctx, intentClass);

				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				Bundle b = new Bundle();
				b.putSerializable("notificationItem", latestNotification);

				i.putExtras(b);

				generateNotification(
						ctx,
						(notificationItems.size() > 1) ? (source + "("
								+ notificationItems.size() + ")") : source,
						latestNotification.getTitle(), i,
						latestNotification.getTimestamp(), intentClass);
			} else {
				Intent i = new Intent(ctx, ExpandableNewsListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				Bundle b = new Bundle();
				// The extra's presence tells the list activity to show every stored item rather
				// than one.
				b.putString("allNotificationItems", "allNotificationItems");

				i.putExtras(b);

				generateNotification(ctx, ctx.getText(R.string.app_name)
						.toString(), notificationItems.size()
						+ " notifications" + " from " + sources.size()
						+ " source(s)", i, System.currentTimeMillis(),
						ExpandableNewsListActivity.class);
			}
		}
	}

	/**
	 * This clears all the notifications w.r.to the given source
	 * 
	 * @param ctx
	 * @param sourceURL
	 */
	public static void dismissNotifications(Context ctx, String sourceURL) {
		// cancel the shown notifications of the given source
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		ConcurrentLinkedQueue<NotificationItemBean> notifications = ApplicationData
				.getInstance().getNotificationItems(ctx);

		// Only the shown notifications are cancelled; the stored items stay in the queue.
		for (NotificationItemBean nib : notifications) {
			if (nib.getSourceURL().equalsIgnoreCase(sourceURL)) {
				notificationManager.cancel(sourceURL,
						(int)nib.getNotificationId());
			}
		}
	}

	/**
	 * This method is used to find the latest notification from a collection
	 * 
	 * @param notifications
	 * @return
	 */
	private static NotificationItemBean getLatestNotification(
			List<NotificationItemBean> notifications) {
		// Returns null for an empty list; on equal timestamps the first item found wins.
		long timestamp = Long.MIN_VALUE;
		NotificationItemBean result = null;

		for (NotificationItemBean nib : notifications) {
			if (nib.getTimestamp() > timestamp) {
				timestamp = nib.getTimestamp();
				result = nib;
			}
		}
		return result;
	}
}
