/*
 * Holds the app's shared runtime state in one lazily created singleton: a queue of pending
 * notifications and a list of displayed feed items. Each collection is cached in memory after a
 * first load from its own SharedPreferences file, and is written back as Gson JSON after changes.
 * Adding, removing and clearing notifications, and updating a displayed item, notify registered
 * observers with an ItemChangeEvent. Access to displayed items is serialized on a dedicated lock
 * object, while the notification queue relies on ConcurrentLinkedQueue. Each loader needs a
 * Context on its first call.
 */
package com.tortenor.inotify.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tortenor.inotify.bean.NotificationItemBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.event.BaseEvent;
import com.tortenor.inotify.common.event.EventNotifier;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ApplicationData<T extends BaseEvent> extends EventNotifier<T> {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Double-checked locking in getInstance relies on this field being volatile, so a thread never
	 * sees a partly constructed instance.
	 */
	private static volatile ApplicationData<BaseEvent> me;
	/**
	 * Static, so the registration id is shared whichever instance setRegId is called on; it is
	 * kept only in memory.
	 */
	private static volatile String regId;

	private ApplicationData() {

	}

	public static ApplicationData<BaseEvent> getInstance() {
		if (me == null) {
			synchronized (ApplicationData.class) {
				if (me == null)
					me = new ApplicationData<BaseEvent>();
			}
		}
		return me;
	}

	private List<RssItemBean> displayedItems = new ArrayList<RssItemBean>();
	// Guards displayedItems, which setDisplayedItems replaces.
	private final Object displayedItemsLock = new Object();
	/**
	 * Null until getNotificationItems first loads it; the other methods go through that getter
	 * rather than the field, so the load always happens first.
	 */
	private ConcurrentLinkedQueue<NotificationItemBean> notificationItems;
	/**
	 * Kept in memory only; nothing in this class stores it.
	 */
	private List<String> sourcesSearchQueries;

	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		ApplicationData.regId = regId;
	}

	/**
	 * Serializes the whole queue under the key rssItems in the preference file of the same name;
	 * each change to the queue is followed by a call here so storage matches memory.
	 */
	private void saveNotificationItems(Context context) {
		SharedPreferences feedPrefs = context.getSharedPreferences("rssItems",
				Context.MODE_PRIVATE);
		savePreferences(feedPrefs, "rssItems", notificationItems);
	}

	/**
	 * Returns the live cached queue, so callers who change it directly bypass saving and observer
	 * events. On the first call it parses the stored JSON; if nothing is stored, the queue starts
	 * empty.
	 */
	public ConcurrentLinkedQueue<NotificationItemBean> getNotificationItems(
			Context context) {
		if (this.notificationItems != null)
			return notificationItems;

		SharedPreferences feedPrefs = context.getSharedPreferences("rssItems",
				Context.MODE_PRIVATE);
		Gson gson = new GsonBuilder().create();
		Type type = new TypeToken<ConcurrentLinkedQueue<NotificationItemBean>>() {
		}.getType();
		if (feedPrefs.contains("rssItems")) {
			notificationItems = gson.fromJson(
					feedPrefs.getString("rssItems", null), type);
		}
		if (notificationItems == null) {
			notificationItems = new ConcurrentLinkedQueue<NotificationItemBean>();
		}
		return notificationItems;
	}

	/**
	 * Replaces the cached queue and saves it at once; no observer event is sent.
	 */
	public void setNotificationItems(Context context,
			ConcurrentLinkedQueue<NotificationItemBean> notificationItems) {
		this.notificationItems = notificationItems;
		saveNotificationItems(context);
	}

	public boolean notificationsPresent(Context context) {
		return getNotificationItems(context).size() > 0;
	}

	/**
	 * The item is saved before observers hear of it. The event carries an RssItemBean built from
	 * the notification's title, link, source URL and publish date, with the other two constructor
	 * arguments null.
	 */
	public void addNotificationItem(Context context,
			NotificationItemBean itemBean) {
		getNotificationItems(context).add(itemBean);
		saveNotificationItems(context);

		RssItemBean rssItem = new RssItemBean(itemBean.getTitle(), null, null,
				itemBean.getLink(), itemBean.getSourceURL(),
				itemBean.getPublishDate());

		notifyObservers(new ItemChangeEvent(this,
				ItemEventType.NOTIFICATION_ADDED, rssItem));
	}

	public int clearOldNotifications(Context context) {
		return clearOldRelatedNotifications(context, null, true);
	}

	public int clearOldRelatedNotifications(Context context,
			String relatedSourceURL) {
		return clearOldRelatedNotifications(context, relatedSourceURL, true);
	}

	/**
	 * Walks the queue and considers only entries whose source URL equals relatedSourceURL ignoring
	 * case, or every entry when it is null. Of those, entries stamped at or after the cutoff are
	 * kept and counted, and the rest are removed; with checkTime false every matching entry is
	 * removed. Storage is saved and NOTIFICATIONS_DISMISSED sent only if something was removed.
	 */
	public int clearOldRelatedNotifications(Context context,
			String relatedSourceURL, boolean checkTime) {
		int notificationsLeftCount = 0;
		Calendar expirationTime = Calendar.getInstance();
		// A configured value of zero or more is replaced by -2, so the cutoff is two hours ago; a
		// negative value is used as is. Example: getLastHours returning 0, the ConfigManager
		// default, gives now minus 2 hours, while -6 gives now minus 6 hours.
		int hours = ConfigManager.getInstance().getLastHours(context);
		if (hours >= 0)
			hours = -2;
		expirationTime.add(Calendar.HOUR_OF_DAY, hours);
		Iterator<NotificationItemBean> iter = getNotificationItems(context)
				.iterator();
		boolean notificationRemoved = false;
		while (iter.hasNext()) {
			NotificationItemBean nib = iter.next();
			if (relatedSourceURL != null
					&& !nib.getSourceURL().equalsIgnoreCase(relatedSourceURL))
				continue;
			// Both sides are epoch milliseconds; an entry stamped exactly at the cutoff is kept.
			if (checkTime && nib.getTimestamp() >= expirationTime.getTimeInMillis()) {
				notificationsLeftCount++;
			} else {
				iter.remove();
				notificationRemoved = true;
			}
		}

		if (notificationRemoved) {
			saveNotificationItems(context);
			notifyObservers(new ItemChangeEvent(this,
					ItemEventType.NOTIFICATIONS_DISMISSED));
		}

		return notificationsLeftCount;
	}

	/**
	 * Removes only the first entry whose link equals the given one ignoring case, and saves only
	 * in that case; the dismissal event is sent whether or not anything matched.
	 */
	public void removeNotificationItem(Context context,
			NotificationItemBean itemBean) {
		ConcurrentLinkedQueue<NotificationItemBean> notificationItems = getNotificationItems(context);
		Iterator<NotificationItemBean> iter = notificationItems.iterator();
		while (iter.hasNext()) {
			NotificationItemBean nib = iter.next();
			if (nib.getLink().equalsIgnoreCase(itemBean.getLink())) {
				iter.remove();
				saveNotificationItems(context);
				break;
			}
		}

		notifyObservers(new ItemChangeEvent(this,
				ItemEventType.NOTIFICATIONS_DISMISSED));
	}

	/**
	 * Clears in place, so any caller still holding the queue from getNotificationItems sees it
	 * empty.
	 */
	public void clearNotificationItems(Context context) {
		ConcurrentLinkedQueue<NotificationItemBean> notificationItems = getNotificationItems(context);
		notificationItems.clear();
		saveNotificationItems(context);

		notifyObservers(new ItemChangeEvent(this,
				ItemEventType.ALL_NOTIFICATIONS_DISMISSED));
	}

	/**
	 * Gson turns the object into JSON, and commit writes it synchronously on the calling thread.
	 */
	private void savePreferences(SharedPreferences pref, String key,
			Object preferences) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, new Gson().toJson(preferences));
		editor.commit();
	}

	/**
	 * The entries collected in itemsToKeep are removed from the queue and returned. With a null
	 * argument that is every entry; otherwise it is the entries whose source URL matches the given
	 * notification's, ignoring case. Example: a queue with two entries from source A and one from
	 * B, called with an A notification, returns the two A entries and leaves B queued.
	 */
	public List<NotificationItemBean> getNotificationItemsAndClear(
			Context context, NotificationItemBean notificationToKeep) {
		ConcurrentLinkedQueue<NotificationItemBean> items = getNotificationItems(context);
		List<NotificationItemBean> itemsToKeep = new ArrayList<NotificationItemBean>();
		if (notificationToKeep == null) {
			itemsToKeep.addAll(items);
			items.clear();
		} else {
			Iterator<NotificationItemBean> iter = items.iterator();
			while (iter.hasNext()) {
				NotificationItemBean nib = iter.next();
				if (nib.getSourceURL().equalsIgnoreCase(
						notificationToKeep.getSourceURL())) {
					itemsToKeep.add(nib);
					iter.remove();
				}
			}
		}

		// Storage is rewritten only when something was taken out, but the dismissal event below is
		// sent every time.
		if (itemsToKeep.size() > 0) {
			saveNotificationItems(context);
		}

		notifyObservers(new ItemChangeEvent(this,
				ItemEventType.NOTIFICATIONS_DISMISSED));
		return itemsToKeep;
	}

	/**
	 * The lock is held on displayedItemsLock, not on the list, so reassigning the field keeps
	 * every thread locking the same object.
	 */
	public List<RssItemBean> getDisplayedItems(Context context) {
		synchronized (displayedItemsLock) {
			// A cached non-empty list is returned as is; an empty one triggers a reload from
			// storage on every call.
			if (this.displayedItems != null && this.displayedItems.size() > 0)
				return this.displayedItems;

			SharedPreferences feedPrefs = context.getSharedPreferences(
					"displayedNewsItems", Context.MODE_PRIVATE);
			Gson gson = new GsonBuilder().create();
			Type type = new TypeToken<List<RssItemBean>>() {
			}.getType();
			// A parse failure is logged and leaves the list null or empty, so the fallback below
			// still applies.
			try {
				if (feedPrefs.contains("displayedNewsItems")) {
					displayedItems = gson.fromJson(
							feedPrefs.getString("displayedNewsItems", null),
							type);
				}
			} catch (Exception ex) {
				Log.i("inotify", ex.getMessage());
			}
			// Saving the fresh empty list makes the preference key exist afterwards.
			if (displayedItems == null || displayedItems.size() == 0) {
				displayedItems = new ArrayList<RssItemBean>();
				saveDisplayedItems(context);
			}
			return displayedItems;
		}
	}

	/**
	 * Clears in place and saves; no observer event is sent.
	 */
	public void clearDisplayedItems(Context context) {
		if (displayedItems != null) {
			synchronized (displayedItemsLock) {
				displayedItems.clear();
				saveDisplayedItems(context);
			}
		}
	}

	/**
	 * Stores the caller's list itself, not a copy, and sorts it in place with
	 * RssItemBean.SourceComparator, so the caller's list is reordered too. No observer event is
	 * sent.
	 */
	public void setDisplayedItems(Context context, List<RssItemBean> newsItems) {
		synchronized (displayedItemsLock) {
			this.displayedItems = newsItems;
			Collections.sort(this.displayedItems,
					RssItemBean.SourceComparator);
			saveDisplayedItems(context);
		}
	}

	/**
	 * Replaces the contents with the single given item, reusing the current list object.
	 */
	public void setDisplayedItems(Context context, RssItemBean newsItems) {
		synchronized (displayedItemsLock) {
			displayedItems.clear();
			displayedItems.add(newsItems);
			saveDisplayedItems(context);
		}
	}

	/**
	 * Matches by compareTo returning 0, applies update to the first match only, and sends
	 * ITEM_UPDATED only when a match was found.
	 */
	public void updateItem(RssItemBean rssItemBean) {
		if (displayedItems != null) {
			synchronized (displayedItemsLock) {
				boolean updateItem = false;
				for (RssItemBean rib : displayedItems) {
					if (rib.compareTo(rssItemBean) == 0) {
						rib.update(rssItemBean);
						updateItem = true;
						break;
					}
				}

				if (updateItem) {
					notifyObservers(new ItemChangeEvent(this,
							ItemEventType.ITEM_UPDATED, rssItemBean));
				}
			}
		}
	}

	/**
	 * Called from inside other sections that already hold displayedItemsLock; Java monitors are
	 * reentrant, so taking the lock again here does not block.
	 */
	private void saveDisplayedItems(Context context) {
		if (displayedItems != null) {
			synchronized (displayedItemsLock) {
				SharedPreferences feedPrefs = context.getSharedPreferences(
						"displayedNewsItems", Context.MODE_PRIVATE);
				savePreferences(feedPrefs, "displayedNewsItems", displayedItems);
			}
		}
	}

	/**
	 * Creates an empty list on first access; the list is never written to storage.
	 */
	public List<String> getSourcesSearchQueries() {
		if (sourcesSearchQueries == null)
			sourcesSearchQueries = new ArrayList<String>();
		return sourcesSearchQueries;
	}

	public void setSourcesSearchQueries(List<String> sourcesSearchQueries) {
		this.sourcesSearchQueries = sourcesSearchQueries;
	}

	/**
	 * Returns 0 both when the first item matches and when none does, so the result alone cannot
	 * tell these cases apart.
	 */
	public int getDisplayedItemPosition(Context context, RssItemBean itemBean) {
		synchronized (displayedItemsLock) {
			for (int i = 0; i < displayedItems.size(); i++) {
				if (displayedItems.get(i).compareTo(itemBean) == 0)
					return i;
			}
			return 0;
		}
	}

	/**
	 * Returns null for a negative or too-large position, or when no list exists.
	 */
	public RssItemBean getDisplayedItem(Context context, final int position) {
		RssItemBean newsItem = null;
		if (displayedItems != null) {
			synchronized (displayedItemsLock) {
				if (position >= 0 && position < displayedItems.size())
					newsItem = displayedItems.get(position);
			}
		}
		return newsItem;
	}

	/**
	 * Reads the size without taking the lock.
	 */
	public int getDisplayedItemsCount(Context context) {
		return displayedItems == null ? 0 : displayedItems.size();
	}

	/**
	 * Link match ignores case; returns the first hit, or null.
	 */
	public RssItemBean getDisplayedItemByLink(Context context, String link) {
		if (displayedItems != null) {
			synchronized (displayedItemsLock) {
				for (RssItemBean rib : displayedItems) {
					if (rib.getLink().equalsIgnoreCase(link))
						return rib;
				}
			}
		}
		return null;
	}
}
