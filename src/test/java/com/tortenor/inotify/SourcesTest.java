/*
 * Tests source management: SourcesListActivity groups FeedConfigBeans by category,
 * EditSourceActivity checks and saves a source, the search box suggests and adds sources, a page
 * listing several feeds lets the user pick them, and sources can be deleted. A form round trip
 * goes through openForm, which stores the list's request in formRequest and builds the form from a
 * parcelled copy, and returnToList, which hands the form's parcelled result back to the list with
 * that same request. shown flattens the list into a sorted string, and savedOnService reads the
 * names the stub service holds for this device, so each change is checked both in the UI and on
 * the service.
 */
package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.tortenor.inotify.bean.CategoryBean;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.MenuAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest extends AppTestSupport {

	/**
	 * Set by openForm and read by returnToList, so returnToList must follow the openForm call for
	 * the same form.
	 */
	private Intent formRequest;

	@Test
	public void listGroupsByCategoryAllOpenAndOpensFormWhenEmpty() {
		// With no sources configured the list immediately starts the form for a result, and a
		// result carrying a bean makes it appear in its category.
		SourcesListActivity empty = Robolectric.buildActivity(SourcesListActivity.class).setup().get();
		Intent first = shadowOf(empty).getNextStartedActivityForResult().intent;
		assertEquals(EditSourceActivity.class.getName(), first.getComponent().getClassName());
		shadowOf(empty).receiveResult(first, Activity.RESULT_OK, new Intent().putExtra("feedConfigBean",
				new FeedConfigBean(4, "Sports Wire", "Sports", "http://news.example/sports", null, null)));
		assertEquals("{Sports=[Sports Wire]}", shown(empty));

		FeedConfigBean withIcon = new FeedConfigBean(1, "World Headlines", "World", "http://news.example/world", null,
				null);
		// Only the World source has an icon, served from the test service.
		withIcon.setRssImage(service.getFilesUrl() + "placeholder.png");
		ConfigManager.getInstance().setFeedConfigBeans(app, new ArrayList<>(Arrays.asList(withIcon,
				new FeedConfigBean(3, "Gadget Corner", "Technology", "http://news.example/gadgets", null, null),
				new FeedConfigBean(2, "Tech Daily", "Technology", "http://news.example/tech", null, null))));
		// A paused executor holds the icon-loading tasks until runAll, so the row can be recycled
		// before the icon arrives.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		SourcesListActivity list = Robolectric.buildActivity(SourcesListActivity.class).setup().get();
		assertEquals("{Technology=[Gadget Corner, Tech Daily], World=[World Headlines]}", shown(list));
		ExpandableListView view = list.getExpandableListView();
		assertTrue(view.isGroupExpanded(0) && view.isGroupExpanded(1));
		// Group order is not assumed; the World group's index is found from its category.
		int world = ((CategoryBean) view.getExpandableListAdapter().getGroup(0)).getCategory().equals("World") ? 0 : 1;
		ViewGroup row = (ViewGroup) list.getExpandableListAdapter().getChildView(world, 0, true, null, view);
		assertEquals("World Headlines", ((TextView) row.findViewById(R.id.lSourceName)).getText().toString());
		assertEquals("http://news.example/world", ((TextView) row.findViewById(R.id.lSourceURL)).getText().toString());
		// the row, recycled for a source without an icon before the world icon arrives, keeps none
		list.getExpandableListAdapter().getChildView(1 - world, 0, true, row, view);
		background.runAll();
		ShadowLooper.idleMainLooper();
		// Once the load finishes and its result is posted, the recycled row must still show an
		// empty bitmap rather than the World icon.
		assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgSource)).getDrawable()).getBitmap());
	}

	@Test
	public void searchSuggestsFindsAndSavesTickedResults() throws Exception {
		SourcesListActivity list = openList(firstStart(new ArrayList<>(), a -> {}));
		// txtSearch is private, so it is read through reflection.
		Field field = SourcesListActivity.class.getDeclaredField("txtSearch");
		field.setAccessible(true);
		AutoCompleteTextView search = (AutoCompleteTextView) field.get(list);
		runUntil(() -> search.getAdapter() != null);
		assertEquals("Sports", search.getAdapter().getItem(2));

		search.setText("no such source");
		// An IME search with no match shows a toast instead of a results dialog.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		runUntil(() -> "No sources found matching your query".equals(ShadowToast.getTextOfLatestToast()));

		search.setText("Sports Wi");
		// A partial name narrows the suggestions to one, and clicking it opens a results dialog
		// with one row to tick and save.
		runUntil(() -> search.getAdapter().getCount() == 1);
		assertEquals("Sports Wire", search.getAdapter().getItem(0));
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		AlertDialog results = latestDialog();
		assertEquals(1, results.getListView().getCount());
		shadowOf(results).clickOnItem(0);
		results.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> shown(list).contains("Sports=[Sports Wire]"));
		assertTrue(savedOnService().contains("Sports Wire"));

		search.setText("abc");
		// A touch at the right edge, at half height, is expected to clear the search text.
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, search.getWidth() - 1,
				search.getHeight() / 2, 0));
		assertEquals("", search.getText().toString());
	}

	@Test
	public void formChecksFieldsInOrderResetsAndCancels() {
		EditSourceActivity form = Robolectric.buildActivity(EditSourceActivity.class).setup().get();
		// Empty fields are reported in order: name, then URL, then category, one toast per press.
		press(form, "Save");
		assertEquals(form.getString(R.string.enter_source_name), ShadowToast.getTextOfLatestToast());
		text(form, R.id.txtSourceName).setText("Mine");
		press(form, "Save");
		assertEquals(form.getString(R.string.enter_source_url), ShadowToast.getTextOfLatestToast());
		text(form, R.id.txtSourceUrl).setText("http://example.com/feed");
		press(form, "Save");
		assertEquals(form.getString(R.string.select_source_category), ShadowToast.getTextOfLatestToast());

		Intent edit = new Intent(app, EditSourceActivity.class).putExtra("feedConfigBean",
				new FeedConfigBean(7, "Tech Daily", "Technology", "http://example.com/tech", null, null));
		form = Robolectric.buildActivity(EditSourceActivity.class, edit).setup().get();
		text(form, R.id.txtSourceName).setText("Changed");
		text(form, R.id.txtSelectedCategory).setText("World");
		// Reset restores the values of the bean being edited, discarding the changes typed since.
		press(form, "Reset");
		assertEquals("Tech Daily", value(form, R.id.txtSourceName));
		assertEquals("Technology", value(form, R.id.txtSelectedCategory));
		// Cancel finishes the form with RESULT_CANCELED, so the list receives nothing.
		press(form, "Cancel");
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
	}

	@Test
	public void addSavesOneFeedAndRefusesWhatIsNoFeed() {
		SourcesListActivity list = openList(firstStart(new ArrayList<>(), a -> {}));
		// The form is given an image file as its URL first, which must be refused as no feed
		// before a real feed URL is accepted.
		EditSourceActivity form = addForm(list, "My Sports", "placeholder.png", "Sports");
		press(form, "Save");
		runUntil(() -> form.getString(R.string.invalid_source_url).equals(ShadowToast.getTextOfLatestToast()));

		text(form, R.id.txtSourceUrl).setText(service.getFilesUrl() + "sports.xml");
		press(form, "Save");
		returnToList(form, list);
		assertTrue(shown(list).contains("Sports=[My Sports]"));
		assertTrue(savedOnService().contains("My Sports"));
	}

	@Test
	public void pageWithSeveralFeedsLetsUserPickWhichToSave() {
		SourcesListActivity list = openList(firstStart(new ArrayList<>(), a -> {}));
		// index.html lists four feeds; ticking rows 2 and 3 saves exactly those two under the
		// chosen category.
		EditSourceActivity form = addForm(list, "Sample News", "index.html", "Sports");
		press(form, "Save");
		AlertDialog feeds = latestDialog();
		assertEquals(4, feeds.getListView().getCount());
		shadowOf(feeds).clickOnItem(2);
		shadowOf(feeds).clickOnItem(3);
		feeds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> form.isFinishing());
		assertTrue(shown(list).contains("Sports=[Gadget Corner, Sports Wire]"));
		assertTrue(savedOnService().containsAll(Arrays.asList("Gadget Corner", "Sports Wire")));
	}

	@Test
	public void editingCategoryMovesSourceToItsGroup() {
		SourcesListActivity list = openList(firstStart(new ArrayList<>(), a -> {}));
		// After the first start the list holds two Technology sources, and those are the ones
		// edited and deleted here.
		assertEquals("{Technology=[Gadget Corner, Tech Daily]}", shown(list));
		EditSourceActivity form = openForm(list, "Tech Daily");
		assertEquals("Tech Daily", value(form, R.id.txtSourceName));
		pickCategory(form, "World");
		press(form, "Save");
		returnToList(form, list);
		assertEquals("{Technology=[Gadget Corner], World=[Tech Daily]}", shown(list));
	}

	@Test
	public void deleteFromFormAndFromLongPressMenu() {
		SourcesListActivity list = openList(firstStart(new ArrayList<>(), a -> {}));
		EditSourceActivity form = openForm(list, "Tech Daily");
		press(form, "Delete");
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> form.isFinishing());
		assertEquals("{Technology=[Gadget Corner]}", shown(list));

		// The long-press menu is driven with the packed position of child 0 in group 0, which is
		// the remaining source after the first delete.
		list.onContextItemSelected(contextItem(MenuAction.DELETE_SOURCE.getName(),
				new ExpandableListView.ExpandableListContextMenuInfo(null,
						ExpandableListView.getPackedPositionForChild(0, 0), 0)));
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 0);
		// Both deletes must reach the service as well as the local configuration.
		assertEquals(0, savedOnService().size());
		assertEquals(0, ConfigManager.getInstance().getFeedConfigBeans(app).size());
	}

	private SourcesListActivity openList(ExpandableNewsListActivity launcher) {
		launcher.onOptionsItemSelected(menuItem(launcher, MenuAction.ADD_EDIT_SOURCES.getId()));
		// The sources list is built from the intent the launcher started for the menu action.
		return Robolectric.buildActivity(SourcesListActivity.class, shadowOf(launcher).getNextStartedActivity())
				.setup().get();
	}

	/** The form the list opens (for the named row, if any), its request parcelled as the system does. */
	private EditSourceActivity openForm(SourcesListActivity list, String name) {
		ExpandableListAdapter sources = list.getExpandableListAdapter();
		// A null name skips the search, for the case where the form was already started by the ADD
		// menu item; a named row is opened by clicking its view.
		for (int group = 0; name != null && group < sources.getGroupCount(); group++) {
			for (int child = 0; child < sources.getChildrenCount(group); child++) {
				if (sources.getChild(group, child).toString().equals(name)) {
					sources.getChildView(group, child, false, null, list.getExpandableListView()).performClick();
				}
			}
		}
		formRequest = shadowOf(list).getNextStartedActivityForResult().intent;
		// Passing the request through parcel makes its extras, such as the FeedConfigBean, go
		// through serialisation as they would between real activities.
		return Robolectric.buildActivity(EditSourceActivity.class, parcel(formRequest)).setup().get();
	}

	private void returnToList(EditSourceActivity form, SourcesListActivity list) {
		runUntil(() -> form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The result is parcelled too, before the list receives it with the original request.
		shadowOf(list).receiveResult(formRequest, Activity.RESULT_OK, parcel(shadowOf(form).getResultIntent()));
	}

	private EditSourceActivity addForm(SourcesListActivity list, String name, String file, String category) {
		// The menu item carries the ADD action's name as its title, which the list acts on.
		list.onOptionsItemSelected(new ActionMenuItem(list, 0, 0, 0, 0, MenuAction.ADD.getName()));
		EditSourceActivity form = openForm(list, null);
		text(form, R.id.txtSourceName).setText(name);
		text(form, R.id.txtSourceUrl).setText(service.getFilesUrl() + file);
		pickCategory(form, category);
		return form;
	}

	private void pickCategory(EditSourceActivity form, String category) {
		// Clicking the category field starts a picker for a result, which is answered with the
		// chosen category.
		text(form, R.id.txtSelectedCategory).performClick();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("category", category));
	}

	private static Intent parcel(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The parcel is rewound to the start before the intent is read back from it.
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

	private static TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	private static String value(Activity activity, int id) {
		return text(activity, id).getText().toString();
	}

	private static void press(EditSourceActivity form, String label) {
		// The buttons are found as the siblings of btnDelete and matched by label, so every button
		// with that label is pressed.
		ViewGroup buttons = (ViewGroup) form.findViewById(R.id.btnDelete).getParent();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(label)) {
				buttons.getChildAt(i).performClick();
			}
		}
	}

	private AlertDialog latestDialog() {
		// Progress dialogs shown while work is pending are skipped, and the wait continues until a
		// real dialog is the latest.
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The list's groups and their sources' names, sorted. */
	private static String shown(SourcesListActivity list) {
		// TreeMap and TreeSet sort groups and names, so the string does not depend on adapter
		// order, e.g. "{Technology=[Gadget Corner, Tech Daily]}"; duplicate names within a group
		// collapse into one.
		Map<String, TreeSet<String>> shown = new TreeMap<>();
		ExpandableListAdapter sources = list.getExpandableListAdapter();
		for (int group = 0; group < sources.getGroupCount(); group++) {
			TreeSet<String> names = new TreeSet<>();
			for (int child = 0; child < sources.getChildrenCount(group); child++) {
				names.add(sources.getChild(group, child).toString());
			}
			shown.put(((CategoryBean) sources.getGroup(group)).getCategory(), names);
		}
		return shown.toString();
	}

	private List<String> savedOnService() {
		// The client is looked up by this device's id; if the service has no such client,
		// getClient's result is dereferenced and the call fails.
		return service.getClient(ConfigManager.getInstance().getDeviceId(app)).configBeans().stream()
				.map(source -> source.rssName).collect(Collectors.toList());
	}
}
