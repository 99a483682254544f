/*
 * Runs CategoriesActivity under Robolectric, on the fresh singletons and local news server that
 * AppTestSupport sets up before each test. One test goes the whole way from EditSourceActivity's
 * category field into the pick list and back through the returned result. The other calls
 * onContextItemSelected directly with items built by contextItem, then checks both the stored
 * categories and the rebuilt list.
 */
package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.tortenor.inotify.common.ConfigManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTestSupport {

	@Test
	public void pickFromSourceFormFillsCategoryField() {
		// The form's category field must start CategoriesActivity for a result; the test builds
		// that activity from the very intent and later hands its result back with receiveResult,
		// as the framework would.
		EditSourceActivity form = Robolectric.buildActivity(EditSourceActivity.class).setup().get();
		TextView category = (TextView) form.findViewById(R.id.txtSelectedCategory);
		category.performClick();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(CategoriesActivity.class.getName(), pick.getComponent().getClassName());

		CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, pick).setup().get();
		// Picking position 1 means the assertion passes only if the chosen entry, and not simply
		// the first one, reaches the field.
		String second = (String) categories.getListAdapter().getItem(1);
		shadowOf(categories.getListView()).performItemClick(1);
		assertTrue(categories.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
		assertEquals(second, category.getText().toString());
	}

	@Test
	public void renameAndDeleteChangeStoredCategories() {
		CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
		List<String> stored = ConfigManager.getInstance().getCategories(app);
		String first = stored.get(0);
		String second = stored.get(1);
		int count = stored.size();

		// Position 0 in the menu info targets the first row; the "Rename" title takes the
		// non-Delete branch, and the dialog's EditText is reached through
		// shadowOf(dialog).getView().
		activity.onContextItemSelected(contextItem("Rename", new AdapterView.AdapterContextMenuInfo(null, 0, 0)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		name.setText("Local");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the OK click queued on the main looper before the store and the list are
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(ConfigManager.getInstance().getCategories(app).contains("Local"));
		assertFalse(ConfigManager.getInstance().getCategories(app).contains(first));
		// The renamed category keeps its place, so the rebuilt list still shows it first.
		assertEquals("Local", activity.getListAdapter().getItem(0));

		// After the rename, position 1 still holds the stored second category, so deleting there
		// must remove exactly that name and shrink the list by one.
		activity.onContextItemSelected(contextItem("Delete", new AdapterView.AdapterContextMenuInfo(null, 1, 1)));
		assertFalse(ConfigManager.getInstance().getCategories(app).contains(second));
		assertEquals(count - 1, activity.getListAdapter().getCount());
	}
}
