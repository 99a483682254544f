/*
 * Shared string constants used as preference store names, setting keys, broadcast action names,
 * Intent and Bundle extra keys and MIME types across the app. Callers refer to these fields rather
 * than the literal strings, so changing a value means anything stored or sent under the old string
 * is no longer found by that key.
 */
package com.tortenor.inotify.util;

public class Constants {

	public static final String TAG = "inotify";

	public static final String APPLICATION_PREFS = "applicationPrefs";
	public static final String RSS_FEEDS_PREFS = "rssFeedsPrefs";
	public static final String CATEGORIES_PREFS = "categoriesPrefs";

	/**
	 * Keys for individual settings; each string must stay identical wherever the setting is
	 * written and where it is read.
	 */
	public static final String NOTIFICATION_ENABLED_PREFS = "notificationEnabled_preference";

	public static final String SERVER_PREFS = "server_preference";

	public static final String CLIENT_NAME_PREFS = "clientName_preference";
	public static final String CLIENT_EMAIL_PREFS = "clientEmail_preference";

	public static final String GROUP_NOTIFICATION_BY_SOURCE_ENABLED_PREFS = "groupNotificationsBySourceEnabled_preference";
	public static final String DISMISS_NOTIFICATION_ENABLED_PREFS = "dismissNotificationEnabled_preference";
	public static final String NOTIFICATION_SOUND_ENABLED_PREFS = "notificationSoundEnabled_preference";

	public static final String NOTIFICATION_LIGHT_ENABLED_PREFS = "notificationLightEnabled_preference";

	public static final String VIBRATION_ENABLED_PREFS = "vibrationEnabled_preference";

	public static final String DEFAULT_SERVER_URL = "http://news.example/services/news/NewsService.svc";


	// Broadcast action to notify a device was registered
	public static final String DEVICE_REGISTERED_ACTION = "com.tortenor.inotify.DEVICE_REGISTERED";

	// Broadcast action to notify a device was unregistered
	public static final String DEVICE_UNREGISTERED_ACTION = "com.tortenor.inotify.DEVICE_UNREGISTERED";

	// Broadcast action to notify a new rss feed item
	public static final String NOTIFICATION_ITEM_RECEIVED = "com.tortenor.inotify.DISPLAY_ITEM";

	// Broadcast action to notify a message has been received
	public static final String DISPLAY_MESSAGE_ACTION = "com.tortenor.inotify.DISPLAY_MESSAGE";

	/**
	 * Like the other action strings, it carries the app's package prefix, which keeps it apart
	 * from broadcasts of other apps.
	 */
	public static final String REGISTRATION_ERROR_ACTION = "com.tortenor.inotify.REGISTRATION_ERROR";

	public static final String KEY_RSS_FEEDS = "rssFeeds";
	public static final String KEY_COLLAPSE = "collapse_key";
	public static final String KEY_MESSAGE = "message";
	/**
	 * ActivityUtil stores the item handed to the details screen under this key.
	 */
	public static final String KEY_ITEM = "item";
	public static final String KEY_IMAGE_URL = "imageBitmap";
	public static final String KEY_NOTIFICATION_ITEM = "notificationItem";
	public static final String KEY_BROADCAST_MESSAGE = "broadCastMessage";
	public static final String KEY_REG_ID = "regId";

	// Rss Item
	public static final String KEY_TITLE = "title";
	public static final String KEY_SUB_TITLE = "subTitle";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_LINK = "link";

	// RssFeedsConfig
	public static final String KEY_ID = "id";

	// AppConfig
	public static final String KEY_CATEGORIES = "categories";
	public static final String KEY_APP_CONFIG = "appConfiguration";
	public static final String KEY_FEED_CONFIG_BEAN = "feedConfigBean";
	public static final String KEY_FEED_CONFIG_BEANS = "feedConfigBeans";
	public static final String KEY_DISPLAYED_NEWS_ITEMS = "displayedNewsItems";
	public static final String KEY_ALL_NOTIFICATION_ITEMS = "allNotificationItems";

	// RSS
	public static final String KEY_RSS_ITEMS = "rssItems";

	// Content types
	public static final String TEXT_PLAIN = "text/plain";
	/**
	 * TEXT_PLAIN above is the MIME type that ActivityUtil.createShareIntent sets on its share
	 * intents.
	 */
	public static final String IMAGE_JPEG = "image/jpeg";

}
