/*
 * Exercises NewsItemDetailsActivity, the swipeable pager of articles opened from the launcher's
 * list or from a notification. tap runs a first start and taps a list child to get the opening
 * intent, and open builds the details screen from it and finds its JazzyViewPager. Pages are found
 * by their tag and compared with the items ApplicationData holds as displayed. Tests that check
 * states before and after a fetch hold AsyncTasks on a PausedExecutorService and release them with
 * runAll.
 */
package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.tortenor.inotify.bean.NotificationItemBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.view.TouchImageView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
public class NewsItemDetailsTest extends AppTestSupport {

	/** The start of the stand-in's full article, which the feed items' short texts lack. */
	private static final String FULL_TEXT = "Sample News";
	/**
	 * Set by tap and by open; notification reads launcher, so tap must run first in any test that
	 * uses it.
	 */
	private ExpandableNewsListActivity launcher;
	private NewsItemDetailsActivity details;
	private JazzyViewPager pager;

	/** The first start, then a tap on the list's child; returns the intent the list starts. */
	private Intent tap(int group, int child) {
		// An empty list makes firstStart tick the first two catalogue sources.
		launcher = firstStart(new ArrayList<>(), a -> {});
		launcher.getExpandableListAdapter().getChildView(group, child, false, null, launcher.getExpandableListView())
				.performClick();
		// The tap on the child starts the details activity; its intent is taken from the
		// launcher's queue of started activities.
		return shadowOf(launcher).getNextStartedActivity();
	}

	private void open(Intent intent) {
		details = Robolectric.buildActivity(NewsItemDetailsActivity.class, intent).setup().get();
		pager = (JazzyViewPager) details.findViewById(R.id.jazzy_pager);
	}

	private RssItemBean shown(int position) {
		return ApplicationData.getInstance().getDisplayedItem(app, position);
	}

	private View view(int position, int id) {
		// Each page's root carries the tag "ScrollView" plus its position, so this finds only
		// pages the pager has instantiated.
		return pager.findViewWithTag("ScrollView" + position).findViewById(id);
	}

	private String text(int position, int id) {
		return ((TextView) view(position, id)).getText().toString();
	}

	private boolean spinning() {
		// While the article is being fetched, the share item's action view is a ProgressBar;
		// afterwards it is not.
		return menuItem(details, R.id.menu_item_share_action_provider_action_bar).getActionView() instanceof ProgressBar;
	}

	@Test
	public void pagesShowTheShownItemAtEachPosition() {
		open(tap(0, 0));
		// The tapped first child of group 0 opens as page 2 of the 4 displayed items, not as page
		// 0.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Review: a phone with a week of battery", text(2, R.id.title_text_view));
		assertFalse(text(2, R.id.date_text_view).isEmpty());
		assertTrue(text(2, R.id.hit_count_text_view).startsWith("Viewed: "));
		// Page 3 and then page 1, on either side of the start, must each bind the item displayed
		// at its own position.
		for (int position : new int[] { 3, 1 }) {
			pager.setCurrentItem(position);
			ShadowLooper.idleMainLooper();
			assertEquals(shown(position).getTitle(), text(position, R.id.title_text_view));
		}
		// a page built again while its view is still in the pager is moved, not added twice
		assertEquals(pager, ((View) pager.getAdapter().instantiateItem(pager, 1)).getParent());
	}

	@Test
	public void fetchesFullArticleThenCountsTheView() {
		Intent intent = tap(0, 0);
		// The executor is swapped before open, so the fetch the details screen starts at once is
		// held until runAll.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		open(intent);
		String link = shown(2).getLink();
		// The server's count is read before any background work, as the baseline for both
		// increments checked below.
		int hits = service.getHitCount(link);
		assertTrue(spinning());
		assertFalse(text(2, R.id.desc_text_view).contains(FULL_TEXT));
		background.runAll();
		ShadowLooper.idleMainLooper();
		assertTrue(shown(2).isIsFullArticleFetched());
		assertTrue(shown(2).getDescription().startsWith(FULL_TEXT));
		assertEquals(shown(2).getDescription(), text(2, R.id.desc_text_view));
		// The page shows at least 1: with a baseline of 0 it reads "Viewed: 1".
		assertEquals("Viewed: " + Math.max(1, hits), text(2, R.id.hit_count_text_view));
		assertFalse(spinning());
		// The second runAll releases the hit-count call queued after the fetch, which must raise
		// both the server's count and the item's by one.
		background.runAll();
		ShadowLooper.idleMainLooper();
		assertEquals(hits + 1, service.getHitCount(link));
		assertEquals(Integer.valueOf(hits + 1), shown(2).getHitCount());
	}

	@Test
	public void articleFetchedAfterSwipeGoesToItsOwnPage() {
		Intent intent = tap(0, 0);
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		open(intent);
		// The swipe to page 3 queues its fetch while page 2's is still held; after both run, each
		// page must show its own title and full text, so a result must land on its item's page,
		// not on the current one.
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		background.runAll();
		ShadowLooper.idleMainLooper();
		for (int position = 2; position <= 3; position++) {
			assertEquals(shown(position).getTitle(), text(position, R.id.title_text_view));
			assertTrue(text(position, R.id.desc_text_view).startsWith(FULL_TEXT));
		}
		assertFalse(spinning());
	}

	@Test
	public void imagesLoadAndArticleImageOpensZoomableFullScreen() {
		open(tap(0, 0));
		ImageView image = (ImageView) view(2, R.id.news_image_view);
		// Image loads here are not held, so the test waits for the drawable.
		runUntil(() -> image.getDrawable() != null);
		image.performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		// The full-screen intent carries the image address under "imageBitmap", and the new
		// screen's subtitle names the article's source.
		assertEquals(shown(2).getImage(), intent.getStringExtra("imageBitmap"));
		FullScreenImageActivity full = Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get();
		assertEquals("Gadget Corner - Technology", full.getSupportActionBar().getSubtitle());
		TouchImageView zoom = (TouchImageView) full.findViewById(R.id.image_view);
		runUntil(() -> zoom.getDrawable() != null);

		// Two fingers at (100,100) and (400,400) spread to (0,0) and (500,500), so each axis span
		// grows from 300 to 500 pixels and the zoom must pass 1.2.
		zoom.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		zoom.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100,
				400, 400));
		zoom.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 450, 450));
		zoom.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 500, 500));
		assertTrue(zoom.getScale() > 1.2f);
		zoom.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0,
				500, 500));
		zoom.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
		// After the pinch ends, a one-finger move from (10,10) to (60,40) must shift the matrix by
		// exactly 50 and 30, because the drag's translation is applied after the zoom.
		float[] before = new float[9], after = new float[9];
		zoom.getImageMatrix().getValues(before);
		zoom.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		zoom.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 40));
		zoom.getImageMatrix().getValues(after);
		assertEquals(50, after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.01);
		assertEquals(30, after[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y], 0.01);

		// Back in the pager, page 1's source image must load as well.
		pager.setCurrentItem(1);
		runUntil(() -> ((ImageView) view(1, R.id.source_image_view)).getDrawable() != null);
	}

	@Test
	public void imageOfAnArticleWhoseSourceIsGoneStillOpens() {
		Intent intent = tap(0, 0);
		// The stored sources are cleared after the tap but before open, so the article's source
		// can't be found; the image must still open, with no subtitle.
		ConfigManager.getInstance().setFeedConfigBeans(app, new ArrayList<>());
		open(intent);
		view(2, R.id.news_image_view).performClick();
		Intent full = shadowOf(details).getNextStartedActivity();
		assertEquals(shown(2).getImage(), full.getStringExtra("imageBitmap"));
		assertNull(full.getStringExtra("subTitle"));
	}

	private static MotionEvent touch(int action, float... xy) {
		// Builds one finger pointer per (x, y) pair, with ids 0, 1 and so on; for example
		// touch(ACTION_MOVE, 0, 0, 500, 500) gives two pointers.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void shareActionCarriesTheCurrentItem() throws Exception {
		open(tap(0, 0));
		pager.setCurrentItem(3);
		// Waiting for the full article means the shared text carries the fetched description, not
		// the feed's short one.
		runUntil(() -> shown(3).isIsFullArticleFetched());
		// ABS keeps the provider's intent in its package-private ActivityChooserModel.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getMethod("get", Context.class, String.class);
		Method getIntent = model.getMethod("getIntent");
		get.setAccessible(true);
		getIntent.setAccessible(true);
		// The model is looked up by the same history file name the share provider uses, so this
		// returns the provider's current intent.
		Intent share = (Intent) getIntent.invoke(get.invoke(null, details, "share_history.xml"));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(shown(3).getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the title, then "\n\r", then the description.
		assertEquals(shown(3).getTitle() + "\n\r" + shown(3).getDescription(), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void longPressesCopyAndOpenLink() {
		open(tap(0, 0));
		RssItemBean item = shown(2);
		// longPress returns the offered entries; entry 0 on the title copies the title to the
		// clipboard.
		assertEquals("[Copy Title, Copy Link, Open Link in Browser]", longPress(R.id.title_text_view, 0));
		assertEquals(item.getTitle(), clip());
		longPress(R.id.title_text_view, 1);
		assertEquals(item.getLink(), clip());
		assertEquals("[Copy Article, Copy Link, Open Link in Browser]", longPress(R.id.desc_text_view, 0));
		assertEquals(item.getDescription(), clip());
		longPress(R.id.desc_text_view, 2);
		Intent browse = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(item.getLink(), browse.getDataString());
	}

	/** Long-presses a view of the current page and picks an entry; returns the entries offered. */
	private String longPress(int id, int choice) {
		// Long-presses on the current page only, then clicks the chosen entry and idles the looper
		// so the copy or browser start has taken place before returning.
		view(pager.getCurrentItem(), id).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) {
			titles.add(entries.getItem(i).toString());
		}
		shadowOf(menu).clickOnItem(choice);
		ShadowLooper.idleMainLooper();
		return titles.toString();
	}

	private String clip() {
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0)
				.getText().toString();
	}

	/**
	 * The intent a news notification carries, its item stored as the notification does, once the
	 * user has left the list (which until destroyed puts its own items back on ITEM_UPDATED).
	 */
	private Intent notification(String link) {
		launcher.onDestroy();
		// The first group's second item supplies the source URL and title for the notification
		// bean.
		RssItemBean item = (RssItemBean) launcher.getExpandableListAdapter().getChild(0, 1);
		NotificationItemBean note = new NotificationItemBean("Gadget Corner", item.getSourceURL(), link,
				item.getTitle(), "", 1, System.currentTimeMillis());
		// Stored as the notification does; opening the details with it must use the note up,
		// leaving the stored list empty.
		ApplicationData.getInstance().addNotificationItem(app, note);
		return new Intent(app, NewsItemDetailsActivity.class).putExtra("notificationItem", note);
	}

	@Test
	public void notificationShowsOnlyItsItem() {
		// Used only for its first start and for setting launcher; the intent it returns is not
		// needed.
		tap(0, 1);
		RssItemBean item = (RssItemBean) launcher.getExpandableListAdapter().getChild(0, 1);
		open(notification(item.getLink()));
		assertTrue(ApplicationData.getInstance().getNotificationItems(app).isEmpty());
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(item.getTitle(), text(0, R.id.title_text_view));
		runUntil(() -> text(0, R.id.desc_text_view).startsWith(FULL_TEXT));
	}

	@Test
	public void failedArticleFetchSaysSo() {
		tap(0, 1);
		ShadowToast.reset();
		// A link the test server does not know makes the article fetch fail; the toast must report
		// it and the item must stay marked as not fetched.
		open(notification(service.getFilesUrl() + "index.html?item=unknown"));
		runUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.error_retrieving_article), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(0).isIsFullArticleFetched());
	}
}
