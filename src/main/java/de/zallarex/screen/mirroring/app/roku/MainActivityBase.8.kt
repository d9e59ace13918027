package de.zallarex.screen.mirroring.app.roku

import android.content.res.Configuration
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity

abstract class MainActivityBase : AppCompatActivity() {

    /**
     * Must be assigned before the first back press; reading an unassigned lateinit throws.
     */
    lateinit var connectedPanel: LinearLayout
    lateinit var bottomLayout: LinearLayout
    lateinit var connectingPanel: LinearLayout
    lateinit var connectedLayout2: LinearLayout
    lateinit var mainLayout: LinearLayout
    lateinit var introLayout: RelativeLayout
    var isFullscreen = false

    // Steps back through the visible panels; leaves the app in the background when none is open.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Branch order sets priority: each press handles only the first visible panel in this
        // list, so reordering changes which panel a press closes.
        when {
            introLayout.visibility == View.VISIBLE -> {
                dialogs.closeVideoPlayerDialog()
            }
            connectedPanel.visibility == View.VISIBLE -> {
                connectedPanel.visibility = View.GONE
                connectedLayout2.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
            }
            bottomLayout.visibility == View.VISIBLE -> {
                bottomLayout.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
            }
            connectingPanel.visibility == View.VISIBLE -> {
                connectingPanel.visibility = View.GONE
                // With isFullscreen set, back restores the connected panel and layout instead of
                // the main layout, and resets the flag so a later press takes the normal path.
                if (isFullscreen) {
                    connectedPanel.visibility = View.VISIBLE
                    connectedLayout2.visibility = View.VISIBLE
                    isFullscreen = false
                } else {
                    mainLayout.visibility = View.VISIBLE
                }
            }
            connectedLayout2.visibility == View.VISIBLE -> {
                connectedLayout2.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
            }
            else -> moveTaskToBack(true)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
