/*
 * Robolectric tests that drive the grouped news list and the sectioned Home list
 * (NewsListActivity) through their menus, context menus and action-bar navigation. They check
 * adapter contents, started intents, toasts, the clipboard and saved settings. Each test first
 * opens the grouped list through start(). Sources a test adds are saved through ServerUtil and
 * ConfigManager and read their RSS from a temp file, so rewriting the file changes what the next
 * reload shows. The real-spinner system property is set before each test and cleared after it.
 */
package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.bean.NotificationItemBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.MenuAction;
import com.tortenor.inotify.util.NotificationUtil;
import com.tortenor.inotify.util.ServerUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest extends AppTestSupport {

	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	/** The spinner reports a selection once, after layout, as on a device. */
	@Before
	public void realSpinner() {
		System.setProperty(REAL_SPINNER, "true");
	}

	@After
	public void shadowSpinner() {
		// System properties are JVM-wide, so clearing this keeps the setting from carrying into
		// later tests in the same JVM.
		System.clearProperty(REAL_SPINNER);
	}

	@Test
	public void intervalSpinnerStoresHoursAndReloads() throws Exception {
		ExpandableNewsListActivity list = start();
		// 5 * 3600000 = 18,000,000 ms, so the item is 5 hours old: outside a 2-hour window but
		// inside a 6-hour one.
		addSource("Old News", feed("old", 5 * 3600000L));
		// Navigation positions 0 to 4 store these hour values; getIndex must map each value back
		// to its position.
		int[] hours = { -2, -6, -12, -24, -48 };
		for (int i = 4; i >= 0; i--) {
			select(list.getSupportActionBar(), i, hours[i]);
			assertEquals(i, list.getIndex(hours[i]));
		}
		// The loop ends on position 0 (-2 hours), so the 5-hour-old source's group must disappear.
		runUntil(() -> !groups(list).contains("Old News"));
		// Position 1 (-6 hours) brings the 5-hour-old item back into range.
		select(list.getSupportActionBar(), 1, -6);
		runUntil(() -> groups(list).contains("Old News"));
	}

	@Test
	public void refreshReloadsGroupedByNameNewestFirst() throws Exception {
		ExpandableNewsListActivity list = start();
		// Two items: "new" published one minute (60000 ms) ago and "newer" published now.
		addSource("A Local", feed("new", 60000L, "newer", 0L));
		refresh(list);
		runUntil(() -> groups(list).contains("A Local"));
		// Groups are ordered by name, so "A Local" sorts ahead of the two sources the start
		// already shows.
		assertEquals(List.of("A Local", "Gadget Corner", "Tech Daily"), groups(list));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getChildrenCount(0));
		// Newest first: "newer" (0 ms ago) comes before "new" (60000 ms ago).
		assertEquals("newer", ((RssItemBean) adapter.getChild(0, 0)).getTitle());
	}

	@Test
	public void groupRefreshReloadsOneSourceAndDropsEmptiedGroup() throws Exception {
		ExpandableNewsListActivity list = start();
		File file = addSource("A Local", feed("one", 0L));
		refresh(list);
		runUntil(() -> groups(list).contains("A Local"));
		// Only the file changes; the group refresh must pick up the second item on its own.
		Files.writeString(file.toPath(), feed("one", 0L, "two", 0L));
		// Group 0 is "A Local", because it sorts first.
		onGroup(list, MenuAction.REFRESH);
		runUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
		// feed() with no arguments writes a channel with no items, so refreshing that group must
		// remove it and leave the other two.
		Files.writeString(file.toPath(), feed());
		onGroup(list, MenuAction.REFRESH);
		runUntil(() -> !groups(list).contains("A Local"));
		assertEquals(2, groups(list).size());
	}

	@Test
	public void editSourceFromGroupComesBackUpdated() {
		ExpandableNewsListActivity list = start();
		onGroup(list, MenuAction.EDIT_SOURCE);
		// The edit screen is started for a result, and its intent carries the source to edit.
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		Parcel parcel = Parcel.obtain(); // the form gets its own copy of the source, as on a device
		edit.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		EditSourceActivity form = Robolectric.buildActivity(EditSourceActivity.class,
				Intent.CREATOR.createFromParcel(parcel)).setup().get();
		((EditText) form.findViewById(R.id.txtSourceName)).setText("Renamed");
		// save must finish the form and set a result intent, which the wait and the receiveResult
		// call below depend on.
		form.save(null);
		runUntil(form::isFinishing);
		// The list is handed the form's result code and intent as it would be on returning from
		// the edit screen.
		shadowOf(list).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals("Renamed", groups(list).get(0));
	}

	@Test
	public void itemMenuOpensSharesAndCopies() {
		ExpandableNewsListActivity list = start();
		// The packed position selects child 0 of group 0, the same item that checkItemMenu
		// compares against.
		checkItemMenu((RssItemBean) list.getExpandableListAdapter().getChild(0, 0), title -> list
				.onContextItemSelected(contextItem(title, new ExpandableListContextMenuInfo(null,
						ExpandableListView.getPackedPositionForChild(0, 0), 0))));
	}

	@Test
	public void showHideSourcesHidesGroupAndKeepsChoice() {
		ExpandableNewsListActivity list = start();
		String first = groups(list).get(0);
		// Unticks the first source in the Show/Hide dialog; the choice must also be stored as not
		// visible in ConfigManager.
		toggleSource(() -> list.onOptionsItemSelected(menuItem(list, MenuAction.SHOW_HIDE_SOURCES.getId())), 0);
		assertFalse(groups(list).contains(first));
		assertFalse(ConfigManager.getInstance().getFeedConfigBeans(app).get(0).isVisible());
		refresh(list);
		// Waits for the subtitle to clear before checking that the hidden group stayed out after
		// the refresh.
		runUntil(() -> list.getSupportActionBar().getSubtitle() == null);
		assertFalse(groups(list).contains(first));
		toggleSource(() -> list.onOptionsItemSelected(menuItem(list, MenuAction.SHOW_HIDE_SOURCES.getId())), 0);
		assertTrue(groups(list).contains(first));
	}

	@Test
	public void dismissAllNotificationsClearsThemAndDisablesItself() {
		ExpandableNewsListActivity list = start();
		MenuItem dismiss = menuItem(list, MenuAction.DISMISS_ALL_NOTIFICATIONS.getId());
		// The entry is disabled while no notification is present.
		assertFalse(dismiss.isEnabled());
		// Posting a notification must enable the entry again.
		notifyFirstItem(list);
		assertTrue(dismiss.isEnabled());
		list.onOptionsItemSelected(dismiss);
		assertEquals(app.getString(R.string.dismissed_notifications), ShadowToast.getTextOfLatestToast());
		assertFalse(ApplicationData.getInstance().notificationsPresent(app));
		assertFalse(dismiss.isEnabled());
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		ExpandableNewsListActivity list = start();
		Class<?>[] screens = { SourcesListActivity.class, SelectSourcesActivity.class, SettingsActivity.class,
				AboutActivity.class };
		int i = 0;
		for (MenuAction action : new MenuAction[] { MenuAction.ADD_EDIT_SOURCES, MenuAction.SELECT_SOURCES,
				MenuAction.SETTINGS, MenuAction.ABOUT }) {
			// Drains the intents already started, so the next call sees only the one this menu
			// action launches.
			lastStarted();
			list.onOptionsItemSelected(menuItem(list, action.getId()));
			// i advances with the loop, so screens must stay in the same order as the actions.
			assertEquals(screens[i++].getName(), lastStarted().getComponent().getClassName());
		}
	}

	@Test
	public void homeListShowsSameNewsInSectionsWithItsOwnMenu() throws Exception {
		ExpandableNewsListActivity list = start();
		Set<String> links = new HashSet<>();
		// Compared as a set, so only which links appear is checked, not their order or grouping.
		ApplicationData.getInstance().getDisplayedItems(app).forEach(item -> links.add(item.getLink()));
		NewsListActivity home = openHome(list, null).get();
		assertEquals(links, links(home));
		// Position 0 is the first section header (a FeedConfigBean); position 1 is the first item
		// row under it.
		FeedConfigBean section = (FeedConfigBean) home.adapter.getItem(0);
		View header = home.adapter.getView(0, null, home.getListView());
		assertEquals(section.getRssName(), text(header, R.id.lSectionTitle));
		assertEquals(section.getRssCategory(), text(header, R.id.lCategory));
		// The count is shown in parentheses, for example "(3)" for a section holding three items.
		assertEquals("(" + home.adapter.getItemsCount(section) + ")", text(header, R.id.lItemsCount));
		View row = home.adapter.getView(1, null, home.getListView());
		// An unopened item's row has the #9BC4E2 background.
		assertEquals(Color.parseColor("#9BC4E2"), ((ColorDrawable) row.getBackground()).getColor());
		row.performClick(); // opened, so read
		// Rebinding the same row view must now show the read state, a transparent background.
		home.adapter.getView(1, row, home.getListView());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.getBackground()).getColor());

		addSource("Old News", feed("old", 5 * 3600000L));
		// Position 1 (-6 hours) on Home's own bar brings the 5-hour-old item in.
		select(home.getSupportActionBar(), 1, -6);
		runUntil(() -> links(home).contains("http://local/old"));
		toggleSource(() -> home.onOptionsItemSelected(menuItem(home, 2)), 2); // Old News, as saved
		assertFalse(links(home).contains("http://local/old"));
		addSource("Fresh", feed("fresh", 0L));
		home.onOptionsItemSelected(menuItem(home, 0)); // Refresh
		runUntil(() -> links(home).contains("http://local/fresh"));
		// The source hidden in the dialog stays hidden after Refresh, while the new source's item
		// appears.
		assertFalse(links(home).contains("http://local/old"));

		// Adapter position 1 is the first item row; the menu info gives it as both position and
		// id.
		checkItemMenu((RssItemBean) home.adapter.getItem(1), title -> home.onContextItemSelected(contextItem(title,
				new AdapterContextMenuInfo(null, 1, 1))));
	}

	@Test
	public void homeListWithNotificationShowsNotifiedItems() {
		ExpandableNewsListActivity list = start();
		RssItemBean item = notifyFirstItem(list);
		// Only the source URL, link and title are filled in; the other fields are null or 0.
		NewsListActivity home = openHome(list, new NotificationItemBean(null, item.getSourceURL(), item.getLink(),
				item.getTitle(), null, 0, 0)).get();
		assertEquals(Set.of(item.getLink()), links(home));
		// With a notification extra, the list holds just the notified item and is subtitled
		// "Notifications".
		assertEquals("Notifications", home.getSupportActionBar().getSubtitle());
	}

	@Test
	public void homeListLoadEndingWhilePausedLeavesNoDialog() {
		ActivityController<NewsListActivity> home = openHome(start(), null);
		// Refresh shows a progress dialog while loading.
		home.get().onOptionsItemSelected(menuItem(home.get(), 0)); // Refresh
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The load finishes while the activity is paused; its dialog must close and must not
		// reappear on resume.
		home.pause();
		runUntil(() -> !progress.isShowing());
		home.resume();
		assertFalse(progress.isShowing());
	}

	@Test
	public void homeListSubscriptionFailuresAreToldAndUnregistrationIsRecorded() throws Exception {
		start();
		// Two server settings, each of which must leave the device unregistered, show a toast and
		// leave no dialog open.
		for (String server : new String[] { answering("0"), "news.example/NewsService.svc" }) {
			setServer(server);
			// Resetting the flag makes each pass start from the unregistered state.
			GCMRegistrar.setRegisteredOnServer(app, false);
			// Clearing old toasts makes the wait below see only this pass's toast.
			ShadowToast.reset();
			Robolectric.buildActivity(NewsListActivity.class).setup();
			runUntil(() -> ShadowToast.getLatestToast() != null);
			assertFalse(GCMRegistrar.isRegisteredOnServer(app));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		GCMRegistrar.setRegisteredOnServer(app, true);
		// A registration broadcast with an "unregistered" extra, addressed to the app's package
		// and category, must clear the registered-on-server flag.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("unregistered", "google.com"));
		runUntil(() -> "Device unregistered successfully".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	/**
	 * Works for both lists: menu selects a context entry by its title, and each entry's effect is
	 * checked against item.
	 */
	private void checkItemMenu(RssItemBean item, Consumer<String> menu) {
		// Drains earlier intents so each lastStarted() below returns the intent launched by the
		// entry just selected.
		lastStarted();
		menu.accept(MenuAction.OPEN_ITEM.getName());
		Intent open = lastStarted();
		assertEquals(NewsItemDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(item.getLink(), ((RssItemBean) open.getSerializableExtra("item")).getLink());
		menu.accept(MenuAction.OPEN_LINK.getName());
		Intent view = lastStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(item.getLink(), view.getDataString());
		menu.accept(MenuAction.SHARE_ITEM.getName());
		Intent share = lastStarted();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The shared text is the title, then "\n\r", then the link.
		assertEquals(item.getTitle() + "\n\r" + item.getLink(),
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Each entry is titled "Copy " plus its label; it must put the matching text on the
		// clipboard and toast the label followed by the copied string.
		String[][] copies = { { "Title", item.getTitle() }, { "Article", item.getDescription() },
				{ "Link", item.getLink() } };
		for (String[] copy : copies) {
			menu.accept("Copy " + copy[0]);
			assertEquals(copy[1], app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0)
					.getText().toString());
			assertEquals(copy[0] + app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
		}
	}

	private ExpandableNewsListActivity start() {
		return firstStart(new ArrayList<>(), a -> {});
	}

	/** The Home list, started by the intent that picking "Home" on the launcher's menu makes. */
	private ActivityController<NewsListActivity> openHome(ExpandableNewsListActivity from,
			NotificationItemBean notification) {
		// Drains earlier intents so the intent read next is the one the Home entry starts.
		lastStarted();
		from.onOptionsItemSelected(menuItem(from, MenuAction.HOME.getId()));
		Intent intent = lastStarted();
		// The notification travels as the "notificationItem" extra on the same intent.
		if (notification != null) {
			intent.putExtra("notificationItem", notification);
		}
		ActivityController<NewsListActivity> home = Robolectric.buildActivity(NewsListActivity.class, intent).setup();
		// Callers get the activity only after its adapter holds items.
		runUntil(() -> home.get().adapter.getCount() > 0);
		return home;
	}

	private RssItemBean notifyFirstItem(ExpandableNewsListActivity list) {
		RssItemBean item = (RssItemBean) list.getExpandableListAdapter().getChild(0, 0);
		// Posts a notification for the first item of the first group, so notificationsPresent
		// reports true until it is dismissed.
		NotificationUtil.generateNewsNotification(app, item.getSourceURL(), item.getTitle(), item.getDescription(),
				item.getLink());
		return item;
	}

	/** Opens the Show/Hide dialog, ticks or unticks one source and presses OK. */
	private static void toggleSource(Runnable open, int source) {
		open.run();
		// Runs the main looper so the dialog is showing before its item is clicked.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(source);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper again so the OK handling and any reload it starts have taken effect
		// before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private static void refresh(ExpandableNewsListActivity list) {
		list.onOptionsItemSelected(menuItem(list, MenuAction.REFRESH.getId()));
	}

	private void select(ActionBar actionBar, int position, int hours) {
		actionBar.setSelectedNavigationItem(position);
		// The spinner reports its selection later, so this waits until the stored hours match the
		// expected value.
		runUntil(() -> ConfigManager.getInstance().getLastHours(app) == hours);
	}

	private static void onGroup(ExpandableNewsListActivity list, MenuAction action) {
		// A packed group position makes this a group-level context action on group 0.
		list.onContextItemSelected(contextItem(action.getName(), new ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForGroup(0), 0)));
	}

	/**
	 * Group names in adapter order, read from each group's FeedConfigBean.
	 */
	private static List<String> groups(ExpandableNewsListActivity list) {
		List<String> names = new ArrayList<>();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			names.add(((FeedConfigBean) adapter.getGroup(g)).getRssName());
		}
		return names;
	}

	private static Set<String> links(NewsListActivity home) {
		Set<String> links = new HashSet<>();
		home.adapter.getAllItems().forEach(item -> links.add(item.getLink()));
		return links;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Takes every queued started intent and returns the last one, or null if none; it always
	 * empties the queue, which is why tests call it before an action.
	 */
	private Intent lastStarted() {
		Intent intent, last = null;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			last = intent;
		}
		return last;
	}

	/** A feed of items given as title, millis ago pairs, each linked to http://local/title. */
	private static String feed(Object... items) {
		// Every feed built here has a channel titled "Local"; the source name comes from addSource
		// instead.
		StringBuilder xml = new StringBuilder("<rss><channel><title>Local</title>");
		for (int i = 0; i < items.length; i += 2) {
			xml.append("<item><title>" + items[i] + "</title><link>http://local/" + items[i] + "</link><description>"
					+ items[i] + " text</description><pubDate>" + rfc822((Long) items[i + 1]) + "</pubDate></item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	/** A source saved on the service and in the app, reading its feed from a file of its own. */
	private File addSource(String name, String xml) throws Exception {
		File file = File.createTempFile("feed", ".xml");
		Files.writeString(file.toPath(), xml);
		// A null id lets the service assign one; the category is always "World" and the URL is the
		// temp file's file: URI.
		FeedConfigBean source = new FeedConfigBean(null, name, "World", file.toURI().toString(), null, null);
		// The service saves the source first, and the first bean it returns, which carries the id,
		// is stored locally.
		ConfigManager.getInstance().addUpdateFeedConfigBean(app, ServerUtil.saveOrUpdateSource(app, source).get(0));
		return file;
	}
}
