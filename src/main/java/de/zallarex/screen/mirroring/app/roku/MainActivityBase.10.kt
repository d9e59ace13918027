package de.zallarex.screen.mirroring.app.roku

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.VirtualDisplay
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import audio.AudioCaptureTask
import capture.ScreenCapture
import cleanup.ResourceCleaner
import com.connectsdk.device.ConnectableDevice
import de.zallarex.screen.mirroring.app.roku.barcodereader.BarcodeCaptureActivity
import fi.iki.elonen.NanoHTTPD
import settings.AppSettings

/**
 * Base activity that owns the mirroring session state (HTTP server, connected receiver, screen
 * capture, audio flags) and handles the results of the audio, camera and notification permission
 * requests.
 */
abstract class MainActivityBase : e.f_2() {

    companion object {
        private const val TAG = "de.zallarex.screen.mirroring.app.roku.MainActivityBase"

        /**
         * Statische Referenz auf diese Instanz.
         */
        var instance: MainActivityBase? = null

        lateinit var appContext: Context
    }

    lateinit var introPage3Button1: Button

    var httpServer: MirrorHttpServer? = null
    var connectedDevice: ConnectableDevice? = null
    lateinit var actionButton3: Button

    var virtualDisplay: VirtualDisplay? = null
    var appStateHandler: ScreenCapture? = null
    var casting = false
    var audioEnabled = true

    var retryCount = 0
    var audioStarted = false
    var audioPending = false

    var isStopping = false

    var receiverName = "Unknown"
    var deviceName = "Unknown"
    var deviceId: String = ""


    /**
     * Tears down capture, server and receiver connection, then resets the receiver and device
     * fields to their defaults.
     */
    override fun onDestroy() {
        super.onDestroy()
        val captureSession = appStateHandler
        if (captureSession != null) {
            // Capture is stopped before it is released, and the field is cleared so nothing reuses
            // a released session.
            captureSession.stop()
            captureSession.release()
            appStateHandler = null
            audioEnabled = true
        }
        val server: NanoHTTPD? = httpServer
        if (server != null) {
            server.i()
        }
        deviceId = ""
        receiverName = "Unknown"
        deviceName = "Unknown"
        val device = connectedDevice
        if (device != null) {
            // The listener is removed before disconnecting, so the disconnect cannot call back
            // into this destroyed activity.
            device.removeListener(deviceListener)
            device.disconnect()
            connectedDevice = null
        }
        cleanUp()
        scheduleServerStop()
        // Mirroring is stopped only if casting is active and the setting does not ask to keep it
        // running.
        if (!AppSettings.shouldKeepMirroring() && casting) {
            stopMirroring()
        }
        ResourceCleaner.releaseAll()
    }

    override fun onPause() {
        Log.d(TAG, "onPause()")
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // These request codes must match the ones passed when each permission was requested. Any
        // other code is ignored.
        when (requestCode) {
            // Audio recording permission
            42 -> {
                // An empty result array means the request was interrupted, so it is treated as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    retryCount = 0
                    audioEnabled = true
                    val audioCaptureTask = AudioCaptureTask(this)
                    // Audio capture runs on its own thread, off the UI thread.
                    Thread(audioCaptureTask).start()
                    // audioStarted turns true a fixed 2000 ms after the thread starts, not when
                    // capture actually begins.
                    Handler().postDelayed({ audioStarted = true }, 2000)
                } else {
                    runOnUiThread {
                        try {
                            // The dialog uses the static appContext, which must be set before any
                            // permission result arrives. If the window token is invalid, the
                            // failure is only logged.
                            val builder = AlertDialog.Builder(appContext)
                            builder.setTitle(resources.getString(R.string.permission_record_audio_denied_title))
                            builder.setMessage(resources.getString(R.string.permission_record_audio_denied_msg))
                            builder.setCancelable(true)
                            builder.setPositiveButton(resources.getString(R.string.ok), null)
                            builder.setNegativeButton(
                                resources.getString(R.string.permission_record_audio_denied_open_settings_btn),
                                DialogInterface.OnClickListener { dialog, which ->
                                    val intent = Intent()
                                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    // A "package:" URI built from this app's package name opens
                                    // its own settings details page.
                                    val uri = Uri.fromParts(
                                        "package",
                                        packageName,
                                        null
                                    )
                                    intent.data = uri
                                    startActivity(intent)
                                }
                            )
                            builder.create().show()
                        } catch (e: WindowManager.BadTokenException) {
                            Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                        }
                    }
                }
                return
            }
            // Camera permission for the barcode scanner
            29 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The scanner opens with autofocus on and flash off. Its result comes back
                    // under request code 9001.
                    val barcodeIntent = Intent(appContext, BarcodeCaptureActivity::class.java)
                    barcodeIntent.putExtra("AutoFocus", true)
                    barcodeIntent.putExtra("UseFlash", false)
                    startActivityForResult(barcodeIntent, 9001)
                } else {
                    runOnUiThread {
                        try {
                            val builder = AlertDialog.Builder(appContext)
                            builder.setTitle(resources.getString(R.string.permission_camera_denied_title))
                            builder.setMessage(resources.getString(R.string.permission_camera_denied_msg))
                            builder.setCancelable(true)
                            builder.setPositiveButton(resources.getString(R.string.ok), null)
                            builder.setNegativeButton(
                                resources.getString(R.string.permission_camera_denied_open_settings_btn),
                                DialogInterface.OnClickListener { dialog, which ->
                                    val intent = Intent()
                                    intent.action =
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    val uri = Uri.fromParts(
                                        "package",
                                        packageName,
                                        null
                                    )
                                    intent.data = uri
                                    startActivity(intent)
                                }
                            )
                            builder.create().show()
                        } catch (e: WindowManager.BadTokenException) {
                            Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                        }
                    }
                }
                return
            }
            // Notification permission
            31 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Removing the click listener keeps the granted button from asking for the
                    // permission again.
                    introPage3Button1.text = "Permission Granted"
                    introPage3Button1.setOnClickListener(null)
                    return
                } else if (z.a_2.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // When this returns true, only the plain denial message is shown. Otherwise
                    // the "denied permanently" message is shown, offering a button to the settings
                    // page.
                    if (y.a_2.b(
                            this,
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                    ) {
                        AlertDialog.Builder(this)
                            .setMessage(
                                resources.getString(R.string.permission_post_notification_denied_msg)
                            )
                            .setPositiveButton(
                                resources.getString(R.string.ok),
                                null
                            )
                            .create().show()
                        return
                    } else {
                        AlertDialog.Builder(this)
                            .setMessage(
                                resources.getString(R.string.permission_post_notification_denied_permanently_msg)
                            )
                            .setPositiveButton(
                                resources.getString(R.string.permission_post_notification_denied_permanently_settings_btn),
                                DialogInterface.OnClickListener { dialog, which ->
                                    val intent = Intent()
                                    intent.action =
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    val uri = Uri.fromParts(
                                        "package",
                                        packageName,
                                        null
                                    )
                                    intent.data = uri
                                    startActivity(intent)
                                }
                            )
                            .setNegativeButton("Cancel", null).create().show()
                        return
                    }
                } else return
            }
            else -> return
        }
    }
}
