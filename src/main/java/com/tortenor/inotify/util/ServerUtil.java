/*
 * Wraps every call the app makes to its news server. Each public method builds a JSON request
 * body, posts it to the configured server URL plus a fixed path, and turns the reply into a
 * boolean, a list or a ResponseBean. Most request bodies start from getClientJSONObject, which
 * nests client settings read from ConfigManager and ApplicationData under a "bean" key.
 * sendHttpRequest does the posting with retries and exponential backoff, and the private extract
 * methods read the reply body as UTF-8 text before parsing it with org.json and a shared, lazily
 * built Gson. Connection failures reach callers as a ServerException carrying the transport
 * message; other failures are wrapped in a ServerException whose message names the operation.
 */
package com.tortenor.inotify.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.tortenor.inotify.R;
import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.bean.ResponseBean;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.ApplicationData;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.ServerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * Holds only static members; the state shared between calls is the Random used for backoff jitter
 * and the cached Gson.
 */
public final class ServerUtil {

	/**
	 * Total number of POST attempts per request, so at most four sleeps happen between them.
	 */
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Base delay for the first retry. The actual first wait is this plus a random 0 to 999 ms, and
	 * it is doubled after each failed attempt.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 1000;
	private static final Random random = new Random();
	/**
	 * Body text that extractBooleanResponse treats as success after trimming; any other non-blank
	 * body counts as failure.
	 */
	private static final String SUCCESS = "1";
	/**
	 * Paths appended to the server URL from ConfigManager, one per server operation.
	 */
	private static final String METHOD_UPDATE_CONFIGURATION = "/UpdateConfiguration";
	private static final String METHOD_REGISTER = "/registerAndroid";
	private static final String METHOD_LOAD_NEWS_LIST = "/loadNewsList";
	private static final String METHOD_LOAD_NEWS = "/loadNews";
	private static final String METHOD_LOAD_NEWS_FOR_SOURCE = "/loadNewsForSource";
	private static final String METHOD_FIND_SOURCES = "/searchForSources";
	private static final String METHOD_REPORT_ERROR = "/reportError";
	private static final String METHOD_LOAD_SOURCES = "/loadSources";
	private static final String METHOD_GET_FULL_ARTICLE = "/getFullArticle";
	private static final String METHOD_GET_NEWS_ITEMS = "/getNewsItems";
	private static final String METHOD_SAVE_SOURCE = "/saveOrUpdateSource";
	private static final String METHOD_SAVE_SOURCES = "/saveSources";
	private static final String METHOD_DELETE_SOURCE = "/deleteSource";
	private static final String METHOD_GET_SOURCES_SEARCH_QUERIES = "/getRssFeedsSearchQueries";
	private static final String METHOD_MARK_ARTICLE_VIEWED = "/markArticleViewed";

	/**
	 * Built on first use by getGson and then reused by every parse in this class.
	 */
	private static Gson gson;

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return <code>true</code>: success, false: failure
	 */
	public static boolean register(final Context context) throws ServerException {
		// The reply must be the plain text 1 for true. The URL is built outside the try block, so
		// errors from getServerURL reach the caller unwrapped.
		String serverUrl = ConfigManager.getInstance().getServerURL(context) + METHOD_REGISTER;
		try {
			HttpResponse httpResponse = sendHttpRequest(serverUrl,
					getClientJSONObject(context, true, true, true, true).toString());
			return extractBooleanResponse(httpResponse);
		} catch (ServerException ex) {
			// Rethrown unchanged so that a connection failure from sendHttpRequest keeps its own
			// message instead of the generic one below.
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Could not subscribe to news list, please try again in a moment ", ex);
		}
	}

	/**
	 * Sends the full client object, including all configured sources, and expects a bare JSON
	 * array of items; a blank body gives an empty list.
	 */
	public static List<RssItemBean> loadNewsList(final Context context) throws ServerException {
		String serverUrl = ConfigManager.getInstance().getServerURL(context) + METHOD_LOAD_NEWS_LIST;
		try {
			HttpResponse httpResponse = sendHttpRequest(serverUrl,
					getClientJSONObject(context, true, true, true, true).toString());
			return extractRssItems(httpResponse);

		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Could not load news list. Please try again in a moment", ex);
		}
	}

	/**
	 * Sends the same client object as loadNews but without the source list, plus the sourceId. The
	 * reply is an envelope with an error code and data; see extractResponseBean.
	 */
	public static ResponseBean<RssItemBean> loadNewsListForSource(final Context context, int sourceId)
			throws ServerException {
		String serverUrl = ConfigManager.getInstance().getServerURL(context) + METHOD_LOAD_NEWS_FOR_SOURCE;
		try {
			JSONObject jsonObject = getClientJSONObject(context, true, true, false, true);
			jsonObject.put("sourceId", sourceId);
			HttpResponse httpResponse = sendHttpRequest(serverUrl, jsonObject.toString());

			return extractResponseBean(httpResponse);

		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Could not load news list for. Please try again in a moment", ex);
		}
	}

	public static ResponseBean<RssItemBean> loadNews(final Context context) throws ServerException {
		String serverUrl = ConfigManager.getInstance().getServerURL(context) + METHOD_LOAD_NEWS;
		try {
			HttpResponse httpResponse = sendHttpRequest(serverUrl,
					getClientJSONObject(context, true, true, true, true).toString());
			return extractResponseBean(httpResponse);

		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Could not load news list. Please try again in a moment", ex);
		}
	}

	/**
	 * Sends only the device id and registration id along with the searchQuery; the reply is a JSON
	 * array of sources.
	 */
	public static List<FeedConfigBean> findSources(final Context context, String searchQuery) throws ServerException {
		String serverUrl = ConfigManager.getInstance().getServerURL(context) + METHOD_FIND_SOURCES;
		try {
			JSONObject searchObject = getClientJSONObject(context, true, true, false, false);
			searchObject.put("searchQuery", searchQuery);
			HttpResponse httpResponse = sendHttpRequest(serverUrl, searchObject.toString());
			return extractFeedConfigBeans(httpResponse);

		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Could not load news list. Please try again in a moment", ex);
		}
	}

	/**
	 * Unlike the other list readers, a null response here yields null rather than an empty list,
	 * because extractStringArrayResponse only creates its list once a response exists.
	 */
	public static List<String> getSourcesSearchQueries(final Context context) throws ServerException {
		String serverUrl = ConfigManager.getInstance().getServerURL(context) + METHOD_GET_SOURCES_SEARCH_QUERIES;
		try {
			JSONObject searchObject = getClientJSONObject(context, true, true, false, false);
			HttpResponse httpResponse = sendHttpRequest(serverUrl, searchObject.toString());
			return extractStringArrayResponse(httpResponse);

		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Could not load sources search queries. Please try again in a moment", ex);
		}
	}

	/**
	 * Returns null, not an empty array, for a null list. Since put with a null value on org.json's
	 * JSONObject removes the key, callers such as saveSources then send no configBeans field at
	 * all.
	 */
	private static JSONArray getFeedConfigBeansJSON(final List<FeedConfigBean> feedConfigBeans) throws JSONException {
		JSONArray jsonObjectArray = null;
		if (feedConfigBeans != null) {
			jsonObjectArray = new JSONArray();
			for (FeedConfigBean bean : feedConfigBeans) {
				jsonObjectArray.put(getFeedConfigBeanJSON(bean));
			}
		}
		return jsonObjectArray;
	}

	/**
	 * These field names are the ones sent for a source; saveOrUpdateSource and deleteSource send
	 * this object under configBean.
	 */
	private static JSONObject getFeedConfigBeanJSON(final FeedConfigBean bean) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", bean.getId());
		jsonObject.put("rssName", bean.getRssName());
		jsonObject.put("rssCategory", bean.getRssCategory());
		jsonObject.put("rssURL", bean.getRssURL());
		jsonObject.put("include", bean.getInclude());
		jsonObject.put("exclude", bean.getExclude());
		jsonObject.put("isNotificationEnabled", bean.isNotificationEnabled());
		return jsonObject;
	}

	/**
	 * Returns the response only after a 200 status. Any other status, including 408, is turned
	 * into a ConnectException so that it takes the retry path. Other IOExceptions, including
	 * ClientProtocolException, are not caught by the loop and leave on the first attempt.
	 */
	private static HttpResponse sendHttpRequest(final String serverUrl, final String json)
			throws ClientProtocolException, IOException, ServerException {
		HttpResponse httpResponse = null;
		HttpPost post = new HttpPost(serverUrl);
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/json; charset=utf-8");
		// Encodes the body as UTF-8 to match the charset in the Content-type header; the same post
		// object is resent on each attempt.
		StringEntity e = new StringEntity(json, "utf-8");
		e.setContentType("application/json");
		post.setEntity(e);
		// One client serves all attempts of this call, and a new one is created for each request.
		HttpClient defaultClient = new DefaultHttpClient();

		// The server might be down, so the request is retried a couple of
		// times.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(BACKOFF_MILLI_SECONDS);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d("inotify", "Attempt #" + i + " to register");
			try {
				httpResponse = defaultClient.execute(post);
				int serverResponseCode = httpResponse.getStatusLine().getStatusCode();
				if (serverResponseCode == HttpStatus.SC_REQUEST_TIMEOUT) {
					throw new ConnectException("Server dropped the connection for unknown reason");
				}
				if (serverResponseCode != HttpStatus.SC_OK) {
					throw new ConnectException("Error connecting to the server, please try again in a moment");
				}
				// A 200 response ends the loop, and the caller then reads its entity.
				break;
			} catch (ConnectException e1) {
				// After the last failed attempt, or when the wait is interrupted, the failure is
				// thrown as a ServerException carrying the connection error's message.
				httpResponse = null;
				Log.e("inotify", "Failed to connect to server on attempt " + i + ": "
						+ e1.getMessage());
				if (i == MAX_ATTEMPTS) {

					Log.e("inotify", "Reached max attempts " + i
							+ " and still could not connect to server");

					throw new ServerException(e1.getMessage(), e1);
				}
				try {
					Log.d("inotify", "Sleeping for " + backoff + " ms before retry");
					// Blocks the calling thread for the whole backoff, so a request can hold its
					// caller for tens of seconds.
					Thread.sleep(backoff);
				} catch (InterruptedException e2) {
					Log.d("inotify", "Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag that the caught exception cleared, so code
					// further up can still see it.
					Thread.currentThread().interrupt();
					throw new ServerException(e1.getMessage(), e1);
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		// Reached only through the break, so the response here always has status 200.
		return httpResponse;
	}

	/**
	 * Sends only the device id and the link, and the server answers with a single article object.
	 */
	public static RssItemBean retrieveRssItem(final Context context, final String link) throws ServerException {
		try {
			JSONObject jsonObject = getClientJSONObject(context, true, false, false, false);
			jsonObject.put("link", link);

			HttpResponse httpResponse = sendHttpRequest(
					ConfigManager.getInstance().getServerURL(context) + METHOD_GET_FULL_ARTICLE, jsonObject.toString());

			RssItemBean item = null;
			// A null response makes this method return null; the whole body is
			// parsed as a single RssItemBean, not as an array.
			if (httpResponse != null) {
				// Reads the entity stream fully into memory, re-adding a newline after each line.
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				item = getGson().fromJson(builder.toString(), RssItemBean.class);
			}
			return item;
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Error while getting the news item related to the link " + link, ex);
		}
	}

	/**
	 * The body holds only the links array, without the client bean the other calls send. A null
	 * list fails in the loop and is reported as a ServerException.
	 */
	public static List<RssItemBean> retrieveNotificationsItems(final Context context, List<String> links)
			throws ServerException {
		try {
			JSONArray linksArray = new JSONArray();
			for (String link : links) {
				linksArray.put(link);
			}
			// For example, the links a and b give {"links":["a","b"]}.
			JSONStringer jsonObject = new JSONStringer().object().key("links").value(linksArray).endObject();
			HttpResponse httpResponse = sendHttpRequest(
					ConfigManager.getInstance().getServerURL(context) + METHOD_GET_NEWS_ITEMS, jsonObject.toString());
			return extractRssItems(httpResponse);
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Error while retrieving the notifications list. Please try again in a moment", ex);
		}
	}

	/**
	 * A null response or a blank body both give an empty list. Otherwise the body must be a JSON
	 * array; each element is turned back into JSON text with getString and parsed by Gson into an
	 * RssItemBean.
	 */
	private static List<RssItemBean> extractRssItems(HttpResponse httpResponse) throws JsonSyntaxException,
			JSONException, UnsupportedEncodingException, IllegalStateException, IOException {
		List<RssItemBean> items = new ArrayList<RssItemBean>();
		if (httpResponse != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(),
					"UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			// Trimming means a body of only whitespace or newlines counts as empty, so no parse
			// error is raised for it.
			if (builder.toString().trim().length() > 0) {
				JSONTokener tokener = new JSONTokener(builder.toString());
				JSONArray finalResult = new JSONArray(tokener);
				for (int i = 0; i < finalResult.length(); i++) {
					items.add(getGson().fromJson(finalResult.getString(i), RssItemBean.class));
				}
			}

		}
		return items;
	}

	/**
	 * Expects an object with errorCode, errorMessage and data. Both errorCode and errorMessage
	 * must be present, or getInt and getString throw a JSONException, which the callers wrap.
	 */
	private static ResponseBean<RssItemBean> extractResponseBean(HttpResponse httpResponse)
			throws JsonSyntaxException, JSONException, UnsupportedEncodingException, IllegalStateException, IOException {

		ResponseBean<RssItemBean> bean = new ResponseBean<RssItemBean>();
		if (httpResponse != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(),
					"UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			if (builder.toString().trim().length() > 0) {
				JSONObject jsonObject = new JSONObject(builder.toString());
				int errorCode = jsonObject.getInt("errorCode");
				String errorMessage = jsonObject.getString("errorMessage");

				List<RssItemBean> items = new ArrayList<RssItemBean>();

				// A null result from translate is the case read as success: only then is data
				// parsed and set. Otherwise the bean carries the code and message, and its data is
				// left unset.
				ResponseBean.ErrorCode ec = ResponseBean.ErrorCode.translate(errorCode);
				if (ec == null) {
					JSONArray finalResult = jsonObject.getJSONArray("data");

					for (int i = 0; i < finalResult.length(); i++) {
						items.add(getGson().fromJson(finalResult.getString(i), RssItemBean.class));
					}

					bean.setData(items);
				} else {
					bean.setErrorCode(ec);
					bean.setErrorMessage(errorMessage);
				}
			}

		}
		return bean;
	}

	/**
	 * Example: a body of 1 followed by a newline trims to 1 and gives true, while 0, true or an
	 * empty body give false.
	 */
	private static boolean extractBooleanResponse(HttpResponse httpResponse) throws UnsupportedEncodingException,
			IllegalStateException, IOException, JSONException {
		if (httpResponse != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(),
					"UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			if (builder.toString().trim().length() > 0) {
				return builder.toString().trim().equals(SUCCESS);
			}
		}
		return false;
	}

	/**
	 * Elements are read with getString, so each array element comes back in its string form.
	 */
	private static List<String> extractStringArrayResponse(HttpResponse httpResponse) throws UnsupportedEncodingException,
			IllegalStateException, IOException, JSONException {
		List<String> result = null;
		if (httpResponse != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(),
					"UTF-8"));
			StringBuilder builder = new StringBuilder();
			result = new ArrayList<String>();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			if (builder.toString().trim().length() > 0) {
				JSONTokener tokener = new JSONTokener(builder.toString());
				JSONArray finalResult = new JSONArray(tokener);
				for (int i = 0; i < finalResult.length(); i++) {
					result.add(finalResult.getString(i));
				}
			}

		}
		return result;
	}

	/**
	 * Sends the error text with only the device id attached, and returns whether the server
	 * replied 1.
	 */
	public static boolean reportErrorToServer(final Context context, String error) throws ServerException {
		try {
			JSONObject jsonObject = getClientJSONObject(context, true, false, false, false);
			jsonObject.put("error", error);
			HttpResponse httpResponse = sendHttpRequest(
					ConfigManager.getInstance().getServerURL(context) + METHOD_REPORT_ERROR, jsonObject.toString());
			return extractBooleanResponse(httpResponse);
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Error while sending error report to the server", ex);
		}
	}

	/**
	 * Requests the sources the server holds for this device; the device id is the only optional
	 * client field sent.
	 */
	public static List<FeedConfigBean> loadSources(final Context context) throws ServerException {
		try {
			JSONObject jsonObject = getClientJSONObject(context, true, false, false, false);
			HttpResponse httpResponse = sendHttpRequest(
					ConfigManager.getInstance().getServerURL(context) + METHOD_LOAD_SOURCES, jsonObject.toString());
			return extractFeedConfigBeans(httpResponse);
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Error while loading the sources", ex);
		}
	}

	/**
	 * Mirrors extractRssItems but parses each element into a FeedConfigBean; a null response or a
	 * blank body gives an empty list.
	 */
	private static List<FeedConfigBean> extractFeedConfigBeans(HttpResponse httpResponse) throws JsonSyntaxException,
			JSONException, UnsupportedEncodingException, IllegalStateException, IOException {
		List<FeedConfigBean> items = new ArrayList<FeedConfigBean>();
		if (httpResponse != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(),
					"UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			if (builder.toString().trim().length() > 0) {
				JSONTokener tokener = new JSONTokener(builder.toString());
				JSONArray finalResult = new JSONArray(tokener);
				for (int i = 0; i < finalResult.length(); i++) {
					items.add(getGson().fromJson(finalResult.getString(i), FeedConfigBean.class));
				}
			}

		}
		return items;
	}

	/**
	 * Pushes the current settings with the registration id and name/email, but without the source
	 * list.
	 */
	public static boolean updateClientConfiguration(final Context context) throws ServerException {
		try {
			JSONObject jsonObject = getClientJSONObject(context, true, true, false, true);
			HttpResponse httpResponse = sendHttpRequest(
					ConfigManager.getInstance().getServerURL(context) + METHOD_UPDATE_CONFIGURATION,
					jsonObject.toString());
			return extractBooleanResponse(httpResponse);
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Error while updating the configuration on the server", ex);
		}
	}

	/**
	 * The server replies with the resulting source list, which is returned as parsed.
	 */
	public static List<FeedConfigBean> saveOrUpdateSource(final Context context, FeedConfigBean configBean)
			throws ServerException {
		try {
			JSONObject jsonObject = getClientJSONObject(context, true, false, false, false);
			JSONObject jsonConfigBean = getFeedConfigBeanJSON(configBean);
			jsonObject.put("configBean", jsonConfigBean);
			HttpResponse httpResponse = sendHttpRequest(
					ConfigManager.getInstance().getServerURL(context) + METHOD_SAVE_SOURCE, jsonObject.toString());
			return extractFeedConfigBeans(httpResponse);
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Error while saving the source ", ex);
		}
	}

	/**
	 * Sends the whole list in one request under configBeans and returns the list the server sends
	 * back.
	 */
	public static List<FeedConfigBean> saveSources(final Context context, List<FeedConfigBean> configBeans)
			throws ServerException {
		try {
			JSONObject jsonObject = getClientJSONObject(context, true, false, false, false);
			JSONArray jsonConfigBeans = getFeedConfigBeansJSON(configBeans);
			jsonObject.put("configBeans", jsonConfigBeans);
			HttpResponse httpResponse = sendHttpRequest(
					ConfigManager.getInstance().getServerURL(context) + METHOD_SAVE_SOURCES, jsonObject.toString());
			return extractFeedConfigBeans(httpResponse);
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Error while saving the source ", ex);
		}
	}

	/**
	 * Sends the source under configBean, and returns true only when the server replies 1.
	 */
	public static boolean deleteSource(final Context context, FeedConfigBean configBean) throws ServerException {
		try {
			JSONObject jsonObject = getClientJSONObject(context, true, false, false, false);
			JSONObject jsonConfigBean = getFeedConfigBeanJSON(configBean);
			jsonObject.put("configBean", jsonConfigBean);
			HttpResponse httpResponse = sendHttpRequest(
					ConfigManager.getInstance().getServerURL(context) + METHOD_DELETE_SOURCE, jsonObject.toString());
			return extractBooleanResponse(httpResponse);
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Error while saving the source ", ex);
		}
	}

	/**
	 * Sends the link together with the device id, registration id, and client name and email.
	 */
	public static boolean markArticleViewed(final Context context, String link) throws ServerException {
		String serverUrl = ConfigManager.getInstance().getServerURL(context) + METHOD_MARK_ARTICLE_VIEWED;
		try {
			JSONObject jsonObject = getClientJSONObject(context, true, true, false, true);
			jsonObject.put("link", link);
			HttpResponse httpResponse = sendHttpRequest(serverUrl, jsonObject.toString());
			return extractBooleanResponse(httpResponse);
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServerException("Error while marking article " + link + " as viewed", ex);
		}
	}

	/**
	 * Each flag adds one group of fields to the inner client object: deviceId, registrationId, the
	 * serialized configured sources, and name/email. lastHours, isNotificationEnabled and
	 * appVersion are always added. Example: register passes all four flags as true, while
	 * loadSources passes only deviceId, so its inner object holds deviceId plus the three fixed
	 * fields.
	 */
	private static JSONObject getClientJSONObject(final Context context, boolean deviceId, boolean registrationId,
			boolean configBeans, boolean clientNameAndEmail) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObjectClient = new JSONObject();
		if (deviceId) {
			jsonObjectClient.put("deviceId", ConfigManager.getInstance().getDeviceId(context));
		}
		if (registrationId) {
			jsonObjectClient.put("registrationId", ApplicationData.getInstance().getRegId());
		}
		if (configBeans) {
			jsonObjectClient.put("configBeans", getFeedConfigBeansJSON(ConfigManager.getInstance().getFeedConfigBeans(
					context)));
		}
		if (clientNameAndEmail) {
			String clientName = ConfigManager.getInstance().getUsername(context);
			String clientEmail = ConfigManager.getInstance().getUserEmail(context);
			// Values equal to the preference dialog titles are placeholders, not user input
			if (clientName != null
					&& !clientName.equalsIgnoreCase(context.getResources().getString(
							R.string.dialog_title_clientname_preference))) {
				jsonObjectClient.put("clientName", clientName);
			}
			// The comparison ignores case, so a stored value that differs from the dialog title
			// only in case is also left out.
			if (clientEmail != null
					&& !clientEmail.equalsIgnoreCase(context.getResources().getString(
							R.string.dialog_title_clientemail_preference))) {
				jsonObjectClient.put("clientEmail", clientEmail);
			}
		}
		jsonObjectClient.put("lastHours", ConfigManager.getInstance().getLastHours(context));
		jsonObjectClient.put("isNotificationEnabled", ConfigManager.getInstance().isNotificationEnabled(context));
		jsonObjectClient.put("appVersion", ConfigManager.getInstance().getAppVersion(context));
		// All client fields are nested under bean, and callers add their own keys beside it at the
		// top level.
		jsonObject.put("bean", jsonObjectClient);
		return jsonObject;
	}

	/**
	 * Dates in every parsed bean go through DateDeserializer, because all Gson parsing in this
	 * class uses this instance.
	 */
	private static Gson getGson() {
		if (gson == null) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
			gson = gsonBuilder.create();
		}
		return gson;
	}

}
