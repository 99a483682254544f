/*
 * Tests the app's push handling under Robolectric by broadcasting GCM intents with chosen extras,
 * then reading back what the shadow notification manager shows, what is stored in preferences and
 * ApplicationData, and which activity a tap starts. Every push goes through gcm, which builds and
 * sends the intent, runs settle to drain the main looper, started services and worker loopers, and
 * then polls the given condition with runUntil. news wraps gcm for id 1 messages whose
 * collapse_key is a feed URL on the test service. A pushed item therefore matches a source only
 * when that source's FeedConfigBean was built by source, so both hold the same URL. State lives in
 * the ConfigManager and ApplicationData singletons and in shared preferences, so each test sets
 * sources and preferences before it pushes.
 */
package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.bean.NotificationItemBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest extends AppTestSupport {

	/**
	 * Notification titles are compared with these names, with a count such as "(2)" appended once
	 * a source has several items.
	 */
	private static final String WORLD = "World Headlines", TECH = "Tech Daily";

	@Test
	public void newsIsNotifiedStoredAndTapOpensArticleThenNotificationList() {
		// The list is paused and destroyed so that isRunning is false; the test below shows that
		// news arriving while the list is in front raises no notification.
		leave(firstStart(Arrays.asList(WORLD, TECH), a -> {}));
		news("world", 1, () -> shown().size() == 1);
		Notification one = shown().get(0);
		assertEquals(WORLD, title(one));
		assertEquals("text world-1", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The pushed item is persisted under the "rssItems" key of the "rssItems" preference file,
		// and is found there by its text.
		assertTrue(app.getSharedPreferences("rssItems", 0).getString("rssItems", "").contains("text world-1"));
		NewsItemDetailsActivity details = Robolectric.buildActivity(NewsItemDetailsActivity.class,
				tap(one, NewsItemDetailsActivity.class)).setup().get();
		TextView article = (TextView) details.findViewById(R.id.title_text_view);
		// The details screen's title is polled rather than asserted at once, since it is filled in
		// only after setup returns.
		runUntil(() -> article.getText().toString().equals("Leaders meet for climate talks"));

		// The condition is always true, so this push waits only for settle; the next push then
		// waits for a single notification counting two World items.
		news("world", 2, () -> true);
		// Three World items have been pushed and the first one was opened, so the remaining
		// notification counts two and is titled WORLD + "(2)".
		news("world", 3, () -> shown().size() == 1 && title(shown().get(0)).equals(WORLD + "(2)"));
		// Not made visible: Robolectric's AbsSpinner.setSelection already calls the interval
		// listener once in onCreate, so the first layout's call would count as a user's choice.
		ExpandableNewsListActivity list = Robolectric.buildActivity(ExpandableNewsListActivity.class,
				tap(shown().get(0), ExpandableNewsListActivity.class)).create().start().resume().get();
		// Tapping that notification opens the list in its notifications view, and the first group
		// holds the two unopened items.
		assertEquals(app.getString(R.string.notifications), list.getSupportActionBar().getSubtitle());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void newsOfUnknownOrHiddenSourceIsIgnored() {
		// World is configured but hidden, and sports has no configured source at all, so neither
		// push may be shown or stored.
		FeedConfigBean world = source(1, WORLD, "world");
		world.setVisible(false);
		ConfigManager.getInstance().setFeedConfigBeans(app, new ArrayList<>(Arrays.asList(world)));
		news("world", 1, () -> true);
		news("sports", 1, () -> true);
		// A further settle drains anything the two pushes queued before the counts are checked.
		settle();
		assertEquals(0, shown().size());
		assertFalse(ApplicationData.getInstance().notificationsPresent(app));
	}

	@Test
	public void newsWhileListInFrontIsFetchedAndAddedUnread() {
		// The list stays in front, and Tech is added to the sources only after it starts, so the
		// push matches a source the list does not show yet.
		ExpandableNewsListActivity list = firstStart(Arrays.asList(WORLD), a -> {});
		List<FeedConfigBean> sources = new ArrayList<>(ConfigManager.getInstance().getFeedConfigBeans(app));
		sources.add(source(2, TECH, "tech"));
		ConfigManager.getInstance().setFeedConfigBeans(app, sources);
		news("tech", 1, () -> list.getExpandableListAdapter().getGroupCount() == 2);
		FeedConfigBean group = (FeedConfigBean) list.getExpandableListAdapter().getGroup(1);
		RssItemBean item = (RssItemBean) list.getExpandableListAdapter().getChild(1, 0);
		assertEquals(TECH, group.getRssName());
		assertEquals("Open source browser reaches version 30", item.getTitle());
		// An item pushed while the list is in front is added with its full article already
		// fetched, stays unread, and raises no notification.
		assertTrue(item.isIsFullArticleFetched());
		assertFalse(item.isRead());
		assertEquals(0, shown().size());
	}

	@Test
	public void broadcastOpensMessageAndUpgradeOpensStore() {
		// A message with id 3 becomes a notification whose tap opens BroadCastActivity with the
		// message text.
		gcm("RECEIVE", () -> shown().size() == 1, "id", "3", "message", "Hello all");
		BroadCastActivity broadcast = Robolectric.buildActivity(BroadCastActivity.class,
				tap(shown().get(0), BroadCastActivity.class)).setup().get();
		assertEquals("Hello all", ((TextView) broadcast.findViewById(R.id.broadcast_message)).getText().toString());

		// A message with id 4 carries a version text; its notification's content intent is the
		// store page rather than an activity.
		gcm("RECEIVE", () -> "Version 2".equals(String.valueOf(shown().get(0).extras.getCharSequence(
				Notification.EXTRA_TEXT))), "id", "4", "message", "Version 2");
		// getSavedIntent reads the single intent behind this content intent, whereas tap reads the
		// last intent of a back stack.
		Intent store = shadowOf(shown().get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.tortenor.inotify", store.getDataString());
	}

	@Test
	public void unregistrationAndErrorsReachCallbacksAndList() {
		ExpandableNewsListActivity list = firstStart(new ArrayList<>(), a -> {});
		// The subtitle is set beforehand, so seeing it become null proves the unregistration
		// callback reached the running list.
		list.getSupportActionBar().setSubtitle("Loading your news...");
		gcm("REGISTRATION", () -> list.getSupportActionBar().getSubtitle() == null, "unregistered", "google.com");
		assertEquals(null, ApplicationData.getInstance().getRegId());
		// After unregistration the id is null in ApplicationData and empty in GCMRegistrar's own
		// storage.
		assertEquals("", GCMRegistrar.getRegistrationId(app));

		// Both errors show the same toast, so the toast is reset each time and the condition waits
		// for a fresh one; only the log tells the two apart.
		for (String error : new String[] { "ACCOUNT_MISSING", "SERVICE_NOT_AVAILABLE" }) {
			ShadowToast.reset();
			gcm("REGISTRATION", () -> ShadowToast.getLatestToast() != null, "error", error);
			assertEquals(app.getString(R.string.device_registration_error), ShadowToast.getTextOfLatestToast());
		}
		String logs = ShadowLog.getLogsForTag("GCMReceiver").toString();
		// ACCOUNT_MISSING is logged as a plain error and SERVICE_NOT_AVAILABLE as a recoverable
		// one.
		assertTrue(logs.contains("Received error: ACCOUNT_MISSING"));
		assertTrue(logs.contains("Received recoverable error: SERVICE_NOT_AVAILABLE"));
	}

	@Test
	public void groupedBySourceCountsEachSourceAndDismissingOneClearsOnlyIt() throws Exception {
		ConfigManager.getInstance().setFeedConfigBeans(app,
				new ArrayList<>(Arrays.asList(source(1, WORLD, "world"), source(2, TECH, "tech"))));
		// commit writes synchronously, so grouping is on before the first push is handled.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("groupNotificationsBySourceEnabled_preference", true).commit();
		news("tech", 1, () -> shown().size() == 1);
		news("world", 1, () -> shown().size() == 2);
		// A second World item retitles the World notification to "(2)" without adding a third
		// notification.
		news("world", 2, () -> shown().stream().anyMatch(n -> title(n).equals(WORLD + "(2)")));
		assertEquals(2, shown().size());
		Notification tech = shown().stream().filter(n -> title(n).equals(TECH)).findFirst().get();
		// Sending the Tech notification's delete intent removes only Tech's stored item, which
		// leaves the two World items.
		tech.deleteIntent.send();
		runUntil(() -> ApplicationData.getInstance().getNotificationItems(app).size() == 2);
		for (NotificationItemBean item : ApplicationData.getInstance().getNotificationItems(app)) {
			assertEquals(WORLD, item.getSource());
		}

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("groupNotificationsBySourceEnabled_preference", false).commit();
		// With grouping off, the next push collapses everything into one notification titled with
		// the app name: two World items plus tech-2 give "3 notifications from 2 source(s)".
		news("tech", 2, () -> shown().size() == 1 && title(shown().get(0)).equals(app.getString(R.string.app_name)));
		assertEquals("3 notifications from 2 source(s)",
				shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void storedItemsExpireByTheInterval() {
		ConfigManager.getInstance().setFeedConfigBeans(app, new ArrayList<>(Arrays.asList(source(1, WORLD, "world"))));
		long now = System.currentTimeMillis();
		ConcurrentLinkedQueue<NotificationItemBean> stored = new ConcurrentLinkedQueue<>();
		for (int hours : new int[] { 3, 7 }) {
			// 3600000 ms is one hour, so the stored items are 3 and 7 hours old.
			stored.add(new NotificationItemBean(WORLD, url("world"), url("old" + hours), "old", "", 0, now - hours * 3600000L));
		}
		ApplicationData.getInstance().setNotificationItems(app, stored);
		// With a 6 hour window the 7 hour item expires and the 3 hour item survives, so world-1
		// brings the count to 2.
		ConfigManager.getInstance().setLastHours(app, -6);
		news("world", 1, () -> shown().size() == 1);
		assertEquals(WORLD + "(2)", title(shown().get(0)));
		// With a 2 hour window the 3 hour item also expires, which leaves only world-1 and
		// world-2.
		ConfigManager.getInstance().setLastHours(app, -2);
		news("world", 2, () -> ApplicationData.getInstance().getNotificationItems(app).stream()
				.noneMatch(item -> item.getTitle().equals("old")));
		assertEquals(2, ApplicationData.getInstance().getNotificationItems(app).size());
	}

	private void leave(ExpandableNewsListActivity list) {
		// The lifecycle methods are called directly so that isRunning turns false without a full
		// activity teardown.
		list.onPause();
		list.onDestroy();
		assertFalse(ExpandableNewsListActivity.isRunning());
	}

	private String url(String feed) {
		// For example "world" gives the files URL followed by "world.xml"; the same string serves
		// as the source URL and as the push's collapse_key, and that is how they match.
		return service.getFilesUrl() + feed + ".xml";
	}

	private FeedConfigBean source(int id, String name, String feed) {
		// Every test source gets the category "News" and nulls for the last two fields.
		return new FeedConfigBean(id, name, "News", url(feed), null, null);
	}

	/** GCM's part: a news message (id 1) for item n of the feed, titled "text feed-n". */
	private void news(String feed, int n, BooleanSupplier until) {
		// The link points at index.html with the item name as a query parameter, and collapse_key
		// names the feed that the message belongs to.
		gcm("RECEIVE", until, "id", "1", "collapse_key", url(feed), "title", "text " + feed + "-" + n, "link",
				service.getFilesUrl() + "index.html?item=" + feed + "-" + n, "description", "about " + feed);
	}

	private void gcm(String action, BooleanSupplier until, String... extras) {
		// The action is the c2dm intent prefix plus RECEIVE or REGISTRATION, and both package and
		// category are the app's, so the broadcast reaches its receiver.
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).setPackage(app.getPackageName())
				.addCategory(app.getPackageName());
		// extras are alternating key and value pairs; an odd count would index past the end of the
		// array.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// settle runs before runUntil, so the very first check already sees the broadcast handled.
		settle();
		runUntil(until);
	}

	/** Delivers the started services and waits until their worker threads and the main looper are idle. */
	private void settle() {
		// The main looper runs first so the receiver can start its services; worker loopers
		// follow, and the main looper runs again for whatever the workers posted back.
		ShadowLooper.idleMainLooper();
		deliverStartedServices();
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private List<Notification> shown() {
		// These are all notifications the shadow manager currently holds; tests read the first one
		// or filter them by title.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private static String title(Notification notification) {
		// String.valueOf turns a missing title into "null", so the equals checks in the tests do
		// not throw.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** The intent a tap on the notification starts (the top of its back stack). */
	private static Intent tap(Notification notification, Class<?> expected) {
		// The content intent may hold a back stack, and a tap starts its last intent; a missing
		// component would fail at getClassName.
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		Intent top = intents[intents.length - 1];
		assertEquals(expected.getName(), top.getComponent().getClassName());
		return top;
	}
}
