/*
 * Routes a switch change to one setting by mode: sharing one app, the pro prompt, battery
 * optimization, sound, alternative mode, or diagnostics on the About screen. Most branches write
 * to the activity's preference editor and commit at once. The sound and alternative branches also
 * check isHdEnabled. Without it they turn the switch back off and post a permission snackbar on
 * the UI thread instead of saving.
 */
package app.mirror.ui;

import android.provider.Settings;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;

import de.zallarex.screen.mirroring.app.roku.AboutActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * One listener serves several switches, chosen by mode. Modes 0 to 4 cast the target to
 * MainActivityBase and any other mode casts it to AboutActivity, so a mismatched pairing throws
 * ClassCastException on the first toggle.
 */
public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Activity holding the switches and preferences; its real class must match the mode.
     */
    public final androidx.appcompat.app.AppCompatActivity target;
    /**
     * Fixed at construction; chooses the branch on every change.
     */
    public final int mode;
    public SettingsToggleListener(androidx.appcompat.app.AppCompatActivity target, int mode) {
        this.mode = mode;
        this.target = target;
    }
    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        switch (this.mode) {
            // Stores the switch state as shareOneAppEnabled and commits it.
            case 0: {
                final MainActivityBase home = (MainActivityBase) this.target;
                if (isChecked) {
                    home.prefsEditor.putBoolean("shareOneAppEnabled", true);
                }
                else {
                    home.prefsEditor.putBoolean("shareOneAppEnabled", false);
                }
                home.prefsEditor.commit();
                return;
            }
            case 1: {
                final MainActivityBase activity = (MainActivityBase) this.target;
                if (isChecked) {
                    // Turning this switch on never leaves it on: it is reset at once and a dialog
                    // offers the pro upgrade, whose positive button hands this listener to
                    // SettingsClickListener with code 3. Turning it off does nothing.
                    activity.proSwitch.setChecked(false);
                    new AlertDialog.Builder(activity).setMessage(activity.getResources().getString(R.string.go_pro_layout_desc)).setPositiveButton(activity.getResources().getString(R.string.go_pro_info), new SettingsClickListener(this, 3)).setNegativeButton(activity.getResources().getString(R.string.not_now), null).create().show();
                }
                return;
            }
            case 2: {
                final MainActivityBase activity2 = (MainActivityBase) this.target;
                if (isChecked) {
                    // On enabling, the preference is saved first, then the system is asked to
                    // exempt this package from battery optimization; if no activity handles that
                    // request, the general battery optimization list opens in a new task.
                    activity2.prefsEditor.putBoolean("isBatteryOptimizationIgnored", true);
                    activity2.prefsEditor.commit();
                    final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + activity2.getPackageName()));
                    if (intent.resolveActivity(activity2.getPackageManager()) != null) {
                        activity2.startActivity(intent);
                    }
                    else {
                        final Intent intent2 = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity2.startActivity(intent2);
                    }
                }
                else if (activity2.prefs.getBoolean("isBatteryOptimizationIgnored", false)) {
                    activity2.batterySwitch.setChecked(true);
                    final Intent intent3 = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity2.startActivity(intent3);
                }
                return;
            }
            case 3: {
                final MainActivityBase activity3 = (MainActivityBase) this.target;
                if (activity3.isHdEnabled) {
                    // While casting, the audio-delay hint is shown on every toggle, before the new
                    // state is applied.
                    if (activity3.casting) {
                        activity3.runOnUiThread(new ShowSoundSnackbarRunnable(this));
                    }
                    if (isChecked) {
                        activity3.prefsEditor.putBoolean("soundEnabled", true);
                        activity3.soundEnabled = true;
                        // Sound output is started through MirrorTaskRunnable code 5 only when
                        // casting and not already playing.
                        if (!activity3.soundPlaying && activity3.casting) {
                            activity3.runOnUiThread(new MirrorTaskRunnable(activity3, 5));
                        }
                    }
                    else {
                        // The disabled state is saved only while the switch is enabled; the
                        // in-memory flag is cleared either way.
                        if (activity3.audioSwitch.isEnabled()) {
                            activity3.prefsEditor.putBoolean("soundEnabled", false);
                        }
                        activity3.soundEnabled = false;
                    }
                    activity3.prefsEditor.commit();
                }
                else {
                    activity3.audioSwitch.setChecked(false);
                    activity3.runOnUiThread(new ShowPermissionSnackbarTask(activity3));
                }
                // The delay controls follow the in-memory flag, which the non-HD path leaves
                // unchanged, so there they keep their earlier state.
                if (activity3.soundEnabled) {
                    activity3.soundDelayLayout.setVisibility(View.VISIBLE);
                }
                else {
                    activity3.soundDelayLayout.setVisibility(View.GONE);
                }
                return;
            }
            case 4: {
                final MainActivityBase activity4 = (MainActivityBase) this.target;
                if (activity4.isHdEnabled) {
                    // Checking is refused here: the switch is reset and the pro-needed snackbar
                    // is shown instead. Only unchecking changes the stored mode.
                    if (isChecked) {
                        // setChecked(false) calls this listener again with isChecked false, which
                        // runs the branch below and stores alternativeEnabled as false before the
                        // outer commit.
                        activity4.alternativeSwitch.setChecked(false);
                        activity4.runOnUiThread(new AlternativeProSnackbarRunnable(this));
                    }
                    else {
                        activity4.prefsEditor.putBoolean("alternativeEnabled", false);
                        // Unchecking restores the default label and shows the alternative layout.
                        activity4.alternativeLabel.setText(R.string.about_alternative_mode);
                        activity4.alternativeLayout.setVisibility(View.VISIBLE);
                        activity4.alternativeEnabled = false;
                    }
                    activity4.prefsEditor.commit();
                }
                else {
                    activity4.alternativeSwitch.setChecked(false);
                    activity4.runOnUiThread(new ShowPermissionSnackbarTask(activity4));
                }
                return;
            }
            default: {
                // Diagnostics: the stored flag and analytics collection are both set to the switch
                // state, then committed.
                final AboutActivity aboutActivity = (AboutActivity) this.target;
                if (isChecked) {
                    aboutActivity.preferencesEditor.putBoolean("diagnosticsEnabled", true);
                    aboutActivity.analytics.setAnalyticsCollectionEnabled(true);
                }
                else {
                    aboutActivity.preferencesEditor.putBoolean("diagnosticsEnabled", false);
                    aboutActivity.analytics.setAnalyticsCollectionEnabled(false);
                }
                aboutActivity.preferencesEditor.commit();
                return;
            }
        }
    }
}
