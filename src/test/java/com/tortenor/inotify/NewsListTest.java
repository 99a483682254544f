package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.bean.NotificationItemBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.MenuAction;
import com.tortenor.inotify.util.ActivityUtil;
import com.tortenor.inotify.util.NotificationUtil;
import com.tortenor.inotify.util.ServerUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest extends AppTestSupport {

	private static final long HOUR = 3600000L;
	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	/** The spinner reports a selection once, after layout, as on a device (not also at once). */
	@Before
	public void realSpinner() {
		System.setProperty(REAL_SPINNER, "true");
	}

	@After
	public void shadowSpinner() {
		System.clearProperty(REAL_SPINNER);
	}

	@Test
	public void intervalSpinnerStoresHoursAndReloads() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		addSource("Old News", feed("old", 5 * HOUR));
		int[] hours = { -2, -6, -12, -24, -48 };
		for (int i = 4; i >= 0; i--) {
			select(list.getSupportActionBar(), i, hours[i]);
			assertEquals(i, list.getIndex(hours[i]));
		}
		runUntil(() -> !groups(list).contains("Old News"));
		select(list.getSupportActionBar(), 1, -6);
		runUntil(() -> groups(list).contains("Old News"));
	}

	@Test
	public void refreshReloadsGroupedAndOrdered() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		addSource("A Local", feed("new", 60000L, "newer", 0L));
		refresh(list);
		runUntil(() -> groups(list).contains("A Local"));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> names = groups(list);
		List<String> sorted = new ArrayList<>(names);
		sorted.sort(null);
		assertEquals(sorted, names);
		assertEquals(3, names.size());
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				RssItemBean item = (RssItemBean) adapter.getChild(g, c);
				assertEquals(((FeedConfigBean) adapter.getGroup(g)).getRssURL(), item.getSourceURL());
				assertTrue(c == 0 || !item.getPublishDate().after(((RssItemBean) adapter.getChild(g, c - 1)).getPublishDate()));
			}
		}
		assertEquals("newer", ((RssItemBean) adapter.getChild(0, 0)).getTitle());
	}

	@Test
	public void groupRefreshReloadsOneSourceAndDropsEmptiedGroup() throws Exception {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		File file = addSource("A Local", feed("one", 0L));
		refresh(list);
		runUntil(() -> groups(list).contains("A Local"));
		Files.writeString(file.toPath(), feed("one", 0L, "two", 0L));
		onGroup(list, 0, MenuAction.REFRESH);
		runUntil(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
		Files.writeString(file.toPath(), feed());
		onGroup(list, 0, MenuAction.REFRESH);
		runUntil(() -> !groups(list).contains("A Local"));
		assertEquals(2, groups(list).size());
	}

	@Test
	public void editSourceFromGroupComesBackUpdated() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		onGroup(list, 0, MenuAction.EDIT_SOURCE);
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		Parcel parcel = Parcel.obtain();
		edit.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		EditSourceActivity form = Robolectric.buildActivity(EditSourceActivity.class,
				Intent.CREATOR.createFromParcel(parcel)).setup().get();
		((EditText) form.findViewById(R.id.txtSourceName)).setText("Renamed");
		form.save(null);
		runUntil(form::isFinishing);
		shadowOf(list).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertTrue(groups(list).contains("Renamed"));
	}

	@Test
	public void itemMenuOpensSharesAndCopies() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		RssItemBean item = (RssItemBean) list.getExpandableListAdapter().getChild(0, 0);
		checkItemMenu(list, item, title -> list.onContextItemSelected(contextItem(title,
				new ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(0, 0), 0))));
	}

	@Test
	public void showHideSourcesHidesGroupAndKeepsChoice() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		String first = groups(list).get(0);
		toggleFirstSource(list);
		assertFalse(groups(list).contains(first));
		assertFalse(ConfigManager.getInstance().getFeedConfigBeans(app).stream()
				.filter(s -> s.getRssName().equals(first)).findFirst().get().isVisible());
		refresh(list);
		runUntil(() -> list.getSupportActionBar().getSubtitle() == null);
		assertFalse(groups(list).contains(first));
		toggleFirstSource(list);
		assertTrue(groups(list).contains(first));
	}

	@Test
	public void dismissAllNotificationsClearsThemAndDisablesItself() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		com.actionbarsherlock.view.MenuItem dismiss = menuItem(list, MenuAction.DISMISS_ALL_NOTIFICATIONS.getId());
		assertFalse(dismiss.isEnabled());
		notifyFirstItem(list);
		assertTrue(dismiss.isEnabled());
		list.onOptionsItemSelected(dismiss);
		assertEquals(app.getString(R.string.dismissed_notifications), ShadowToast.getTextOfLatestToast());
		assertFalse(ApplicationData.getInstance().notificationsPresent(app));
		assertFalse(dismiss.isEnabled());
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		MenuAction[] actions = { MenuAction.ADD_EDIT_SOURCES, MenuAction.SELECT_SOURCES, MenuAction.SETTINGS,
				MenuAction.ABOUT };
		Class<?>[] screens = { SourcesListActivity.class, SelectSourcesActivity.class, SettingsActivity.class,
				AboutActivity.class };
		for (int i = 0; i < actions.length; i++) {
			lastStarted();
			list.onOptionsItemSelected(menuItem(list, actions[i].getId()));
			assertEquals(screens[i].getName(), lastStarted().getComponent().getClassName());
		}
	}

	@Test
	public void homeListShowsSameNewsInSectionsWithItsOwnMenu() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		NewsListActivity home = openHome(list, null);
		Set<String> links = new HashSet<>();
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		for (int g = 0; g < groups.getGroupCount(); g++) {
			for (int c = 0; c < groups.getChildrenCount(g); c++) {
				links.add(((RssItemBean) groups.getChild(g, c)).getLink());
			}
		}
		assertEquals(links, links(home));
		FeedConfigBean section = (FeedConfigBean) home.adapter.getItem(0);
		View header = home.adapter.getView(0, null, home.getListView());
		assertEquals(section.getRssName(), text(header, R.id.lSectionTitle));
		assertEquals(section.getRssCategory(), text(header, R.id.lCategory));
		assertEquals("(" + home.adapter.getItemsCount(section) + ")", text(header, R.id.lItemsCount));
		View row = home.adapter.getView(1, null, home.getListView());
		assertEquals(Color.parseColor("#9BC4E2"), ((ColorDrawable) row.getBackground()).getColor());

		addSource("Old News", feed("old", 5 * HOUR));
		select(home.getSupportActionBar(), 1, -6);
		runUntil(() -> links(home).contains("http://local/old"));
		home.onOptionsItemSelected(menuItem(home, 2));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(links(home).contains("http://local/old"));
		addSource("Fresh", feed("fresh", 0L));
		home.onOptionsItemSelected(menuItem(home, 0));
		runUntil(() -> links(home).contains("http://local/fresh"));
		assertFalse(links(home).contains("http://local/old"));

		RssItemBean item = (RssItemBean) home.adapter.getItem(1);
		checkItemMenu(home, item, title -> home.onContextItemSelected(contextItem(title,
				new AdapterView.AdapterContextMenuInfo(null, 1, 1))));
	}

	@Test
	public void homeListWithNotificationShowsNotifiedItems() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		RssItemBean item = notifyFirstItem(list);
		NewsListActivity home = openHome(list, new NotificationItemBean(null, item.getSourceURL(), item.getLink(),
				item.getTitle(), null, 0, 0));
		assertEquals(Set.of(item.getLink()), links(home));
		assertEquals("Notifications", home.getSupportActionBar().getSubtitle());
	}

	private interface Chooser {
		void choose(String title);
	}

	private void checkItemMenu(Activity screen, RssItemBean item, Chooser menu) {
		lastStarted();
		menu.choose(MenuAction.OPEN_ITEM.getName());
		Intent open = lastStarted();
		assertEquals(NewsItemDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(item.getLink(), ((RssItemBean) open.getSerializableExtra("item")).getLink());
		menu.choose(MenuAction.OPEN_LINK.getName());
		Intent view = lastStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(item.getLink(), view.getDataString());
		menu.choose(MenuAction.SHARE_ITEM.getName());
		Intent share = lastStarted();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(item.getTitle() + "\n\r" + item.getLink(),
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		String[][] copies = { { "Copy Title", "Title", item.getTitle() },
				{ "Copy Article", "Article", item.getDescription() }, { "Copy Link", "Link", item.getLink() } };
		for (String[] copy : copies) {
			menu.choose(copy[0]);
			assertEquals(copy[2], ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
					.getPrimaryClip().getItemAt(0).getText().toString());
			assertEquals(copy[1] + app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
		}
	}

	private NewsListActivity openHome(Activity from, NotificationItemBean notification) {
		ActivityUtil.openHomeActivity(from);
		Intent intent = lastStarted();
		if (notification != null) {
			intent.putExtra("notificationItem", notification);
		}
		NewsListActivity home = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
		runUntil(() -> home.adapter.getCount() > 0);
		return home;
	}

	private RssItemBean notifyFirstItem(ExpandableNewsListActivity list) {
		RssItemBean item = (RssItemBean) list.getExpandableListAdapter().getChild(0, 0);
		NotificationUtil.generateNewsNotification(app, item.getSourceURL(), item.getTitle(), item.getDescription(),
				item.getLink());
		return item;
	}

	private void toggleFirstSource(Activity list) {
		((ExpandableNewsListActivity) list).onOptionsItemSelected(menuItem(list, MenuAction.SHOW_HIDE_SOURCES.getId()));
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void refresh(ExpandableNewsListActivity list) {
		list.onOptionsItemSelected(menuItem(list, MenuAction.REFRESH.getId()));
	}

	private void select(ActionBar actionBar, int position, int hours) {
		actionBar.setSelectedNavigationItem(position);
		runUntil(() -> ConfigManager.getInstance().getLastHours(app) == hours);
	}

	private static void onGroup(ExpandableNewsListActivity list, int group, MenuAction action) {
		list.onContextItemSelected(contextItem(action.getName(), new ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForGroup(group), group)));
	}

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
		home.adapter.getAllItems().forEach(i -> links.add(i.getLink()));
		return links;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private Intent lastStarted() {
		Intent intent, last = null;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			last = intent;
		}
		return last;
	}

	/** A feed of items given as title, millis ago pairs, each linked to http://local/title. */
	private static String feed(Object... items) {
		StringBuilder xml = new StringBuilder("<rss><channel><title>Local</title>");
		for (int i = 0; i < items.length; i += 2) {
			xml.append("<item><title>").append(items[i]).append("</title><link>http://local/").append(items[i])
					.append("</link><description>").append(items[i]).append(" text</description><pubDate>")
					.append(rfc822((Long) items[i + 1])).append("</pubDate></item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	/** A source saved on the service and in the app, reading the feed from a file of its own. */
	private File addSource(String name, String xml) {
		try {
			File file = File.createTempFile("feed", ".xml");
			Files.writeString(file.toPath(), xml);
			FeedConfigBean source = new FeedConfigBean(null, name, "World", file.toURI().toString(), null, null);
			ConfigManager.getInstance().addUpdateFeedConfigBean(app, ServerUtil.saveOrUpdateSource(app, source).get(0));
			return file;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
