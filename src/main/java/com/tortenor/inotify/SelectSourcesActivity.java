/*
 * Lets the user pick news sources, grouped by category in an expandable list, and send that
 * selection to the server. On creation it reuses the list retained across a configuration change,
 * or else loads sources from ServerUtil in a background task, pre-checks ones already saved, and
 * builds a SourceExpandableListAdapter. Each checkbox writes straight into its FeedConfigBean, and
 * the blinking arrow action item collects the checked beans and saves them. A successful save
 * returns them in the "feedConfigBeans" extra and finishes. Source icons are downloaded in the
 * background and kept in a kilobyte-sized LruCache keyed by source name, while the arrow's action
 * view is swapped for a spinner during any load or save.
 */
package com.tortenor.inotify;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tortenor.inotify.bean.CategoryBean;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.common.AsyncTaskResult;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.MenuAction;
import com.tortenor.inotify.util.ActivityUtil;
import com.tortenor.inotify.util.ServerUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This Activity displays the list of available sources represented in groups and children. 
 * Visible list on this screen are read from server web service
 *
 */

public class SelectSourcesActivity extends SherlockExpandableListActivity {
	
	/**
	 * Shown whenever no load or save is running; hideProgressDialog puts it back.
	 */
	private static final String SUB_TITLE = "Select your sources and click the arrow";
	private SourceExpandableListAdapter adapter;
	/**
	 * Keyed by source name. Its capacity and entry sizes are both in kilobytes, so small bitmaps
	 * count for their whole-kilobyte floor.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Stays null until onCreateOptionsMenu runs, and toggleLoadingButton does nothing while it is
	 * null.
	 */
	private Menu menu;
	/**
	 * Holds the animated arrow view so it can be put back after the spinner layout replaces it.
	 */
	private View saveActionView;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockExpandableListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.sources_list);
		getExpandableListView().setGroupIndicator(null);
		getSupportActionBar().setSubtitle(SUB_TITLE);
		
		// Maximum memory available to the VM, in kilobytes.
	    final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

	    // Use 1/8th of the available memory for this memory cache.
	    final int cacheSize = memClass / 8;
	    // For example, a 64 MB heap gives 65536 KB, so the cache holds 8192 KB. A 40x30 ARGB_8888
	    // bitmap of 4800 bytes counts as 4 KB.
	    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in kilobytes rather than number of items.
	            return (int) (getSizeInBytes(bitmap) / 1024);
	        }
	    };
	    
		// The beans come from onRetainNonConfigurationInstance and still carry the user's checkbox
		// state, so they are shown with checkSavedSources false.
		@SuppressWarnings("unchecked")
		List<FeedConfigBean> cachedSources = (List<FeedConfigBean>) getLastNonConfigurationInstance();
		if(cachedSources != null && cachedSources.size() > 0) {
			displaySources(cachedSources, false);
		} else {
			loadSources();
		}
	}
	
	/*
	 * Load the sources in background and display them
	 */
	private void loadSources() {
		// If the menu does not exist yet, no spinner appears here; onCreateOptionsMenu shows it
		// instead while the adapter has no items.
		showProgressDialog("Loading sources...");
		final SelectSourcesActivity activity = this;
		AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>> task = new AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>>(){

			@Override
			protected AsyncTaskResult<List<FeedConfigBean>> doInBackground(
					Void... arg0) {
				AsyncTaskResult<List<FeedConfigBean>> result = null;
				try {
					// Either the list or the exception is wrapped, so onPostExecute on the UI
					// thread can branch without a try block.
					result = new AsyncTaskResult<List<FeedConfigBean>>(ServerUtil.loadSources(activity));
				}catch(Exception ex) {
					result = new AsyncTaskResult<List<FeedConfigBean>>(ex);
				}
				
				return result;
			}
			
			protected void onPostExecute(AsyncTaskResult<List<FeedConfigBean>> result) {
				hideProgressDialog();
				// An error shows its message. An empty or null list opens SourcesListActivity
				// instead. Otherwise the sources are shown with saved ones pre-checked.
				if(result.getError() != null) {
					Toast.makeText(activity, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
				}else if(result.getResult() == null || result.getResult().size() == 0) {
					startActivity(new Intent(activity, SourcesListActivity.class));
				}else {
					displaySources(result.getResult(), true);
				}
			}
		};
		
		// From API 11 AsyncTask runs tasks serially by default, so the thread pool lets this load
		// run alongside other tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null); // API 11>>
		}else {
			task.execute((Void[])null);
		}
	}

	/**
	 * Groups the sources by category and displays them
	 * @param feedConfigBeans
	 */
	private void displaySources(List<FeedConfigBean> feedConfigBeans, boolean checkSavedSources) {
		// Maps each category name to its sources. Every bean lands in exactly one list, taken from
		// getRssCategory.
		Map<String, List<FeedConfigBean>> map = new HashMap<String, List<FeedConfigBean>>();
		// Sorting before grouping means each category's list keeps the comparator's order.
		Collections.sort(feedConfigBeans, FeedConfigBean.FeedConfigBeanComparator);
		if(feedConfigBeans != null && feedConfigBeans.size() > 0) {
			// Read once, so matching a bean to the saved sources costs one scan of this list.
			List<FeedConfigBean> savedSources = ConfigManager.getInstance().getFeedConfigBeans(this);
			for(FeedConfigBean bean : feedConfigBeans) {
				List<FeedConfigBean> list = null;
				if(map.get(bean.getRssCategory()) != null) {
					list = map.get(bean.getRssCategory());
				}else {
					list = new ArrayList<FeedConfigBean>();
				}
				
				// Pre-checks sources the user already saved, matched by URL regardless of case,
				// when they come from the server; retained beans keep the user's choices.
				if(checkSavedSources && isSourceAlreadySaved(savedSources, bean)) {
					bean.setSelected(true);
				}
				
				list.add(bean);
				map.put(bean.getRssCategory(), list);
			}
			
			// Group order follows the HashMap's key iteration, not the sorted order of the beans.
			List<CategoryBean> categoryBeans = new ArrayList<CategoryBean>();
			for(String category : map.keySet()) {
				categoryBeans.add(new CategoryBean(category));
			}
			
			// Children are added in the same order as categoryBeans, so group index i pairs with
			// allChilds.get(i).
			List<List<FeedConfigBean>> allChilds = new ArrayList<List<FeedConfigBean>>();
			for(CategoryBean bean : categoryBeans) {
				List<FeedConfigBean> childs = map.get(bean.getCategory());
				allChilds.add(childs);
			}
			
			// Each call builds a new adapter and drops the previous one.
			adapter = new SourceExpandableListAdapter(categoryBeans, allChilds);
			setListAdapter(adapter);
			expandAllGroups();
		}
	}

	/*
	 * Check if source is already among the saved sources, compared by URL.
	 */
	private boolean isSourceAlreadySaved(List<FeedConfigBean> savedSources, FeedConfigBean source) {
		boolean found = false;
		// Returns false when there are no saved sources or the source is null.
		if(savedSources != null && savedSources.size() != 0 && source != null) {
			for(FeedConfigBean configBean : savedSources) {
				if(configBean.getRssURL().equalsIgnoreCase(source.getRssURL())) {
					found = true;
					break;
				}
			}
		}
		
		return found;
	}

	/**
	 * Expand all groups initially
	 */
	private void expandAllGroups() {
		for(int i=0; i < adapter.getGroupCount(); i++) {
			getExpandableListView().expandGroup(i);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		unregisterForContextMenu(getExpandableListView());
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockExpandableListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Uses a custom action view, so the item's own click handling is replaced by the listener
		// set below.
		menu.add(0, MenuAction.ARROW.getId(), 0, MenuAction.ARROW.getName()).setActionView(R.layout.save_menu_item).setIcon(MenuAction.ARROW.getIcon()).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		final MenuItem menuItem = menu.findItem(MenuAction.ARROW.getId());
		saveActionView = menuItem.getActionView();
		// Fades from opaque to clear in 250 ms and reverses each time. With 20 repeats it plays 21
		// times, about 5.25 s of blinking.
		Animation startAnimation = new AlphaAnimation(1.0f, 0.0f);
		startAnimation.setDuration(250);
		startAnimation.setInterpolator(new LinearInterpolator());
		startAnimation.setRepeatCount(20);
		startAnimation.setRepeatMode(Animation.REVERSE);
		saveActionView.startAnimation(startAnimation);
		// Stops the blink and routes the tap through onOptionsItemSelected, as a normal menu click
		// would.
		saveActionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.clearAnimation();
				onOptionsItemSelected(menuItem);
			}
		});
		
		// When the load has not finished or found nothing, the spinner is shown in place of the
		// arrow.
		if(adapter == null || adapter.getAllItems() == null || adapter.getAllItems().size() == 0) {
			toggleLoadingButton(true);
		}
		return true;
	}

	/*
	 * Handle all menu selected events
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The arrow item is matched by its title. Any other item, such as home, goes to
		// ActivityUtil.
		if(item.getTitle().equals(MenuAction.ARROW.getName())) {
			List<FeedConfigBean> selectedSources = getSelectedSources();
			if(selectedSources.size() > 0) {
				saveSources(selectedSources);
			}else {
				Toast.makeText(this, "Please select at least one source to proceed!", Toast.LENGTH_SHORT).show();
			}
		}else {
			ActivityUtil.onOptionsItemSelected(this, item);
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @return List of selected sources from the list
	 */
	private List<FeedConfigBean> getSelectedSources() {
		// Returns an empty list when no adapter has been built yet.
		List<FeedConfigBean> selectedSources = new ArrayList<FeedConfigBean>();
		if(adapter != null) {
			List<FeedConfigBean> sources = adapter.getAllItems();
			for(FeedConfigBean configBean : sources) {
				if(configBean.isSelected()) {
					selectedSources.add(configBean);
				}
			}
			
			return selectedSources;
		}
		
		return selectedSources;
	}
	
	/**
	 * Show progress dialog
	 */
	private void showProgressDialog(String message) {
		// No dialog is shown; the action item becomes a spinner and the subtitle shows the
		// message.
		toggleLoadingButton(true);
		getSupportActionBar().setSubtitle(message);
	}
	
	/**
	 * Hide progress dialog
	 */
	private void hideProgressDialog() {
		toggleLoadingButton(false);
		getSupportActionBar().setSubtitle(SUB_TITLE);
	}
	
	/**
	 * Add bitmap to memory cache
	 * @param key
	 * @param bitmap
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    // The first bitmap stored under a name is kept, and later ones are ignored.
	    if (getBitmapFromMemCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}

	/**
	 * Get bitmap from memory cache
	 * @param key
	 * @return
	 */
	private Bitmap getBitmapFromMemCache(String key) {
	    // Returns null if called before onCreate has created the cache.
	    return mMemoryCache == null ? null :mMemoryCache.get(key);
	}
	
	/**
	 * List adapter implementation to support categories in groups and their
	 * associated Sources as children.
	 */
	private class SourceExpandableListAdapter extends ExpandableListAdapter<CategoryBean, FeedConfigBean> {

		/**
		 * @param groups List of Categories in this case
		 * @param children List of children corresponding to Category above
		 */
		public SourceExpandableListAdapter(
				List<CategoryBean> groups,
				List<List<FeedConfigBean>> children) {
			// Passes the activity's list view to the base adapter along with the parallel group
			// and child lists.
			super(getExpandableListView(), groups, children);
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below is reset for the current bean.
			View result = convertView;
			if (result == null) {
				result = getLayoutInflater().inflate(
						R.layout.sources_list_item, parent,
						false);
			}

			final FeedConfigBean feedConfigBean = getChild(
					groupPosition, childPosition);

			final TextView lSourceName = (TextView) result
					.findViewById(R.id.lSourceName);
			final TextView lSourceURL = (TextView) result
					.findViewById(R.id.lSourceURL);
			final ImageView imgSource  = (ImageView) result.findViewById(R.id.imgSource);
			final CheckBox chk = (CheckBox) result
					.findViewById(R.id.chkSelectSource);

			lSourceName.setText(feedConfigBean.getRssName());
			lSourceURL.setText(feedConfigBean.getRssURL());
			
			chk.setVisibility(View.VISIBLE);
			// The state is taken from the bean, so a recycled row never shows the previous row's
			// check.
			chk.setChecked(feedConfigBean.isSelected());
			
			chk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					feedConfigBean.setSelected(chk.isChecked());
				}
			});
			
			// Tapping anywhere on the row toggles the checkbox and copies the new state into the
			// bean.
			result.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					chk.setChecked(!chk.isChecked());
					feedConfigBean.setSelected(chk.isChecked());
				}
			});
			
			result.setLongClickable(true);
			Bitmap sourceImageBitmap = getBitmapFromMemCache(feedConfigBean.getRssName());
			// The tag names the source this row shows now, so a download finished after the row
			// was recycled leaves it alone.
			imgSource.setTag(feedConfigBean.getRssName());
			if(sourceImageBitmap == null) {
				if(feedConfigBean.getRssImage() != null) {
					// Clears the icon so a recycled row does not show another source's image while
					// this one downloads.
					imgSource.setImageBitmap(null);
					
					AsyncTask<Void, Void, Bitmap> imageTask = new AsyncTask<Void, Void, Bitmap>(){
		
						@Override
						protected Bitmap doInBackground(Void... params) {
							URL url;
							Bitmap bitmap = null;
			                try {
			                        url = new URL(feedConfigBean.getRssImage());
			                        try (InputStream input = url.openConnection().getInputStream()) {
			                        	bitmap = BitmapFactory.decodeStream(input);
			                        }
			                }catch (Exception e) {
			                	// On any failure a blank 40x30 bitmap is cached under the name, so
			                	// later binds show it instead of retrying. Null is returned, so
			                	// nothing is drawn now.
			                	addBitmapToMemoryCache(feedConfigBean.getRssName(), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
			                }
			                
							return bitmap;
						}
						
						protected void onPostExecute(Bitmap bmp) {
							if(bmp != null) {
								addBitmapToMemoryCache(feedConfigBean.getRssName(), bmp);
								// Only sets the image if the row's tag still names this source.
								if(feedConfigBean.getRssName().equals(imgSource.getTag())) {
									imgSource.setImageBitmap(bmp);
								}
							}
						}
					};
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null); // API 11>>
					}else {
						imageTask.execute((Void[])null);
					}
				}else {
					// Sources without an image URL show no icon.
					imgSource.setImageBitmap(null);
				}
	
			}else {
				imgSource.setImageBitmap(sourceImageBitmap);
			}
			
			return result;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View result = convertView;
			if (result == null) {
				result = getLayoutInflater().inflate(
						R.layout.sources_list_header, parent, false);
			}

			final TextView lSourceCategoryTitle = (TextView) result
					.findViewById(R.id.lSourceCategory);
			final TextView lSourcesCount = (TextView) result
					.findViewById(R.id.lSourcesCount);

			CategoryBean categoryBean = getGroup(groupPosition);
			lSourceCategoryTitle.setText(categoryBean.getCategory());
			// For example, a category with 3 sources shows "(3)".
			lSourcesCount.setText("(" + getChildrenCount(groupPosition) + ")");

			return result;
		}

	}
	
	private long getSizeInBytes(Bitmap bitmap) {
		// Below API 11 the size is computed from the rows. For example, a 40x30 ARGB_8888 bitmap
		// has 160 row bytes times 30 rows, giving 4800 bytes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
	}

	private void saveSources(final List<FeedConfigBean> configBeans) {
		final SelectSourcesActivity activity = this;
		AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>> task = new AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>>(){

			@Override
			protected AsyncTaskResult<List<FeedConfigBean>> doInBackground(
					Void... arg0) {
				AsyncTaskResult<List<FeedConfigBean>> result = null;
				try {
					// The server returns the saved list; an exception becomes the task's error
					// instead.
					result = new AsyncTaskResult<List<FeedConfigBean>>(ServerUtil.saveSources(activity, configBeans));
				}catch(Exception ex) {
					result = new AsyncTaskResult<List<FeedConfigBean>>(ex);
				}
				
				return result;
			}
			
			protected void onPostExecute(AsyncTaskResult<List<FeedConfigBean>> result) {
				hideProgressDialog();
				if(result.getError() != null) {
					Toast.makeText(activity, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
				}else {
					// The result is cast to ArrayList so it can be passed as an intent extra.
					ArrayList<FeedConfigBean> configBeans = (ArrayList<FeedConfigBean>) result.getResult();
					// A successful call with no beans is still treated as a failed save.
					if(configBeans == null || configBeans.size() == 0) {
						Toast.makeText(activity, getString(R.string.error_saving_sources), Toast.LENGTH_SHORT).show();
					}else {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("feedConfigBeans", configBeans);
						setResult(RESULT_OK, resultIntent);
						finish();
					}
				}
			}
			
			// Restores the arrow and subtitle if the task is cancelled before completing.
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}
		};
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null); // API 11>>
		}else {
			task.execute((Void[])null);
		}
		
		// Although this runs after the task starts, onPostExecute is posted to this same UI
		// thread, so hideProgressDialog always runs after it.
		showProgressDialog("Saving your sources...");
	}
	
	/**
	 * Display or hide loading icon
	 * @param isLoading
	 */
	private void toggleLoadingButton(boolean isLoading) {
		if(menu != null) {
			if(isLoading) {
				menu.findItem(MenuAction.ARROW.getId()).setActionView(R.layout.refresh_menu_item);
			}else {
				// Puts back the original arrow view, which still has its click listener.
				menu.findItem(MenuAction.ARROW.getId()).setActionView(saveActionView);
			}
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current beans, with their selected flags, to the next instance. onCreate reads
		// them back through getLastNonConfigurationInstance.
		return adapter != null ? adapter.getAllItems() : null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockExpandableListActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Leaving is only checked when the user has no saved sources. In that case a non-empty
		// selection is saved, and the activity finishes once the save succeeds. Otherwise the user
		// must confirm in a dialog that cannot be dismissed by tapping outside it.
		List<FeedConfigBean> configBeans = ConfigManager.getInstance().getFeedConfigBeans(this);
		if(configBeans == null || configBeans.size() == 0) {
			List<FeedConfigBean> selectedSources = getSelectedSources();
			if(selectedSources.size() > 0) {
				saveSources(selectedSources);
			}else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("No sources selected! Are you sure you want to leave this screen?")
				       .setIcon(R.drawable.ic_launcher)
				       .setCancelable(false)
				       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                backPressed();
				           }
				       })
				       .setNegativeButton("No", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}else {
			// Users who already have saved sources leave without any prompt.
			backPressed();
		}
	}

	/**
	 * Lets the dialog's anonymous listener reach the superclass back behaviour, bypassing the
	 * override above.
	 */
	private void backPressed() {
		super.onBackPressed();
	}
}
