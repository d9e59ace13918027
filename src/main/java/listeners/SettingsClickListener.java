/*
 * Click handler that switches the activity from its main layout to the settings layout by changing
 * only their visibility. Nothing is rebuilt, so the state of the views in each panel is kept.
 */
package listeners;

import android.view.View;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

/**
 * Settings icon and menu panel 2: shows the settings panel in place of the menu panels. The back
 * key undoes it (onBackPressed hides the settings panel and shows the menu panels again).
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final MainActivityBase activity;

    public SettingsClickListener(MainActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // GONE rather than INVISIBLE, so the hidden panel takes no space while settings are shown.
        this.activity.mainLayout.setVisibility(View.GONE);
        this.activity.settingsLayout.setVisibility(View.VISIBLE);
    }
}
