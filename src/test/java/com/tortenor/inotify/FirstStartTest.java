/*
 * Follows a new user's first start and its edge cases through the real activities, with
 * AppTestSupport's firstStart doing the launcher-to-selection round trip and runUntil running the
 * looper and started services. The checks cover registration with GCM and with the news server,
 * news grouped by source and ordered newest first, and a second start served from storage. They
 * also cover stopping when there is no Google account, a GCM error broadcast, image binding in
 * reused rows, a tick that must survive rotation, a refused empty selection, and a refresh that
 * finds no matching news.
 */
package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.MenuAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends AppTestSupport {

	@Test
	public void firstStartRegistersSubscribesAndShowsNewsGroupedBySource() {
		// The empty consumer means no screen is inspected along the way; only the two named
		// sources are ticked.
		ExpandableNewsListActivity launcher = firstStart(Arrays.asList("World Headlines", "Sports Wire"), a -> {
		});
		String regId = ApplicationData.getInstance().getRegId();
		// The id the app keeps must be the one the server recorded for this device, and
		// GCMRegistrar must also count the device as registered on the server.
		assertEquals(regId, service.getClient(ConfigManager.getInstance().getDeviceId(app)).registrationId());
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(2, ConfigManager.getInstance().getFeedConfigBeans(app).size());

		ExpandableListAdapter adapter = launcher.getExpandableListAdapter();
		List<String> groups = new ArrayList<String>();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			groups.add(((FeedConfigBean) adapter.getGroup(group)).getRssName());
			// Starting at child 1 compares each item with the one above it; since freshData dates
			// items 7 minutes apart, strictly after holds only if each group is sorted newest
			// first.
			for (int child = 1; child < adapter.getChildrenCount(group); child++) {
				RssItemBean newer = (RssItemBean) adapter.getChild(group, child - 1);
				RssItemBean older = (RssItemBean) adapter.getChild(group, child);
				assertTrue(newer.getPublishDate().after(older.getPublishDate()));
			}
		}
		assertTrue(groups.containsAll(Arrays.asList("World Headlines", "Sports Wire")));
		assertEquals(2, groups.size());

		// the next start shows the stored items at once
		launcher.finish();
		// No runUntil follows, so the adapter must exist straight after setup, which requires the
		// items stored by the first start.
		ExpandableNewsListActivity next = Robolectric.buildActivity(ExpandableNewsListActivity.class).setup().get();
		assertNotNull(next.getExpandableListAdapter());
		assertEquals(2, next.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void withoutAccountPromptsToAddOneAndGoesNoFurther() {
		// Removes the Google account that setUpApp added, so the launcher finds none.
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		ExpandableNewsListActivity launcher = Robolectric.buildActivity(ExpandableNewsListActivity.class).setup()
				.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No email account found!", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After OK the only outcome is the add-account settings screen: no service is started and
		// GCMRegistrar still holds an empty registration id.
		assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(launcher).getNextStartedActivity().getAction());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void registrationErrorReachesTheScreen() {
		ExpandableNewsListActivity launcher = Robolectric.buildActivity(ExpandableNewsListActivity.class).setup().get();
		// Idling lets the launcher start its services; the empty loop pops them without running
		// them, so no GCM answer of its own arrives.
		ShadowLooper.idleMainLooper();
		while (shadowOf(app).getNextStartedService() != null) {
			// GCM's answer is dropped: only the error below reaches the app
		}
		assertEquals("Loading your news...", launcher.getSupportActionBar().getSubtitle());
		// A registration broadcast with an "error" extra, aimed at the app's package and category
		// the way GCM delivers one; the app must show the registration-error toast and clear the
		// loading subtitle.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("error", "ACCOUNT_MISSING"));
		final String error = app.getString(R.string.device_registration_error);
		runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(launcher.getSupportActionBar().getSubtitle());
	}

	@Test
	public void selectionKeepsEachRowsOwnImageAndTheUsersChoiceOnRotation() {
		firstStart(Arrays.asList("World Headlines", "Sports Wire"), a -> {
		});
		// Background AsyncTasks are held on a paused executor so that each runAll decides when
		// queued work, the source list and the row images, completes.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<SelectSourcesActivity> controller = Robolectric.buildActivity(SelectSourcesActivity.class)
				.setup();
		background.runAll();
		ShadowLooper.idleMainLooper();
		// The row made for World Headlines is passed back as the recycled view for Sports Wire, as
		// a ListView reuses rows; after the queued loads run, the row's image must hold no bitmap,
		// so the earlier source's image must not land in the reused row.
		View row = row(controller.get(), "World Headlines", null);
		row(controller.get(), "Sports Wire", row);
		background.runAll();
		ShadowLooper.idleMainLooper();
		ImageView image = (ImageView) row.findViewById(R.id.imgSource);
		assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());

		// The reused row now shows Sports Wire, ticked by firstStart; one click unticks it, and
		// after recreate the rebuilt row must still be unticked, so the choice survives the
		// activity being recreated.
		assertTrue(((CheckBox) row.findViewById(R.id.chkSelectSource)).isChecked());
		row.performClick();
		controller.recreate();
		assertFalse(((CheckBox) row(controller.get(), "Sports Wire", null).findViewById(R.id.chkSelectSource))
				.isChecked());
	}

	/** The row of the named source, bound into the given recycled row, if any. */
	private static View row(SelectSourcesActivity activity, String name, View recycled) {
		// Walks every group and child for the first source with that name and binds its view into
		// the given row; no match fails the test with the name.
		ExpandableListAdapter sources = activity.getExpandableListAdapter();
		for (int group = 0; group < sources.getGroupCount(); group++) {
			for (int child = 0; child < sources.getChildrenCount(group); child++) {
				if (((FeedConfigBean) sources.getChild(group, child)).getRssName().equals(name)) {
					return sources.getChildView(group, child, false, recycled, activity.getExpandableListView());
				}
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void emptySelectionIsRefused() {
		// The arrow is pressed with nothing ticked: besides the toast, the server must have no
		// client for this device id, so nothing was subscribed.
		SelectSourcesActivity activity = Robolectric.buildActivity(SelectSourcesActivity.class).setup().get();
		runUntil(() -> activity.getExpandableListAdapter() != null);
		activity.onOptionsItemSelected(menuItem(activity, MenuAction.ARROW.getId()));
		assertEquals("Please select at least one source to proceed!", ShadowToast.getTextOfLatestToast());
		assertNull(service.getClient(ConfigManager.getInstance().getDeviceId(app)));

		// Back with an empty selection must ask for confirmation instead of closing the screen.
		activity.onBackPressed();
		assertEquals("No sources selected! Are you sure you want to leave this screen?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void noMatchingNewsIsToldToTheUser() {
		// An empty name list makes firstStart tick the first two sources in the catalogue.
		ExpandableNewsListActivity launcher = firstStart(new ArrayList<String>(), a -> {
		});
		List<FeedConfigBean> sources = ConfigManager.getInstance().getFeedConfigBeans(app);
		for (FeedConfigBean source : sources) {
			// Every source gets an include filter that no item matches; ShadowToast.reset clears
			// the first start's toasts, so only a toast raised by the refresh can end the wait.
			source.setInclude("nowhere");
		}
		ConfigManager.getInstance().setFeedConfigBeans(app, sources);
		ShadowToast.reset();
		launcher.onOptionsItemSelected(menuItem(launcher, MenuAction.REFRESH.getId()));
		final String notFound = app.getString(R.string.matching_news_not_found);
		runUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
	}
}
