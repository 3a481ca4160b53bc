/*
 * Binds seven checkboxes and one three-button radio group to the default shared preferences. Each
 * view is loaded from its stored value, or from the default given here, and every change is
 * written back at once with apply. onCreate must set the content view before any findViewById, and
 * must fetch the preferences before the first bind. The vibration mode is kept as a string "1" to
 * "3" and matched to the radio buttons by array position. Checking the speed box also asks for the
 * location permissions.
 */
package com.ixretix.navigation;

import app.watch.LayoutIds;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * The settings that the watch message and the helpers read, stored under their keys. Each change
 * reaches NotificationListenerService's preference listener, which rebuilds the watch message.
 */
public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutSettings);
        // Must be assigned before the bindCheckBox calls below, which read and write through it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        bindCheckBox(R.id.autostart, "preferences_checkbox_autostart", true);
        bindCheckBox(R.id.forceForeground, "preferences_checkbox_force_foreground", false);
        bindCheckBox(R.id.eta, "preferences_checkbox_eta", true);
        bindCheckBox(R.id.speed, "preferences_checkbox_speed", false);
        bindCheckBox(R.id.debug, "preferences_checkbox_debug", false);
        bindCheckBox(R.id.displayOn, "preferences_checkbox_displayon", true);
        bindCheckBox(R.id.autoclose, "preferences_checkbox_autoclose", true);

        // 1 confirmation, 2 nudge, 3 direction
        final int[] vibrationButtons = {R.id.vibrationConfirmation, R.id.vibrationNudge, R.id.vibrationDirection};
        RadioGroup vibration = findViewById(R.id.vibration);
        // The stored string picks the button by position: the default "3" gives index 2, the
        // direction button. check runs before the listener is attached, so loading the saved state
        // does not write it back.
        vibration.check(vibrationButtons[Integer.parseInt(preferences.getString("preferences_listpref_vibduration", "3")) - 1]);
        vibration.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < vibrationButtons.length; i++) {
                if (vibrationButtons[i] == checkedId) {
                    // Position i is saved as i + 1, so checking the nudge button at index 1 stores
                    // "2".
                    preferences.edit().putString("preferences_listpref_vibduration", Integer.toString(i + 1)).apply();
                }
            }
        });
    }

    /**
     * Shows the stored boolean, falling back to defaultValue when the key is absent, then persists
     * each toggle under the same key.
     */
    private void bindCheckBox(int id, final String key, boolean defaultValue) {
        CheckBox checkBox = findViewById(id);
        // Set before the listener is attached, so restoring the state causes no write and no
        // permission request.
        checkBox.setChecked(preferences.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener((button, checked) -> {
            preferences.edit().putBoolean(key, checked).apply();
            // The speed comes from GpsSpeed, which needs the location permission.
            if (checked && key.equals("preferences_checkbox_speed")) {
                // Only a check asks for the permissions, not an uncheck; both coarse and fine
                // location are requested under request code 1.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        });
    }
}
