/*
 * Static helpers that turn user actions into screen changes and side effects for the news screens.
 * Each open method builds an explicit Intent and routes it through one private startActivity
 * wrapper. The two menu dispatchers map a selected item onto those helpers, the clipboard, sharing
 * or notification dismissal. No state is kept between calls, and every method works only on the
 * Context and RssItemBean passed in. Text gravity for an item is chosen from its language value,
 * or from the characters of its title when no language is set, and a dialog can prompt the user to
 * add an account.
 */
package com.tortenor.inotify.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TaskStackBuilder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.tortenor.inotify.AboutActivity;
import com.tortenor.inotify.NewsItemDetailsActivity;
import com.tortenor.inotify.NewsListActivity;
import com.tortenor.inotify.R;
import com.tortenor.inotify.SettingsActivity;
import com.tortenor.inotify.SourcesListActivity;
import com.tortenor.inotify.bean.RssItemBean;
import com.tortenor.inotify.common.MenuAction;

public class ActivityUtil {

	/**
	 * Shows the details screen for a given news item
	 * 
	 * @param itemBean
	 *            {@link RssItemBean} item to be displayed in the details screen
	 */

	public static void showNewsItemDetailsScreen(Context context,
			RssItemBean itemBean) {
		// The bean travels as a Serializable extra under Constants.KEY_ITEM, so the details screen
		// must read it back with that same key.
		Intent intent = new Intent(context, NewsItemDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable(Constants.KEY_ITEM, itemBean);
		intent.putExtras(bundle);
		startActivity(context, intent);
	}

	public static void openHomeActivity(Context context) {
		Intent intent = new Intent(context, NewsListActivity.class);
		startActivity(context, intent);
	}

	public static void openSettingsActivity(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		startActivity(context, intent);
	}

	public static void openAboutActivity(Context context) {
		Intent intent = new Intent(context, AboutActivity.class);
		startActivity(context, intent);
	}

	public static void openSourcesActivity(Context context) {
		Intent intent = new Intent(context, SourcesListActivity.class);
		startActivity(context, intent);
	}

	/**
	 * Shares a given news item over available mail/communication clients in the
	 * system (gmail, sms, facebook, twitter,...etc)
	 *
	 * @param itemBean
	 *            {@link RssItemBean}
	 */
	public static void shareNewsItem(Context context, RssItemBean itemBean) {

		// A null item is never shared; the user gets a short error toast instead.
		if (itemBean != null) {
			// Wrapping the send intent in a chooser lets the user pick the target app each time,
			// with the share string as the chooser title.
			startActivity(
					context,
					Intent.createChooser(
							createShareIntent(context, itemBean.getTitle(),
									itemBean.getLink()),
							context.getString(R.string.share)));
		} else {
			Toast.makeText(context,
					context.getString(R.string.error_sharing_item),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Create an intent to send the input content to declared communication
	 * channels.
	 * 
	 * @param title
	 *            Title of the message body
	 * @param link
	 *            Link of news item to be shared
	 * @return intent to send the sharing message
	 */
	public static Intent createShareIntent(Context context, String title,
			String link) {

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType(Constants.TEXT_PLAIN);
		send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, title + "\n\r" + link);
		return send;
	}

	/**
	 * Copies a given text value to the default clip board.This text can be used
	 * later to be pasted (using Paste action) in an input control
	 * 
	 * @param title
	 *            Label describing the copied text
	 * @param text
	 *            Text to be copied
	 */

	public static void copyText(Context context, String title, String text) {
		// From Honeycomb on, the content clipboard takes a labelled ClipData. Older releases get
		// only the bare text through the text clipboard, so there title is used only in the toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);

			ClipData clip = ClipData.newPlainText(title, text);
			clipboard.setPrimaryClip(clip);

		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);

		}

		// The toast shows the label followed directly by the copied string resource, with no
		// separator added here.
		Toast.makeText(context, title + context.getString(R.string.copied),
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * Start activity and pass the input {@link Intent} parameter
	 * 
	 * @param intent
	 *            {@link Intent} holding the data needed for the newly started
	 *            activity
	 */
	private static void startActivity(Context context, Intent intent) {
		// Every screen change in this class goes through here, so a flag or check added here
		// applies to all of them.
		context.startActivity(intent);
	}

	public static boolean onOptionsItemSelected(Context context, MenuItem item) {

		// Items are matched by their displayed title against MenuAction names in this order, and
		// the first match wins; titles must equal those names exactly.
		if (item.getTitle().equals(MenuAction.HOME.getName())) {
			ActivityUtil.openHomeActivity(context);

		} else if (item.getTitle().equals(MenuAction.ADD_EDIT_SOURCES.getName())) {
			ActivityUtil.openSourcesActivity(context);

		} else if (item.getTitle().equals(MenuAction.SETTINGS.getName())) {
			ActivityUtil.openSettingsActivity(context);
		} else if (item.getTitle().equals(MenuAction.ABOUT.getName())) {
			ActivityUtil.openAboutActivity(context);
		} else if (item.getItemId() == android.R.id.home) {
			// App icon in action bar clicked; go home
			Intent upIntent = NavUtils.getParentActivityIntent((Activity) context);
			// The Up branch is reached only when no title check matched, and it casts context to
			// Activity, so it requires an Activity context.
			if (NavUtils.shouldUpRecreateTask((Activity) context, upIntent)) {
				// This activity is NOT part of this app's task, so create a new
				// task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create((Activity) context)
				// Add all of this activity's parents to the back stack
						.addNextIntentWithParentStack(upIntent)
						// Navigate up to the closest parent
						.startActivities();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				((Activity) context).onBackPressed();
			}
		} else if (item.getTitle().equals(
						MenuAction.DISMISS_ALL_NOTIFICATIONS.getName())) {

			// Dismissing all notifications is followed by a confirmation toast.
			NotificationUtil.dismissAllNotifications(context);
			Toast.makeText(context,
					context.getString(R.string.dismissed_notifications),
					Toast.LENGTH_SHORT).show();
		}
		// True is returned even when nothing matched, so callers treat every item as handled.
		return true;
	}


	public static boolean onContextItemSelected(Context context,
			android.view.MenuItem item, RssItemBean itemBean) {

		// Entries are matched case-insensitively by item.toString() against MenuAction names;
		// itemBean must be non-null for any entry that matches.
		if (item.toString().equalsIgnoreCase(MenuAction.COPY_TITLE.getName())) {

			copyText(context, context.getString(R.string.title),
					itemBean.getTitle());

		} else if (item.toString().equalsIgnoreCase(MenuAction.COPY_ARTICLE.getName())) {

			copyText(context, context.getString(R.string.article),
					itemBean.getDescription());

		} else if (item.toString().equalsIgnoreCase(MenuAction.COPY_LINK.getName())) {

			copyText(context, context.getString(R.string.link),
					itemBean.getLink());

		} else if (item.toString().equalsIgnoreCase(MenuAction.OPEN_LINK.getName())) {

			// The item's link is parsed into a Uri and opened with ACTION_VIEW, leaving the choice
			// of handler to the system.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(itemBean.getLink()));
			context.startActivity(intent);

		}

		return true;
	}


	/**
	 * For a non-blank language, any value whose lowercase form contains "ar" gives RIGHT, e.g.
	 * "ar-EG", while "en" gives LEFT. Only a null or blank language falls back to scanning the
	 * title, which must then be non-null.
	 */
	public static int getGravity(RssItemBean itemBean) {
		if (itemBean.getLanguage() != null
				&& itemBean.getLanguage().trim().length() > 0) {

			if (itemBean.getLanguage().toLowerCase().contains("ar"))
				return Gravity.RIGHT;

		} else {
			if (isProbablyArabic(itemBean.getTitle()))
				return Gravity.RIGHT;
		}

		return Gravity.LEFT;
	}

	private static boolean isProbablyArabic(String s) {
		boolean found = false;
		// Returns true at the first value found between 0x0600 and 0x06E0; a title with none of
		// them, or an empty title, yields false and so left gravity.
		for (int i = 0; i < s.length(); i++) {

			int c = s.codePointAt(i);

			if (c >= 0x0600 && c <= 0x06E0) {
				found = true;
				break;
			}

		}

		return found;

	}

	/**
	 * Prompt the user about adding a new account to the device, i.e. an account
	 * matching one of the vendor specific accounts (i.e. gmail account in case
	 * of Android OS)
	 */
	public static void promptAddAccountDialog(final Context context) {
		// OK hands off to SystemUtil to start adding an account; Cancel has no listener and just
		// closes the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
		builder.setTitle("No email account found!")
				.setIcon(R.drawable.ic_launcher)
				.setMessage(
						"Didn't find an email account on your device. Do you want to add a new account now?")
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SystemUtil.startAddGoogleAccountIntent(context);
							}
						}).setNegativeButton(R.string.btn_cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();

	}

}
