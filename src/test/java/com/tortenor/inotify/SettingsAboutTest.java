/*
 * Tests the settings, about, feedback, crash reporting and rate prompt screens with Robolectric,
 * checking results through ConfigManager, shadows of system services and the stub news service.
 * openFromLauncher opens a screen the way a user would: it selects a MenuAction on a freshly
 * set-up list and builds the target activity from the intent that list started. Preference changes
 * are made with setText or setChecked on the preferences found by key, and their effects are read
 * from ConfigManager, the shadows, or a second NewsService. The rate prompt test relies on dialogs
 * staying the latest ShadowAlertDialog until a new one is shown, and it clears the "apprater"
 * preferences to run the launch count again.
 */
package com.tortenor.inotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tortenor.inotify.bean.FeedConfigBean;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.MenuAction;
import com.tortenor.inotify.stub.NewsService;
import com.tortenor.inotify.util.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest extends AppTestSupport {

	@Test
	public void settingsShowSummariesAndSendNotificationSwitchToChosenServer() throws Exception {
		SettingsActivity settings = openFromLauncher(MenuAction.SETTINGS, SettingsActivity.class);
		EditTextPreference name = (EditTextPreference) settings.findPreference("clientName_preference");
		// While a field is empty its summary is the dialog title; once text is set the summary
		// shows the value instead.
		assertEquals(app.getString(R.string.dialog_title_clientname_preference), name.getSummary());
		assertEquals(app.getString(R.string.dialog_title_clientemail_preference),
				settings.findPreference("clientEmail_preference").getSummary());
		name.setText("Tester");
		assertEquals("Tester", name.getSummary());

		// A second service is started, and stopped in finally, so that the rest of the test proves
		// updates follow the server preference.
		NewsService other = NewsService.start(0, freshData());
		try {
			((EditTextPreference) settings.findPreference("server_preference")).setText(other.getBaseUrl());
			String device = ConfigManager.getInstance().getDeviceId(app);
			CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference(
					"notificationEnabled_preference");
			notifications.setChecked(false);
			// The device must first be known to other with notifications off; switching back on
			// must reach it, carrying along the name set earlier.
			runUntil(() -> other.getClient(device) != null && !other.getClient(device).isNotificationEnabled());
			notifications.setChecked(true);
			runUntil(() -> other.getClient(device).isNotificationEnabled());
			assertEquals("Tester", other.getClient(device).clientName());
		} finally {
			other.stop();
		}
	}

	@Test
	public void groupingSwitchRebuildsShownNotifications() {
		// Two sources each get one notification while grouping is off, and the shadow manager then
		// holds a single combined one.
		for (String source : new String[] { "a", "b" }) {
			ConfigManager.getInstance().addUpdateFeedConfigBean(app,
					new FeedConfigBean(null, source, "News", "http://x/" + source, "", ""));
			NotificationUtil.generateNewsNotification(app, "http://x/" + source, "title " + source, "", "l" + source);
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("groupNotificationsBySourceEnabled_preference")).setChecked(true);
		assertEquals(2, shadowOf(manager).size());
	}

	@Test
	public void soundAndVibrationPreviewLightAndDismissReachConfigManager() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		check(settings, "vibrationEnabled_preference", true);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Enabling vibration triggers a preview that the shadow records as 500 ms.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		// An empty MediaInfo lets any data source load, and the create listener collects each
		// player's shadow so the preview can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		check(settings, "notificationSoundEnabled_preference", true);
		// The first player created by the sound preview must have been started.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		check(settings, "notificationLightEnabled_preference", true);
		check(settings, "dismissNotificationEnabled_preference", false);
		ConfigManager<?> config = ConfigManager.getInstance();
		assertTrue(config.isVibrationEnabled(app) && config.isNotificationSoundEnabled(app));
		assertTrue(config.isNotificationLightEnabled(app));
		assertFalse(config.isDismissOldNotifications(app));
	}

	@Test
	public void aboutShowsNameVersionLinkAndFeedback() {
		AboutActivity about = openFromLauncher(MenuAction.ABOUT, AboutActivity.class);
		// The about layout is read by child index: 0 is the name, 1 the version and 2 the link, so
		// reordering the layout breaks these checks.
		ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("iNotify", ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals(app.getString(R.string.app_version),
				((TextView) layout.getChildAt(1)).getText().toString());
		layout.getChildAt(2).performClick();
		Intent browse = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(app.getString(R.string.app_url), browse.getDataString());
		about.findViewById(R.id.btn_feedback).performClick();
		assertEquals(SendFeedbackActivity.class.getName(),
				shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackChecksAccountNameTextThenMails() {
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		Robolectric.buildActivity(SendFeedbackActivity.class).setup();
		// With no accounts the screen shows this alert instead of the form; an account is added
		// before the second build.
		assertEquals("No email account found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		addGoogleAccount();

		SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
		// Child 3 of the form is used as the send button; it checks the name first and the body
		// second, showing one toast at a time.
		form.getChildAt(3).performClick();
		assertEquals(app.getString(R.string.enter_your_name), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.EditTextName)).setText("Tester");
		form.getChildAt(3).performClick();
		assertEquals(app.getString(R.string.enter_your_feedback), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.EditTextFeedbackBody)).setText("Nice app");
		form.getChildAt(3).performClick();

		// The mail intent is wrapped in a chooser, its subject is built from the name and its body
		// is the feedback text.
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.app_author_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Bug feedback from Tester", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Nice app", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void crashInAThreadIsReportedThenHandedOn() throws Exception {
		// The default handler is saved and restored in finally, so the recording handler does not
		// outlive this test.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		try {
			Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
			// onCreate runs again after the recording handler is set, and the assertions below
			// expect a crash to be both reported to the service and passed on to that handler.
			app.onCreate();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("crash-marker");
			});
			crashing.start();
			// join waits for the thread, and so for its uncaught exception handling, before
			// anything is asserted.
			crashing.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		assertEquals("crash-marker", handedOn.get(0).getMessage());
		assertTrue(service.getErrorReports().stream().anyMatch(r -> r.error().contains("crash-marker")
				&& ConfigManager.getInstance().getDeviceId(app).equals(r.deviceId())));
	}

	@Test
	public void ratePromptAfterLaunchCountNotAfterNoThanksRateOpensStore() {
		ExpandableNewsListActivity launcher = launchUntilPrompt();
		// On the third launch the positive button opens the app's store page.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(launcher).getNextStartedActivity();
		assertEquals("market://details?id=com.tortenor.inotify", store.getDataString());

		// Clearing the rater's preferences restarts the launch count, so the prompt appears again
		// on the third launch.
		app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().clear().commit();
		launchUntilPrompt();
		Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		Robolectric.buildActivity(ExpandableNewsListActivity.class).setup();
		// After the negative button, a further launch shows no new dialog, so the latest dialog is
		// still the same prompt.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	private ExpandableNewsListActivity launchUntilPrompt() {
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Launches one and two must not show a new dialog; only the third may.
		for (int launch = 1; launch < 3; launch++) {
			Robolectric.buildActivity(ExpandableNewsListActivity.class).setup();
			assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		}
		ExpandableNewsListActivity third = Robolectric.buildActivity(ExpandableNewsListActivity.class).setup().get();
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
		return third;
	}

	private static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		// Idling the main looper runs whatever the button's handler posted.
		ShadowLooper.idleMainLooper();
	}

	private static void check(SettingsActivity settings, String key, boolean on) {
		((CheckBoxPreference) settings.findPreference(key)).setChecked(on);
	}

	private <T extends Activity> T openFromLauncher(MenuAction action, Class<T> type) {
		ExpandableNewsListActivity launcher = Robolectric.buildActivity(ExpandableNewsListActivity.class).setup()
				.get();
		// menuItem builds an item for the action's id, and selecting it makes the launcher start
		// the target screen.
		launcher.onOptionsItemSelected(menuItem(launcher, action.getId()));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
