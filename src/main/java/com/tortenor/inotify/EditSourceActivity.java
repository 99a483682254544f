/*
 * Form for adding or editing a feed source; a null FeedConfigBean extra means a new source. save
 * validates the form, copies it into the bean and sends it to the server on a background
 * AsyncTask. An empty reply rejects the URL, a single match goes back to the caller with
 * RESULT_OK, and several matches open a multi-choice dialog whose picks saveSources stores in
 * ConfigManager. delete confirms, removes the source on the server, then locally. Progress is
 * shown through the action bar subtitle and a loading menu item.
 */
package com.tortenor.inotify;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.common.AsyncTaskResult;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.util.ServerUtil;

import java.util.ArrayList;
import java.util.List;

public class EditSourceActivity extends SherlockActivity {

	/**
	 * Bean being edited, or null for a new source until save creates one; the background callbacks
	 * read and reset this same field.
	 */
	private FeedConfigBean feedConfigBean;
	/**
	 * Placeholder shown in the category view; save treats it, compared case-insensitively, as no
	 * category chosen.
	 */
	private static final String UN_CATEGORIZED = "Please select category";
	private static final int CATEGORY_REQUEST_CODE = 101;
	/**
	 * toggleLoadingButton does nothing while this is null.
	 */
	private Menu menu;
	private View refreshActionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.add_edit_source);
		getSupportActionBar().setSubtitle(getString(R.string.add_edit_source));

		// When the extra is absent this is null, and the form opens empty in new-source mode.
		feedConfigBean = (FeedConfigBean) getIntent().getSerializableExtra(
				"feedConfigBean");

		initForm(feedConfigBean);

	}

	/**
	 * Also called by the category view's click listener set in initForm.
	 */
	public void showCategories(View v) {
		Intent intent = new Intent(this, CategoriesActivity.class);
		startActivityForResult(intent, CATEGORY_REQUEST_CODE);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CATEGORY_REQUEST_CODE:
			// The result is read only on RESULT_OK; white text marks a real category in place of
			// the placeholder.
			if (resultCode == RESULT_OK) {
				String category = data.getStringExtra("category");
				TextView tx = (TextView) findViewById(R.id.txtSelectedCategory);
				tx.setText(category);
				tx.setTextColor(Color.WHITE);
			}
			break;

		}

	}

	public void cancel(View v) {
		setResult(RESULT_CANCELED, null);
		finish();

	}

	public void delete(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) keeps Back from dismissing the dialog; only Yes starts the
		// deletion.
		builder.setMessage(
				"Are you sure you want to delete source "
						+ this.feedConfigBean.getRssName() + " ?")
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteFeedConfigBean(feedConfigBean);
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

	/**
	 * The server delete runs first, and the local ConfigManager entry is removed only if it
	 * succeeds. The screen then finishes with RESULT_CANCELED and no data, the same result cancel
	 * gives.
	 */
	private void deleteFeedConfigBean(final FeedConfigBean feedConfigBean) {
		final SherlockActivity activity = this;
		AsyncTask<Void, Void, AsyncTaskResult<Boolean>> task = new AsyncTask<Void, Void, AsyncTaskResult<Boolean>>() {

			@Override
			protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
				AsyncTaskResult<Boolean> result = null;
				try {
					boolean success = ServerUtil.deleteSource(activity,
							feedConfigBean);

					result = new AsyncTaskResult<Boolean>(success);
				} catch (Exception ex) {
					result = new AsyncTaskResult<Boolean>(ex);
				}

				return result;
			}

			@Override
			protected void onPostExecute(AsyncTaskResult<Boolean> result) {
				hideProgressDialog();

				// On error the message is toasted and the screen stays open, so the user can
				// retry.
				if (result.getError() != null) {
					Toast.makeText(activity, result.getError().getMessage(),
							Toast.LENGTH_SHORT).show();
				} else {
					ConfigManager.getInstance().deleteFeedConfigBean(activity,
							feedConfigBean);
					setResult(RESULT_CANCELED, null);
					finish();
				}
			};

			@Override
			protected void onCancelled() {

				hideProgressDialog();
				super.onCancelled();
			}
		};

		// From Honeycomb on, execute runs tasks one at a time on a serial executor, so the thread
		// pool is named explicitly; older versions run in parallel with plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					(Void[]) null);
		else
			task.execute((Void[]) null);

		// onPostExecute is posted to the UI thread after this method returns, so the progress
		// state is always shown before the task hides it.
		showProgressDialog("Removing source "
				+ this.feedConfigBean.getRssName());
	}

	/**
	 * Reloads the fields from the bean, discarding unsaved edits; with no bean the form is
	 * cleared.
	 */
	public void reset(View v) {
		initForm(feedConfigBean);
	}

	public void save(View v) {
		EditText txtSourceName = (EditText) findViewById(R.id.txtSourceName);
		EditText txtSourceURL = (EditText) findViewById(R.id.txtSourceUrl);
		EditText txtInclude = (EditText) findViewById(R.id.txtInclude);
		EditText txtExclude = (EditText) findViewById(R.id.txtExclude);

		TextView txtCategory = (TextView) findViewById(R.id.txtSelectedCategory);

		CompoundButton toggleEnabled = (CompoundButton) findViewById(R.id.enabled);

		// Values are trimmed before validation, which checks name, then URL, then category, and
		// stops at the first failure with a toast.
		String sourceName = txtSourceName.getText().toString().trim();
		String sourceURL = txtSourceURL.getText().toString().trim();
		String category = txtCategory.getText().toString().trim();
		String include = txtInclude.getText().toString().trim();
		String exclude = txtExclude.getText().toString().trim();

		if (sourceName.length() == 0) {
			Toast.makeText(this, getString(R.string.enter_source_name),
					Toast.LENGTH_SHORT).show();
		} else if (sourceURL.length() == 0) {
			Toast.makeText(this, getString(R.string.enter_source_url),
					Toast.LENGTH_SHORT).show();
		} else if (category.length() == 0
				|| category.equalsIgnoreCase(UN_CATEGORIZED)) {
			Toast.makeText(this, getString(R.string.select_source_category),
					Toast.LENGTH_SHORT).show();
		} else {
			// A new source's bean is dropped again if it is not saved, so Reset still clears the form.
			final boolean isNewSource = this.feedConfigBean == null;
			if (isNewSource) {
				this.feedConfigBean = new FeedConfigBean();
			}

			this.feedConfigBean
					.setRssURL(txtSourceURL.getText().toString().trim());

			this.feedConfigBean.setRssName(txtSourceName.getText().toString()
					.trim());
			this.feedConfigBean.setInclude(include);
			this.feedConfigBean.setExclude(exclude);

			this.feedConfigBean
					.setRssCategory(txtCategory.getText().toString());

			this.feedConfigBean.setNotificationEnabled(toggleEnabled
					.isChecked());

			final SherlockActivity activity = this;
			AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>> saveSourceTask = new AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>>() {

				@Override
				protected AsyncTaskResult<List<FeedConfigBean>> doInBackground(
						Void... params) {
					AsyncTaskResult<List<FeedConfigBean>> result = null;
					try {
						result = new AsyncTaskResult<List<FeedConfigBean>>(
								ServerUtil.saveOrUpdateSource(activity,
										feedConfigBean));
					} catch (Exception ex) {
						result = new AsyncTaskResult<List<FeedConfigBean>>(ex);
					}
					return result;

				}

				@Override
				protected void onPostExecute(
						AsyncTaskResult<List<FeedConfigBean>> result) {
					hideProgressDialog();
					// A failure keeps the form open with its typed values.
					if (result.getError() != null) {
						Toast.makeText(activity, result.getError().getMessage(),
								Toast.LENGTH_SHORT).show();
						if (isNewSource)
							feedConfigBean = null;
					} else {
						List<FeedConfigBean> feedConfigBeans = result.getResult();

						// A null or empty list means the server found no feed at the URL.
						if (feedConfigBeans == null
								|| feedConfigBeans.size() == 0) {
							Toast.makeText(EditSourceActivity.this,
									getString(R.string.invalid_source_url),
									Toast.LENGTH_SHORT).show();
							if (isNewSource)
								feedConfigBean = null;
						} else if (feedConfigBeans.size() == 1) {

							// The server's URL and id replace the bean's own, so the caller
							// receives the stored form of the source under the feedConfigBean
							// extra.
							FeedConfigBean savedBean = feedConfigBeans
									.get(0);
							feedConfigBean.setRssURL(savedBean
									.getRssURL());
							feedConfigBean.setId(savedBean.getId());

							Intent itDraft = new Intent();
							itDraft.putExtra("feedConfigBean", feedConfigBean);

							setResult(RESULT_OK, itDraft);
							finish();
						} else {

							// Several candidate feeds: the user picks which to keep. saveSources
							// also finishes the screen itself after a successful save.
							if (openSelectSourcesDialog(feedConfigBeans)) {
								finish();
							}

						}
					}
				};

				@Override
				protected void onCancelled() {
					hideProgressDialog();
					super.onCancelled();
				}
			};

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				saveSourceTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			else
				saveSourceTask.execute((Void[]) null);
			showProgressDialog("Saving source " + this.feedConfigBean.getRssName());

		}
	}

	/**
	 * Lists each candidate as name - URL, all unchecked at first. On OK, every checked bean takes
	 * the category, include, exclude and notification settings from the form's bean before being
	 * passed to saveSources.
	 */
	private boolean openSelectSourcesDialog(
			List<FeedConfigBean> feedConfigBeanList) {
		// A one-element array, because the anonymous listener can capture only final locals and
		// still needs to set the flag.
		final boolean[] isSaved = new boolean[1];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final FeedConfigBean[] feedConfigBeans = feedConfigBeanList
				.toArray(new FeedConfigBean[feedConfigBeanList.size()]);
		final boolean[] visibles = new boolean[feedConfigBeans.length];
		final String[] sources = new String[feedConfigBeans.length];

		for (int i = 0; i < visibles.length; i++) {
			sources[i] = feedConfigBeans[i].getRssName() + " - "
					+ feedConfigBeans[i].getRssURL();
			visibles[i] = false;

		}

		builder.setTitle(getString(R.string.select_sources))
				.setIcon(R.drawable.ic_launcher)
				.setMultiChoiceItems(sources, visibles, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// which indexes the same array the labels were built from, so it always
						// names the matching bean.
						feedConfigBeans[which].setSelected(isChecked);
					}
				}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<FeedConfigBean> feedConfigBeansToSave = new ArrayList<FeedConfigBean>();
						for (FeedConfigBean bean : feedConfigBeans) {
							if (bean.isSelected()) {
							    bean.setRssCategory(feedConfigBean.getRssCategory());
					            bean.setInclude(feedConfigBean.getInclude());
					            bean.setExclude(feedConfigBean.getExclude());
					            bean.setNotificationEnabled(feedConfigBean.isNotificationEnabled());
								feedConfigBeansToSave.add(bean);
							}
						}
						// With nothing checked, OK closes the dialog without saving.
						if (feedConfigBeansToSave.size() > 0) {
							saveSources(feedConfigBeansToSave);
							isSaved[0] = true;
						}

					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		Dialog dialog = builder.create();
		dialog.show();
		return isSaved[0];
	}

	/**
	 * Sends the chosen beans to the server, stores the ones it returns in ConfigManager and
	 * finishes. No setResult is made here, so the caller receives the default RESULT_CANCELED. A
	 * null or empty reply leaves the screen open with an error toast.
	 */
	private void saveSources(final List<FeedConfigBean> feedConfigBeans) {
		final SherlockActivity activity = this;
		AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>> saveSourcesTask = new AsyncTask<Void, Void, AsyncTaskResult<List<FeedConfigBean>>>() {

			@Override
			protected AsyncTaskResult<List<FeedConfigBean>> doInBackground(
					Void... params) {
				AsyncTaskResult<List<FeedConfigBean>> result = null;
				try {
					result = new AsyncTaskResult<List<FeedConfigBean>>(
							ServerUtil.saveSources(activity,
									feedConfigBeans));
				} catch (Exception ex) {
					result = new AsyncTaskResult<List<FeedConfigBean>>(ex);
				}
				return result;
			}

			@Override
			protected void onPostExecute(
					AsyncTaskResult<List<FeedConfigBean>> result) {
				hideProgressDialog();
				if (result.getError() != null) {
					Toast.makeText(activity, result.getError().getMessage(),
							Toast.LENGTH_SHORT).show();
				} else {
					List<FeedConfigBean> savedBeans = result.getResult();

					if (savedBeans == null || savedBeans.size() == 0) {
						Toast.makeText(activity,
								getString(R.string.error_saving_sources),
								Toast.LENGTH_SHORT).show();
					} else {
						ConfigManager.getInstance().saveFeedConfigBeans(
								activity, savedBeans);
						finish();
					}
				}
			}

			@Override
			protected void onCancelled() {
				hideProgressDialog();
				super.onCancelled();
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			saveSourcesTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		else
			saveSourcesTask.execute((Void[]) null);

		showProgressDialog("Saving source(s)");

	}

	/**
	 * A bean fills the fields and enables Delete. Null clears the fields, shows the placeholder,
	 * checks notifications by default and disables Delete, since there is nothing to delete yet.
	 */
	private void initForm(FeedConfigBean feedConfigBean) {
		EditText txtSourceName = (EditText) findViewById(R.id.txtSourceName);
		EditText txtSourceURL = (EditText) findViewById(R.id.txtSourceUrl);
		EditText txtInclude = (EditText) findViewById(R.id.txtInclude);
		EditText txtExclude = (EditText) findViewById(R.id.txtExclude);

		TextView txtCategory = (TextView) findViewById(R.id.txtSelectedCategory);
		CompoundButton toggleEnabled = (CompoundButton) findViewById(R.id.enabled);
		Button btnDelete = (Button) findViewById(R.id.btnDelete);

		if (feedConfigBean != null) {

			txtSourceName.setText(feedConfigBean.getRssName());
			txtSourceURL.setText(feedConfigBean.getRssURL());
			txtInclude.setText(feedConfigBean.getInclude());
			txtExclude.setText(feedConfigBean.getExclude());

			txtCategory.setText(feedConfigBean.getRssCategory());
			toggleEnabled.setChecked(feedConfigBean.isNotificationEnabled());
			btnDelete.setEnabled(true);
		} else {
			txtSourceName.setText("");
			txtSourceURL.setText("");
			txtInclude.setText("");
			txtExclude.setText("");
			txtCategory.setText(UN_CATEGORIZED);

			toggleEnabled.setChecked(true);
			btnDelete.setEnabled(false);
		}

		txtSourceName.requestFocus();

		// Setting the listener again on each reset replaces the earlier one rather than adding to
		// it.
		txtCategory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCategories(v);

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up leaves without setResult, so the caller gets the default cancel result.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * No dialog is shown; the loading menu item and the subtitle message stand for one.
	 */
	private void showProgressDialog(String message) {
		toggleLoadingButton(true);
		getSupportActionBar().setSubtitle(message);

	}

	private void hideProgressDialog() {
		toggleLoadingButton(false);
		getSupportActionBar().setSubtitle(null);
	}

	/**
	 * Showing adds a menu item with the fixed id 100 and the refresh_menu_item action view. Hiding
	 * looks it up by the same id and clears only its action view.
	 */
	private void toggleLoadingButton(boolean isLoading) {
		if (menu != null) {
			if (isLoading) {
				final int loadingButtonId = 100;
				menu.add(0, loadingButtonId, 0, null)
						.setActionView(R.layout.refresh_menu_item)
						.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_IF_ROOM
										| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else {
				menu.findItem(100).setActionView(null);
			}

		}
	}

}
