package de.zallarex.screen.mirroring.app.roku

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import android.view.WindowManager
import cleanup.ResourceCleanup
import com.connectsdk.discovery.DiscoveryManager
import java.net.InetAddress
import java.net.UnknownHostException

open class MainActivityBase : Activity() {
    /**
     * Task to check if a DNS ad blocker is active and to report it.
     */
    inner class AdblockDnsCheckTask : AsyncTask<String?, Void?, Void?>() {
        override fun doInBackground(vararg params: String?): Void? {
            try {
                // The lookup blocks on the network, which is why it runs in doInBackground. A name
                // that fails to resolve lands in the UnknownHostException branch and is not
                // reported.
                InetAddress.getByName("googleads.g.doubleclick.net")?.let { inetAddress ->
                    if ("0.0.0.0" == inetAddress.hostAddress) {
                        // The event is logged before the pause check, so it is recorded even when
                        // no dialog is shown.
                        analytics?.let {
                            it.a.zzx(
                                "dns_adblocker",
                                null
                            )
                        }
                        if (!isPaused) {
                            // doInBackground runs off the main thread, so the dialog runnable is
                            // handed to the UI thread.
                            runOnUiThread(AdblockDetectedRunnable(this@AdblockDnsCheckTask))
                        }
                    }
                }
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Runnable starting an AlertDialog to report any warnings and errors.
     */
    inner class ErrorDialogRunnable(private val detail: String) : Runnable {
        override fun run() {
            try {
                // Create an AlertDialog and show it to the user.
                val builder =
                    AlertDialog.Builder(
                        MainActivityBase.appContext!!
                    )
                builder.setTitle(resources.getString(R.string.mirror_error_title))
                    .setMessage(resources.getString(R.string.mirror_error_msg) + detail)
                    .setCancelable(true)
                    .setPositiveButton(
                        resources.getString(R.string.mirror_error_btn_support),
                        SupportClickListener()
                    )
                    .setNegativeButton(
                        resources.getString(R.string.mirror_error_btn_exit),
                        ExitClickListener()
                    )
                    .setOnCancelListener(DialogCancelListener())
                builder.create().show()
            } catch (e: WindowManager.BadTokenException) {
                Log.e(
                    "de.zallarex.screen.mirroring.app.roku.MainActivityBase",
                    "Fail to display Dialog (BadTokenException)"
                )
                // Every way the dialog ends (failure to show, cancel, support, exit) clears
                // errorReported, so a later error can show the dialog again.
                errorReported = false
            }
        }

        inner class DialogCancelListener : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                errorReported = false
            }
        }

        inner class SupportClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                sendSupportReport(
                    this@MainActivityBase,
                    detail
                )
                errorReported = false
            }
        }

        inner class ExitClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                errorReported = false
                httpServer?.i()
                // Identifiers go back to their defaults before the activity finishes.
                deviceId = ""
                receiverName = "Unknown"
                deviceName = "Unknown"
                connectedDevice?.let {
                    it.removeListener(deviceListener)
                    it.disconnect()
                    connectedDevice = null
                }
                discoveryManager?.let {
                    it.stop()
                    // The field is nulled after destroy(), so a later null check never reaches a
                    // destroyed instance.
                    DiscoveryManager.destroy()
                    discoveryManager = null
                }
                ResourceCleanup.releaseAll()
                finish()
            }
        }

    }

    /**
     * Runnable to obtain the MediaProjection from the activity result.
     * Retries up to four more times, one second apart, while it is null.
     */
    inner class MediaProjectionRunnable(private val resultCode: Int, private val data: Intent?) : Runnable {
        /**
         * Five attempts in total: this one plus four retries, each posted one second after the
         * previous one. That gives up about four seconds after the first call. Any exception
         * counts the same as a null result.
         */
        override fun run() {
            try {
                // Load the actual media projection.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data)
            } catch (ignored: Exception) {
            }
            if (mediaProjection == null) {
                // Handler() binds to the calling thread's Looper, so every retry runs on the same
                // thread as this runnable.
                Handler().postDelayed(MediaProjectionRetryRunnable1(this), 1000)
            } else {
                startMirroring()
            }
        }

        inner class MediaProjectionRetryRunnable1(val outerInstance: MediaProjectionRunnable) : Runnable {
            override fun run() {
                try {
                    // Retry to load the media projection.
                    mediaProjection =
                        projectionManager.getMediaProjection(resultCode, data)
                } catch (ignored: Exception) {
                }
                if (mediaProjection == null) {
                    Handler().postDelayed(MediaProjectionRetryRunnable2(this), 1000)
                } else {
                    startMirroring()
                }
            }

            inner class MediaProjectionRetryRunnable2(val outerInstance: MediaProjectionRetryRunnable1) : Runnable {
                override fun run() {
                    try {
                        // Retry to load the media projection.
                        mediaProjection =
                            projectionManager.getMediaProjection(resultCode, data)
                    } catch (ignored: Exception) {
                    }
                    if (mediaProjection == null) {
                        Handler().postDelayed(MediaProjectionRetryRunnable3(this), 1000)
                    } else {
                        startMirroring()
                    }
                }

                inner class MediaProjectionRetryRunnable3(val outerInstance: MediaProjectionRetryRunnable2) : Runnable {
                    override fun run() {
                        try {
                            // Retry to load the media projection.
                            mediaProjection =
                                projectionManager.getMediaProjection(resultCode, data)
                        } catch (ignored: Exception) {
                        }
                        if (mediaProjection == null) {
                            Handler().postDelayed(MediaProjectionRetryRunnable4(this), 1000)
                        } else {
                            startMirroring()
                        }
                    }

                    inner class MediaProjectionRetryRunnable4(val outerInstance: MediaProjectionRetryRunnable3) : Runnable {
                        override fun run() {
                            try {
                                // Retry to load the media projection.
                                mediaProjection =
                                    projectionManager.getMediaProjection(resultCode, data)
                            } catch (ignored: Exception) {
                            }
                            // A non-null projection is not acted on here, unlike the earlier
                            // attempts.
                            if (mediaProjection == null) {
                                // Give up after the last retry and report the error.
                                scheduleServerStop()
                                stopMirroring()
                                reportError("onActivityResult() - MediaProjection is null (Supermode off)", null)
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Runnable to re-start the MediaProjection, waiting for the
     * ForegroundService if it was not started in time.
     */
    inner class ActivityResultRunnable(private val resultCode: Int, private val data: Intent?) : Runnable {
        override fun run() {
            // If the ForegroundService was not started in time, we will wait for it to return for two seconds.
            if (!isProjectionActive) {
                // There is exactly one retry. After two seconds an inactive projection is reported
                // as an error rather than waited on again.
                Handler().postDelayed(ActivityResultRetryRunnable(this), 2000)
            } else {
                restartMediaProjection(resultCode, data)
            }
        }

        inner class ActivityResultRetryRunnable(val outerInstance: ActivityResultRunnable) : Runnable {
            override fun run() {
                if (!isProjectionActive) {
                    reportError("onActivityResult() - ForegroundService could not be started in time", null)
                } else {
                    restartMediaProjection(resultCode, data)
                }
            }
        }
    }
}
