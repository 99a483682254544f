/*
 * Prints, screen by screen, what a new user sees on first start: start reads the comma-separated
 * source names, shows the news service's base URL and hands both to firstStart, with print as the
 * per-screen callback. print writes the activity's title and class, and for expandable-list
 * screens it also writes the subtitle and every group and child row, flattened to text by texts.
 * It then adds the stored GCM registration id, any alert dialog still showing and the newest
 * toast. toastsShown carries over between calls, so each toast is printed once.
 */
package com.tortenor.inotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.tortenor.inotify.common.ApplicationData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: opens the app as a new user does on this machine (the news-service
 * stand-in running with feeds dated now, the app pointed at it, a Google account on the device)
 * and prints each screen it reaches up to the news list. Sources to save: -Dstart.sources="A,B", else
 * the first two of the catalogue. Run only when named: mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestSupport {

	/**
	 * Number of toasts already printed; if it was 1 and the shadow now counts 2, the latest
	 * toast's text is printed and 2 is kept.
	 */
	private int toastsShown;

	@Test
	public void start() {
		String sources = System.getProperty("start.sources", "");
		System.out.println("News service stand-in: " + service.getBaseUrl());
		// The empty check matters because "".split(",") yields one empty name, not an empty list.
		firstStart(sources.isEmpty() ? new ArrayList<String>() : Arrays.asList(sources.split(",")), this::print);
	}

	private void print(Activity activity) {
		System.out.println();
		System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
		if (activity instanceof SherlockExpandableListActivity) {
			CharSequence subtitle = ((SherlockExpandableListActivity) activity).getSupportActionBar().getSubtitle();
			if (subtitle != null) {
				System.out.println("   " + subtitle);
			}
			ExpandableListView list = ((SherlockExpandableListActivity) activity).getExpandableListView();
			ExpandableListAdapter adapter = list.getExpandableListAdapter();
			// A list with no adapter yet prints no rows.
			for (int group = 0; adapter != null && group < adapter.getGroupCount(); group++) {
				System.out.println(" [" + texts(adapter.getGroupView(group, true, null, list)) + "]");
				for (int child = 0; child < adapter.getChildrenCount(group); child++) {
					System.out.println("   - " + texts(adapter.getChildView(group, child, false, null, list)));
				}
			}
		}
		if (ApplicationData.getInstance().getRegId() != null) {
			System.out.println("   (registered with GCM: " + ApplicationData.getInstance().getRegId() + ")");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already have been dismissed, so only one that is still showing is
		// printed.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println(" dialog: " + ShadowAlertDialog.getLatestAlertDialog() + " "
					+ org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getMessage());
		}
		if (ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			System.out.println(" toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder texts = new StringBuilder();
		// A view that is neither a TextView nor a ViewGroup gives ""; a row holding "A", "" and
		// "B" becomes "A | B".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (!text.isEmpty()) {
				texts.append(texts.length() > 0 ? " | " : "").append(text);
			}
		}
		return texts.toString();
	}
}
