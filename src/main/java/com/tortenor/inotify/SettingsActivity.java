/*
 * Shows the preferences screen and mirrors each preference change into the ConfigManager
 * singleton, so other code can read the new value from there. The listener is attached in onResume
 * and detached in onPause, so only changes made while the screen is in front are mirrored. Turning
 * notifications on or off is pushed to the server on a background task before the local flag
 * changes. Sound and vibration give a short preview when switched on, and changing the grouping
 * rebuilds every notification.
 */
package com.tortenor.inotify;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tortenor.inotify.common.ConfigManager;
import com.tortenor.inotify.common.MenuAction;
import com.tortenor.inotify.util.ActivityUtil;
import com.tortenor.inotify.util.NotificationUtil;
import com.tortenor.inotify.util.ServerUtil;

public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(getString(R.string.settings));

        // Both text preferences show their value as summary, taken from ConfigManager rather than
        // from the preference itself; onSharedPreferenceChanged refreshes them the same way after
        // an edit.
        EditTextPreference prefClientName = (EditTextPreference) findPreference("clientName_preference");
        EditTextPreference prefClientEmail = (EditTextPreference) findPreference("clientEmail_preference");

        prefClientName.setSummary(ConfigManager.getInstance().getUsername(this));
        prefClientEmail.setSummary(ConfigManager.getInstance().getUserEmail(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onPause ties the listener to the visible lifetime, so
        // callbacks stop once the screen leaves the front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are matched case-insensitively and unknown keys are ignored. Defaults differ by
        // key: grouping and dismissing old notifications default to true, while sound, vibration
        // and light default to false.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (key.equalsIgnoreCase("notificationEnabled_preference")) {
            updateServerConfig();
        } else if (key.equalsIgnoreCase("groupNotificationsBySourceEnabled_preference")) {
            boolean isGroupNotificationsBySource = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("groupNotificationsBySourceEnabled_preference", true);
            ConfigManager.getInstance().setGroupNotificationsBySourceEnabled(isGroupNotificationsBySource);
            // Existing notifications are rebuilt with the new grouping, so those already shown
            // match the setting and not only new ones.
            NotificationUtil.regenerateAllNotifications(this, isGroupNotificationsBySource);
        } else if (key.equalsIgnoreCase("notificationSoundEnabled_preference")) {
            boolean isNotificationSoundEnabled = sp.getBoolean("notificationSoundEnabled_preference", false);
            ConfigManager.getInstance().setNotificationSoundEnabled(isNotificationSoundEnabled);
            if (isNotificationSoundEnabled) {
                // Plays the default notification sound once as a preview; a null Ringtone is
                // skipped.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                if (r != null)
                    r.play();
            }
        } else if (key.equalsIgnoreCase("vibrationEnabled_preference")) {
            boolean isVibrationEnabled = sp.getBoolean("vibrationEnabled_preference", false);
            ConfigManager.getInstance().setVibrationEnabled(isVibrationEnabled);
            if (isVibrationEnabled) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Vibrates for 500 ms as a preview of the newly enabled setting.
                v.vibrate(500);
            }
        } else if (key.equalsIgnoreCase("notificationLightEnabled_preference")) {
            boolean isNotificationLightEnabled = sp.getBoolean("notificationLightEnabled_preference", false);
            ConfigManager.getInstance().setNotificationLightEnabled(isNotificationLightEnabled);
        } else if (key.equalsIgnoreCase("dismissNotificationEnabled_preference")) {
            boolean isAutoDismissNotification = sp.getBoolean("dismissNotificationEnabled_preference", true);
            ConfigManager.getInstance().setDismissOldNotifications(isAutoDismissNotification);
        } else if (key.equalsIgnoreCase("clientName_preference")) {
            EditTextPreference prefClientName = (EditTextPreference) findPreference("clientName_preference");
            prefClientName.setSummary(ConfigManager.getInstance().getUsername(this));
        } else if (key.equalsIgnoreCase("clientEmail_preference")) {
            EditTextPreference prefClientEmail = (EditTextPreference) findPreference("clientEmail_preference");
            prefClientEmail.setSummary(ConfigManager.getInstance().getUserEmail(this));
        }
    }

    /**
     * Runs the server update on an AsyncTask so it stays off the UI thread. The local
     * notificationEnabled flag is set only after ServerUtil returns. If ServerUtil throws, the
     * stack trace is printed and ConfigManager keeps its old value while the preference already
     * holds the new one.
     */
    private void updateServerConfig() {
        final SettingsActivity activity = this;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    ServerUtil.updateClientConfiguration(activity);
                    ConfigManager.getInstance().setNotificationEnabled(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("notificationEnabled_preference", true));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        };
        // doInBackground ignores the three null arguments.
        task.execute((Void) null, (Void) null, (Void) null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds items with ids 1 and 2 in group 0, labelled with the MenuAction names; a handler
        // sees these ids through item.getItemId().
        menu.add(0, 1, 0, MenuAction.ADD_EDIT_SOURCES.getName());
        menu.add(0, 2, 0, MenuAction.ABOUT.getName());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selection goes to ActivityUtil first; the value returned is always super's, and any
        // result from ActivityUtil is not used.
        ActivityUtil.onOptionsItemSelected(this, item);
        return super.onOptionsItemSelected(item);
    }

}
