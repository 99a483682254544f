/*
 * Shows the about screen: the app name and version come from string resources, a feedback button
 * opens SendFeedbackActivity, and onClick opens the app's web address in a browser. Option item
 * selections go through the shared ActivityUtil handler before the framework default.
 */
package com.tortenor.inotify;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tortenor.inotify.util.ActivityUtil;

public class AboutActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(getString(R.string.about));

		TextView tv = (TextView) findViewById(R.id.about_first_line);
		tv.setText(this.getResources().getText(R.string.app_name));

		tv = (TextView) findViewById(R.id.about_version);
		tv.setText(this.getResources().getText(R.string.app_version));
		// Captured because inside the anonymous listener below, this refers to the listener rather
		// than the activity.
		final AboutActivity activity = this;
		
		Button btnFeedback = (Button) findViewById(R.id.btn_feedback);
		btnFeedback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sendFeedbackIntent =  new Intent(activity, SendFeedbackActivity.class);
				// Request code 1 is the tag the result of the feedback screen comes back with.
				startActivityForResult(sendFeedbackIntent, 1);
				
			}
		});
	}

	/**
	 * Opens the application's web page in a browser.
	 */
	public void onClick(View view) {

		// The address is stored as a string resource, and ACTION_VIEW lets the system choose the
		// app that opens it.
		Uri uriUrl = Uri.parse(getResources().getString(R.string.app_url));
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shared handler runs first, then the framework's default decides the return value.
		ActivityUtil.onOptionsItemSelected(this, item);
		return super.onOptionsItemSelected(item);
	}

}
