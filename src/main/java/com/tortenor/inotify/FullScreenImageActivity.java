/*
 * Shows a single image full screen under an overlaid action bar. The image URL and the subtitle
 * come from the launching intent's "imageBitmap" and "subTitle" extras. The image is downloaded
 * and decoded on a background AsyncTask, and the result is handed to the TouchImageView on the UI
 * thread. The up/home item is passed to ActivityUtil.
 */
package com.tortenor.inotify;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tortenor.inotify.common.view.TouchImageView;
import com.tortenor.inotify.util.ActivityUtil;

import java.io.InputStream;
import java.net.URL;

public class FullScreenImageActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.full_screen_image_viewer);

		// Passing null makes loadImage read the intent that started the activity.
		loadImage(null);
	}

	private void loadImage(Intent intent) {
		// A null argument falls back to the launching intent.
		Intent tempIntent = (intent == null) ? getIntent() : intent;

		try {
			String imageUrl = tempIntent.getStringExtra("imageBitmap");
			String subtitle = tempIntent.getStringExtra("subTitle");

			getSupportActionBar().setSubtitle(subtitle);

			// A missing or malformed URL throws here, before the task starts. The catch below only
			// logs it, so the subtitle is already set but the view stays empty and no toast
			// appears.
			final URL myUrl = new URL(imageUrl);
			final TouchImageView imageView = (TouchImageView) findViewById(R.id.image_view);

			new AsyncTask<Void, Void, Drawable>() {

				@Override
				protected Drawable doInBackground(Void... voids) {
					Drawable drawable = null;
					try {
						// Any download or decode failure yields a null drawable, which
						// onPostExecute still sets, clearing the view, and reports.
						try (InputStream input = myUrl.openStream()) {
							drawable = Drawable.createFromStream(input, null);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					return drawable;
				}

				@Override
				protected void onPostExecute(Drawable drawable) {
					// This runs on the UI thread. A null drawable clears the view and then shows
					// the generic error toast.
					imageView.setImageDrawable(drawable);
					if (drawable == null)
						Toast.makeText(FullScreenImageActivity.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
				}
			}.execute(new Void[] { null, null, null });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return ActivityUtil.onOptionsItemSelected(this, item);
	}
}
