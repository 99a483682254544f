/*
 * Serves app settings from a lazily created singleton. Feed sources, categories and the hour
 * window live in one ApplicationConfigBean. It is loaded once from the applicationPrefs file as
 * Gson JSON, cached, and written back whole by saveAppConfiguration after changes; source edits
 * also notify observers with a FeedConfigChangeEvent. User, server and notification settings are
 * instead reread from the default SharedPreferences on every call, so stored edits take effect on
 * the next call. A per-install id is generated once into a private file and cached.
 */
package com.tortenor.inotify.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tortenor.inotify.R;
import com.tortenor.inotify.bean.ApplicationConfigBean;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.common.event.BaseEvent;
import com.tortenor.inotify.common.event.EventNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ConfigManager<T extends BaseEvent> extends EventNotifier<T> {

	/**
	 * Name of the file, under the app's files directory, that holds the generated id.
	 */
	private static final String INSTALLATION = "INSTALLATION"; // file name for
																// installation
																// ID

	private static volatile ConfigManager<BaseEvent> me;
	/**
	 * Static cache, filled from a string resource on the first getAppVersion call.
	 */
	private static String appVersion;

	/**
	 * Null until getApplicationConfigBean loads or creates it; the feed and category methods reach
	 * it through that method.
	 */
	private ApplicationConfigBean configBean;
	private String deviceId;
	private String username;
	private String email;
	private String serverURL;

	private boolean isNotificationEnabled;
	private boolean isGroupNotificationsBySourceEnabled;
	private boolean isVibrationEnabled;
	private boolean isNotificationSoundEnabled;
	private boolean isNotificationLightEnabled;
	private boolean isDismissOldNotifications;

	private ConfigManager() {
	}

	public static ConfigManager<BaseEvent> getInstance() {
		if (me == null) {
			synchronized (ConfigManager.class) {
				if (me == null)
					me = new ConfigManager<BaseEvent>();
			}
		}
		return me;
	}

	/**
	 * A blank or missing name or email falls back to a resource string, which is not written to
	 * preferences.
	 */
	private void loadUserConfiguration(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		username = preferences.getString("clientName_preference", null);
		if (username == null || username.trim().length() == 0)
			username = context
					.getResources()
					.getString(R.string.dialog_title_clientname_preference);
		email = preferences.getString("clientEmail_preference", null);
		if (email == null || email.trim().length() == 0)
			email = context.getResources().getString(
					R.string.dialog_title_clientemail_preference);
	}

	/**
	 * When no server URL is stored, a fixed default is written back, so later reads find it in
	 * preferences; a stored empty string is kept as is.
	 */
	private void loadServerConfiguration(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		serverURL = preferences.getString("server_preference", null);
		if (serverURL == null) {
			serverURL = "http://news.example/services/news/NewsService.svc";
			SharedPreferences.Editor prefsEditor = preferences.edit();
			prefsEditor.putString("server_preference", serverURL);
			prefsEditor.commit();
		}
	}

	public List<FeedConfigBean> getFeedConfigBeans(Context context) {
		ApplicationConfigBean configBean = getApplicationConfigBean(context);
		return configBean.getFeedConfigBeans();
	}

	public void setFeedConfigBeans(Context context,
			List<FeedConfigBean> feedConfigBeans) {
		ApplicationConfigBean configBean = getApplicationConfigBean(context);
		configBean.setFeedConfigBeans(feedConfigBeans);
		saveAppConfiguration(context);
	}

	/**
	 * Looks for an existing source whose RSS URL equals the new one ignoring case, or whose id
	 * equals the new non-null id, and copies the new values into the first match. The event is
	 * SOURCE_ADDED when nothing matched and the bean was appended, SOURCE_CATEGORY_UPDATED when
	 * the category differed (compared case-sensitively), and SOURCE_UPDATED otherwise. Observers
	 * are notified before the configuration is saved.
	 */
	public void addUpdateFeedConfigBean(Context context,
			FeedConfigBean feedConfigBean) {
		List<FeedConfigBean> feedConfigBeans = getInstance()
				.getFeedConfigBeans(context);
		boolean update = false;
		boolean categoryChanged = false;
		for (FeedConfigBean oFCB : feedConfigBeans) {
			if (feedConfigBean.getRssURL().equalsIgnoreCase(oFCB.getRssURL())
					|| (feedConfigBean.getId() != null && feedConfigBean
							.getId().equals(oFCB.getId()))) {
				oFCB.setId(feedConfigBean.getId());
				oFCB.setRssName(feedConfigBean.getRssName());
				oFCB.setRssURL(feedConfigBean.getRssURL());
				if (!oFCB.getRssCategory().equals(
						feedConfigBean.getRssCategory())) {
					oFCB.setRssCategory(feedConfigBean.getRssCategory());
					categoryChanged = true;
				}
				oFCB.setInclude(feedConfigBean.getInclude());
				oFCB.setExclude(feedConfigBean.getExclude());
				oFCB.setNotificationEnabled(feedConfigBean
						.isNotificationEnabled());
				oFCB.setVisible(feedConfigBean.isVisible());
				update = true;
				break;
			}
		}
		if (!update) {
			feedConfigBeans.add(feedConfigBean);
			notifyObservers(new FeedConfigChangeEvent(context,
					SourceEventType.SOURCE_ADDED, feedConfigBean));
		} else if (categoryChanged) {
			notifyObservers(new FeedConfigChangeEvent(context,
					SourceEventType.SOURCE_CATEGORY_UPDATED, feedConfigBean));
		} else {
			notifyObservers(new FeedConfigChangeEvent(context,
					SourceEventType.SOURCE_UPDATED, feedConfigBean));
		}
		saveAppConfiguration(context);
	}

	/**
	 * Appends every imported source without checking for duplicates, sends one SOURCE_ADDED per
	 * source, and saves once at the end.
	 */
	public void saveFeedConfigBeans(Context context,
			List<FeedConfigBean> importedFeedConfigBeans) {
		List<FeedConfigBean> feedConfigBeans = getInstance()
				.getFeedConfigBeans(context);
		for (FeedConfigBean feedConfigBean : importedFeedConfigBeans) {
			feedConfigBeans.add(feedConfigBean);
			notifyObservers(new FeedConfigChangeEvent(context,
					SourceEventType.SOURCE_ADDED, feedConfigBean));
		}
		saveAppConfiguration(context);
	}

	/**
	 * Removes the first source whose non-null id equals the given source's id, so sources with a
	 * null id never match. SOURCE_DELETED is sent and the configuration saved even when nothing
	 * was removed.
	 */
	public void deleteFeedConfigBean(Context context,
			FeedConfigBean feedConfigBean) {
		Iterator<FeedConfigBean> iter = getApplicationConfigBean(context)
				.getFeedConfigBeans().iterator();
		while (iter.hasNext()) {
			FeedConfigBean fcb = iter.next();
			if (fcb.getId() != null && fcb.getId().equals(feedConfigBean.getId())) {
				iter.remove();
				break;
			}
		}
		notifyObservers(new FeedConfigChangeEvent(context,
				SourceEventType.SOURCE_DELETED, feedConfigBean));
		saveAppConfiguration(context);
	}

	/**
	 * Rereads the preference on each call rather than trusting the cached field.
	 */
	public String getServerURL(Context context) {
		loadServerConfiguration(context);
		return serverURL;
	}

	public String getUsername(Context context) {
		loadUserConfiguration(context);
		return username;
	}

	public String getUserEmail(Context context) {
		loadUserConfiguration(context);
		return email;
	}

	public String getAppVersion(Context context) {
		if (appVersion == null)
			appVersion = context.getString(R.string.app_version);
		return appVersion;
	}

	private void savePreferences(SharedPreferences pref, String key,
			Object preferences) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, new Gson().toJson(preferences));
		editor.commit();
	}

	public List<String> getCategories(Context context) {
		ApplicationConfigBean configBean = getApplicationConfigBean(context);
		return configBean.getCategories();
	}

	/**
	 * Matches on RSS URL ignoring case; returns null when no source matches.
	 */
	public FeedConfigBean getFeedConfigBean(Context context, String url) {
		getFeedConfigBeans(context);
		Iterator<FeedConfigBean> iterator = getApplicationConfigBean(context)
				.getFeedConfigBeans().iterator();
		while (iterator.hasNext()) {
			FeedConfigBean feedConfigBean = iterator.next();
			if (feedConfigBean.getRssURL().equalsIgnoreCase(url))
				return feedConfigBean;
		}

		return null;
	}

	/**
	 * Each toggle getter rereads default preferences on every call and overwrites its field. The
	 * defaults are true here and for dismissing old notifications, and false for the others.
	 */
	public boolean isNotificationEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		isNotificationEnabled = preferences.getBoolean(
				"notificationEnabled_preference", true);
		return isNotificationEnabled;
	}

	public boolean isGroupNotificationsBySourceEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		isGroupNotificationsBySourceEnabled = preferences.getBoolean(
				"groupNotificationsBySourceEnabled_preference", false);
		return isGroupNotificationsBySourceEnabled;
	}

	public boolean isVibrationEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		isVibrationEnabled = preferences.getBoolean(
				"vibrationEnabled_preference", false);
		return isVibrationEnabled;
	}

	public boolean isNotificationSoundEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		isNotificationSoundEnabled = preferences.getBoolean(
				"notificationSoundEnabled_preference", false);
		return isNotificationSoundEnabled;
	}

	public boolean isNotificationLightEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		isNotificationLightEnabled = preferences.getBoolean(
				"notificationLightEnabled_preference", false);
		return isNotificationLightEnabled;
	}

	public boolean isDismissOldNotifications(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		isDismissOldNotifications = preferences.getBoolean(
				"dismissNotificationEnabled_preference", true);
		return isDismissOldNotifications;
	}

	/**
	 * These setters change only the field; the next call to the matching getter replaces it with
	 * the stored preference.
	 */
	public void setNotificationLightEnabled(boolean isNotificationLightEnabled) {
		this.isNotificationLightEnabled = isNotificationLightEnabled;
	}

	public void setNotificationSoundEnabled(boolean isNotificationSoundEnabled) {
		this.isNotificationSoundEnabled = isNotificationSoundEnabled;
	}

	public void setVibrationEnabled(boolean isVibrationEnabled) {
		this.isVibrationEnabled = isVibrationEnabled;
	}

	public void setNotificationEnabled(boolean isNotificationEnabled) {
		this.isNotificationEnabled = isNotificationEnabled;
	}

	public void setGroupNotificationsBySourceEnabled(
			boolean isGroupNotificationsBySourceEnabled) {
		this.isGroupNotificationsBySourceEnabled = isGroupNotificationsBySourceEnabled;
	}

	public void setDismissOldNotifications(boolean isDismissOldNotifications) {
		this.isDismissOldNotifications = isDismissOldNotifications;
	}

	/**
	 * On the first call, writes the INSTALLATION file with a random UUID if it is absent, then
	 * reads it back and caches the result; any I/O failure is rethrown unchecked.
	 */
	public String getDeviceId(Context context) {
		if (deviceId == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				deviceId = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return deviceId;
	}

	/**
	 * Reads the whole file into a byte array sized from its length and decodes it with the
	 * platform default charset.
	 */
	private static String readInstallationFile(File installation)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	/**
	 * Writes the UUID's text as bytes in the platform default charset, replacing any existing file
	 * contents.
	 */
	private static void writeInstallationFile(File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * ApplicationData.clearOldRelatedNotifications turns zero or positive values into a two-hour
	 * window, so the default of 0 means two hours.
	 */
	public int getLastHours(Context context) {
		ApplicationConfigBean configBean = getApplicationConfigBean(context);
		return configBean.getLastHours();
	}

	public void setLastHours(Context context, int hours) {
		ApplicationConfigBean configBean = getApplicationConfigBean(context);
		configBean.setLastHours(hours);
		saveAppConfiguration(context);
	}

	/**
	 * A stored value that fails to parse is ignored. That case, or a missing value, produces a new
	 * bean with the categories resource array sorted in natural String order and lastHours 0. The
	 * new bean is saved at once, so the next load finds it.
	 */
	private ApplicationConfigBean getApplicationConfigBean(Context context) {
		if (configBean != null)
			return configBean;

		SharedPreferences prefs = context.getSharedPreferences("applicationPrefs",
				Context.MODE_PRIVATE);
		Gson gson = new GsonBuilder().create();
		Type type = new TypeToken<ApplicationConfigBean>() {
		}.getType();
		if (prefs.contains("appConfiguration")) {
			try {
				configBean = gson.fromJson(
						prefs.getString("appConfiguration", null), type);
			} catch (Exception ignored) {
			}
		}
		if (configBean == null) {
			configBean = new ApplicationConfigBean();
			// Copied into an ArrayList because Arrays.asList has a fixed size, while
			// deleteCategory later removes entries through an iterator.
			List<String> categories = new ArrayList<String>(Arrays.asList(context
					.getResources().getStringArray(R.array.categories)));
			Collections.sort(categories);
			configBean.setCategories(categories);
			configBean.setLastHours(0);
			saveAppConfiguration(context);
		}

		return configBean;
	}

	/**
	 * Writes the cached bean whole; changes made through lists returned by the getters reach
	 * storage only through a call here.
	 */
	public void saveAppConfiguration(Context context) {
		SharedPreferences feedPrefs = context.getSharedPreferences("applicationPrefs",
				Context.MODE_PRIVATE);
		savePreferences(feedPrefs, "appConfiguration", configBean);
	}

	/**
	 * Replaces only the first category equal to the old name ignoring case, and saves even when
	 * none matched.
	 */
	public void renameCategory(Context context, String category,
			String newCategory) {
		List<String> categories = getApplicationConfigBean(context)
				.getCategories();
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).equalsIgnoreCase(category)) {
				categories.set(i, newCategory);
				break;
			}
		}
		saveAppConfiguration(context);
	}

	/**
	 * Removes only the first category equal to the given name ignoring case, and saves even when
	 * none matched.
	 */
	public void deleteCategory(Context context, String category) {
		Iterator<String> iter = getApplicationConfigBean(context)
				.getCategories().iterator();
		while (iter.hasNext()) {
			String oCategory = iter.next();
			if (oCategory.equalsIgnoreCase(category)) {
				iter.remove();
				break;
			}
		}
		saveAppConfiguration(context);
	}
}
