package de.zallarex.screen.mirroring.app.roku

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.connectsdk.discovery.DiscoveryManager
import com.google.android.gms.measurement.internal.a_2
import com.google.android.play.core.review.ReviewInfo
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale
import u2.AppSettings

/**
 * Shared base for the main screen. It holds the receiver connection state and the dialogs that
 * redirect to other apps or store pages.
 */
abstract class MainActivityBase : e.f_2() {

    @JvmField var imageReader: ImageReader? = null
    @JvmField var discoveryManager: DiscoveryManager? = null
    @JvmField var handler: Handler? = null
    @JvmField var display: Display? = null
    @JvmField var virtualDisplay: VirtualDisplay? = null
    @JvmField var orientationListener: RotationListener? = null

    @JvmField var alternativeEnabled = false

    // Android In App Review API
    @JvmField var reviewInfo: ReviewInfo? = null

    @JvmField var bitrateText: TextView? = null

    @JvmField var dealLayout: RelativeLayout? = null
    @JvmField var audioEnabled2 = false

    @JvmField var analytics: FirebaseAnalytics? = null

    @JvmField var isRotating = false
    @JvmField var casting = false
    @JvmField var isRotationLocked = false

    /**
     * Nullable, but shareToBrowserApp dereferences it with !!, so it must not be set to null.
     */
    @JvmField var isHdEnabled: Boolean? = false

    /**
     * Scale factor used by showLatency.
     */
    @JvmField var maxPingMs = 3000

    // reporting
    @JvmField var errorReported = false

    // Receiver information
    @JvmField var mirrorId = ""
    @JvmField var clientIp = ""
    @JvmField var deviceUrl = ""
    @JvmField var deviceUuid = ""
    @JvmField var receiverName = "Unknown"

    /**
     * Measures round-trip time to the receiver on a background thread and stores the result in
     * bitrateEstimate. It returns at once and gives the caller no result.
     */
    open fun pingReceiver() {
        var host = ""
        if (!TextUtils.isEmpty(deviceUrl)) {
            host = deviceUrl
        }
        // clientIp wins over deviceUrl when both are set.
        if (!TextUtils.isEmpty(clientIp)) {
            host = clientIp
        }
        if (TextUtils.isEmpty(host)) {
            host = "0.0.0.0"
        }

        val finalHost = host
        val thread = Thread {
            try {
                if (finalHost == "0.0.0.0") {
                    throw Exception("IP is 0.0.0.0")
                } else {
                    // Sends 10 echo requests with a 65507-byte payload each. The call blocks this
                    // worker thread until ping exits, so it never runs on the UI thread.
                    val proc = Runtime.getRuntime().exec(
                            "/system/bin/ping -c 10 -s 65507 $finalHost"
                    )

                    val reader = BufferedReader(InputStreamReader(proc.inputStream))
                    val buffer = CharArray(4096)
                    val output = StringBuffer()
                    var read = 0

                    // read() returns -1 at end of stream, which ends the loop.
                    while (reader.read(buffer).also { read = it } > 0) {
                        output.append(buffer, 0, read)
                    }
                    reader.close()

                    // parse time
                    val toParse = output.toString().split("/").toTypedArray()
                    // Takes the fifth "/"-separated field. On the usual summary line "rtt
                    // min/avg/max/mdev = 1.234/5.678/9.012/0.345 ms" that field is the average,
                    // "5.678". Dropping the dot turns it into 5678. If there are too few fields or
                    // the text is not numeric, an exception is thrown and caught below.
                    val avg = Integer.valueOf(
                            toParse[4].replace(
                                    ".",
                                    ""
                            )
                    )

                    // Integer division, for example 1048560 / 5678 = 184. An average of 0 throws
                    // ArithmeticException, which is caught below, so bitrateEstimate keeps its
                    // previous value.
                    bitrateEstimate = 1048560 / avg
                }
            } catch (e: Exception) {
                // Any failure, including no host or unparsable output, is only printed.
                // bitrateEstimate is left unchanged.
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Written from the ping thread. It stays 0 until the first successful ping.
     */
    @JvmField var bitrateEstimate: Int = 0

    open fun hideLoading() {
        // Posted to the UI thread so it can be called from any thread. dealLayout must be set
        // first.
        runOnUiThread { dealLayout!!.visibility = View.GONE }
    }

    open fun openQrScannerStore() {
        val settings = AppSettings.instance
        val uri = Uri.parse(
                "market://details?id=de.zallarex.document.qrcode.scanner&referrer=utm_source%3D2k-mir-b-f-qr"
        )
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store out of the back stack. NEW_DOCUMENT with MULTIPLE_TASK opens
        // it in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {

            // web fallback
            val fallbackSettings = AppSettings.instance
            val url =
                    "http://play.google.com/store/apps/details?id=de.zallarex.document.qrcode.scanner&referrer=utm_source%3D2k-mir-b-f-qr"
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e1: ActivityNotFoundException) {
                // web fallback failed
                try {
                    val alertDialogBuilder = AlertDialog.Builder(appContext)
                    alertDialogBuilder.setTitle(resources.getString(R.string.no_browser_installed_title))
                            .setMessage(resources.getString(R.string.no_browser_installed_msg))
                            .setCancelable(true)
                            .setPositiveButton(
                                    resources.getString(R.string.ok)
                            ) { dialog: DialogInterface?, which: Int -> }
                    // BadTokenException is caught because the window may be gone when this runs.
                    alertDialogBuilder.create().show()
                } catch (badTokenE: WindowManager.BadTokenException) {
                    // catch BadTokenException if activity is already destroyed
                    Log.e(
                            MainActivityBase::class.java.name,
                            "Fail to display Dialog (BadTokenException)"
                    )
                }
            }
        }
    }

    /**
     * Support dialog with three actions: FAQ page, tutorial video and feedback mail. appContext
     * must be assigned before this is called.
     */
    open fun showSupportDialog() {
        try {
            // setup the alert builder
            val builder = AlertDialog.Builder(appContext)
            builder.setCancelable(true)
            builder.setTitle(appContext.getString(R.string.support_title))
            builder.setMessage(appContext.getString(R.string.support_msg))

            // add the buttons
            builder.setPositiveButton(
                    appContext.getString(R.string.support_btn_faq)
            ) { dialog: DialogInterface?, id: Int ->
                AppSettings.initialize(appContext)
                val version = AppSettings.instance.appVersion()
                AppSettings.initialize(appContext)
                val country = Locale.getDefault().country
                // The query carries version and country. An empty locale country is sent as "US".
                val urlToOpen = "http://mirror-faq.example/faq/faq.html?" +
                        "e=roku-android&" +
                        "p=free-android&" +
                        "s=google&" +
                        "v=" + version + "&" +
                        "r=" + (if (TextUtils.isEmpty(country)) "US" else country) + "&" +
                        "m=1"
                val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(urlToOpen)
                )
                try {
                    appContext.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No web browser installed
                    try {
                        val alertDialogBuilder = AlertDialog.Builder(appContext)
                        alertDialogBuilder.setTitle(resources.getString(R.string.no_browser_installed_title))
                                .setMessage(resources.getString(R.string.no_browser_installed_msg))
                                .setCancelable(true)
                                .setPositiveButton(
                                        resources.getString(R.string.ok)
                                ) { dialog, which -> }
                        alertDialogBuilder.create().show()
                    } catch (badTokenE: WindowManager.BadTokenException) {
                        // catch BadTokenException if activity is already destroyed
                        val activityInstance = instance
                        Log.e(
                                MainActivityBase::class.java.name,
                                "Fail to display Dialog (BadTokenException)"
                        )
                    }
                }
            }
            builder.setNegativeButton(
                    appContext.getString(R.string.support_btn_tutorial)
            ) { dialog: DialogInterface?, id: Int ->
                val url = "r2xSISSiGRE"
                val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("vnd.youtube:$url")
                )
                val intentBrowser = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=$url")
                )
                // Tries the YouTube app, then a browser, then an error dialog.
                try {
                    appContext.startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    // No youtube app installed, fall back to web browser
                    try {
                        appContext.startActivity(intentBrowser)
                    } catch (e: ActivityNotFoundException) {
                        // No browser installed
                        try {
                            val alertDialogBuilder = AlertDialog.Builder(appContext)
                            alertDialogBuilder.setTitle(resources.getString(R.string.no_browser_installed_title))
                                    .setMessage(resources.getString(R.string.no_browser_installed_msg))
                                    .setCancelable(true)
                                    .setPositiveButton(
                                            resources.getString(R.string.ok)
                                    ) { dialog, which -> }
                            alertDialogBuilder.create().show()
                        } catch (badTokenE: WindowManager.BadTokenException) {
                            // catch BadTokenException if activity is already destroyed
                            val activityInstance = instance
                            Log.e(
                                    MainActivityBase::class.java.name,
                                    "Fail to display Dialog (BadTokenException)"
                            )
                        }
                    }
                }
            }
            builder.setNeutralButton(
                    appContext.getString(R.string.support_btn_contact)
            ) { dialog: DialogInterface?, id: Int -> sendFeedbackEmail(this, null) }
            builder.setOnCancelListener { dialog: DialogInterface? -> }

            // create and show the alert dialog
            val dialog = builder.create()
            // This catch covers only showing this dialog. Each button handler catches its own
            // BadTokenException.
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            Log.e(MainActivityBase::class.java.name, "Fail to display Dialog (BadTokenException)")
        }
    }

    fun showLatency(maxLed: Int) {
        // Example with maxPingMs = 3000 and maxLed = 10: 3000 / 100 * 10 / 1000 = 0.3, shown as
        // "0.3".
        val age = maxPingMs / 100.0f * maxLed / 1000.0f
        // Uses the default locale, so the decimal separator can be a comma, as in "0,3".
        val ageText = String.format("%.1f", age)
        // bitrateText must already be set, and this must run on the UI thread because it touches a
        // View.
        bitrateText!!.setText(ageText)
    }

    /*
     *
     * RECEIVER
     *
     */

    fun switchToProApp() {
        val packageManager = packageManager
        val settings = AppSettings.instance
        // The pro package is tried first. The free package is used only when the pro one has no
        // launch intent.
        var launchIntent = packageManager.getLaunchIntentForPackage(
                "de.zallarex.screen.mirror.pro"
        )

        // Fall back to the free app if the pro app is not installed
        if (launchIntent == null) {
            launchIntent = packageManager.getLaunchIntentForPackage(
                    "de.zallarex.screen.mirror"
            )
        }

        // If either package is installed, offer to switch to it. Otherwise offer the download.
        if (launchIntent != null) {
            try {
                // App already installed, offer to switch
                val alertDialogBuilder = AlertDialog.Builder(appContext)
                val i = launchIntent
                alertDialogBuilder.setTitle(resources.getString(R.string.connect_wrong_app_title))
                        .setMessage(
                                resources.getString(
                                        R.string.connect_firetv_switch_msg
                                )
                        )
                        .setCancelable(true)
                        .setPositiveButton(
                                resources.getString(R.string.connect_wrong_app_switch_btn)
                        ) { dialog: DialogInterface?, which: Int ->
                            startActivity(i)
                        }
                alertDialogBuilder.create().show()
            } catch (badTokenE: WindowManager.BadTokenException) {
                // catch BadTokenException if activity is already destroyed
                Log.e(
                        MainActivityBase::class.java.name,
                        "Fail to display Dialog (BadTokenException)"
                )
            }
        } else {
            // App not installed, offer download
            try {
                val alertDialogBuilder = AlertDialog.Builder(appContext)
                alertDialogBuilder.setTitle(resources.getString(R.string.connect_wrong_app_title))
                        .setMessage(
                                resources.getString(
                                        R.string.connect_firetv_download_msg
                                )
                        )
                        .setCancelable(true)
                        .setPositiveButton(
                                resources.getString(R.string.connect_wrong_app_download_btn)
                        ) { dialog: DialogInterface?, which: Int ->
                            val clickSettings = AppSettings.instance
                            val uri = Uri.parse(
                                    "amzn://apps/android?p=de.zallarex.screen.mirror.pro"
                            )
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                            try {
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                val fallbackSettings = AppSettings.instance
                                val url =
                                        "amzn://apps/android?p=de.zallarex.screen.mirror.pro"
                                // If this also fails, an error dialog is shown, and any
                                // BadTokenException from it is only logged.
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                } catch (e1: ActivityNotFoundException) {
                                    // web fallback failed
                                    try {
                                        val alertDialogBuilder = AlertDialog.Builder(appContext)
                                        alertDialogBuilder.setTitle(resources.getString(R.string.no_browser_installed_title))
                                                .setMessage(resources.getString(R.string.no_browser_installed_msg))
                                                .setCancelable(true)
                                                .setPositiveButton(
                                                        resources.getString(R.string.ok)
                                                ) { dialog, which -> }
                                        alertDialogBuilder.create().show()
                                    } catch (badTokenE: WindowManager.BadTokenException) {
                                        // catch BadTokenException if activity is already destroyed
                                        val activityInstance = instance
                                        Log.e(
                                                MainActivityBase::class.java.name,
                                                "Fail to display Dialog (BadTokenException)"
                                        )
                                    }
                                }
                            }
                        }
                alertDialogBuilder.create().show()
            } catch (badTokenE: WindowManager.BadTokenException) {
                // catch BadTokenException if activity is already destroyed
                Log.e(
                        MainActivityBase::class.java.name,
                        "Fail to display Dialog (BadTokenException)"
                )
            }
        }
    }

    open fun reportError(errorType: String?, e: Exception?) {
        // Only the first call per instance reports and shows the dialog. errorReported is never
        // cleared here, so later errors are dropped entirely.
        if (errorReported) return else errorReported = true // only report error one time

        // stack trace
        var stackTrace: String? = null
        if (e != null) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            e.printStackTrace(pw)
            stackTrace = sw.toString()
        }

        // connected devices
        var devices = ""
        // Copied to a local so the null check and the loop use the same reference.
        val manager = discoveryManager
        if (manager != null) {
            // Devices whose entry or value is null are skipped.
            if (manager.allDevices != null && !manager.allDevices.isEmpty()) {
                for (device in manager.allDevices.entries) {
                    // Builds "model (ip), " per device. The list keeps a trailing ", ".
                    if (device != null && device.value != null) devices += device.value!!.modelName + " (" +
                            device.value!!.ipAddress + "), "
                }
            }
        }

        // send report by firebase
        if (analytics != null) {
            // The whole report is skipped when analytics is null.
            val bundle = Bundle()
            bundle.putString("device", Build.MANUFACTURER + " / " + Build.MODEL)
            // AppSettings.initialize runs before every settings read in this block.
            AppSettings.initialize(appContext)
            val settings = AppSettings.instance
            bundle.putString("android_os", settings.androidVersion())
            // Free-text values go through a_2.j(value, 99, 0). Empty values are replaced with
            // placeholder text so no key is sent blank. mirror_id is put as it is.
            bundle.putString(
                    "receiver",
                    if (!TextUtils.isEmpty(receiverName)) a_2.j(receiverName, 99, 0) else "receiver unknown"
            )
            bundle.putString(
                    "receiver_ua",
                    if (!TextUtils.isEmpty(deviceUuid)) a_2.j(deviceUuid, 99, 0) else "receiver unknown"
            )
            AppSettings.initialize(appContext)
            val ipAddress = settings.ipAddress()
            bundle.putString(
                    "mirror_ip",
                    if (!TextUtils.isEmpty(ipAddress)) a_2.j(ipAddress, 99, 0) else "ip empty"
            )
            bundle.putString("mirror_id", if (!TextUtils.isEmpty(mirrorId)) mirrorId else "id not set")
            bundle.putString(
                    "mirror_devices",
                    if (!TextUtils.isEmpty(devices)) a_2.j(devices, 99, 0) else "no devices found"
            )
            bundle.putString("error_type", if (errorType != null) a_2.j(errorType, 99, 0) else "errorMsg is null")
            bundle.putString("stack", if (stackTrace != null) a_2.j(stackTrace, 99, 0) else "stackTrace is null")
            AppSettings.initialize(appContext)
            val installer = settings.installerPackage()
            AppSettings.initialize(appContext)
            val initiator = settings.initiatingPackage()
            bundle.putString(
                    "installer_package",
                    if (!TextUtils.isEmpty(installer)) a_2.j(installer, 99, 0) else "installer unknown"
            )
            bundle.putString(
                    "initiating_package",
                    if (!TextUtils.isEmpty(initiator)) a_2.j(initiator, 99, 0) else "initiator unknown"
            )
            analytics!!.a.zzx("mirroring_error", bundle)
        }
        // The dialog is shown even when analytics is null and nothing was sent.
        runOnUiThread(ErrorDialogRunnable(this, errorType))
    }

    fun shareToBrowserApp(shareUrl: String?) {
        val packageManager = packageManager
        val settings = AppSettings.instance
        // The pro package is tried first, then the free one.
        var launchIntent = packageManager.getLaunchIntentForPackage(
                "de.zallarex.screen.mirroring.app.pro"
        )

        // Fall back to the free browser app if the pro app is not installed
        if (launchIntent == null) {
            launchIntent = packageManager.getLaunchIntentForPackage(
                    "de.zallarex.screen.mirroring.app"
            )
        }

        // Launch app if already installed
        if (launchIntent != null) {
            // With a URL, the launch intent is turned into a text/plain ACTION_SEND carrying it.
            // Without one, the app is just launched.
            if (shareUrl != null) {
                launchIntent.action = Intent.ACTION_SEND
                launchIntent.putExtra(Intent.EXTRA_TEXT, shareUrl)
                launchIntent.type = "text/plain"
            }
            try {
                // App already installed, offer to switch
                val alertDialogBuilder = AlertDialog.Builder(appContext)
                val i = launchIntent
                alertDialogBuilder.setTitle(resources.getString(R.string.connect_wrong_app_title))
                        .setMessage(
                                resources.getString(
                                        R.string.connect_browser_switch_msg
                                )
                        )
                        .setCancelable(true)
                        .setPositiveButton(
                                resources.getString(R.string.connect_wrong_app_switch_btn)
                        ) { dialog: DialogInterface?, which: Int ->
                            startActivity(i)
                        }
                alertDialogBuilder.create().show()
            } catch (badTokenE: WindowManager.BadTokenException) {
                // catch BadTokenException if activity is already destroyed
                Log.e(
                        MainActivityBase::class.java.name,
                        "Fail to display Dialog (BadTokenException)"
                )
            }
        } else {
            try {
                val alertDialogBuilder = AlertDialog.Builder(appContext)
                alertDialogBuilder.setTitle(resources.getString(R.string.connect_wrong_app_title))
                        .setMessage(
                                resources.getString(
                                        R.string.connect_browser_download_msg
                                )
                        )
                        .setCancelable(true)
                        .setPositiveButton(
                                resources.getString(R.string.connect_wrong_app_download_btn)
                        ) { dialog: DialogInterface?, which: Int ->
                            var referrer = if (isHdEnabled!!) "&referrer=utm_source%3D2k-mir-r-p-mir-b-p" else "&referrer=utm_source%3D2k-mir-r-f-mir-b-p"

                            // The referrer depends on isHdEnabled, which must be non-null when the
                            // button is clicked.
                            val clickSettings = AppSettings.instance
                            val uri = Uri.parse(
                                    "market://details?id=" +
                                            "de.zallarex.screen.mirroring.app.pro" + referrer
                            )
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                            try {
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {

                                // web fallback
                                val fallbackSettings = AppSettings.instance
                                val url =
                                        "http://play.google.com/store/apps/details?id=" +
                                                "de.zallarex.screen.mirroring.app.pro" + referrer
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                } catch (e1: ActivityNotFoundException) {
                                    // web fallback failed
                                    try {
                                        val alertDialogBuilder = AlertDialog.Builder(appContext)
                                        alertDialogBuilder.setTitle(resources.getString(R.string.no_browser_installed_title))
                                                .setMessage(resources.getString(R.string.no_browser_installed_msg))
                                                .setCancelable(true)
                                                .setPositiveButton(
                                                        resources.getString(R.string.ok)
                                                ) { dialog, which -> }
                                        alertDialogBuilder.create().show()
                                    } catch (badTokenE: WindowManager.BadTokenException) {
                                        // catch BadTokenException if activity is already destroyed
                                        val activityInstance = instance
                                        Log.e(
                                                MainActivityBase::class.java.name,
                                                "Fail to display Dialog (BadTokenException)"
                                        )
                                    }
                                }
                            }
                        }
                alertDialogBuilder.create().show()
            } catch (badTokenE: WindowManager.BadTokenException) {
                // catch BadTokenException if activity is already destroyed
                Log.e(
                        MainActivityBase::class.java.name,
                        "Fail to display Dialog (BadTokenException)"
                )
            }
        }
    }

    companion object {
        /**
         * Static references to an activity and a context. appContext is lateinit, so any dialog
         * helper used before it is assigned throws UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var instance: MainActivityBase? = null

        @SuppressLint("StaticFieldLeak")
                lateinit var appContext : Context
    }
}
