/*
 * Shows the user's feed sources grouped by category in an expandable list and lets them add, edit,
 * delete and search for sources. The list is built once from ConfigManager in loadSources; after
 * that it changes only through handleEvent, which this activity receives as a registered observer
 * of ConfigManager. Every server call (search suggestions, search, save, delete) runs in an
 * AsyncTask, and its result is wrapped in AsyncTaskResult so onPostExecute can show either the
 * error or the data on the UI thread. Source icons are downloaded lazily while list rows are drawn
 * and kept in an in-memory LRU cache keyed by source name.
 */
package com.tortenor.inotify;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tortenor.inotify.bean.CategoryBean;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.common.AsyncTaskResult;
import com.tortenor.inotify.common.ChangeEvent;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.FeedConfigChangeEvent;
import com.tortenor.inotify.common.MenuAction;
import com.tortenor.inotify.common.SourceEventType;
import com.tortenor.inotify.common.event.BaseEvent;
import com.tortenor.inotify.common.event.IObserver;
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
 * Contains the list of sources
 * uses custom expandable list view with groups-> sources categories,
 * childs -> sources
 * 
 */
public class SourcesListActivity extends SherlockExpandableListActivity implements IObserver{

	/**
	 * Request code for the edit form; onActivityResult only acts on results carrying this code.
	 */
	private static final int EDIT_FEED = 1;
	/**
	 * Stays null when there were no sources at startup, and handleFeedConfigChangeEvent ignores
	 * events until it exists.
	 */
	private SourceExpandableListAdapter adapter;
	/**
	 * Only one progress dialog is tracked; showProgressDialog hides any previous one before
	 * replacing it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Assigned only in onCreateOptionsMenu, so it can still be null when the search suggestions
	 * arrive.
	 */
	private AutoCompleteTextView txtSearch;
	/**
	 * Holds the server's suggestions so they can be applied once the menu's search field exists,
	 * whichever of the two arrives first.
	 */
	private String[] autoCompleteOptions;
	
	/**
	 * Source icons keyed by the source name, with sizes counted in kilobytes.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	
	@Override
	public void onCreate(Bundle icicle) {	
		super.onCreate(icicle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Registration is paired with unRegisterObserver in onDestroy, so the ConfigManager
		// singleton does not keep calling a destroyed activity.
		ConfigManager.getInstance().registerObserver(this);
	    setContentView(R.layout.sources_list);
	    getExpandableListView().setGroupIndicator(null);
	    registerForContextMenu(getExpandableListView());
	    getSupportActionBar().setSubtitle("Add or edit existing sources");
		 
		// The cache size is measured in kilobytes
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Uses one eighth of the VM heap limit; for example a 64 MB limit is 65536 KB, giving a
		// cache of 8192 KB.
		final int cacheSize = maxMemory / 8;
		
		 mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// Converts to kilobytes to match the cache size unit, using integer
						// division; the 40 by 30 ARGB_8888 placeholder is 4800 bytes, which counts
						// as 4.
						return (int) getSizeInBytes(bitmap) / 1024;
					}
				};
		
	    // Suggestions load in the background while loadSources below reads local config
	    // synchronously.
	    loadSourcesSearchQueries();
	    loadSources();
		
	}
	
	private void loadSourcesSearchQueries(){			
		@SuppressLint("NewApi")
		final Context activity = this;
		final AsyncTask<Void, Void, AsyncTaskResult<List<String>>> task = new AsyncTask<Void, Void, AsyncTaskResult<List<String>>>() {
						
			@Override
			protected AsyncTaskResult<List<String>> doInBackground(Void... params) {
				AsyncTaskResult<List<String>> result = null;
				try
				{
					// Any failure, including network errors, is caught and stored in the result
					// rather than thrown out of the background thread.
					result = new AsyncTaskResult<List<String>>(ServerUtil.getSourcesSearchQueries(activity));
				}
				catch(Exception ex)
				{
					result = new AsyncTaskResult<List<String>>(ex);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(AsyncTaskResult<List<String>> result) {
				// An error result is ignored here, so failed suggestion loading leaves the search
				// field without autocomplete.
				if(result.getResult() != null && result.getResult().size() > 0){
					autoCompleteOptions = result.getResult().toArray(new String[result.getResult().size()]);
					showAutoCompleteOptions(autoCompleteOptions);
				}
			}
		};

		// From API 11 the default executor is serial, so the thread pool is requested explicitly
		// to let this task run alongside the others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		} else {
			task.execute((Void[]) null);
		}
	}
	
	private void showAutoCompleteOptions(String[] options){
		// Skips quietly until both the search field and the options exist; it is called from here
		// and from onCreateOptionsMenu so whichever comes second wires the adapter.
		if(txtSearch != null && options != null && options.length != 0){
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
			txtSearch.setAdapter(adapter);
			txtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			    	InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard before the search starts and its progress dialog is
					// shown.
					inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					findSources(adapter.getItem(position).toString());
			    }
			});
		}
	}
	
	
	
	private void loadSources(){		
		Map<String, List<FeedConfigBean>> map = new HashMap<String, List<FeedConfigBean>>();
		List<FeedConfigBean> feedConfigBeans = ConfigManager.getInstance().getFeedConfigBeans(this);
		// Sorting before grouping keeps each category's children in comparator order, since beans
		// are appended to their lists in sorted sequence.
		Collections.sort(feedConfigBeans, FeedConfigBean.FeedConfigBeanComparator);
				
		if(feedConfigBeans != null && feedConfigBeans.size() > 0){
			
			for(FeedConfigBean configBean: feedConfigBeans){
				List<FeedConfigBean> list;
				// Groups beans by category name; a category seen for the first time gets a new
				// list.
				if(map.get(configBean.getRssCategory()) != null){
					list = map.get(configBean.getRssCategory());
				} else {
					list = new ArrayList<FeedConfigBean>();
				}
				
				list.add(configBean);
				map.put(configBean.getRssCategory(), list);				
			}
			
			
			List<CategoryBean> categoryBeans = new ArrayList<CategoryBean>();
			
			// Group order follows the HashMap's key iteration, not the sorted order of the beans.
			for(String key: map.keySet()){
				categoryBeans.add(new CategoryBean(key));
			}
			
			List<List<FeedConfigBean>> allChilds = new ArrayList<List<FeedConfigBean>>();
			// Children are added in the same order as the groups, so index i of allChilds always
			// belongs to group i.
			for(CategoryBean catBean: categoryBeans){
				List<FeedConfigBean> childs = map.get(catBean.getCategory());
				allChilds.add(childs);
			}	
				
			adapter = new SourceExpandableListAdapter(categoryBeans, allChilds);
			setListAdapter(adapter);	
			expandAllGroups();
		} else {
			// With no sources configured, the user is sent straight to the edit form to create the
			// first one.
			editFeedConfigBean(null);
		}
	}
	
	/**
	 * expands all parent nodes
	 */
	private void expandAllGroups(){
		// Every group is opened, so all sources are visible without tapping the headers.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
             getExpandableListView().expandGroup(i);
        }
	}
	
	/**
	 * @param feedConfigBean
	 * 
	 * Opens edit source form
	 */
	private void editFeedConfigBean(FeedConfigBean feedConfigBean){
		 // A null bean opens an empty form for a new source; otherwise the bean is passed as a
		 // Serializable extra for editing.
		 Intent editActivity = new Intent(this, EditSourceActivity.class);
		 if(feedConfigBean != null){
			 editActivity.putExtra("feedConfigBean", feedConfigBean);
		 }
	     startActivityForResult(editActivity, EDIT_FEED);
	}
	
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case EDIT_FEED: {
				if (resultCode == RESULT_OK) {
					// A RESULT_OK result is expected to carry the edited bean in its data; the
					// list is not changed here but through the event ConfigManager publishes.
					FeedConfigBean feedConfigBean = (FeedConfigBean) data.getSerializableExtra("feedConfigBean");
					if (feedConfigBean != null) {
						ConfigManager.getInstance().addUpdateFeedConfigBean(this, feedConfigBean);						
					}
				}
				break;
			}
		}
	}

	
	/**
	 * Undoes the observer registration and context menu registration made in onCreate.
	 */
	protected void onDestroy() {
		ConfigManager.getInstance().unRegisterObserver(this);
		unregisterForContextMenu(getExpandableListView());
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.search_menu, menu);
		// The Add item is later recognised only by its title in onOptionsItemSelected.
		menu.add(MenuAction.ADD.getName()).setIcon(MenuAction.ADD.getIcon()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem menuSearch = menu.findItem(R.id.menu_search);
		 
		LinearLayout searchLayout = (LinearLayout) menu.findItem(R.id.menu_search).getActionView();
	    // The search field lives inside the action view of the search menu item.
	    txtSearch = (AutoCompleteTextView) searchLayout.findViewById(R.id.txtSearch);
		
		final InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
		
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v,  int actionId, KeyEvent event) {
				
				// Masking keeps only the action bits of the editor flags before comparing with the
				// search action.
				switch (actionId & EditorInfo.IME_MASK_ACTION) {
					case EditorInfo.IME_ACTION_SEARCH:
						/*
						  User can press enter or touch
						  the search icon to search
						 */
						inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						findSources(txtSearch.getText().toString());
						break;
					default:
						break;
				}
				
				// Returns true for every editor action, so none fall through to default handling.
				return true;
			}
		});
		
		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(txtSearch) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				// Touching the field's right-hand drawable clears the typed text.
				txtSearch.setText("");
				return true;
			}
		});
		
		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

		    @Override
		    public boolean onMenuItemActionCollapse(MenuItem item) {
		        // Collapsing the search view clears and unfocuses it, so the next expand starts
		        // empty.
		        txtSearch.setText("");				
		        txtSearch.clearFocus();
		        return true;
		    }

		    @Override
		    public boolean onMenuItemActionExpand(MenuItem item) {
		    	txtSearch.requestFocus();	
		    	inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
		        return true;
		    }
		});

		
		// Settings and About are added without an action flag and are handled by ActivityUtil
		// through the else branch of onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, MenuAction.SETTINGS.getName());
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, MenuAction.ABOUT.getName());
		
		showAutoCompleteOptions(autoCompleteOptions);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
				
		// Menu items are told apart by title, so renaming MenuAction.ADD changes which item opens
		// the add form.
		if(item.getTitle().equals(MenuAction.ADD.getName())){
			editFeedConfigBean(null);
		} else {
			ActivityUtil.onOptionsItemSelected(this, item);
		}
			
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,final ContextMenu.ContextMenuInfo menuInfo) {
		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		super.onCreateContextMenu(menu, v, menuInfo);
		
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        // Only source rows get Edit and Delete items; category headers get none.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {        	
        	super.onCreateContextMenu(menu, v, menuInfo);
        	menu.add(MenuAction.EDIT_SOURCE.getName());
        	menu.add(MenuAction.DELETE_SOURCE.getName());
        } 
	}
	
	public boolean onContextItemSelected(android.view.MenuItem item) {
		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		
		// Positions default to the first child of the first group when the packed position is not
		// a child.
		int groupPos = 0, childPos = 0;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		    childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		}
		
		final FeedConfigBean feedConfigBean = (FeedConfigBean) adapter.getItem(groupPos, childPos);
		
		 // Context items are matched by their title, ignoring case, against the names added in
		 // onCreateContextMenu.
		 if (item.toString().equalsIgnoreCase(MenuAction.EDIT_SOURCE.getName())) {
			 editFeedConfigBean(feedConfigBean);
		 }else if (item.toString().equalsIgnoreCase(MenuAction.DELETE_SOURCE.getName())) {
			 final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	         // The dialog is not cancelable, so only Yes or No closes it; Yes starts the server
	         // delete.
	         builder.setMessage("Are you sure you want to delete source " + feedConfigBean.getRssName() + " ?")  
	                 .setIcon(R.drawable.ic_launcher)  
	                 .setCancelable(false)  
	                 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {  
	                     public void onClick( DialogInterface dialog, int id ) {  
	                       deleteFeedConfigBean(feedConfigBean);
	                     }  
	                 })  
	                 .setNegativeButton("No", new DialogInterface.OnClickListener() {  
	                     public void onClick( DialogInterface dialog, int id ) {  
	                         dialog.cancel();  
	                     }                     
	                 });  
	         final AlertDialog alert = builder.create();  
	         alert.show(); 
		 }
				 
		 return true;
	}
	
	@SuppressLint("NewApi")
	private void deleteFeedConfigBean(final FeedConfigBean feedConfigBean){		
		final Context activity = this;
		final AsyncTask<Void, Void, AsyncTaskResult<Boolean>> task = new AsyncTask<Void, Void, AsyncTaskResult<Boolean>>() {
						
			@Override
			protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
				AsyncTaskResult<Boolean> result = null;
				try
				{
					// The server delete runs first, and the local config is changed only if it
					// raised no error.
					result = new AsyncTaskResult<Boolean>(ServerUtil.deleteSource(activity, feedConfigBean));
				}
				catch(Exception ex)
				{
					result = new AsyncTaskResult<Boolean>(ex);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(AsyncTaskResult<Boolean> result) {
				hideProgressDialog();
				if (result.getError() != null) {
					// On failure the local list is left as it was and only the error message is
					// shown.
					Toast.makeText(activity, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					//update our config map, will notify our observers
					ConfigManager.getInstance().deleteFeedConfigBean(activity, feedConfigBean);					
				}
			}
			
			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		} else {
			task.execute((Void[]) null);
		}
		
		// Shown after the task is started, but onPostExecute runs on the UI thread, which is still
		// busy here, so the dialog always appears before it can be hidden.
		showProgressDialog("Hold on please, we're removing the source " + feedConfigBean.getRssName() + " from the server");
	}

	/* 
	 * Handles the events that are published by our ConfigManager
	 * (non-Javadoc)
	 * @see com.tortenor.inotify.common.event.IObserver#handleEvent(com.tortenor.inotify.common.event.BaseEvent)
	 */
	public void handleEvent(BaseEvent event) {
		// Every event is cast to ChangeEvent; types other than FEED_CONFIG_CHANGE_EVENT are
		// ignored.
		final ChangeEvent changeEvent = (ChangeEvent) event;
		switch (changeEvent.getEventType()) {
			case FEED_CONFIG_CHANGE_EVENT:
				handleFeedConfigChangeEvent((FeedConfigChangeEvent)event);
				break;
		}
	}
	
	/**
	 * @param changeEvent
	 * 
	 * Event that is emitted by our ConfigManager when a source changes 
	 */
	private void handleFeedConfigChangeEvent(FeedConfigChangeEvent changeEvent){
		if(adapter != null){
			FeedConfigBean feedConfigBean = changeEvent.getFeedConfigBean();
			
			switch (changeEvent.getSourceEventType()) {
				case SOURCE_ADDED:
					// The category bean is built from the source's category name, which is how the
					// adapter finds the group to add to.
					adapter.addItem(new CategoryBean(feedConfigBean.getRssCategory()), feedConfigBean);
					break;
				case SOURCE_UPDATED:
					adapter.updateItem(feedConfigBean);
					break;
				case SOURCE_DELETED:
					adapter.deleteItem(feedConfigBean);
					break;
				case SOURCE_CATEGORY_UPDATED:
					// A category change is applied as a delete followed by an add, so the source
					// moves to the group named by its new category.
					adapter.deleteItem(feedConfigBean);
					adapter.addItem(new CategoryBean(feedConfigBean.getRssCategory()), feedConfigBean);
					break;
			}	
		} else if (changeEvent.getSourceEventType() == SourceEventType.SOURCE_ADDED) {
			// The first source, added from the form opened on an empty list, builds the list.
			loadSources();
		}
	}
	
	/**
	 * @param message
	 * 
	 * Displays progress dialog with specific text to user
	 */
	private void showProgressDialog(String message) {
		// Dismissing first means a second long task never leaves an older dialog on screen with no
		// reference to it.
		hideProgressDialog();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/*
	 * Hides currently displayed progress dialog
	 */
	private void hideProgressDialog() {
		// Does nothing when no dialog was shown or it is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				// An IllegalArgumentException from dismiss is ignored, so a late onPostExecute or
				// onCancelled does not crash the activity.
				progressDialog.dismiss();
			} catch (IllegalArgumentException ex) {
			}
		}
	}
	
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry is never replaced, so a cached placeholder stays until the cache
		// evicts it.
		if (getBitmapFromMemCache(key) == null) {		
				mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		// The null check covers calls made before onCreate has built the cache.
		return (mMemoryCache == null) ? null : mMemoryCache.get(key);
	}
	
	/**
	 * @param bitmap
	 * @return
	 * Returns bitmap size in bytes
	 */
	private @SuppressWarnings("deprecation") long getSizeInBytes(Bitmap bitmap) {
		// Before API 11 the size is row bytes times height; a 100 by 50 ARGB_8888 bitmap has 400
		// row bytes and so 20000 bytes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * @param query
	 * 
	 * Searches the server for sources matching the query
	 */
	@SuppressLint("NewApi")
	private void findSources(final String query) {
		
		final Context activity = this;
		final AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>> task = new AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>>() {
			
			@Override
			protected AsyncTaskResult<List<FeedConfigBean>> doInBackground(Void... params) {
				
				AsyncTaskResult<List<FeedConfigBean>> result = null;
				
				try {
					// The query string is passed to the server unchanged, even when empty.
					result = new AsyncTaskResult<List<FeedConfigBean>>(ServerUtil.findSources(activity, query));	
				} catch (Exception ex) {
					result = new AsyncTaskResult<List<FeedConfigBean>>(ex);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(AsyncTaskResult<List<FeedConfigBean>> result) {
				hideProgressDialog();
				
				// An error wins over results; an empty or null list gives the not found message
				// instead of an empty dialog.
				if (result.getError() != null) {
					Toast.makeText(activity, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
				} else if (result.getResult() != null && result.getResult().size() > 0) {
					openSelectSourcesDialog(result.getResult());
				} else {
					Toast.makeText(activity, "No sources found matching your query", Toast.LENGTH_SHORT).show();
				}
			}		
			
			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}
		};
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		} else {
			task.execute((Void[]) null);
		}
		
		showProgressDialog("Hold on please, we're searching for sources matching your query");
	}

	/**
	 * Groups are categories and children are sources, in the parallel lists built by loadSources.
	 */
	private class SourceExpandableListAdapter extends ExpandableListAdapter<CategoryBean, FeedConfigBean> {
		
	    public SourceExpandableListAdapter(List<CategoryBean> groups, List<List<FeedConfigBean>> children) {
	        super(getExpandableListView(), groups, children);
	    }
	    
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	    	View result = convertView;
	    	// Recycled rows are reused as they are, so every field below is set again for each
	    	// bean.
	    	if(convertView == null){
	    		result = getLayoutInflater().inflate(R.layout.sources_list_item, parent, false);
	    	}
	    
	    	final FeedConfigBean feedConfigBean = getChild(groupPosition, childPosition);
			TextView lSourceName = (TextView) result.findViewById(R.id.lSourceName);
			TextView lSourceURL = (TextView) result.findViewById(R.id.lSourceURL);
			final ImageView imgSource = (ImageView) result.findViewById(R.id.imgSource);
			
			lSourceName.setText(feedConfigBean.getRssName());
			lSourceURL.setText(feedConfigBean.getRssURL());
	
			// Tapping a row opens its edit form, while long press still opens the context menu.
			result.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					editFeedConfigBean(feedConfigBean);
				}
			});
			
			result.setLongClickable(true);
			
			// Icons are cached by source name, so two sources sharing a name share one icon.
			final Bitmap sourceImageBitmap = getBitmapFromMemCache(feedConfigBean.getRssName());
			// The tag names the source this row shows now, so a download finished after the row
			// was recycled leaves it alone.
			imgSource.setTag(feedConfigBean.getRssName());
			
			if(sourceImageBitmap == null){
				if(feedConfigBean.getRssImage() != null){
					imgSource.setImageBitmap(null);
					
					final AsyncTask<Void, Void, Bitmap> imageTask = new AsyncTask<Void, Void, Bitmap>() {
						// Runs on a worker thread and opens the image URL directly with no extra
						// timeout settings.
						protected Bitmap doInBackground(Void... params) {
							Bitmap bitmap;
							try {
								URL url = new URL(feedConfigBean.getRssImage()); 
								try (InputStream input = url.openConnection().getInputStream()) {
									bitmap = BitmapFactory.decodeStream(input);
								}
							} catch (Exception e) {
								//add an empty bitmap to cache to avoid repeated calls
								addBitmapToMemoryCache(feedConfigBean.getRssName(), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
								bitmap = null;
							}
							
							return bitmap;
						}
						
						@Override
						protected void onPostExecute(Bitmap bmp) {
							// A failed download returns null here, so the row keeps no image.
							if(bmp != null){	
								addBitmapToMemoryCache(feedConfigBean.getRssName(), bmp);
								if (feedConfigBean.getRssName().equals(imgSource.getTag()))
									imgSource.setImageBitmap(bmp);
							} 
						}
		
					};
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
					} else {
						imageTask.execute((Void[]) null);
					}
				} else {
					// Sources without an image URL get no icon, clearing any image left in a
					// recycled row.
					imgSource.setImageBitmap(null);
				}
			} else {
				imgSource.setImageBitmap(sourceImageBitmap);
			}	
						
			return result;
	    }
	 
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
	        View result = convertView;
	        if(convertView == null){
	        	result = getLayoutInflater().inflate(R.layout.sources_list_header, parent, false);
	        }
	        
	        final TextView lSourceCategoryTitle = (TextView)result.findViewById(R.id.lSourceCategory);
	        final TextView lSourcesCount = (TextView)result.findViewById(R.id.lSourcesCount);
	        
	        final CategoryBean categoryBean = getGroup(groupPosition);
	        lSourceCategoryTitle.setText(categoryBean.getCategory());
	        // Shows the group's number of sources in brackets, for example "(3)".
	        lSourcesCount.setText("(" + getChildrenCount(groupPosition) + ")");        
	        return result;
	    }
	    	 
	}
	
	private boolean openSelectSourcesDialog(List<FeedConfigBean> configBeansList) {
		// A one-element array lets the button listener, an inner class, write a flag that the
		// method can read.
		final boolean[] isSaved = new boolean[1];
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final FeedConfigBean[] configBeans = configBeansList.toArray(new FeedConfigBean[configBeansList.size()]);
		final boolean[] visibles = new boolean[configBeans.length];
		final String[] sources = new String[configBeans.length];
		
		// Each line shows the name with HTML markup removed, then the URL below it; no source
		// starts checked.
		for (int i = 0; i < visibles.length; i++) {
			sources[i] = Html.fromHtml(configBeans[i].getRssName()).toString() + " \n\r " + configBeans[i].getRssURL();
			visibles[i] = false;
		}
		
		builder
		.setTitle(getString(R.string.select_sources))
		.setIcon(R.drawable.ic_launcher)
		.setMultiChoiceItems(sources, visibles, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The check state is stored on the bean itself, so the OK handler reads selections
				// from the beans rather than from the dialog.
				configBeans[which].setSelected(isChecked);
			}
		})
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				final List<FeedConfigBean> toSave = new ArrayList<FeedConfigBean>();
				for (FeedConfigBean bean : configBeans) {
					if (bean.isSelected()) {
						toSave.add(bean);
					}
				}

				// Pressing OK with nothing checked sends nothing to the server.
				if (toSave.size() > 0) {
					saveSources(toSave);
					isSaved[0] = true;
				}
			}
		})
		.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				/* Do nothing :P */
			}
		});
		
		final Dialog dialog = builder.create();
		dialog.show();

		// Returns before the user can press a button, since show does not wait for the dialog to
		// close.
		return isSaved[0];
	}
	
	@SuppressLint("NewApi")
	private void saveSources(final List<FeedConfigBean> configBeans) {
		
		final Context activity = this;
		final AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>> task = new AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>>() {
			
			@Override
			protected AsyncTaskResult<List<FeedConfigBean>> doInBackground(Void... params) {
				
				AsyncTaskResult<List<FeedConfigBean>> result = null;
				
				try {
					// The beans sent are the ones picked in the dialog; the server's returned
					// list, not the sent one, is what gets stored locally.
					result = new AsyncTaskResult<List<FeedConfigBean>>(ServerUtil.saveSources(activity, configBeans));	
				} catch (Exception ex) {
					result = new AsyncTaskResult<List<FeedConfigBean>>(ex);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(AsyncTaskResult<List<FeedConfigBean>> result) {
				hideProgressDialog();
				
				if (result.getError() != null) {
					Toast.makeText(activity, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
				} else {					
					List<FeedConfigBean> configBeans = result.getResult();
					// A null or empty reply counts as failure; otherwise ConfigManager stores the
					// beans, and the list itself changes through the events it publishes.
					if(configBeans != null && configBeans.size() != 0){
						ConfigManager.getInstance().saveFeedConfigBeans(activity, configBeans);
					} else {
						Toast.makeText(activity, getString(R.string.error_saving_sources), Toast.LENGTH_SHORT).show();
					}
				}
			}		
			
			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}
		};
		
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		} else {
			task.execute((Void[]) null);
		}
		
		// As in the other tasks, the dialog is shown after the task is started, and is hidden by
		// onPostExecute or onCancelled.
		showProgressDialog(getString(R.string.registering_sources));
	}
}
