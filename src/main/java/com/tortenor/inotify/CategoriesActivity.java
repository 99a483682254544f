/*
 * Shows the category names that ConfigManager stores in a one-line-per-row list, backed by the
 * adapter field from which every handler reads positions. A tap ends the screen with RESULT_OK and
 * the picked name. Rename and delete first change the store, then rebuild the adapter from a fresh
 * read, so the list always shows what was saved rather than being edited in place. The
 * context-menu entries are added without ids, so the chosen action is recognised only by its title
 * text.
 */
package com.tortenor.inotify;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.tortenor.inotify.common.ConfigManager;

/**
 * Lists the stored categories; a tap returns the picked one as the "category" extra, and a
 * long-press offers to rename or delete it.
 */
public class CategoriesActivity extends SherlockListActivity {

	/**
	 * Titles of the two context-menu entries; onContextItemSelected compares only against DELETE,
	 * so any other title, RENAME included, takes the rename path.
	 */
	private static final String RENAME = "Rename";
	private static final String DELETE = "Delete";

	/**
	 * Replaced whole by each loadCategories call, so a position from a click or a menu always
	 * indexes the list last shown.
	 */
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setSubtitle(getString(R.string.select_source_category));
		loadCategories();
		registerForContextMenu(getListView());
	}

	/**
	 * Builds a new adapter over a fresh read of the store instead of notifying the old one; called
	 * once on create and again after every delete or rename.
	 */
	private void loadCategories() {
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				ConfigManager.getInstance().getCategories(this));
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra("category", adapter.getItem(position));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(RENAME);
		menu.add(DELETE);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The long-pressed row comes from the AdapterContextMenuInfo position; its name is read
		// here so the dialog's listener still has the original name after the list is rebuilt.
		final String category = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (item.toString().equals(DELETE)) {
			ConfigManager.getInstance().deleteCategory(this, category);
			loadCategories();
		} else {
			final EditText txtCategory = new EditText(this);
			txtCategory.setText(category);
			new AlertDialog.Builder(this).setTitle(RENAME).setView(txtCategory)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The typed name is trimmed before it is stored, and the list is
							// reloaded only after ConfigManager has applied the change.
							ConfigManager.getInstance().renameCategory(CategoriesActivity.this, category,
									txtCategory.getText().toString().trim());
							loadCategories();
						}
					}).setNegativeButton(R.string.btn_cancel, null).show();
		}
		return true;
	}
}
