/*
 * Checks that a fresh launcher uses list navigation in its action bar with five entries, and that
 * it stores a GCM registration id once the main looper and the services it starts have been run.
 */
package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.actionbarsherlock.app.ActionBar;
import com.tortenor.inotify.common.ApplicationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestSupport {

	@Test
	public void launcherShowsIntervalsAndRegistersWithGcm() {
		ExpandableNewsListActivity activity = Robolectric.buildActivity(ExpandableNewsListActivity.class).setup()
				.get();
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
		assertEquals(5, actionBar.getNavigationItemCount());
		// runUntil also runs the started services, and the id must appear within its 20-second
		// limit or the test fails.
		runUntil(() -> ApplicationData.getInstance().getRegId() != null);
		assertTrue(ApplicationData.getInstance().getRegId().startsWith("local-"));
	}
}
