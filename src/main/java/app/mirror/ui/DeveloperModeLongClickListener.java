package app.mirror.ui;

import android.view.View;
import android.widget.TextView;

import app.core.Helpers;
import com.google.android.material.snackbar.Snackbar;

import de.zallarex.screen.mirroring.app.roku.AboutActivity;
import de.zallarex.screen.mirroring.app.roku.R;

/**
 * A long-click listener for views in the AboutActivity.
 * Toggles developer mode on or off based on the current state and displays a Snackbar with a message reflecting the change.
 * Also updates the application's version text and stores the new developer mode setting.
 */
public final class DeveloperModeLongClickListener implements View.OnLongClickListener {
    public final AboutActivity activity;

    public DeveloperModeLongClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        String message;
        AboutActivity aboutActivity = this.activity;
        // "roku.dev" defaults to false, so the first long-press enables developer mode.
        if (!aboutActivity.preferences.getBoolean("roku.dev", false)) {
            aboutActivity.preferencesEditor.putBoolean("roku.dev", true);
            message = aboutActivity.getResources().getString(R.string.enabled_developer_mode);
        } else {
            aboutActivity.preferencesEditor.putBoolean("roku.dev", false);
            message = aboutActivity.getResources().getString(R.string.disabled_developer_mode);
        }
        // commit() writes synchronously, so the new value is stored before the version text
        // updates.
        aboutActivity.preferencesEditor.commit();
        aboutActivity.updateVersionText();
        Snackbar snackbar = Snackbar.make(aboutActivity.rootView, message, Snackbar.LENGTH_LONG);
        snackbar.show();
        snackbar.setDuration(3000);
        snackbar.addCallback(new SnackbarCallback());
        snackbar.setAction(aboutActivity.getResources().getString(R.string.ok), new DialogClickHandler(0));
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(aboutActivity.getResources().getColor(R.color.darker_15));
        Helpers.styleAndShow((TextView) snackbarView.findViewById(R.id.snackbar_text), -1, 4, snackbar);
        // Returning true consumes the long-click, so no plain click follows it.
        return true;
    }
}
