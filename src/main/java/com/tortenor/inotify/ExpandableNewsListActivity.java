/*
 * Shows news items from a server as an expandable list, with one group per feed source and each
 * group's items sorted by publish date. onCreate checks for an email account and then follows the
 * GCM chain: register the device, receive a broadcast through mHandleMessageReceiver, subscribe on
 * the app server, then load sources and news. Server results, cached displayed items, retained
 * configuration data and pushed notifications all pass through updateNewsListContent, which groups
 * the items by visible source, rebuilds the adapter and restores which groups were expanded.
 * Events from ConfigManager and ApplicationData patch the adapter in place, and static flags tell
 * other code whether the screen is running or showing notifications.
 */
package com.tortenor.inotify;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.bean.NotificationItemBean;
import com.tortenor.inotify.bean.ResponseBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.AsyncTaskResult;
import com.tortenor.inotify.common.ChangeEvent;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.FeedConfigChangeEvent;
import com.tortenor.inotify.common.ItemChangeEvent;
import com.tortenor.inotify.common.MenuAction;
import com.tortenor.inotify.common.event.BaseEvent;
import com.tortenor.inotify.common.event.IObserver;
import com.tortenor.inotify.util.ActivityUtil;
import com.tortenor.inotify.util.NotificationUtil;
import com.tortenor.inotify.util.ServerUtil;
import com.tortenor.inotify.util.SystemUtil;
import com.sbstrm.appirater.Appirater;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Serves as the list-navigation listener for the action bar's time-interval spinner and as the
 * observer of configuration and item-change events.
 */
public class ExpandableNewsListActivity extends SherlockExpandableListActivity
		implements ActionBar.OnNavigationListener, IObserver {

	/**
	 * Request code for EditSourceActivity, matched in onActivityResult.
	 */
	private static final int EDIT_FEED = 1;
	/**
	 * Request code for SelectSourcesActivity, matched in onActivityResult.
	 */
	private static final int SELECT_SOURCES = 2;

	/**
	 * Static, so it is shared by every instance; it is filled from GCMRegistrar in onCreate and
	 * carried across configuration changes in DataCache.
	 */
	private static String regId;

	/**
	 * Bundle keys for the scroll state written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String LIST_STATE_KEY = "listState";
	private static final String LIST_POSITION_KEY = "listPosition";
	private static final String ITEM_POSITION_KEY = "itemPosition";

	/**
	 * The last non-empty list given to updateNewsListContent; the show/hide dialog regroups this
	 * list after visibility changes.
	 */
	private List<RssItemBean> newsItems;

	/**
	 * -1 means the navigation callback has not fired yet, and onNavigationItemSelected uses that
	 * to skip a reload during setup.
	 */
	private int timeIntervalSelectedIndex = -1;
	private NewsExpandableListAdapter adapter;

	/**
	 * Static flags exposed through isRunning() and isNotificationMode(); isRunning is true only
	 * between onResume and onPause or onDestroy.
	 */
	private static boolean isRunning = false;
	private static boolean isNotificationMode = false;

	private Menu menu;

	/**
	 * Source header images keyed by source name, with the capacity counted in kilobytes (see
	 * sizeOf).
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Scroll state that onResume applies to the list; mItemPosition is the pixel offset of the
	 * first visible row.
	 */
	private Parcelable mListState = null;
	private int mListPosition = 0;
	private int mItemPosition = 0;

	/**
	 * Holds the running full-list load so a new load can cancel the previous one.
	 */
	private AsyncTask<Object, Void, AsyncTaskResult<ResponseBean<RssItemBean>>> loadNewsTask;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.expandable_news_list);
		Context appContext = getApplicationContext();
		Context actionBarContext = getSupportActionBar().getThemedContext();

		// Both observers are removed again in onDestroy.
		ConfigManager.getInstance().registerObserver(this);
		ApplicationData.getInstance().registerObserver(this);

		registerForContextMenu(getExpandableListView());
		getExpandableListView().setGroupIndicator(null);
		// One receiver is registered for four actions, and each broadcast is accepted only from a
		// sender holding the C2D_MESSAGE permission; the single unregisterReceiver call in
		// onDestroy removes all four.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.tortenor.inotify.DISPLAY_ITEM"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.tortenor.inotify.DEVICE_REGISTERED"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.tortenor.inotify.DEVICE_UNREGISTERED"), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				"com.tortenor.inotify.REGISTRATION_ERROR"), Manifest.permission.C2D_MESSAGE, null);

		ArrayAdapter<CharSequence> spinneradapter = ArrayAdapter
				.createFromResource(actionBarContext, R.array.intervals,
						R.layout.sherlock_spinner_item);
		spinneradapter
				.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(spinneradapter, this);

		// The cache gets one eighth of the heap limit in KB. For example, a 64 MB limit gives
		// 65536 KB and a cache of 8192 KB; sizeOf also returns KB, so the units agree.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return (int) getSizeInBytes(bitmap) / 1024;
			}
		};

		// Maps the stored hour offset to a spinner index. A navigation callback that finds
		// timeIntervalSelectedIndex still at -1 only records the index and does not reload.
		getSupportActionBar().setSelectedNavigationItem(
				getIndex(ConfigManager.getInstance().getLastHours(appContext)));

		if (!SystemUtil.isEmailAccountExist(actionBarContext)) {
			ActivityUtil.promptAddAccountDialog(actionBarContext);

		} else {
			Appirater.appLaunched(this);
			// An empty id means the device has no GCM registration yet, so registration starts and
			// loading waits for the DEVICE_REGISTERED broadcast.
			regId = GCMRegistrar.getRegistrationId(appContext);
			if (regId.equals("")) {
				registerDeviceToGCM();
			} else {
				ApplicationData.getInstance().setRegId(regId);
				if (GCMRegistrar.isRegisteredOnServer(appContext)) {
					// Data kept by onRetainNonConfigurationInstance across a configuration change;
					// when it holds items, the list is rebuilt from it without a network call.
					DataCache dataCache = (DataCache) getLastNonConfigurationInstance();
					if (dataCache == null || dataCache.items == null
							|| dataCache.items.size() == 0) {
						NotificationItemBean notificationItemBean = (NotificationItemBean) getIntent()
								.getSerializableExtra("notificationItem");
						String allNotificationItems = getIntent()
								.getStringExtra("allNotificationItems");
						// A launch from a notification carries one of these extras and opens the
						// notification list; otherwise the normal source and news load runs.
						if (notificationItemBean == null
								&& allNotificationItems == null) {
							loadSources();
						} else {
							displayNotificationsList(notificationItemBean);
						}
					} else {
						regId = dataCache.regId;
						isNotificationMode = dataCache.isNotificationMode;
						getSupportActionBar().setSelectedNavigationItem(
								dataCache.timeIntervalSelectedIndex);
						updateNewsListContent(dataCache.items);
					}
				} else {
					subscribeToNewsService();
				}
			}
		}
	}

	/**
	 * Shows the loading state; the outcome arrives later as a DEVICE_REGISTERED or
	 * REGISTRATION_ERROR broadcast handled by mHandleMessageReceiver.
	 */
	private void registerDeviceToGCM() {
		showProgressDialog(null);
		GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
	}

	/**
	 * Registers with the app server on a background thread. On success it records the server
	 * registration and loads sources. On failure the flag is set to false, so the next onCreate
	 * tries the subscription again.
	 */
	private void subscribeToNewsService() {
		showProgressDialog(null);
		final Context appContext = getApplicationContext();
		AsyncTask<Void, Void, AsyncTaskResult<Boolean>> registerForNewsTask = new AsyncTask<Void, Void, AsyncTaskResult<Boolean>>() {

			@Override
			protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
				AsyncTaskResult<Boolean> result;
				try {
					result = new AsyncTaskResult<Boolean>(
							ServerUtil.register(appContext));
				} catch (Exception e) {
					result = new AsyncTaskResult<Boolean>(e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(
					AsyncTaskResult<Boolean> asyncTaskResult) {
				hideProgressDialog();
				// Failure is either a thrown exception or a false result; the toast shows the
				// exception message or else the generic registration error string.
				if (asyncTaskResult.getError() != null || !asyncTaskResult.getResult()) {
					Toast.makeText(ExpandableNewsListActivity.this,
							asyncTaskResult.getError() != null ? asyncTaskResult.getError().getMessage()
									: getString(R.string.device_registration_error),
							Toast.LENGTH_SHORT).show();
					GCMRegistrar.setRegisteredOnServer(appContext, false);
				} else {
					GCMRegistrar.setRegisteredOnServer(appContext, true);
					loadSources();
				}
			}

			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}
		};
		registerForNewsTask.execute(null, null, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FeedConfigBean feedConfigBean;
		List<FeedConfigBean> feedConfigBeans;
		switch (requestCode) {
		// An edited source is stored only when the editor returns RESULT_OK with a bean.
		case EDIT_FEED:
			if (resultCode == RESULT_OK) {
				feedConfigBean = (FeedConfigBean) data
						.getSerializableExtra("feedConfigBean");
				if (feedConfigBean != null) {
					ConfigManager.getInstance().addUpdateFeedConfigBean(this,
							feedConfigBean);
				}
			}
			break;

		case SELECT_SOURCES:
			if (resultCode == RESULT_OK) {
				// The chosen sources replace the whole configured list, and loadNewsList(false)
				// may show cached items first while it fetches.
				feedConfigBeans = (List<FeedConfigBean>) data
						.getSerializableExtra("feedConfigBeans");
				if (feedConfigBeans != null) {
					ConfigManager.getInstance().setFeedConfigBeans(this,
							feedConfigBeans);
					loadNewsList(false);
				}
			}
			break;
		}
	}

	/**
	 * Runs when an intent is delivered to this existing instance, such as a notification tap. The
	 * list switches to notification mode only if either notification extra is present.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		NotificationItemBean notificationItemBean = (NotificationItemBean) intent
				.getSerializableExtra("notificationItem");
		String allNotificationItems = intent
				.getStringExtra("allNotificationItems");
		if (notificationItemBean != null || allNotificationItems != null) {
			displayNotificationsList(notificationItemBean);
		}
	}

	@Override
	protected void onDestroy() {
		isRunning = false;
		ConfigManager.getInstance().unRegisterObserver(this);
		ApplicationData.getInstance().unRegisterObserver(this);
		try {
			unregisterForContextMenu(getExpandableListView());
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
		// Lets GCMRegistrar release what it holds for this context before the activity is
		// destroyed.
		GCMRegistrar.onDestroy(getApplicationContext());
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
		ExpandableListView listView = getExpandableListView();
		// mListState is set only after onRestoreInstanceState or onSaveInstanceState, so a fresh
		// launch restores nothing and scrolls to position 0 with offset 0.
		if (mListState != null) {
			listView.onRestoreInstanceState(mListState);
		}
		// Restores the first visible row and its top offset; an offset of -35 keeps that row
		// scrolled 35 pixels above the top edge.
		listView.setSelectionFromTop(mListPosition, mItemPosition);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mListState = state.getParcelable(LIST_STATE_KEY);
		mListPosition = state.getInt(LIST_POSITION_KEY);
		mItemPosition = state.getInt(ITEM_POSITION_KEY);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		ExpandableListView listView = getExpandableListView();
		mListState = listView.onSaveInstanceState();
		state.putParcelable(LIST_STATE_KEY, mListState);

		mListPosition = listView.getFirstVisiblePosition();
		state.putInt(LIST_POSITION_KEY, mListPosition);

		View itemView = listView.getChildAt(0);
		// With no visible child, as in an empty list, the offset is stored as 0.
		mItemPosition = itemView == null ? 0 : itemView.getTop();
		state.putInt(ITEM_POSITION_KEY, mItemPosition);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept for toggleRefreshButton and enableDisableMenuItem. The order of the add
		// calls fixes the item indexes: 0 refresh, 1 add/edit, 2 select, 3 show/hide, 4
		// dismiss-all. enableDisableMenuItem depends on index 4.
		this.menu = menu;
		MenuItem refreshMenuItem = menu.add(0, MenuAction.REFRESH.getId(), 0,
				MenuAction.REFRESH.getName());
		refreshMenuItem.setIcon(MenuAction.REFRESH.getIcon());
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MenuAction.ADD_EDIT_SOURCES.getId(), 0,
				MenuAction.ADD_EDIT_SOURCES.getName());
		menu.add(0, MenuAction.SELECT_SOURCES.getId(), 0,
				MenuAction.SELECT_SOURCES.getName());
		menu.add(0, MenuAction.SHOW_HIDE_SOURCES.getId(), 0,
				MenuAction.SHOW_HIDE_SOURCES.getName());
		// Dismiss-all starts enabled only when notifications are present; item-change events
		// toggle it afterwards.
		menu.add(0, MenuAction.DISMISS_ALL_NOTIFICATIONS.getId(), 0,
				MenuAction.DISMISS_ALL_NOTIFICATIONS.getName()).setEnabled(
				ApplicationData.getInstance().notificationsPresent(this));
		menu.add(0, MenuAction.SETTINGS.getId(), 0,
				MenuAction.SETTINGS.getName());
		menu.add(0, MenuAction.ABOUT.getId(), 0, MenuAction.ABOUT.getName());
		menu.add(0, MenuAction.HOME.getId(), 0, MenuAction.HOME.getName())
				.setIcon(MenuAction.HOME.getIcon());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// Without an email account every menu action is replaced by the add-account prompt, and
		// the method returns true without calling super.
		if (!SystemUtil.isEmailAccountExist(this)) {
			ActivityUtil.promptAddAccountDialog(this);
		} else {
			// Items are matched by title, not by id. Anything other than refresh, show/hide or
			// select is passed to ActivityUtil, and super is then called for every branch.
			if (item.getTitle().equals(MenuAction.REFRESH.getName()))
				loadNewsList(true);
			else if (item.getTitle().equals(
					MenuAction.SHOW_HIDE_SOURCES.getName())) {
				openShowHideSourcesDialog();
			} else if (item.getTitle().equals(
					MenuAction.SELECT_SOURCES.getName())) {
				openSelectSourcesActivity();
			} else {
				ActivityUtil.onOptionsItemSelected(this, item);
			}
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions 0 to 4 map to -2, -6, -12, -24 and -48 hours, the inverse of getIndex; an
		// unknown position leaves 0. Picking position 2 after setup, for example, stores -12 and
		// forces a reload.
		boolean onCreateCall = timeIntervalSelectedIndex == -1;
		int lastHours = 0;
		switch (itemPosition) {
		case 0:
			lastHours = -2;
			break;

		case 1:
			lastHours = -6;
			break;

		case 2:
			lastHours = -12;
			break;

		case 3:
			lastHours = -24;
			break;

		case 4:
			lastHours = -48;
			break;
		}
		// The first callback, during setup, only records the index and does not store or reload
		// anything.
		if (!onCreateCall) {
			if (!SystemUtil.isEmailAccountExist(this)) {
				ActivityUtil.promptAddAccountDialog(this);

			} else {
				ConfigManager.getInstance().setLastHours(this, lastHours);
				loadNewsList(true);
			}
		}
		// The index is read back from the action bar rather than taken from itemPosition.
		timeIntervalSelectedIndex = getSupportActionBar()
				.getSelectedNavigationIndex();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Child rows get item actions and group headers get refresh and edit. The titles act as
		// identifiers and are matched again in onContextItemSelected with equalsIgnoreCase.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		super.onCreateContextMenu(menu, v, menuInfo);
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			menu.add(MenuAction.OPEN_ITEM.getName());
			menu.add(MenuAction.OPEN_LINK.getName());
			menu.add(MenuAction.SHARE_ITEM.getName());
			menu.add(MenuAction.COPY_TITLE.getName());
			menu.add(MenuAction.COPY_ARTICLE.getName());
			menu.add(MenuAction.COPY_LINK.getName());
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			menu.add(MenuAction.REFRESH.getName());
			menu.add(MenuAction.EDIT_SOURCE.getName());
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		// Decodes the packed position into type, group and child. Open and share are handled here,
		// and the remaining child actions go to ActivityUtil with the selected item.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int groupPos = ExpandableListView
				.getPackedPositionGroup(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int childPos = ExpandableListView
					.getPackedPositionChild(info.packedPosition);
			RssItemBean itemBean = (RssItemBean) adapter.getItem(groupPos, childPos);
			if (item.toString().equalsIgnoreCase(MenuAction.OPEN_ITEM.getName()))
				openNewsDetailsScreen(itemBean);
			else if (item.toString().equalsIgnoreCase(MenuAction.SHARE_ITEM.getName()))
				ActivityUtil.shareNewsItem(this, itemBean);
			else
				ActivityUtil.onContextItemSelected(this, item, itemBean);
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			FeedConfigBean feedConfigBean = adapter.getGroup(groupPos);
			if (feedConfigBean != null) {
				// Refresh reloads only this source. Edit opens EditSourceActivity, whose result
				// comes back through onActivityResult under EDIT_FEED.
				if (item.toString().equalsIgnoreCase(MenuAction.REFRESH.getName()))
					loadNewsForSource(feedConfigBean, groupPos);
				else if (item.toString().equalsIgnoreCase(MenuAction.EDIT_SOURCE.getName())) {
					Intent editActivity = new Intent(this,
							EditSourceActivity.class);
					editActivity.putExtra("feedConfigBean", feedConfigBean);
					startActivityForResult(editActivity, EDIT_FEED);
				}
			}
		}
		return true;
	}

	/**
	 * Fetches one source on a background thread, showing only the refresh spinner and not the
	 * subtitle. A non-empty result replaces that group's children, and an empty or null result
	 * removes the group from the adapter.
	 */
	private void loadNewsForSource(final FeedConfigBean feedConfigBean,
			final int groupPosition) {
		final Context appContext = getApplicationContext();
		toggleRefreshButton(true);
		AsyncTask<Void, Void, AsyncTaskResult<ResponseBean<RssItemBean>>> loadNewsForSourceTask = new AsyncTask<Void, Void, AsyncTaskResult<ResponseBean<RssItemBean>>>() {

			@Override
			protected AsyncTaskResult<ResponseBean<RssItemBean>> doInBackground(
					Void... params) {
				AsyncTaskResult<ResponseBean<RssItemBean>> result;
				try {
					result = new AsyncTaskResult<ResponseBean<RssItemBean>>(
							ServerUtil.loadNewsListForSource(appContext,
									feedConfigBean.getId()));
				} catch (Exception e) {
					result = new AsyncTaskResult<ResponseBean<RssItemBean>>(e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(
					AsyncTaskResult<ResponseBean<RssItemBean>> asyncTaskResult) {
				toggleRefreshButton(false);
				// Transport errors and server error codes both end in a toast, and the adapter is
				// left as it was.
				if (asyncTaskResult.getError() != null) {
					Toast.makeText(ExpandableNewsListActivity.this,
							asyncTaskResult.getError().getMessage(),
							Toast.LENGTH_SHORT).show();
				} else {
					ResponseBean<RssItemBean> responseBean = asyncTaskResult
							.getResult();
					if (responseBean.getErrorCode() != null) {
						Toast.makeText(ExpandableNewsListActivity.this,
								responseBean.getErrorCode().getMessage(),
								Toast.LENGTH_SHORT).show();
					} else {
						if (responseBean.getData() != null && responseBean.getData().size() != 0) {
							adapter.updateGroupChildren(feedConfigBean, responseBean.getData());
						} else {
							adapter.removeGroup(feedConfigBean);
						}
					}
				}
			}

			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}
		};
		loadNewsForSourceTask.execute(null, null, null);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Consumed by getLastNonConfigurationInstance in the next onCreate; items are null when no
		// adapter has been built yet, and onCreate then loads normally.
		return new DataCache(regId, adapter != null ? adapter.getAllItems()
				: null, getSupportActionBar().getSelectedNavigationIndex(),
				isNotificationMode);
	}

	public static boolean isRunning() {
		return isRunning;
	}

	public static boolean isNotificationMode() {
		return isNotificationMode;
	}

	/**
	 * Binds title, relative age and description to a child row, aligns title and description by
	 * ActivityUtil.getGravity, and makes a tap open the details screen.
	 */
	private void updateListItemView(View result, final RssItemBean itemBean) {
		TextView lTitle = (TextView) result.findViewById(R.id.lTitle);
		TextView lDate = (TextView) result.findViewById(R.id.lDate);
		TextView lDescription = (TextView) result.findViewById(R.id.lDescription);
		lTitle.setText(itemBean.getTitle());
		int gravity = ActivityUtil.getGravity(itemBean);
		lTitle.setGravity(gravity);
		lDescription.setGravity(gravity);
		Date now = new Date();
		// Both times are truncated to whole minutes before subtracting. A publish date in the same
		// minute or in the future yields 0 or less and shows "Just now".
		int mins = (int) ((now.getTime() / 60000) - (itemBean.getPublishDate()
				.getTime() / 60000));
		if (mins <= 0) {
			lDate.setText("Just now");
		} else if (mins < 60) {
			if (mins == 1)
				lDate.setText(mins + " min ago");
			else
				lDate.setText(mins + " mins ago");
		} else {
			// For example, 90 minutes gives hours = 1 and "1 hr ago"; 1500 minutes gives 25 hours,
			// days = 1 and "1 day ago".
			int hours = mins / 60;
			if (hours < 24) {
				if (hours == 1)
					lDate.setText(hours + " hr ago");
				else
					lDate.setText(hours + " hrs ago");
			} else {
				int days = hours / 24;
				if (days == 1)
					lDate.setText(days + " day ago");
				else
					lDate.setText(days + " days ago");
			}
		}
		lDescription.setText(itemBean.getDescription());
		result.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNewsDetailsScreen(itemBean);
			}
		});
		// Long clicks must stay enabled for the context menu registered on the list to open on a
		// row.
		result.setLongClickable(true);
	}

	/**
	 * Inverse of the mapping in onNavigationItemSelected; any value outside the five offsets falls
	 * back to index 0, the 2-hour entry.
	 */
	public int getIndex(int lastHours) {
		int result = 0;
		switch (lastHours) {
		case -2:
			result = 0;
			break;
		case -6:
			result = 1;
			break;
		case -12:
			result = 2;
			break;
		case -24:
			result = 3;
			break;
		case -48:
			result = 4;
			break;
		}
		return result;
	}

	/**
	 * With no configured sources the user picks some first, and news loads when SELECT_SOURCES
	 * returns.
	 */
	private void loadSources() {
		List<FeedConfigBean> feedConfigBeans = ConfigManager.getInstance()
				.getFeedConfigBeans(this);
		if (feedConfigBeans == null || feedConfigBeans.size() == 0)
			openSelectSourcesActivity();
		else
			loadNewsList(false);
	}

	private void openSelectSourcesActivity() {
		Intent selectSourcesActivity = new Intent(this, SelectSourcesActivity.class);
		startActivityForResult(selectSourcesActivity, SELECT_SOURCES);
	}

	private void loadNewsList(boolean forceRefresh) {
		// A missing or blank registration id sends the flow back through device registration
		// instead of loading.
		if (ApplicationData.getInstance().getRegId() == null
				|| ApplicationData.getInstance().getRegId().trim().length() == 0) {
			registerDeviceToGCM();
		} else {
			// Cached items are shown at once; the server load then runs without progress or error toasts
			final boolean loadInBackground;
			final ExpandableNewsListActivity activity = this;
			List<RssItemBean> cachedItems = ApplicationData.getInstance()
					.getDisplayedItems(this);
			if (!forceRefresh && cachedItems != null
					&& cachedItems.size() > 0) {
				updateNewsListContent(cachedItems);
				loadInBackground = true;
			} else {
				loadInBackground = false;
			}
			List<FeedConfigBean> feedConfigBeans = ConfigManager.getInstance()
					.getFeedConfigBeans(this);
			// Without configured sources the user is sent to selection, and the list shown from
			// the cache stays on screen.
			if (feedConfigBeans == null || feedConfigBeans.size() == 0)
				openSelectSourcesActivity();
			else {
				// Leaving notification mode makes setSubTitle clear the notifications label and
				// stops updateNewsListContent from expanding group 0 automatically.
				isNotificationMode = false;
				if (!loadInBackground)
					showProgressDialog(null);
				// The earlier load is cancelled so its late result cannot overwrite this one;
				// onCancelled then clears the loading state.
				if (loadNewsTask != null && !loadNewsTask.isCancelled()) {
					loadNewsTask.cancel(true);
				}
				loadNewsTask = new AsyncTask<Object, Void, AsyncTaskResult<ResponseBean<RssItemBean>>>() {

					private boolean isLoadInBackGround;

					@Override
					protected AsyncTaskResult<ResponseBean<RssItemBean>> doInBackground(
							Object... params) {
						AsyncTaskResult<ResponseBean<RssItemBean>> result;
						try {
							// The background flag arrives as the first execute parameter and
							// decides whether errors are toasted and whether an empty result may
							// replace the list.
							isLoadInBackGround = (Boolean) params[0];
							result = new AsyncTaskResult<ResponseBean<RssItemBean>>(
									ServerUtil.loadNews(activity));
						} catch (Exception e) {
							result = new AsyncTaskResult<ResponseBean<RssItemBean>>(e);
						}
						return result;
					}

					@Override
					protected void onPostExecute(
							AsyncTaskResult<ResponseBean<RssItemBean>> asyncTaskResult) {
						hideProgressDialog();
						if (asyncTaskResult.getError() != null) {
							if (!isLoadInBackGround)
								Toast.makeText(activity,
										asyncTaskResult.getError().getMessage(),
										Toast.LENGTH_SHORT).show();
						} else {
							ResponseBean<RssItemBean> responseBean = asyncTaskResult
									.getResult();
							if (responseBean.getErrorCode() != null) {
								if (!isLoadInBackGround)
									Toast.makeText(activity,
											responseBean.getErrorCode()
													.getMessage(),
											Toast.LENGTH_SHORT).show();
							} else {
								// In a foreground load any result goes to updateNewsListContent,
								// and an empty one produces its not-found toast. In a background
								// load a null or empty result keeps the cached list on screen.
								if (!isLoadInBackGround
										|| (isLoadInBackGround
												&& asyncTaskResult.getResult()
														.getData() != null && asyncTaskResult
												.getResult().getData().size() > 0)) {
									if (!isLoadInBackGround
											|| (isLoadInBackGround && isLoadInBackGround)) {
										updateNewsListContent(asyncTaskResult
												.getResult().getData());
									}
								}
							}
						}
					}

					@Override
					protected void onCancelled() {
						hideProgressDialog();
						super.onCancelled();
					}
				};
				// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
				// used to let this load run alongside other tasks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					loadNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadInBackground);
				} else {
					loadNewsTask.execute(loadInBackground);
				}
			}
		}
	}

	/**
	 * Turns the notification items returned by ApplicationData into RSS items, using each
	 * timestamp as the publish date. Items without a link are dropped. The rest are sorted by date
	 * and displayed. The mode is set first so that setSubTitle and the group expansion in
	 * updateNewsListContent see it.
	 */
	private void displayNotificationsList(NotificationItemBean notificationItemBean) {
		isNotificationMode = true;
		List<NotificationItemBean> notificationItemBeans = ApplicationData
				.getInstance().getNotificationItemsAndClear(this,
						notificationItemBean);
		List<RssItemBean> newsItems = new ArrayList<RssItemBean>();
		for (NotificationItemBean notificationItem : notificationItemBeans) {
			if (notificationItem.getLink() != null
					&& notificationItem.getLink().trim().length() > 0)
				newsItems.add(
						new RssItemBean(notificationItem.getTitle(),
								notificationItem.getDescription(), null,
								notificationItem.getLink(),
								notificationItem.getSourceURL(),
								new Date(notificationItem.getTimestamp())));
		}
		Collections.sort(newsItems, RssItemBean.PublishDateComparator);
		updateNewsListContent(newsItems);
	}

	private void displayNotificationItem(final Context context,
			final Intent intent) {
		// The source URL is read from the collapse_key extra and used to look up the source
		// configuration.
		String link = intent.getExtras().getString("link");
		String sourceURL = intent.getExtras().getString("collapse_key");
		final String title = intent.getExtras().getString("title");
		String description = intent.getExtras().getString("description");
		FeedConfigBean feedConfigBean = ConfigManager.getInstance()
				.getFeedConfigBean(context, sourceURL);
		// Items from hidden sources are ignored, and an unknown source counts as visible.
		if (feedConfigBean == null || feedConfigBean.isVisible()) {
			// Before any list exists a system notification is raised; otherwise the full item is
			// fetched in the background and added unread. A fetch that fails returns null and adds
			// nothing.
			if (adapter == null) {
				NotificationUtil.generateNewsNotification(
						getApplicationContext(), sourceURL, title, description,
						link);
			} else {
				AsyncTask<Void, Void, RssItemBean> retrieveNewsTask = new AsyncTask<Void, Void, RssItemBean>() {

					@Override
					protected RssItemBean doInBackground(Void... params) {
						RssItemBean rssItemBean;
						try {
							rssItemBean = ServerUtil.retrieveRssItem(context,
									link);
						} catch (Exception e) {
							e.printStackTrace();
							rssItemBean = null;
						}
						return rssItemBean;
					}

					@Override
					protected void onPostExecute(RssItemBean rssItemBean) {
						if (rssItemBean != null) {
							rssItemBean.setRead(false);
							addItemToList(rssItemBean);
						}
					}
				};
				retrieveNewsTask.execute(null, null, null);
			}
		}
	}

	/**
	 * An empty or null list only shows a toast and leaves the current adapter and newsItems
	 * unchanged.
	 */
	private void updateNewsListContent(List<RssItemBean> newsItems) {
		if (newsItems == null || newsItems.size() == 0) {
			Toast.makeText(this, getString(R.string.matching_news_not_found),
					Toast.LENGTH_LONG).show();
		} else {
			this.newsItems = newsItems;
			setSubTitle(null);
			ConcurrentMap<FeedConfigBean, List<RssItemBean>> feedConfigNewsItemMap = new ConcurrentHashMap<FeedConfigBean, List<RssItemBean>>();
			// Items whose source URL matches no configured source are dropped. Items from hidden
			// sources are dropped too, and their notifications are dismissed.
			for (RssItemBean rssItemBean : newsItems) {
				FeedConfigBean feedConfigBean = ConfigManager
						.getInstance().getFeedConfigBean(this,
								rssItemBean.getSourceURL());
				if (feedConfigBean != null) {
					if (!feedConfigBean.isVisible()) {
						NotificationUtil.dismissNotifications(this,
								feedConfigBean.getRssURL());
					} else {
						List<RssItemBean> tempRssItemList;
						if (feedConfigNewsItemMap.get(feedConfigBean) != null) {
							tempRssItemList = feedConfigNewsItemMap
									.get(feedConfigBean);
						} else {
							tempRssItemList = new ArrayList<RssItemBean>();
						}
						tempRssItemList.add(rssItemBean);
						// putIfAbsent stores only a newly created list; an existing list has
						// already been extended in place.
						feedConfigNewsItemMap.putIfAbsent(feedConfigBean,
								tempRssItemList);
					}
				}
			}

			// Groups follow FeedConfigBeanComparator, and each group's children are sorted by
			// PublishDateComparator.
			List<FeedConfigBean> feedConfigBeans = new ArrayList<FeedConfigBean>();
			feedConfigBeans.addAll(feedConfigNewsItemMap.keySet());
			Collections.sort(feedConfigBeans,
					FeedConfigBean.FeedConfigBeanComparator);

			List<List<RssItemBean>> childRssItemsList = new ArrayList<List<RssItemBean>>();

			List<RssItemBean> childRssItems;
			for (FeedConfigBean feedConfigBean : feedConfigBeans) {
				childRssItems = feedConfigNewsItemMap.get(feedConfigBean);
				Collections.sort(childRssItems,
						RssItemBean.PublishDateComparator);
				childRssItemsList.add(childRssItems);
			}

			// Expansion states are captured by source before the adapter is replaced, so an
			// expanded group stays expanded after the rebuild even if its position changed. The
			// lookup depends on FeedConfigBean's equals and hashCode.
			Map<FeedConfigBean, Boolean> expandableListStates = null;
			if (adapter != null && adapter.getGroupCount() > 0) {
				expandableListStates = new HashMap<FeedConfigBean, Boolean>();
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					expandableListStates.put(adapter.getGroup(i),
							getExpandableListView().isGroupExpanded(i));
				}
			}

			adapter = new NewsExpandableListAdapter(feedConfigBeans,
					childRssItemsList);

			setListAdapter(adapter);

			// Notification mode always expands the first group and ignores earlier states.
			if (isNotificationMode) {
				getExpandableListView().expandGroup(0);
			} else if (expandableListStates != null) {
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (expandableListStates.get(adapter.getGroup(i)) != null
							&& expandableListStates.get(adapter.getGroup(i))) {
						getExpandableListView().expandGroup(i);
					}
				}
			}
			// Stored so that the next non-forced loadNewsList can show this list at once.
			ApplicationData.getInstance().setDisplayedItems(this, newsItems);
		}
	}

	/**
	 * Lists every configured source, sorted by the same comparator as the list groups, so a
	 * checkbox index maps straight into the array. Ticking a box changes the bean's visibility at
	 * once. OK saves all beans and regroups newsItems.
	 */
	private void openShowHideSourcesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		List<FeedConfigBean> feedConfigBeansList = ConfigManager.getInstance()
				.getFeedConfigBeans(this);
		Collections.sort(feedConfigBeansList, FeedConfigBean.FeedConfigBeanComparator);
		final FeedConfigBean[] feedConfigBeans = feedConfigBeansList
				.toArray(new FeedConfigBean[feedConfigBeansList.size()]);
		boolean[] visibles = new boolean[feedConfigBeans.length];
		String[] sources = new String[feedConfigBeans.length];
		for (int i = 0; i < visibles.length; i++) {
			sources[i] = feedConfigBeans[i].getRssName();
			visibles[i] = feedConfigBeans[i].isVisible();
		}
		builder.setTitle(MenuAction.SHOW_HIDE_SOURCES.toString())
				.setIcon(R.drawable.ic_launcher)
				.setMultiChoiceItems(
						sources,
						visibles,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								feedConfigBeans[which].setVisible(isChecked);
							}
						}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ConfigManager
										.getInstance()
										.setFeedConfigBeans(
												ExpandableNewsListActivity.this,
												new ArrayList<FeedConfigBean>(
														Arrays.asList(feedConfigBeans)));
								updateNewsListContent(ExpandableNewsListActivity.this
										.newsItems);
							}

						});
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void openNewsDetailsScreen(RssItemBean itemBean) {
		// The item is marked read before the details screen opens.
		itemBean.setRead(true);
		ActivityUtil.showNewsItemDetailsScreen(this, itemBean);
	}

	@Override
	public void handleEvent(BaseEvent event) {
		// Every event is cast to ChangeEvent and dispatched on its type; types other than the two
		// cases are ignored.
		ChangeEvent changeEvent = (ChangeEvent) event;
		switch (changeEvent.getEventType()) {
		case FEED_CONFIG_CHANGE_EVENT:
			handleFeedConfigChangeEvent((FeedConfigChangeEvent) event);
			break;
		case ITEM_CHANGE_EVENT:
			handleItemChangeEvent((ItemChangeEvent) event);
			break;
		}
	}

	/**
	 * Source edits and deletions patch the existing adapter in place without a full rebuild; they
	 * are ignored before any adapter exists.
	 */
	private void handleFeedConfigChangeEvent(FeedConfigChangeEvent changeEvent) {
		FeedConfigBean feedConfigBean = changeEvent.getFeedConfigBean();
		switch (changeEvent.getSourceEventType()) {
		case SOURCE_UPDATED:
			if (adapter != null) {
				adapter.updateGroup(feedConfigBean);
			}
			break;
		case SOURCE_DELETED:
			if (adapter != null) {
				adapter.removeGroup(feedConfigBean);
			}
			break;
		}
	}

	private void handleItemChangeEvent(ItemChangeEvent changeEvent) {
		RssItemBean itemBean = changeEvent.getRssItemBean();
		switch (changeEvent.getItemEventType()) {
		case ITEM_UPDATED:
			// After the item changes in place, the full adapter contents are saved again as the
			// displayed items.
			if (adapter != null) {
				adapter.updateItem(itemBean);
				ApplicationData.getInstance().setDisplayedItems(this, adapter.getAllItems());
			}
			break;
		case NOTIFICATION_ADDED:
			addItemToList(itemBean);
			// Index 4 is the dismiss-all item, as fixed by the add order in onCreateOptionsMenu.
			enableDisableMenuItem(4, true);
			break;
		case ALL_NOTIFICATIONS_DISMISSED:
			enableDisableMenuItem(4, false);
			break;
		case NOTIFICATIONS_DISMISSED:
			// Dismiss-all is disabled only once no notification items remain.
			if (ApplicationData.getInstance().getNotificationItems(this)
					.size() == 0) {
				enableDisableMenuItem(4, false);
			}
			break;
		}
	}

	private void enableDisableMenuItem(int index, boolean isEnabled) {
		// Does nothing before the options menu exists or when the index is past its last item.
		if (menu != null && menu.size() > index)
			menu.getItem(index).setEnabled(isEnabled);
	}

	/**
	 * The loading state is shown as the refresh spinner plus a subtitle, and is skipped while the
	 * activity is finishing.
	 */
	private void showProgressDialog(String message) {
		if (!isFinishing()) {
			toggleRefreshButton(true);
			setSubTitle("Loading your news...");
		}
	}

	private void hideProgressDialog() {
		if (!isFinishing()) {
			// A null subtitle lets setSubTitle restore the notifications label when in
			// notification mode.
			toggleRefreshButton(false);
			setSubTitle(null);
		}
	}

	private void toggleRefreshButton(boolean isLoading) {
		if (menu != null) {
			// The refresh item is found by id, and its action view is swapped for the
			// refresh_menu_item layout while loading and removed afterwards.
			if (isLoading)
				menu.findItem(MenuAction.REFRESH.getId()).setActionView(
						R.layout.refresh_menu_item);
			else
				menu.findItem(MenuAction.REFRESH.getId()).setActionView(null);
		}
	}

	/**
	 * Carries the GCM chain forward: a registered device goes on to the server subscription, an
	 * unregistered one has its server flag cleared, a pushed item is added to the list, and a
	 * registration error shows a toast.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.tortenor.inotify.DEVICE_REGISTERED")) {
					hideProgressDialog();
					subscribeToNewsService();
				} else if (action.equals("com.tortenor.inotify.DEVICE_UNREGISTERED")) {
					hideProgressDialog();
					GCMRegistrar.setRegisteredOnServer(getApplicationContext(),
							false);
				} else if (action.equals("com.tortenor.inotify.DISPLAY_ITEM")) {
					displayNotificationItem(context, intent);
				} else if (action.equals("com.tortenor.inotify.REGISTRATION_ERROR")) {
					hideProgressDialog();
					Toast.makeText(ExpandableNewsListActivity.this,
							context.getString(R.string.device_registration_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Stores only when the key is absent, so the first bitmap kept for a source stays, including
	 * the failure placeholder.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Returns null while the cache has not yet been created in onCreate.
	 */
	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache == null ? null : mMemoryCache.get(key);
	}

	/**
	 * Uses getByteCount from HONEYCOMB_MR1 on and rowBytes times height before that. For example,
	 * a 40 by 30 ARGB_8888 placeholder is 4800 bytes, which sizeOf counts as 4 KB after integer
	 * division.
	 */
	private long getSizeInBytes(Bitmap bitmap) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() : bitmap
				.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Binds group headers and child rows for the grouped lists built by updateNewsListContent.
	 */
	private class NewsExpandableListAdapter extends
			ExpandableListAdapter<FeedConfigBean, RssItemBean> {

		public NewsExpandableListAdapter(List<FeedConfigBean> groups,
				List<List<RssItemBean>> children) {
			super(ExpandableNewsListActivity.this.getExpandableListView(),
					groups, children);
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View result = convertView;

			// Recycled views are reused, and a new one is inflated only when none is supplied.
			if (convertView == null) {
				result = getLayoutInflater().inflate(
						R.layout.news_list_header, parent, false);
			}

			TextView lSectionTitle = (TextView) result
					.findViewById(R.id.lSectionTitle);
			TextView lItemsCount = (TextView) result
					.findViewById(R.id.lItemsCount);
			TextView lCategory = (TextView) result.findViewById(R.id.lCategory);
			final ImageView imgSource = (ImageView) result.findViewById(R.id.imgSource);

			final FeedConfigBean feedConfigBean = getGroup(groupPosition);
			lSectionTitle.setText(feedConfigBean.getRssName());

			// The header shows the child count in brackets, for example "(7)".
			lItemsCount.setText("(" + getChildrenCount(groupPosition) + ")");

			lCategory.setText(feedConfigBean.getRssCategory());

			Bitmap sourceImageBitmap = getBitmapFromMemCache(feedConfigBean
					.getRssName());
			// The tag names the group this header shows now, so a download finished after the
			// header was recycled leaves it alone.
			imgSource.setTag(feedConfigBean.getRssName());

			// The recycled image is cleared first so that another source's image does not show
			// while the download runs.
			if (sourceImageBitmap == null) {
				imgSource.setImageBitmap(null);
				AsyncTask<Void, Void, Bitmap> sourceImageTask = new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap bmp;
						try {
							// When the source has no image URL, the first child's source image URL
							// is used and stored on the bean. Groups built by
							// updateNewsListContent hold at least one item.
							if (feedConfigBean.getRssImage() == null) {
								RssItemBean itemBean = getChild(groupPosition,
										0);
								feedConfigBean.setRssImage(itemBean
										.getSourceImageURL());
							}
							URL sourceImageURL = new URL(
									feedConfigBean.getRssImage());
							// try-with-resources closes the connection stream after decoding.
							try (InputStream input = sourceImageURL.openConnection().getInputStream()) {
								bmp = BitmapFactory.decodeStream(input);
							}
						} catch (Exception e) {
							// Cache an empty placeholder so the failed image is not fetched again
							addBitmapToMemoryCache(
									feedConfigBean.getRssName(),
									Bitmap.createBitmap(40, 30,
											Bitmap.Config.ARGB_8888));
							bmp = null;
						}
						return bmp;
					}

					@Override
					protected void onPostExecute(Bitmap bmp) {
						// A null bitmap, whether from a failed download or an undecodable stream,
						// leaves the view empty; only the exception path caches a placeholder.
						if (bmp != null) {
							addBitmapToMemoryCache(feedConfigBean.getRssName(),
									bmp);
							if (feedConfigBean.getRssName().equals(imgSource.getTag()))
								imgSource.setImageBitmap(bmp);
						}
					}
				};
				// Uses the thread pool from Honeycomb on so that header images load in parallel
				// with each other and with the news load.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					sourceImageTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, null);
				} else {
					sourceImageTask.execute((Void) null);
				}
			} else {
				imgSource.setImageBitmap(sourceImageBitmap);
			}
			return result;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View result = convertView;
			if (convertView == null) {
				result = getLayoutInflater().inflate(R.layout.news_list_item,
						parent, false);
			}
			// Each bind runs updateListItemView again, so the relative age is recomputed when the
			// row is redrawn.
			RssItemBean itemBean = getChild(groupPosition, childPosition);
			updateListItemView(result, itemBean);
			return result;
		}
	}

	/**
	 * Holder passed from onRetainNonConfigurationInstance to the next onCreate across a
	 * configuration change.
	 */
	private class DataCache {
		private String regId;
		private List<RssItemBean> items;
		private int timeIntervalSelectedIndex;
		private boolean isNotificationMode;

		public DataCache(String regId, List<RssItemBean> items,
				int timeIntervalSelectedIndex, boolean isNotificationMode) {
			this.regId = regId;
			this.items = items;
			this.timeIntervalSelectedIndex = timeIntervalSelectedIndex;
			this.isNotificationMode = isNotificationMode;
		}
	}

	private void addItemToList(RssItemBean rssItemBean) {
		FeedConfigBean feedConfigBean = ConfigManager.getInstance()
				.getFeedConfigBean(this, rssItemBean.getSourceURL());
		// Adds the item only when its source is configured and the list already exists, then saves
		// the whole adapter contents as the displayed items.
		if (feedConfigBean != null && adapter != null) {
			adapter.addItem(feedConfigBean, rssItemBean);
			ApplicationData.getInstance().setDisplayedItems(this, adapter.getAllItems());
		}
	}
	
	private void setSubTitle(String subTitle) {
		// A null subtitle means the default: the notifications label in notification mode, and no
		// subtitle otherwise.
		if (subTitle == null) {
			if (isNotificationMode) {
				getSupportActionBar().setSubtitle(getString(R.string.notifications));
			} else {
				getSupportActionBar().setSubtitle(null);
			}
		} else {
			getSupportActionBar().setSubtitle(subTitle);
		}
	}
}
