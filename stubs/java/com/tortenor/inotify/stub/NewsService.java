/*
 * Stand-in for the app's news service (NewsService.svc), a server that can't be had. The tests
 * and the start command use it in its place. It is a small HTTP server on 127.0.0.1 that answers
 * the JSON POSTs ServerUtil sends, dispatching on the last path segment, and always with HTTP 200.
 * It also serves the files of its data directory (the shipped catalogue's feeds, a page and an
 * image) at /files/<name>. Clients, hit counts and error reports live in memory only, and feeds
 * are read again on every request so new items show up on refresh.
 */
package com.tortenor.inotify.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class NewsService {

	private static final String BASE_PATH = "/services/news/NewsService.svc";
	private static final String FILES_PATH = "/files/";
	/** Written in the shipped files where the server's own files URL belongs. */
	private static final String FILES_PLACEHOLDER = "{files}";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern LINK_TAG = Pattern.compile("<link\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
	private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);");
	private static final Map<String, String> NAMED_ENTITIES = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"",
			"apos", "'", "nbsp", " ");
	private static final DateTimeFormatter LENIENT_DATE = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.appendPattern("d MMM yyyy H:mm[:ss][ z][ Z]").toFormatter(Locale.ENGLISH);

	/** A source, with the Gson field names of the app's FeedConfigBean. */
	public static class Source {
		public Integer id;
		public String rssName, rssCategory, rssImage, rssURL, include, exclude;
		public boolean isNotificationEnabled = true;
		public boolean isVisible = true;
		public boolean isSelected;
	}

	/**
	 * A snapshot of a stored client: the fields of the last registerAndroid/UpdateConfiguration
	 * beans (a field missing from a later bean keeps its value) and its saved sources.
	 */
	public record Client(String deviceId, String registrationId, String clientName, String clientEmail,
			int lastHours, boolean isNotificationEnabled, List<Source> configBeans) {
		public Client {
			configBeans = configBeans == null ? List.of() : List.copyOf(configBeans);
		}
	}

	/** One error report: the reporting device (null when the bean had none) and its text. */
	public record ErrorReport(String deviceId, String error) {}

	/** A news item, with the Gson field names of the app's RssItemBean. */
	private static class Item {
		String Title, Link, Description, PublishDate, DateStr, SourceURL, SourceImageURL, SourceImageTitle, Image;
		Boolean IsFullArticleFetched = false;
		Integer HitCount = 0;
		/** Publish time in millis, null when the feed gave no date we can read. */
		transient Long time;
	}

	private record Feed(String title, String image, List<Item> items) {}

	private record Fetched(byte[] bytes, String contentType, URL url) {}

	private final File dataDir;
	private HttpServer server;
	private ExecutorService executor;
	private final List<Source> catalogue = new ArrayList<>();
	/** The merged beans of each client by deviceId; its sources are kept in "configBeans". */
	private final Map<String, JsonObject> clients = new HashMap<>();
	private final Map<String, Integer> hits = new HashMap<>();
	private final List<ErrorReport> errors = new ArrayList<>();
	private int nextId = 1;

	private NewsService(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts a stand-in on 127.0.0.1:port (0 picks a free port) with the data of dataDir. */
	public static NewsService start(int port, File dataDir) throws IOException {
		NewsService service = new NewsService(dataDir);
		service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		service.loadCatalogue();
		// Unbounded: a request may fetch a feed from this very server while it is being answered.
		service.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "news-service");
			t.setDaemon(true);
			return t;
		});
		service.server.setExecutor(service.executor);
		service.server.createContext("/", service::handle);
		service.server.start();
		return service;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
	}

	public String getFilesUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + FILES_PATH;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The client stored for deviceId, or null when it never registered nor saved sources. */
	public synchronized Client getClient(String deviceId) {
		JsonObject client = clients.get(deviceId);
		return client == null ? null : GSON.fromJson(client, Client.class);
	}

	/** How many times markArticleViewed was called for link. */
	public synchronized int getHitCount(String link) {
		return hits.getOrDefault(link, 0);
	}

	public synchronized List<ErrorReport> getErrorReports() {
		return new ArrayList<>(errors);
	}

	/** args[0]: port (8080), args[1]: data directory (stubs/newsservice). Runs until killed. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		NewsService service = start(port, new File(args.length > 1 ? args[1] : "stubs/newsservice"));
		System.out.println(service.getBaseUrl());
		System.out.flush();
		Thread.currentThread().join();
	}

	private void loadCatalogue() throws IOException {
		File file = new File(dataDir, "catalogue.json");
		if (file.isFile()) {
			String json = Files.readString(file.toPath()).replace(FILES_PLACEHOLDER, getFilesUrl());
			catalogue.addAll(Arrays.asList(GSON.fromJson(json, Source[].class)));
			catalogue.forEach(this::reserveId);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(FILES_PATH)) {
				serveFile(exchange, path.substring(FILES_PATH.length()));
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String method = path.substring(path.lastIndexOf('/') + 1);
			String answer;
			try {
				answer = answer(method, parseObject(body));
			} catch (Exception e) {
				System.err.println("NewsService: /" + method + " failed: " + e);
				answer = "";
			}
			send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, String name) throws IOException {
		File root = dataDir.getCanonicalFile();
		File file = new File(root, name).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String type = switch (ext) {
		case "xml" -> "application/rss+xml; charset=utf-8";
		case "html", "htm" -> "text/html; charset=utf-8";
		case "json" -> "application/json; charset=utf-8";
		case "png" -> "image/png";
		case "jpg", "jpeg" -> "image/jpeg";
		default -> "application/octet-stream";
		};
		byte[] data = Files.readAllBytes(file.toPath());
		if (type.contains("charset")) {
			data = new String(data, StandardCharsets.UTF_8).replace(FILES_PLACEHOLDER, getFilesUrl())
					.getBytes(StandardCharsets.UTF_8);
		}
		send(exchange, 200, type, data);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			exchange.getResponseBody().write(data);
		}
	}

	// ---- methods ----

	private String answer(String method, JsonObject request) {
		JsonObject bean = request.has("bean") && request.get("bean").isJsonObject()
				? request.getAsJsonObject("bean") : new JsonObject();
		String deviceId = str(bean, "deviceId");
		switch (method) {
		case "registerAndroid", "UpdateConfiguration":
			updateClient(deviceId, bean);
			return "1";
		case "loadNews", "loadNewsList": {
			// the request's own sources when it sent them, else the client's stored ones
			List<Item> items = news(bean.has("configBeans") ? sources(bean.get("configBeans")) : stored(deviceId), bean);
			return method.equals("loadNews") ? wrap(0, "", items) : GSON.toJson(items);
		}
		case "loadNewsForSource": {
			String id = str(request, "sourceId");
			Source source = id == null ? null : findSource(deviceId, id);
			return source == null ? wrap(1, "Source not found", List.of()) : wrap(0, "", news(List.of(source), bean));
		}
		case "getFullArticle":
			return fullArticle(deviceId, str(request, "link"));
		case "getNewsItems": {
			List<String> links = new ArrayList<>();
			if (request.has("links") && request.get("links").isJsonArray()) {
				request.getAsJsonArray("links").forEach(e -> links.add(e.getAsString()));
			}
			Map<String, Item> found = findItems(candidates(deviceId), links);
			return GSON.toJson(links.stream().distinct().map(found::get).filter(Objects::nonNull).toList());
		}
		case "markArticleViewed":
			synchronized (this) {
				hits.merge(Objects.toString(str(request, "link"), ""), 1, Integer::sum);
			}
			return "1";
		case "loadSources":
			return GSON.toJson(catalogue);
		case "searchForSources": {
			String q = Objects.toString(str(request, "searchQuery"), "").trim().toLowerCase(Locale.ROOT);
			return GSON.toJson(catalogue.stream().filter(s -> Arrays.asList(s.rssName, s.rssCategory, s.rssURL)
					.stream().anyMatch(v -> v != null && v.toLowerCase(Locale.ROOT).contains(q))).toList());
		}
		case "getRssFeedsSearchQueries": {
			Set<String> queries = new LinkedHashSet<>();
			catalogue.forEach(s -> queries.add(s.rssCategory));
			catalogue.forEach(s -> queries.add(s.rssName));
			queries.remove(null);
			return GSON.toJson(queries);
		}
		case "saveOrUpdateSource":
			return GSON.toJson(saveOrUpdateSource(deviceId, source(request.get("configBean"))));
		case "saveSources": {
			List<Source> sources = sources(request.get("configBeans"));
			storeSources(deviceId, sources);
			return GSON.toJson(sources);
		}
		case "deleteSource": {
			Source gone = source(request.get("configBean"));
			synchronized (this) {
				List<Source> sources = stored(deviceId);
				if (gone != null && sources.removeIf(s -> gone.id != null ? gone.id.equals(s.id)
						: Objects.equals(gone.rssURL, s.rssURL))) {
					clients.get(key(deviceId)).add("configBeans", GSON.toJsonTree(sources));
				}
			}
			return "1";
		}
		case "reportError":
			synchronized (this) {
				errors.add(new ErrorReport(deviceId, str(request, "error")));
			}
			return "1";
		default:
			System.err.println("NewsService: unknown method /" + method);
			return "";
		}
	}

	/** Merges the bean into the stored client: a key the bean has replaces the stored one. */
	private synchronized void updateClient(String deviceId, JsonObject bean) {
		JsonObject client = clients.computeIfAbsent(key(deviceId), k -> new JsonObject());
		bean.entrySet().forEach(e -> client.add(e.getKey(), e.getValue()));
		stored(deviceId).forEach(this::reserveId);
	}

	/** A copy of the client's saved sources; empty when there is no such client. */
	private synchronized List<Source> stored(String deviceId) {
		JsonObject client = clients.get(key(deviceId));
		return client == null ? new ArrayList<>() : sources(client.get("configBeans"));
	}

	/** Gives sources without an id a new one, then adds them to (or replaces them in) the client's. */
	private synchronized void storeSources(String deviceId, List<Source> sources) {
		List<Source> all = stored(deviceId);
		for (Source s : sources) {
			if (s.id == null) {
				s.id = nextId++;
			}
			reserveId(s);
			all.removeIf(old -> s.id.equals(old.id));
			all.add(s);
		}
		JsonObject client = clients.computeIfAbsent(key(deviceId), k -> new JsonObject());
		client.addProperty("deviceId", deviceId);
		client.add("configBeans", GSON.toJsonTree(all));
	}

	private void reserveId(Source s) {
		if (s.id != null) {
			nextId = Math.max(nextId, s.id + 1);
		}
	}

	private synchronized Source findSource(String deviceId, String id) {
		List<Source> all = stored(deviceId);
		all.addAll(catalogue);
		return all.stream().filter(s -> s.id != null && id.equals(s.id.toString())).findFirst().orElse(null);
	}

	/** Where a link is looked for: the client's sources, the catalogue, then everyone else's. */
	private synchronized List<Source> candidates(String deviceId) {
		List<Source> all = stored(deviceId);
		all.addAll(catalogue);
		clients.keySet().forEach(other -> all.addAll(stored(other)));
		Set<String> urls = new HashSet<>();
		all.removeIf(s -> s.rssURL == null || !urls.add(s.rssURL));
		return all;
	}

	/** The sources' items published in the last -lastHours hours (2 when not negative), newest first. */
	private List<Item> news(List<Source> sources, JsonObject bean) {
		int lastHours = bean.has("lastHours") ? bean.get("lastHours").getAsInt() : 0;
		long now = System.currentTimeMillis();
		long since = now - (lastHours < 0 ? -(long) lastHours : 2L) * 3_600_000L;
		Map<String, Item> byLink = new LinkedHashMap<>();
		for (Source source : sources) {
			for (Item item : items(source)) {
				if ((item.time == null || item.time >= since) && matches(source, item)) {
					byLink.putIfAbsent(item.Link, item);
				}
			}
		}
		List<Item> list = new ArrayList<>(byLink.values());
		list.sort(Comparator.comparingLong((Item i) -> i.time == null ? now : i.time).reversed());
		return list;
	}

	/** Whether the item holds one of the source's include words (if any) and none of its exclude words. */
	private static boolean matches(Source source, Item item) {
		String text = (item.Title + " " + item.Description).toLowerCase(Locale.ROOT);
		List<String> include = words(source.include);
		return (include.isEmpty() || include.stream().anyMatch(text::contains))
				&& words(source.exclude).stream().noneMatch(text::contains);
	}

	private static List<String> words(String list) {
		return list == null ? List.of() : Arrays.stream(list.toLowerCase(Locale.ROOT).split("[,\\s]+"))
				.filter(w -> !w.isEmpty()).toList();
	}

	private static String wrap(int errorCode, String errorMessage, List<Item> items) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", errorCode);
		o.addProperty("errorMessage", errorMessage);
		o.add("data", GSON.toJsonTree(items));
		return GSON.toJson(o);
	}

	/** The first item found in the sources for each of the links, by link. */
	private Map<String, Item> findItems(List<Source> sources, Collection<String> links) {
		Set<String> wanted = new HashSet<>(links);
		Map<String, Item> found = new HashMap<>();
		for (Source source : sources) {
			for (Item item : found.size() < wanted.size() ? items(source) : List.<Item>of()) {
				if (wanted.contains(item.Link)) {
					found.putIfAbsent(item.Link, item);
				}
			}
		}
		return found;
	}

	/** The item with the text of its page (or else the feed's) as Description; empty when unknown. */
	private String fullArticle(String deviceId, String link) {
		Item item = link == null ? null : findItems(candidates(deviceId), List.of(link)).get(link);
		if (item == null) {
			return "";
		}
		try {
			Fetched page = fetch(link);
			String type = Objects.toString(page.contentType(), "text/html").toLowerCase(Locale.ROOT);
			String text = type.contains("html") || type.startsWith("text/") ? pageText(decode(page)) : "";
			if (!text.isEmpty()) {
				item.Description = text;
			}
		} catch (Exception e) {
			System.err.println("NewsService: could not fetch article " + link + ": " + e);
		}
		item.IsFullArticleFetched = true;
		return GSON.toJson(item);
	}

	/** A feed gives the one source, stored; a page gives the feeds it names, not stored; else none. */
	private List<Source> saveOrUpdateSource(String deviceId, Source bean) {
		if (bean == null || bean.rssURL == null || bean.rssURL.isBlank()) {
			return List.of();
		}
		Fetched page;
		try {
			page = fetch(bean.rssURL.trim());
		} catch (Exception e) {
			System.err.println("NewsService: could not fetch " + bean.rssURL + ": " + e);
			return List.of();
		}
		Feed feed = toFeed(parseXml(page.bytes()));
		if (feed != null) {
			if (bean.rssName == null || bean.rssName.isBlank()) {
				bean.rssName = feed.title();
			}
			if (bean.rssImage == null || bean.rssImage.isBlank()) {
				bean.rssImage = feed.image();
			}
			storeSources(deviceId, List.of(bean));
			return List.of(bean);
		}
		Map<String, Source> found = new LinkedHashMap<>();
		Matcher tag = LINK_TAG.matcher(decode(page));
		while (tag.find()) {
			Map<String, String> attributes = new HashMap<>();
			Matcher a = ATTRIBUTE.matcher(tag.group());
			while (a.find()) {
				String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
				attributes.put(a.group(1).toLowerCase(Locale.ROOT), unescape(value).trim());
			}
			String href = attributes.get("href");
			if (href == null || !"application/rss+xml".equalsIgnoreCase(attributes.get("type"))
					|| !Arrays.asList(attributes.getOrDefault("rel", "").toLowerCase(Locale.ROOT).split("\\s+"))
							.contains("alternate")) {
				continue;
			}
			Source source = new Source();
			try {
				source.rssURL = new URL(page.url(), href).toString();
			} catch (IOException e) {
				continue;
			}
			String title = attributes.get("title");
			source.rssName = title == null || title.isEmpty() ? source.rssURL : title;
			source.rssCategory = bean.rssCategory;
			source.include = bean.include;
			source.exclude = bean.exclude;
			source.isNotificationEnabled = bean.isNotificationEnabled;
			found.putIfAbsent(source.rssURL, source);
		}
		return new ArrayList<>(found.values());
	}

	// ---- feeds ----

	/** The source's items as its feed has them now; none when it can't be read. */
	private List<Item> items(Source source) {
		Feed feed = null;
		try {
			feed = source.rssURL == null ? null : toFeed(parseXml(fetch(source.rssURL.trim()).bytes()));
		} catch (Exception e) {
			System.err.println("NewsService: could not read feed " + source.rssURL + ": " + e);
		}
		if (feed == null) {
			return List.of();
		}
		String image = source.rssImage;
		if (image == null || image.isBlank()) {
			image = catalogue.stream().filter(s -> s.id != null && s.id.equals(source.id) && s.rssImage != null)
					.map(s -> s.rssImage).findFirst().orElse(feed.image());
		}
		for (Item item : feed.items()) {
			item.SourceURL = source.rssURL;
			item.SourceImageURL = image;
			item.SourceImageTitle = feed.title();
			item.HitCount = getHitCount(item.Link);
		}
		return feed.items();
	}

	/** The RSS 2.0 feed of the document's root, or null when the root is not rss. */
	private static Feed toFeed(Element rss) {
		if (rss == null || !"rss".equals(rss.getNodeName())) {
			return null;
		}
		Element channel = child(rss, "channel");
		List<Item> items = new ArrayList<>();
		if (channel == null) {
			return new Feed(null, null, items);
		}
		for (Element e : children(channel, "item")) {
			Item item = new Item();
			item.Title = text(e, "title");
			item.Link = text(e, "link");
			if (item.Link == null || item.Link.isEmpty()) {
				item.Link = text(e, "guid");
			}
			if (item.Link == null || item.Link.isEmpty()) {
				continue;
			}
			item.Description = text(e, "description");
			item.time = parseDate(text(e, "pubDate"));
			item.PublishDate = item.time == null ? null : "/Date(" + item.time + "+0000)/";
			item.DateStr = item.time == null ? null : DateTimeFormatter.RFC_1123_DATE_TIME.format(
					Instant.ofEpochMilli(item.time).atOffset(ZoneOffset.UTC));
			for (Element media : children(e, null)) {
				String name = media.getNodeName(), type = media.getAttribute("type"), url = media.getAttribute("url");
				boolean image = type.isEmpty() || type.startsWith("image");
				if (item.Image == null && !url.isEmpty() && (name.equals("media:thumbnail")
						|| image && (name.equals("enclosure") || name.equals("media:content")))) {
					item.Image = url.trim();
				}
			}
			items.add(item);
		}
		Element image = child(channel, "image");
		return new Feed(text(channel, "title"), image == null ? null : text(image, "url"), items);
	}

	/** An RSS date in millis: RFC 1123 first, then leniently (no zone means UTC); null when unreadable. */
	static Long parseDate(String date) {
		if (date == null || date.isBlank()) {
			return null;
		}
		String s = date.trim().replaceAll("\\s+", " ");
		try {
			return ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			// lenient forms below: day name dropped, UT/UTC/Z read as GMT, or ISO 8601
		}
		String t = s.replaceFirst("^[A-Za-z]+,? ", "").replaceFirst(" (UT|UTC|Z)$", " GMT");
		for (DateTimeFormatter f : List.of(LENIENT_DATE, DateTimeFormatter.ISO_DATE_TIME)) {
			try {
				TemporalAccessor parsed = f.parseBest(f == LENIENT_DATE ? t : s, ZonedDateTime::from, LocalDateTime::from);
				return parsed instanceof ZonedDateTime z ? z.toInstant().toEpochMilli()
						: ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC).toEpochMilli();
			} catch (RuntimeException e) {
				// try the next form
			}
		}
		return null;
	}

	// ---- fetching and markup ----

	/** The content of an http(s) or file URL, following up to 5 redirects; any non-200 fails. */
	private static Fetched fetch(String address) throws IOException {
		URL url = new URL(address);
		for (int redirects = 0;; redirects++) {
			if (!List.of("http", "https", "file").contains(url.getProtocol())) {
				throw new IOException("Unsupported protocol " + url.getProtocol());
			}
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("User-Agent", "NewsService stand-in");
			if (connection instanceof HttpURLConnection http) {
				http.setInstanceFollowRedirects(false);
				int code = http.getResponseCode();
				String location = http.getHeaderField("Location");
				if (code != 200) {
					http.disconnect();
					if (code / 100 != 3 || location == null || redirects == 5) {
						throw new IOException("HTTP " + code + " from " + url);
					}
					url = new URL(url, location);
					continue;
				}
			}
			try (InputStream in = connection.getInputStream()) {
				return new Fetched(in.readAllBytes(), connection.getContentType(), url);
			}
		}
	}

	/** The root element, or null when the bytes are not well-formed XML. */
	private static Element parseXml(byte[] bytes) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
			return builder.parse(new ByteArrayInputStream(bytes)).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	/** The direct child elements called name (all of them when name is null). */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && (name == null || name.equals(e.getNodeName()))) {
				list.add(e);
			}
		}
		return list;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	/** The page as text, in the charset of its content type (UTF-8 when none or unknown). */
	private static String decode(Fetched page) {
		Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(Objects.toString(page.contentType(), ""));
		Charset charset = m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1))
				: StandardCharsets.UTF_8;
		return new String(page.bytes(), charset);
	}

	/** The page's readable text: no comments, head, scripts, styles or tags; whitespace collapsed. */
	private static String pageText(String html) {
		String text = html.replaceAll("(?s)<!--.*?-->", " ")
				.replaceAll("(?is)<(script|style|noscript|head|template)\\b.*?</\\1\\s*>", " ")
				.replaceAll("(?i)</?(p|div|br|hr|h[1-6]|li|ul|ol|dl|dt|dd|tr|td|th|table|section|article|header|"
						+ "footer|nav|main|aside|blockquote|pre|figure|figcaption|body|html|title)\\b[^>]*>", " ")
				.replaceAll("<[^>]*>", "");
		return unescape(text).replaceAll("[\\s\\u00a0]+", " ").trim();
	}

	/** Replaces the common named entities and all numeric ones; others stay as they are. */
	private static String unescape(String text) {
		Matcher m = ENTITY.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String e = m.group(1), r = NAMED_ENTITIES.getOrDefault(e.toLowerCase(Locale.ROOT), m.group());
			if (e.startsWith("#")) {
				boolean hex = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X');
				try {
					r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
				} catch (RuntimeException ex) {
					// not a valid code point: left as it is
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ---- JSON ----

	private static JsonObject parseObject(String body) {
		try {
			JsonElement e = JsonParser.parseString(body);
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static Source source(JsonElement e) {
		return e == null || !e.isJsonObject() ? null : GSON.fromJson(e, Source.class);
	}

	private static List<Source> sources(JsonElement e) {
		List<Source> list = new ArrayList<>();
		if (e != null && e.isJsonArray()) {
			e.getAsJsonArray().forEach(one -> Optional.ofNullable(source(one)).ifPresent(list::add));
		}
		return list;
	}

	private static String key(String deviceId) {
		return Objects.toString(deviceId, "");
	}
}
