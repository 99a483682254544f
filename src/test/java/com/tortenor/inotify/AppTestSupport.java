package com.tortenor.inotify;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ExpandableListAdapter;

import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.MenuAction;
import com.sun.net.httpserver.HttpServer;
import com.tortenor.inotify.stub.NewsService;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: the news-service stand-in on a free loopback port with the app pointed at
 * it, a Google account on the device, fresh app singletons, and the host's part (main looper,
 * started services) played while waiting.
 */
public abstract class AppTestSupport {

	private static final Pattern PUB_DATE = Pattern.compile("<pubDate>[^<]*</pubDate>");

	protected static NewsService service;
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		if (service == null) {
			service = NewsService.start(0, freshData());
		}
		for (Class<?> type : new Class<?>[] { ConfigManager.class, ApplicationData.class,
				ExpandableNewsListActivity.class, NewsListActivity.class }) {
			resetStatics(type);
		}
		app = RuntimeEnvironment.getApplication();
		setServer(service.getBaseUrl());
		addGoogleAccount();
	}

	/**
	 * A copy of the stand-in's shipped data whose feed items are dated from now backwards, 7
	 * minutes apart, so that they fall in the news windows.
	 */
	protected static File freshData() throws IOException {
		File dir = Files.createTempDirectory("newsservice").toFile();
		long minutesAgo = 0;
		for (File file : new File("stubs/newsservice").listFiles()) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			if (file.getName().endsWith(".xml")) {
				Matcher matcher = PUB_DATE.matcher(new String(bytes, StandardCharsets.UTF_8));
				StringBuffer feed = new StringBuffer();
				while (matcher.find()) {
					minutesAgo += 7;
					matcher.appendReplacement(feed, "<pubDate>" + rfc822(minutesAgo * 60000L) + "</pubDate>");
				}
				bytes = matcher.appendTail(feed).toString().getBytes(StandardCharsets.UTF_8);
			}
			Files.write(new File(dir, file.getName()).toPath(), bytes);
		}
		return dir;
	}

	protected static String rfc822(long millisAgo) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusNanos(
				millisAgo * 1000000L));
	}

	/**
	 * The first start as a new user makes it: the launcher registers with GCM and the service,
	 * opens the source selection, where the named catalogue sources (or the first two) are
	 * ticked and saved, and comes back to show their news. Each screen reached is handed to
	 * onScreen.
	 */
	protected ExpandableNewsListActivity firstStart(List<String> sourceNames, Consumer<Activity> onScreen) {
		final ExpandableNewsListActivity launcher = Robolectric.buildActivity(ExpandableNewsListActivity.class)
				.setup().get();
		onScreen.accept(launcher);
		runUntil(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
		Intent select = shadowOf(launcher).getNextStartedActivityForResult().intent;
		final SelectSourcesActivity selectSources = Robolectric.buildActivity(SelectSourcesActivity.class, select)
				.setup().get();
		runUntil(() -> selectSources.getExpandableListAdapter() != null);
		ExpandableListAdapter sources = selectSources.getExpandableListAdapter();
		int ticked = 0;
		for (int group = 0; group < sources.getGroupCount(); group++) {
			for (int child = 0; child < sources.getChildrenCount(group); child++) {
				FeedConfigBean source = (FeedConfigBean) sources.getChild(group, child);
				if (sourceNames.isEmpty() ? ticked < 2 : sourceNames.contains(source.getRssName())) {
					sources.getChildView(group, child, false, null, selectSources.getExpandableListView())
							.performClick();
					ticked++;
				}
			}
		}
		onScreen.accept(selectSources);
		selectSources.onOptionsItemSelected(menuItem(selectSources, MenuAction.ARROW.getId()));
		runUntil(() -> selectSources.isFinishing());
		shadowOf(launcher).receiveResult(select, shadowOf(selectSources).getResultCode(),
				shadowOf(selectSources).getResultIntent());
		runUntil(() -> launcher.getExpandableListAdapter() != null || ShadowToast.getLatestToast() != null);
		onScreen.accept(launcher);
		return launcher;
	}

	/** The item of the action-bar menu that the activity keeps in its field "menu". */
	protected static com.actionbarsherlock.view.MenuItem menuItem(Activity activity, int id) {
		try {
			Field field = activity.getClass().getDeclaredField("menu");
			field.setAccessible(true);
			return ((com.actionbarsherlock.view.Menu) field.get(activity)).findItem(id);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Another server on this machine, which answers every request with the given body. */
	protected static String answering(String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	protected void setServer(String url) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_preference", url).commit();
	}

	protected void addGoogleAccount() {
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
	}

	private static void resetStatics(Class<?> type) throws IllegalAccessException {
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
				field.setAccessible(true);
				Class<?> fieldType = field.getType();
				field.set(null, fieldType == boolean.class ? Boolean.FALSE : fieldType == int.class ? 0 : null);
			}
		}
	}

	/** Runs the main looper and the services the app starts until the condition holds. */
	protected void runUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			deliverStartedServices();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	protected void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent()
						.getClassName());
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A context-menu item as the framework hands it to onContextItemSelected. */
	protected static MenuItem contextItem(final String title, final ContextMenu.ContextMenuInfo menuInfo) {
		RoboMenuItem item = new RoboMenuItem() {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return menuInfo;
			}

			@Override
			public String toString() {
				return title;
			}
		};
		item.setTitle(title);
		return item;
	}
}
