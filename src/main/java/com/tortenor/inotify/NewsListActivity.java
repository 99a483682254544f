/*
 * Shows news items from a server grouped into one section per configured feed, inside an
 * action-bar list activity. On start it makes sure the device has a GCM registration id and is
 * registered with the server, then fetches items for the time window picked in the navigation
 * dropdown. Broadcasts report registration results and push single items, which are either added
 * to the open list or posted as a system notification. Results from the background tasks, the
 * dialogs and the observer events all end in updateNewsListContent or in adapter calls that change
 * one section or item. The static flags let other components ask whether the screen is in the
 * foreground and whether it is showing notifications.
 */
package com.tortenor.inotify;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.bean.NotificationItemBean;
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
import com.tortenor.inotify.util.DateUtil;
import com.tortenor.inotify.util.NotificationUtil;
import com.tortenor.inotify.util.ServerUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class NewsListActivity extends SherlockListActivity implements ActionBar.OnNavigationListener, IObserver {

	/**
	 * Used both as the request code for the feed editor and as the menu item id of the add/edit
	 * sources entry, so ActivityUtil and onActivityResult see the same value.
	 */
	private static final int EDIT_FEED = 1;

	/**
	 * True only between onResume and onPause; it is static so isRunning() answers without a
	 * reference to the activity.
	 */
	private static boolean isRunning = false;
	/**
	 * Set by displayNotificationsList and cleared by loadNewsList; while true,
	 * updateNewsListContent shows hidden sources too and displayNotificationItem only appends
	 * items that match the listed source.
	 */
	private static boolean isNotificationMode = false;
	/**
	 * Static so it outlives the instance; it is also carried through DataCache across a
	 * configuration change.
	 */
	private static String regId;
	
	/**
	 * Only one dialog is tracked; showProgressDialog hides the previous one before replacing this
	 * reference.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Kept from onCreateOptionsMenu so event handlers can enable or disable entries later; null
	 * until the menu is built.
	 */
	private Menu menu;
	/**
	 * -1 means no navigation selection has been handled yet, which onNavigationItemSelected reads
	 * as the first callback.
	 */
	private int timeIntervalSelectedIndex = -1;
	/**
	 * The last full list handed to updateNewsListContent, reused by the show/hide sources dialog
	 * to rebuild sections without a new download.
	 */
	private List<RssItemBean> newsItems;
	
	/**
	 * Renders each section as a header row followed by its item rows; which rows are headers is
	 * decided by the adapter, and this class only fills the views.
	 */
	SectionedAdapter<FeedConfigBean, RssItemBean> adapter = new SectionedAdapter<FeedConfigBean, RssItemBean>() {
		protected View getHeaderView(final FeedConfigBean configBean, int index, View convertView, ViewGroup parent) {
			// Header view is always the first view associated with a feedConfigBean
			View result = convertView;

			if (convertView == null) {
				result = NewsListActivity.this.getLayoutInflater().inflate(R.layout.news_list_header, parent, false);
			}

			TextView lSectionTitle = (TextView) result.findViewById(R.id.lSectionTitle);
			TextView lItemsCount = (TextView) result.findViewById(R.id.lItemsCount);
			TextView lCategory = (TextView) result.findViewById(R.id.lCategory);
			final ImageView imgSource = (ImageView) result.findViewById(R.id.imgSource);

			// The section's first item supplies both the source image URL and the lookup key for
			// the feed's category.
			final RssItemBean itemBean = (RssItemBean) getItem(configBean, 0);
			// Matched by the item's source URL, not by configBean, so the category comes from
			// whatever config currently owns that URL.
			FeedConfigBean feedConfigBean = getFeedConfigBean(itemBean);
			
			lSectionTitle.setText(configBean.getRssName());
			lItemsCount.setText("(" + getItemsCount(configBean) + ")");
			lCategory.setText(feedConfigBean.getRssCategory());
			// The tag names the section this header shows now, so a download finished after the
			// header was recycled leaves it alone.
			imgSource.setTag(configBean.getRssName());
			// Cleared first so a recycled header does not show another section's image while the
			// download runs.
			imgSource.setImageBitmap(null);
			
			AsyncTask<Void, Void, Bitmap> imageTask = new AsyncTask<Void, Void, Bitmap>() {
				protected Bitmap doInBackground(Void... params) {
					try {
						URL url = new URL(itemBean.getSourceImageURL());
						URLConnection connection = url.openConnection();
						try (InputStream input = connection.getInputStream()) {
							// Any failure, including a stream the decoder cannot read, ends in a
							// null bitmap and leaves the image empty.
							return BitmapFactory.decodeStream(input);
						}
				    } catch (Exception ex) {
				        ex.printStackTrace();
				        return null;
				    }
				}

				protected void onPostExecute(Bitmap bmp) {
					// Example: a header bound to section A is recycled for section B before A's
					// image arrives; the tag now reads B, so A's bitmap is dropped.
					if (configBean.getRssName().equals(imgSource.getTag()))
						imgSource.setImageBitmap(bmp);
				}
			};

			// The three null parameters are ignored by doInBackground.
			imageTask.execute(new Void[] { null, null, null });
			return result;
		}

		protected View getItemView(FeedConfigBean configBean, int position, View convertView, ViewGroup parent) {
			// NewsList views are all the views following the section title.
			View result = convertView;
			
			if (convertView == null) {
				result = NewsListActivity.this.getLayoutInflater().inflate(R.layout.news_list_item, parent, false);
			}
			
			RssItemBean itemBean = (RssItemBean) getItem(configBean, position);
			// Binding is shared with nothing else; updateListItemView also resets colour and click
			// handling because convertView may come from another item.
			updateListItemView(result, itemBean);
			return result;
		}
	};

	/**
	 * One receiver handles all three actions; it is registered once per filter in onCreate and
	 * removed by a single unregisterReceiver in onDestroy.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
			if (action != null) {
				if (action.equals("com.tortenor.inotify.DEVICE_REGISTERED")) {
		            hideProgressDialog();
					// Registration with GCM is recorded as also registered on the server before
					// the first list load.
					GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
					loadNewsList();
				} else if (action.equals("com.tortenor.inotify.DEVICE_UNREGISTERED")) {
					hideProgressDialog();
					GCMRegistrar.setRegisteredOnServer(getApplicationContext(), false);
					Toast.makeText(NewsListActivity.this, "Device unregistered successfully", Toast.LENGTH_SHORT).show();
				} else if (action.equals("com.tortenor.inotify.DISPLAY_ITEM")) {
					displayNotificationItem(context, intent);
				}
			}
        }
    };

	public static boolean isRunning() {
		return isRunning;
	}

	public static boolean isNotificationMode() {
		return isNotificationMode;
	}

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.news_list);
        
        // Without a server URL nothing else is set up: no observers, receivers, navigation list or
        // registration, so the user must configure the app first.
        if (ConfigManager.getInstance().getServerURL(this) == null) {
        	Toast.makeText(this, "Welcome to BreakingNews application." +
        							" Please configure server IP/Port and username for first time use", Toast.LENGTH_LONG).show();
        } else {
        	ConfigManager.getInstance().registerObserver(this);
        	ApplicationData.getInstance().registerObserver(this);
        	
            registerForContextMenu(getListView());
            getListView().setFastScrollEnabled(true);
        	
            // Passing the C2D_MESSAGE permission means only senders holding it can deliver these
            // broadcasts.
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.tortenor.inotify.DISPLAY_ITEM"), Manifest.permission.C2D_MESSAGE, null);
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.tortenor.inotify.DEVICE_REGISTERED"), Manifest.permission.C2D_MESSAGE, null);
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.tortenor.inotify.DEVICE_UNREGISTERED"), Manifest.permission.C2D_MESSAGE, null);
            
            ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
            		getSupportActionBar().getThemedContext(), 
            		R.array.intervals,
            		R.layout.sherlock_spinner_item);
            
            list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getSupportActionBar().setListNavigationCallbacks(list, this);

            Context applicationContext = getApplicationContext();
            // Read before any loading because loadNewsList refuses to fetch without a non-blank id
            // in ApplicationData.
            regId = GCMRegistrar.getRegistrationId(applicationContext);
            
            // When registration is started here, loading continues only once the DEVICE_REGISTERED
            // broadcast reaches the receiver.
            if (regId.equals("")) {
            	// Device is not registered on GCM yet
            	registerDeviceToGCM();
            } else {
            	// Device is already registered on GCM, set it in application data (for later use)
            	ApplicationData.getInstance().setRegId(regId);
            	if (GCMRegistrar.isRegisteredOnServer(applicationContext)) {
            		// Skips registration
                    DataCache cache = (DataCache) getLastNonConfigurationInstance();
                    
                    // Retrieve cached content from getLastNonConfigurationInstance()
                    if (cache != null && cache.items != null && cache.items.size() != 0) {
                    	// Restores from the retained instance so a rotation shows the same list
                    	// and interval without a network call.
                    	regId = cache.regId;
                    	// Selecting the cached index also triggers onNavigationItemSelected; on a
                    	// fresh instance the index field is still -1, so that callback only stores
                    	// the hours.
                    	getSupportActionBar().setSelectedNavigationItem(cache.timeIntervalSelectedIndex);
                    	updateNewsListContent(cache.items);
                    } else {
                    	// Maps the stored hours back to a dropdown position, e.g. -24 becomes
                    	// position 3.
                    	getSupportActionBar().setSelectedNavigationItem(getIndex(ConfigManager.getInstance().getLastHours(applicationContext)));
                    	
                        // An activity started from a notification opens the notifications list
                        // instead of the normal news list.
                        NotificationItemBean itemBean = (NotificationItemBean) getIntent().getSerializableExtra("notificationItem");
                        if (itemBean != null) {
                        	displayNotificationsList(itemBean);
                        } else {
                        	loadNewsList();
                        }
                    }
				} else {
					// Register on the server, but not in the UI thread.
					subscribeToNewsService();
				}
            }
        }
    }

    /**
     * Only starts registration; the result arrives later as a DEVICE_REGISTERED or
     * DEVICE_UNREGISTERED broadcast, which also hides the dialog shown here.
     */
    private void registerDeviceToGCM() {
    	showProgressDialog("Hold on please, we're registering your device...");
    	GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
	}
    
    /**
     * Runs server registration off the UI thread and loads the list on success; on failure the
     * server flag is reset so the next start tries again.
     */
    private void subscribeToNewsService() {
    	showProgressDialog("Registered successfully, subscribing to news service...");
    	final NewsListActivity activity = this; 
    	final Context context = getApplicationContext();   	
    	AsyncTask<Void, Void, AsyncTaskResult<Boolean>> mRegisterTask = new AsyncTask<Void, Void, AsyncTaskResult<Boolean>>() {
            protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
                try {
                    // Register on our server
                	boolean serverRegistered = ServerUtil.register(context);
                	return new AsyncTaskResult<Boolean>(Boolean.valueOf(serverRegistered));
                } catch (Exception ex) {
                	return new AsyncTaskResult<Boolean>(ex);
                }
            }
 
            protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            	hideProgressDialog();
            	// A thrown exception and a false result are both failures; the toast shows the
            	// exception message if there is one, otherwise the generic resource string.
            	if (result.getError() != null || !result.getResult()) {
            		Toast.makeText(activity, result.getError() != null ? result.getError().getMessage()
            				: getString(R.string.device_registration_error), Toast.LENGTH_SHORT).show();
            		// Registration on the server failed; it is tried again
            		// when the app is restarted.
            		GCMRegistrar.setRegisteredOnServer(context, false);
            	} else {
            		GCMRegistrar.setRegisteredOnServer(context, true);
            		loadNewsList();
            	}
            }

			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}
 
        };
        
        mRegisterTask.execute(new Void[]{null, null, null});
    }
    
	/**
	 * Only EDIT_FEED results are handled; a cancelled edit or a result without a feedConfigBean
	 * extra changes nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case EDIT_FEED:
				if (resultCode == RESULT_OK) {
					FeedConfigBean feedConfigBean = (FeedConfigBean) data.getSerializableExtra("feedConfigBean");
					if (feedConfigBean != null) {
						ConfigManager.getInstance().addUpdateFeedConfigBean(this, feedConfigBean);
					}
				}
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Handles a notification tap while the activity already exists; intents without a notification
	 * item are ignored.
	 */
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
        NotificationItemBean itemBean = (NotificationItemBean) intent.getSerializableExtra("notificationItem");
        
        if (itemBean != null) {
        	displayNotificationsList(itemBean);
        }
	}

    @Override
    protected void onDestroy() {
    	isRunning = false;
    	ConfigManager.getInstance().unRegisterObserver(this);
    	ApplicationData.getInstance().unRegisterObserver(this);
    	
    	// Receivers and the context menu were registered only when a server URL existed, so
    	// unregistering may throw here and is ignored.
    	try {
			unregisterForContextMenu(getListView());
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception ex) {
			// Ignored
		}
    	
        // Lets the GCM helper release what it holds for this context before the activity is
        // destroyed.
        GCMRegistrar.onDestroy(getApplicationContext());
        super.onDestroy();
    }

    @Override
	protected void onResume() {
    	super.onResume();
    	isRunning = true; 
	}
    
    @Override
	protected void onPause() {
    	super.onPause();
    	isRunning = false;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Order of adds fixes the positions used by enableDisableMenuItem: refresh 0, add/edit 1,
		// show/hide 2, dismiss all 3.
		this.menu = menu;
		
		menu.add(MenuAction.REFRESH.getName())
			.setIcon(MenuAction.REFRESH.getIcon())
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		menu.add(0, EDIT_FEED, 0, MenuAction.ADD_EDIT_SOURCES.getName());
		menu.add(0, 2, 0, MenuAction.SHOW_HIDE_SOURCES.getName());
		// Dismiss all starts enabled only when notifications exist; later events toggle it through
		// enableDisableMenuItem.
		menu.add(0, 3, 0, MenuAction.DISMISS_ALL_NOTIFICATIONS.getName()).setEnabled(ApplicationData.getInstance().notificationsPresent(this));
		menu.add(0, 4, 0, MenuAction.SETTINGS.getName()).setIcon(R.drawable.ic_menu_settings);
		menu.add(0, 5, 0, MenuAction.ABOUT.getName());
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Refresh and show/hide are matched by title and handled here; every other entry, matched or
	 * not, goes to ActivityUtil.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals(MenuAction.REFRESH.getName())) {
			loadNewsList();
		} else if (item.getTitle().equals(MenuAction.SHOW_HIDE_SOURCES.getName())) {
			openShowHideSourcesDialog();
		} else {
			ActivityUtil.onOptionsItemSelected(this, item);
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps the dropdown position to a negative hour offset and stores it, e.g. position 2 stores
	 * -12; a position outside 0 to 4 stores 0.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		boolean onLaunch = (timeIntervalSelectedIndex == -1);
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
		
		ConfigManager.getInstance().setLastHours(this,lastHours);
		// The first callback after launch only stores the value, since onCreate already loads or
		// restores the list; later selections reload.
		if (!onLaunch) {
			loadNewsList();
		}
		timeIntervalSelectedIndex = getSupportActionBar().getSelectedNavigationIndex();
		return true;
	}
	
	/**
	 * Only item rows get a context menu; header rows get none, so onContextItemSelected can cast
	 * the selected row to RssItemBean.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		if (!adapter.isSectionHeaderType(info.position)) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.add(MenuAction.OPEN_ITEM.getName());
			menu.add(MenuAction.OPEN_LINK.getName());
			menu.add(MenuAction.SHARE_ITEM.getName());
			menu.add(MenuAction.COPY_TITLE.getName());
			menu.add(MenuAction.COPY_ARTICLE.getName());
			menu.add(MenuAction.COPY_LINK.getName());
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		RssItemBean itemBean = (RssItemBean) adapter.getItem(info.position);
		
		// Actions are matched by the item's text rather than an id because these entries were
		// added with titles only.
		if (item.toString().equalsIgnoreCase(MenuAction.OPEN_ITEM.getName())) {
			openNewsDetailsScreen(itemBean);
		} else if (item.toString().equalsIgnoreCase(MenuAction.SHARE_ITEM.getName())) {
			ActivityUtil.shareNewsItem(this, itemBean);
		} else {
			ActivityUtil.onContextItemSelected(this, item, itemBean);
		}

		return true;
	}
	
	/**
	 * Saves everything the adapter holds, so onCreate can rebuild the screen from it after a
	 * configuration change.
	 */
	public Object onRetainNonConfigurationInstance() {
		// Caches the current list of news, register id and selected interval
		return new DataCache(regId, adapter.getAllItems(), getSupportActionBar().getSelectedNavigationIndex());
	}

	private void updateListItemView(View result, final RssItemBean itemBean) {
		TextView lTitle = (TextView) result.findViewById(R.id.lTitle);
		TextView lDate = (TextView) result.findViewById(R.id.lDate);
		TextView lDescription = (TextView) result.findViewById(R.id.lDescription);				
		lTitle.setText(itemBean.getTitle());
		
		try {
			// Show only the time for today's items, date and time otherwise
			int flags = 0;
			// Dates are parsed with the server format from resources; a parse failure leaves lDate
			// unchanged.
			Date date = DateUtil.parseDate(itemBean.getDateStr(), getResources().getString(R.string.server_date_format));
			
			if (DateUtil.isToday(date)) {
				flags = DateUtils.FORMAT_SHOW_TIME;
			} else {
				// Since flags is 0 here, this is just time plus date.
				flags = flags | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
			}
			
			long when = date.getTime();
			lDate.setText(DateUtils.formatDateTime(this, when, flags));
		} catch (ParseException e) {
			// Do nothing. We can't display anything because an error occured
		}
		
		lDescription.setText(itemBean.getDescription());
		
		if (!itemBean.isRead()) {
			// Display new items (those not yet opened) in blue color
			result.setBackgroundColor(Color.parseColor("#9BC4E2"));
		} else {
			result.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// The listener is replaced on every bind so a recycled view opens the item it now shows.
		result.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				openNewsDetailsScreen(itemBean);
			}
		});
		
		// Needed so long presses reach the context menu registered on the list.
		result.setLongClickable(true);
	}
	
	/**
	 * Inverse of onNavigationItemSelected: -2, -6, -12, -24, -48 give positions 0 to 4; any other
	 * value gives 0.
	 */
	public int getIndex(int lastHours) {
		int index = 0;
		
		switch (lastHours) {
			case -2:
				index = 0;
				break;
			case -6:
				index = 1;
				break;
			case -12:
				index = 2;
				break;
			case -24:
				index = 3;
				break;
			case -48:
				index = 4;
				break;
		}
		
		return index;
	}
	
	/**
	 * Returns the first config whose RSS URL equals the item's source URL ignoring case, or null
	 * when none matches.
	 */
	private FeedConfigBean getFeedConfigBean(RssItemBean itemBean) {
		FeedConfigBean feedConfigBean = null;
		List<FeedConfigBean> feedConfigBeans = ConfigManager.getInstance().getFeedConfigBeans(this);
		
		for (FeedConfigBean configBean : feedConfigBeans) {
			if (configBean.getRssURL().equalsIgnoreCase(itemBean.getSourceURL())) {
				feedConfigBean = configBean;
				break;
			}
		}
		
		return feedConfigBean;
	}
	
	/**
	 * Without a non-blank registration id no fetch is made; registration starts instead and its
	 * broadcast calls back here.
	 */
	private void loadNewsList() {
		if (ApplicationData.getInstance().getRegId() != null
				&& ApplicationData.getInstance().getRegId().trim().length() != 0) {
			getSupportActionBar().setSubtitle(null);
			// Leaving notification mode means hidden sources are filtered again when the result is
			// shown.
			isNotificationMode = false;
			showProgressDialog("Hold on please, we're loading your news list...");
			final NewsListActivity activity = this;
	    	AsyncTask<Void, Void, AsyncTaskResult<List<RssItemBean>>> loadNewsTask = new AsyncTask<Void, Void, AsyncTaskResult<List<RssItemBean>>>() {
	            protected AsyncTaskResult<List<RssItemBean>> doInBackground(Void... params) {
	                try {
	                	 List<RssItemBean> newsItems = ServerUtil.loadNewsList(activity);
	                	 return new AsyncTaskResult<List<RssItemBean>>(newsItems);
	                } catch (Exception ex) {
	                	return new AsyncTaskResult<List<RssItemBean>>(ex);
	                }
	            }
	 
	            protected void onPostExecute(AsyncTaskResult<List<RssItemBean>> result) {
	            	hideProgressDialog();
	            	
	            	if (result.getError() != null) {
	            		Toast.makeText(NewsListActivity.this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
	            	} else {
	            		updateNewsListContent(result.getResult());
	            	}
				}

				@Override
				protected void onCancelled() {
					hideProgressDialog();
					super.onCancelled();
				}
	            
	        };
	        
            // From Honeycomb on, plain execute runs tasks one after another, so the thread pool
            // lets this load run beside image downloads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	loadNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
            	loadNewsTask.execute((Void[]) null);
            }
		} else {
			registerDeviceToGCM();
		}
	}

	/**
	 * Shows only the items linked by stored notifications, fetched in one server call for all of
	 * their links.
	 */
	private void displayNotificationsList(NotificationItemBean itemBean) {
		getSupportActionBar().setSubtitle("Notifications");
		isNotificationMode = true;
		
		List<NotificationItemBean> notifications = ApplicationData.getInstance().getNotificationItemsAndClear(this, itemBean);
		final List<String> links = new ArrayList<String>();
		
		for (NotificationItemBean notificationItemBean : notifications) {
			// Blank or null links are skipped so the server request only gets usable links.
			if (notificationItemBean.getLink() != null && notificationItemBean.getLink().trim().length() > 0) {
				links.add(notificationItemBean.getLink());
			}
		}
		
		showProgressDialog("Hold on please, we're loading your notifications list...");
		
		AsyncTask<Void, Void, AsyncTaskResult<List<RssItemBean>>> task = new AsyncTask<Void, Void, AsyncTaskResult<List<RssItemBean>>>() {
			protected AsyncTaskResult<List<RssItemBean>> doInBackground(Void... params) {
				try {
					List<RssItemBean> newsItems = ServerUtil.retrieveNotificationsItems(NewsListActivity.this, links);
					return new AsyncTaskResult<List<RssItemBean>>(newsItems);
				} catch (Exception ex) {
					return new AsyncTaskResult<List<RssItemBean>>(ex);
				}
			}

			protected void onPostExecute(AsyncTaskResult<List<RssItemBean>> result) {
				
            	hideProgressDialog();
            	
            	if (result.getError() != null) {
            		Toast.makeText(NewsListActivity.this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
            	} else {
            		updateNewsListContent(result.getResult());
            	}
			}

			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}
		};

		task.execute(new Void[] { null, null, null });
	}
	
	private void displayNotificationItem(final Context context, Intent intent) {
		// The collapse_key extra is used as the item's source URL for feed lookup and notification
		// grouping.
		final String link = intent.getExtras().getString("link");
		String sourceURL = intent.getExtras().getString("collapse_key");
		String title = intent.getExtras().getString("title");
		String description = intent.getExtras().getString("description");
		final FeedConfigBean configBean = ConfigManager.getInstance().getFeedConfigBean(context, sourceURL);
		
		// In notification mode the item is added live only if the row at position 1 comes from the
		// same source and that source is visible; otherwise a system notification is posted.
		if (isNotificationMode) {
			if (adapter.getItem(1) != null
					&& ((RssItemBean) adapter.getItem(1)).getSourceURL().equalsIgnoreCase(sourceURL)
					&& configBean.isVisible()) {
				AsyncTask<Void, Void, RssItemBean> task = new AsyncTask<Void, Void, RssItemBean>() {
					protected RssItemBean doInBackground(Void... params) {
						try {
							return ServerUtil.retrieveRssItem(context, link);
						} catch (Exception ex) {
							ex.printStackTrace();
							return null;
						}
					}
					
					protected void onPostExecute(RssItemBean itemBean) {
						if (itemBean == null) {
							return;
						}
						
						// Pushed items are marked unread so they get the unread background when
						// bound.
						itemBean.setRead(false);
						FeedConfigBean configBean = ConfigManager.getInstance().getFeedConfigBean(NewsListActivity.this, itemBean.getSourceURL());
						
						// Items whose source has no configured feed are dropped, as
						// updateNewsListContent also does.
						if (configBean != null) {
							// Adds the item to the existing news list
							adapter.addItem(configBean, itemBean);
						}
					}
				};

				task.execute(new Void[] { null, null, null });
			} else {
				// Show the item as a notification instead
				NotificationUtil.generateNewsNotification(getApplicationContext(), sourceURL, title, description, link);
			}
		} else {
			// In the normal list every pushed item is fetched and added, whatever its source's
			// visibility.
			AsyncTask<Void, Void, RssItemBean> task = new AsyncTask<Void, Void, RssItemBean>() {
				protected RssItemBean doInBackground(Void... params) {
					try {
						return ServerUtil.retrieveRssItem(context, link);
					} catch (Exception ex) {
						ex.printStackTrace();
						return null;
					}
				}
				
				protected void onPostExecute(RssItemBean itemBean) {
					if (itemBean == null) {
						return;
					}
					
					itemBean.setRead(false);
					FeedConfigBean configBean = ConfigManager.getInstance().getFeedConfigBean(NewsListActivity.this, itemBean.getSourceURL());
					
					if (configBean != null) {
						// Adds the item to the existing news list
						adapter.addItem(configBean, itemBean);
					}
				}
			};

			task.execute(new Void[] { null, null, null });
		}
	}
	
	/**
	 * Rebuilds every section from scratch; a null or empty list only shows a toast and keeps the
	 * current list and newsItems.
	 */
	private void updateNewsListContent(List<RssItemBean> newsItems) {
		if (newsItems == null || newsItems.size() == 0) {
			Toast.makeText(NewsListActivity.this, "Could not find news matching your interest. Please try again in a moment", Toast.LENGTH_LONG).show();
		} else {
			this.newsItems = newsItems;
			ConcurrentMap<FeedConfigBean, List<RssItemBean>> map = new ConcurrentHashMap<FeedConfigBean, List<RssItemBean>>();
			
			for (RssItemBean bean : newsItems) {
				// Items whose source URL has no configured feed are left out of every section.
				FeedConfigBean configBean = ConfigManager.getInstance().getFeedConfigBean(NewsListActivity.this, bean.getSourceURL());
				
				if (configBean != null) {
					List<RssItemBean> list = null;
					
					// Example: items A1 and A2 from feed a and B1 from feed b give {a=[A1, A2],
					// b=[B1]}; a list already in the map is extended in place, so putIfAbsent only
					// stores new lists.
					if (map.get(configBean) != null) {
						list = map.get(configBean);
					} else {
						list = new ArrayList<RssItemBean>();
					}
					
					list.add(bean);
					map.putIfAbsent(configBean, list);
				}
			}
			
			// Section order follows the hash map's key order, not the order the server sent the
			// items.
			FeedConfigBean[] feedConfigBeans = map.keySet().toArray(new FeedConfigBean[map.keySet().size()]);
			adapter.clear();
			
			// Checks if we need to include the section in the list unless we're in notification mode
			for (FeedConfigBean feedConfigBean : feedConfigBeans) {
				// Hidden sources are kept while showing notifications, since those items were
				// pushed for the user.
				if (isNotificationMode || feedConfigBean.isVisible()) {
					adapter.addSection(feedConfigBean, map.get(feedConfigBean));
				}
			}
			
			setListAdapter(adapter);
			
			// ApplicationData gets the full list, including items of hidden or unconfigured
			// sources.
			ApplicationData.getInstance().setDisplayedItems(NewsListActivity.this, newsItems);
		}
	}
	
	/**
	 * Checkbox clicks update the visibility of the beans in the array; they are saved and the list
	 * rebuilt only when OK is pressed.
	 */
	private void openShowHideSourcesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		List<FeedConfigBean> configBeansList = ConfigManager.getInstance().getFeedConfigBeans(this);
		final FeedConfigBean[] configBeans = configBeansList.toArray(new FeedConfigBean[configBeansList.size()]);
		boolean[] visibles = new boolean[configBeans.length];
		String[] sources = new String[configBeans.length];
		
		for (int i = 0; i < visibles.length; i++) {
			sources[i] = configBeans[i].getRssName();
			visibles[i] = configBeans[i].isVisible();
		}
		
		builder.setTitle(MenuAction.SHOW_HIDE_SOURCES.toString())
			.setIcon(R.drawable.ic_launcher)
			.setMultiChoiceItems(sources, visibles, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					configBeans[which].setVisible(isChecked);
				}
			})
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ConfigManager.getInstance().setFeedConfigBeans(NewsListActivity.this, new ArrayList<FeedConfigBean>(Arrays.asList(configBeans)));
					// Rebuilds from the stored list, so visibility changes apply without a
					// download; with no list loaded yet this only shows the empty-list toast.
					updateNewsListContent(newsItems);
				}
			});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void openNewsDetailsScreen(RssItemBean itemBean) {
		// Marked read before opening so the row shows a transparent background when it is next
		// bound.
		itemBean.setRead(true);
		ActivityUtil.showNewsItemDetailsScreen(this, itemBean);
	}

	/**
	 * Events are assumed to be ChangeEvents; the concrete event class is cast to match the
	 * reported type.
	 */
	@Override
	public void handleEvent(BaseEvent event) {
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

	private void handleFeedConfigChangeEvent(FeedConfigChangeEvent changeEvent) {
		FeedConfigBean feedConfigBean = changeEvent.getFeedConfigBean();
		
		switch (changeEvent.getSourceEventType()) {
			// Added sources have no items yet, so nothing changes until the next load.
			case SOURCE_ADDED:
				break;
			case SOURCE_UPDATED:
				adapter.updateSection(feedConfigBean);
				break;
			case SOURCE_DELETED:
				adapter.removeSection(feedConfigBean);
				break;
		}
	}

	private void handleItemChangeEvent(ItemChangeEvent changeEvent) {
		RssItemBean itemBean = changeEvent.getRssItemBean();
		
		switch (changeEvent.getItemEventType()) {
			case ITEM_UPDATED:
				adapter.updateItem(itemBean);
				break;
			case ITEM_DELETED:
				// Deleted items stay in the adapter until the list is rebuilt.
				break;
			case ALL_NOTIFICATIONS_DISMISSED:
				enableDisableMenuItem(3, false);
				break;
			case NOTIFICATION_ADDED:
				enableDisableMenuItem(3, true);
				break;
		}
	}

	/**
	 * Index is a position in the menu, not an id; the size check covers a menu built with fewer
	 * entries, and the null check covers events that arrive before the menu exists.
	 */
	private void enableDisableMenuItem(int index, boolean isEnabled) {
		if (menu != null && menu.size() > index) {
			menu.getItem(index).setEnabled(isEnabled);
		}
	}
	
	private void showProgressDialog(String message) {
		hideProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	private void hideProgressDialog() {
		// No dismiss is tried once the activity is finishing, since the dialog's window may
		// already be gone.
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Exception raised when the dismiss is done 
				// while the activity is not running anymore
			}
		}
	}
	
	// State kept across configuration changes through onRetainNonConfigurationInstance().
	private class DataCache {
		private String regId;
		private List<RssItemBean> items;
		private int timeIntervalSelectedIndex;
		
		/**
		 * Holds the items list reference as given, so the restored screen shows the same item
		 * objects.
		 */
		public DataCache(String regId, List<RssItemBean> items, int timeIntervalSelectedIndex) {
			this.regId = regId;
			this.items = items;
			this.timeIntervalSelectedIndex = timeIntervalSelectedIndex;
		}
	}
}
