/*
 * Shows the build's version name and code, and maps each log-level radio button to a Logger level
 * that takes effect as soon as that button is checked.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import in.talnonix.android.talnonix.BuildConfig;
import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.utilities.Logger;

/**
 * Shows the app version and sets the log level. Logger does not expose its current level, so no
 * level starts checked; until one is picked, Logger keeps its own default.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle("Settings");

        TextView versionTextView = findViewById(R.id.settingsVersionTextView);
        // Shown as the name and then the code in brackets, so version name 2.1 with code 21 reads
        // "2.1 (21)".
        versionTextView.setText(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

        RadioGroup logLevelRadioGroup = findViewById(R.id.settingsLogLevelRadioGroup);
        // The listener fires only when the selection changes, so tapping the already checked
        // button does nothing, and nothing here stores the choice.
        logLevelRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // An id that matches none of the five branches leaves the current level unchanged.
            if (checkedId == R.id.settingsLogLevelDebug) {
                Logger.setLogLevel(Logger.LogLevel.DEBUG);
            } else if (checkedId == R.id.settingsLogLevelInfo) {
                Logger.setLogLevel(Logger.LogLevel.INFO);
            } else if (checkedId == R.id.settingsLogLevelWarn) {
                Logger.setLogLevel(Logger.LogLevel.WARN);
            } else if (checkedId == R.id.settingsLogLevelError) {
                Logger.setLogLevel(Logger.LogLevel.ERROR);
            } else if (checkedId == R.id.settingsLogLevelOff) {
                Logger.setLogLevel(Logger.LogLevel.OFF);
            }
        });
    }
}
