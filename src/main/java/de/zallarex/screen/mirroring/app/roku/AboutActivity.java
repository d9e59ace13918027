/*
 * Shows the about screen: the app version, an attribution line, a logo that responds to a long
 * press and a diagnostics switch. onCreate binds the views and reads the default shared
 * preferences. The switch starts from the stored "diagnosticsEnabled" flag, which is true when
 * absent, and its changes go to SettingsToggleListener. A long press on the logo goes to
 * DeveloperModeLongClickListener. onResume fetches the analytics instance and redraws the version
 * text, whose colour follows the "roku.dev" flag, so a change made while the screen was away shows
 * on return.
 */
package de.zallarex.screen.mirroring.app.roku;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppStatus;
import app.mirror.ui.DeveloperModeLongClickListener;
import app.mirror.ui.SettingsToggleListener;

public class AboutActivity extends AppCompatActivity {

    public FirebaseAnalytics analytics;
    public SharedPreferences preferences;
    public Switch diagnosticsSwitch;
    public SharedPreferences.Editor preferencesEditor;
    public TextView versionView;
    public View rootView;

    /**
     * Both branches set the same version text and differ only in colour: dev_mode_color when
     * roku.dev is true, GreenYellow otherwise. AppStatus.init runs before each getAppVersion.
     */
    public final void updateVersionText() {

        if (this.preferences.getBoolean("roku.dev", false)) {
            AppStatus.init(this);
            this.versionView.setText("Version: " + AppStatus.getAppVersion());
            this.versionView.setTextColor(getResources().getColor(R.color.dev_mode_color));
        } else {
            AppStatus.init(this);
            this.versionView.setText("Version: " + AppStatus.getAppVersion());
            this.versionView.setTextColor(getResources().getColor(R.color.GreenYellow));

        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        this.preferencesEditor = this.preferences.edit();

        this.rootView = this.findViewById(R.id.constraint_layout_home);

        this.versionView = findViewById(R.id.versionTxt);

        TextView attributionTxt = findViewById(R.id.attributionTxt);
        // The two string resources are joined with no separator between them.
        attributionTxt.setText(this.getResources().getString(R.string.emulator_attribution) + this.getResources().getString(R.string.emulator_version));

        ImageView logoImageView = findViewById(R.id.logoImageView);
        logoImageView.setOnLongClickListener(new DeveloperModeLongClickListener(this));

        this.diagnosticsSwitch = findViewById(R.id.diagnosticsSwitch);

        boolean isDiagnosticsEnabled = this.preferences.getBoolean("diagnosticsEnabled", true);
        this.diagnosticsSwitch.setChecked(isDiagnosticsEnabled);
        // SettingsToggleListener gets kind 5. The switch is checked before the listener is
        // attached, so setting the stored state does not fire it.
        this.diagnosticsSwitch.setOnCheckedChangeListener(new SettingsToggleListener(this, 5));

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        this.preferencesEditor = this.preferences.edit();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i("AboutActivityDestroy", "This Activity was destroyed");

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // android.R.id.home is the action-bar Up item. CLEAR_TOP brings an existing MainActivity
        // forward and closes the activities above it. Other items fall through to the default
        // handling.
        if (id == android.R.id.home) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.i("AboutActivityPause", "This Activity was paused");
    }

    @Override
    public final void onResume() {
        super.onResume();

        Log.i("AboutActivityResume", "This Activity was resumed");

        // analytics is only assigned here, so it stays null from onCreate until the first resume.
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.updateVersionText();
    }

    @Override
    public final void onStop() {
        super.onStop();
        Log.i("AboutActivityStop", "This Activity was stopped");
    }

}
