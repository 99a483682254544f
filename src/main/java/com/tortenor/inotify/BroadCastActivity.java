/*
 * Displays a broadcast message carried in the launching intent's extras under the key
 * broadCastMessage. Both onCreate and onNewIntent route into displayItem, so an intent delivered
 * to an already running instance replaces the shown text in place.
 */
package com.tortenor.inotify;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tortenor.inotify.util.ActivityUtil;

public class BroadCastActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.broadcast);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(getString(R.string.broadcast));

		displayItem(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		displayItem(intent);
	}

	/**
	 * Rewrites both text views on every call, so the latest intent always wins.
	 */
	private void displayItem(Intent intent) {
		TextView tvApp = (TextView) findViewById(R.id.app_title);
		tvApp.setText(this.getResources().getText(R.string.app_name));

		// The intent must carry extras, since getExtras returns null when it has none.
		Bundle bundle = intent.getExtras();

		TextView tvBroadCastMessage = (TextView) findViewById(R.id.broadcast_message);

		tvBroadCastMessage.setText(bundle.getString("broadCastMessage"));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ActivityUtil.onOptionsItemSelected(this, item);
		return super.onOptionsItemSelected(item);
	}

}
