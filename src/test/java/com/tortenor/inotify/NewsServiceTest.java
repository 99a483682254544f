/*
 * Robolectric tests of ServerUtil's calls against the service object that AppTestSupport provides
 * as service, checking both the results and what the service stores. They cover registration, news
 * filtered by time window and words, full articles and hit counts, the source catalogue and
 * search, saving and deleting sources, error reports, connection failures and date parsing. Feeds
 * and pages are written to one shared temp directory and addressed by file: URLs, while their item
 * links point under service.getFilesUrl(). register() stores the sources, the window and a
 * registration id before registering, which the news calls rely on.
 */
package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.bean.ResponseBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.ServerException;
import com.tortenor.inotify.stub.NewsService;
import com.tortenor.inotify.util.DateDeserializer;
import com.tortenor.inotify.util.ServerUtil;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The news-service methods as the app's own ServerUtil calls them on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsServiceTest extends AppTestSupport {

	/**
	 * Created on the first call to file() and then shared by every test in the class; a file
	 * written under the same name replaces the earlier one.
	 */
	private static File dir;

	@Test
	public void registerAndLoadNewsKeepTheWindowAndTheWords() throws Exception {
		// Each item is "title minutesAgo". With a -6 hour (360 min) window, rain-stale at 480 min
		// is too old, and rain-storm and sun are dropped by the two words given to the source.
		String url = feed("news", "rain-new 30", "rain-old 300", "rain-stale 480", "rain-storm 60", "sun 60");
		register(new FeedConfigBean(77, "News", "Weather", url, "rain", "storm"), -6);
		NewsService.Client client = service.getClient(ConfigManager.getInstance().getDeviceId(app));
		assertEquals("reg-1", client.registrationId());
		assertEquals(url, client.configBeans().get(0).rssURL);

		ResponseBean<RssItemBean> news = ServerUtil.loadNews(app);
		assertEquals(List.of("rain-new", "rain-old"), titles(news.getData()));
		RssItemBean first = news.getData().get(0);
		assertEquals(url, first.getSourceURL());
		assertFalse(first.isIsFullArticleFetched());
		// 30 * 60000 = 1,800,000 ms ago, allowing 5 seconds for the test's own run time.
		assertEquals(System.currentTimeMillis() - 30 * 60000L, first.getPublishDate().getTime(), 5000);
		assertEquals(List.of("rain-new", "rain-old"), titles(ServerUtil.loadNewsList(app)));

		// the default window (0) is 2 hours; one source by its id; an unknown id's error code
		ConfigManager.getInstance().setLastHours(app, 0);
		// The 2-hour (120 min) window keeps rain-new at 30 min and drops rain-old at 300 min.
		assertEquals(List.of("rain-new"), titles(ServerUtil.loadNewsListForSource(app, 77).getData()));
		ResponseBean<RssItemBean> unknown = ServerUtil.loadNewsListForSource(app, 999);
		assertEquals(ResponseBean.ErrorCode.SOURCE_NOT_FOUND, unknown.getErrorCode());
		assertNull(unknown.getData());

		// updateClientConfiguration sends the name stored under the "clientName_preference" key.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("clientName_preference", "Ann").commit();
		assertTrue(ServerUtil.updateClientConfiguration(app));
		assertEquals("Ann", service.getClient(client.deviceId()).clientName());
	}

	@Test
	public void fullArticleItemsByLinksAndViews() throws Exception {
		register(new FeedConfigBean(78, "Article", "Weather", feed("article", "one 10"), null, null), -2);
		// The same link feed() writes for item "one" of the "article" feed.
		String link = service.getFilesUrl() + "index.html?item=article-one";
		RssItemBean full = ServerUtil.retrieveRssItem(app, link);
		assertTrue(full.isIsFullArticleFetched());
		assertTrue(full.getDescription(), full.getDescription().contains("placeholder article"));
		// The second link, with a trailing "x", matches no item, so only one item comes back.
		assertEquals(List.of("one"), titles(ServerUtil.retrieveNotificationsItems(app, List.of(link, link + "x"))));

		assertTrue(ServerUtil.markArticleViewed(app, link));
		// One view recorded on the service must also show as the loaded item's hit count.
		assertEquals(1, service.getHitCount(link));
		assertEquals(Integer.valueOf(1), ServerUtil.loadNewsList(app).get(0).getHitCount());
	}

	@Test
	public void catalogueSearchAndSuggestions() throws Exception {
		List<FeedConfigBean> catalogue = ServerUtil.loadSources(app);
		assertEquals(List.of("World Headlines", "Tech Daily", "Gadget Corner", "Sports Wire"), names(catalogue));
		assertEquals(service.getFilesUrl() + "tech.xml", catalogue.get(1).getRssURL());
		// The search term is upper case and still finds both tech sources.
		assertEquals(List.of("Tech Daily", "Gadget Corner"), names(ServerUtil.findSources(app, "TECHNOLOGY")));
		assertTrue(ServerUtil.getSourcesSearchQueries(app).containsAll(List.of("Sports", "Sports Wire")));
	}

	@Test
	public void saveOneFeedTheFeedsOfAPageSeveralAndDelete() throws Exception {
		String a = feed("a", "x 10"), b = feed("b", "y 10");
		FeedConfigBean one = new FeedConfigBean(null, "Mine", "Weather", a, null, null);
		List<FeedConfigBean> saved = ServerUtil.saveOrUpdateSource(app, one);
		assertEquals(List.of(a), urls(saved));
		// Sending the saved id makes the second save an update, so the same id comes back.
		one.setId(saved.get(0).getId());
		one.setRssName("Renamed");
		assertEquals(one.getId(), ServerUtil.saveOrUpdateSource(app, one).get(0).getId());

		// The relative hrefs a.xml and b.xml resolve against the page's folder, which is the same
		// directory where feeds a and b were written.
		String page = file("page.html", "<html><head><title>P</title>" + alternate("a.xml", "A")
				+ alternate("b.xml", "B") + "</head><body>Feeds</body></html>");
		List<FeedConfigBean> found = ServerUtil.saveOrUpdateSource(app, new FeedConfigBean(null, "P", "W", page, null,
				null));
		assertEquals(List.of("A", "B"), names(found));
		assertEquals(List.of(a, b), urls(found));

		List<FeedConfigBean> several = ServerUtil.saveSources(app, found);
		assertEquals(List.of("A", "B"), names(several));
		assertNotEquals(several.get(0).getId(), several.get(1).getId());
		String deviceId = ConfigManager.getInstance().getDeviceId(app);
		// The service keeps the device's sources in save order: the renamed single source, then A
		// and B.
		assertEquals(List.of("Renamed", "A", "B"), stored(deviceId));
		assertTrue(ServerUtil.deleteSource(app, several.get(0)));
		assertEquals(List.of("Renamed", "B"), stored(deviceId));
	}

	@Test
	public void anAddressThatIsNoFeedIsRefusedOnTheForm() throws Exception {
		String noFeed = service.getFilesUrl() + "placeholder.png";
		// A file that is not a feed is saved as nothing, so an empty list comes back.
		assertTrue(ServerUtil.saveOrUpdateSource(app, new FeedConfigBean(null, "P", "W", noFeed, null, null)).isEmpty());

		EditSourceActivity form = Robolectric.buildActivity(EditSourceActivity.class).setup().get();
		((TextView) form.findViewById(R.id.txtSourceName)).setText("Picture");
		((TextView) form.findViewById(R.id.txtSourceUrl)).setText(noFeed);
		((TextView) form.findViewById(R.id.txtSelectedCategory)).setText("World");
		((ViewGroup) form.findViewById(R.id.btnDelete).getParent()).getChildAt(0).performClick();
		String invalid = form.getString(R.string.invalid_source_url);
		runUntil(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
		// The form stays open after the invalid-URL toast.
		assertFalse(form.isFinishing());
	}

	@Test
	public void reportErrorReachesTheService() throws Exception {
		assertTrue(ServerUtil.reportErrorToServer(app, "trace of a crash"));
		List<NewsService.ErrorReport> reports = service.getErrorReports();
		// Only the newest report is checked, since the list may hold others.
		assertEquals("trace of a crash", reports.get(reports.size() - 1).error());
	}

	@Test
	public void anUnreachableServerIsAnErrorNotAnEmptyAnswer() throws Exception {
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so connecting to it fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		setServer("http://127.0.0.1:" + closed.getLocalPort() + "/NewsService.svc");
		try {
			ServerUtil.loadNewsList(app);
			fail();
		} catch (ServerException expected) {
			// The failure surfaces as a ServerException wrapping the ConnectException, not as an
			// empty list.
			assertTrue(expected.getCause() instanceof ConnectException);
		}
	}

	@Test
	public void datesBefore1970AreRead() {
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		// -86400000 ms is one day before the epoch, with a +0000 offset.
		assertEquals(-86400000L, gson.fromJson("\"/Date(-86400000+0000)/\"", Date.class).getTime());
	}

	private void register(FeedConfigBean source, int lastHours) throws Exception {
		// Wrapped in an ArrayList so the stored list is a mutable copy rather than the immutable
		// List.of.
		ConfigManager.getInstance().setFeedConfigBeans(app, new ArrayList<>(List.of(source)));
		ConfigManager.getInstance().setLastHours(app, lastHours);
		// register() is expected to send this id; it is set just before the call.
		ApplicationData.getInstance().setRegId("reg-1");
		assertTrue(ServerUtil.register(app));
	}

	/** A feed file whose items ("title minutesAgo") link to the stand-in's page; its file: URL. */
	private static String feed(String name, String... items) throws Exception {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + name
				+ "</title>");
		for (String item : items) {
			// "rain-new 30" splits into the title rain-new and 30 minutes, giving 1,800,000 ms ago
			// and a link ending in index.html?item=news-rain-new.
			String[] parts = item.split(" ");
			rss.append("<item><title>" + parts[0] + "</title><link>" + service.getFilesUrl() + "index.html?item="
					+ name + "-" + parts[0] + "</link><description>" + parts[0] + " text</description><pubDate>"
					+ rfc822(Long.parseLong(parts[1]) * 60000L) + "</pubDate></item>");
		}
		return file(name + ".xml", rss + "</channel></rss>");
	}

	private static String file(String name, String text) throws Exception {
		if (dir == null) {
			dir = Files.createTempDirectory("feeds").toFile();
		}
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.toURI().toString();
	}

	private static String alternate(String href, String title) {
		// An HTML alternate link tag that advertises an RSS feed at href under the given title.
		return "<link rel=\"alternate\" type=\"application/rss+xml\" href=\"" + href + "\" title=\"" + title + "\">";
	}

	private static List<String> stored(String deviceId) {
		// Names of the sources the service holds for this device, in its stored order.
		return service.getClient(deviceId).configBeans().stream().map(s -> s.rssName).collect(Collectors.toList());
	}

	private static List<String> titles(List<RssItemBean> items) {
		return items.stream().map(RssItemBean::getTitle).collect(Collectors.toList());
	}

	private static List<String> names(List<FeedConfigBean> sources) {
		return sources.stream().map(FeedConfigBean::getRssName).collect(Collectors.toList());
	}

	private static List<String> urls(List<FeedConfigBean> sources) {
		return sources.stream().map(FeedConfigBean::getRssURL).collect(Collectors.toList());
	}
}
