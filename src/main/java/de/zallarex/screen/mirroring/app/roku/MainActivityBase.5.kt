package de.zallarex.screen.mirroring.app.roku

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager.BadTokenException
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import capture.ScreenCapture
import com.connectsdk.core.AppInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.RokuService
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import handlers.AppLaunchListener
import handlers.AudioCaptureTask
import handlers.FeedbackLaterListener
import handlers.FeedbackNoListener
import handlers.FeedbackYesListener
import handlers.RatingLaterListener
import handlers.RatingNoListener
import handlers.RatingYesListener
import java.io.PipedInputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Date
import java.util.Enumeration
import org.json.JSONObject
import settings.AddressFilter
import settings.AppSettings

abstract class MainActivityBase : e.f_2() {
    companion object {
        /**
         * startMirroring dereferences instance with !!, so it must be set before mirroring starts.
         * appContext is the context used for the dialogs.
         */
        var instance: MainActivityBase? = null

        var mediaProjection: MediaProjection? = null

        @JvmField var isProjectionActive: Boolean = false

        var appContext: Context? = null
    }

    var port: Int = 0
    var deviceUuid: String? = ""

    lateinit var projectionManager: MediaProjectionManager

    var virtualDisplay: VirtualDisplay? = null
    @JvmField var display: Display? = null
    var audioEnabled2: Boolean = false
    var frameHeight: Int = 0
    var screenWidth: Int = 0

    var handler: Handler? = null
    public lateinit var connectedLayout2: LinearLayout
    var connectedDevice: ConnectableDevice? = null

    lateinit var mainLayout: LinearLayout

    var connecting: Boolean = false
    var isLandscape: Boolean = false

    var audioEnabled: Boolean = true
    var retryCount: Int = 0
    var audioStarted: Boolean = false
    var audioPending: Boolean = false

    var isStopping: Boolean = false

    var audioEnabled3: Boolean = false
    var connectStartTime: Long = -1
    var audioStartTime: Long = -1
    var audioEndTime: Long = -1

    var isHdEnabled: Boolean? = false
    var deviceName: String? = "Unknown"
    var deviceId: String? = ""
    var isFrameReady: Boolean = false
    var appId: String? = "ROKU_CHANNEL_ID"
    var devAppId: String? = "dev"

    lateinit var prefs: SharedPreferences

    lateinit var statusText: TextView
    lateinit var mirrorButton: Button
    lateinit var mirrorClickListener: View.OnClickListener
    lateinit var countdownLayout: LinearLayout
    lateinit var connectedPanel: LinearLayout

    lateinit var  actionButton2: Button
    lateinit var introPage3Layout: RelativeLayout

    var orientationListener: OrientationListener? = null
    var screenCapture: ScreenCapture? = null
    var buffer: ByteArray? = null

    inner class ProjectionCallback : MediaProjection.Callback() {
        override fun onStop() {
            // Teardown is posted to handler, so handler must be non-null whenever the projection
            // stops. startMirroring registers this callback with the same handler.
            handler!!.post(object : Runnable {
                override fun run() {
                    if (virtualDisplay != null) {
                        virtualDisplay!!.release()
                        virtualDisplay = null
                    }

                    if (imageReader != null) {
                        imageReader!!.setOnImageAvailableListener(null, null)
                    }

                    orientationListener?.disable()
                    // Unregisters itself so that a later projection does not keep this stale
                    // callback.
                    mediaProjection?.unregisterCallback(this@ProjectionCallback)
                }
            })
        }
    }

    inner class OrientationListener(context: Context?) : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int)
        {
            // isRotationLocked gates the listener. It is set before any branch runs, so later
            // events are ignored until it is cleared. It is cleared right away only when
            // isLandscape already matches the reported angle. Otherwise it stays set while the 100
            // ms delayed rotation is pending.
            if (!this@MainActivityBase.isRotationLocked)
            {
                this@MainActivityBase.isRotationLocked = true

                // Angles 46–134 and 226–314 take this branch. Angles within 45 degrees of 0 or 180
                // fall to the else branches below.
                if (orientation < 315 && orientation > 45 && (orientation < 135 || orientation > 225))
                {
                    if (this@MainActivityBase.isLandscape)
                    {
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                this@MainActivityBase.isLandscape = false
                                handleRotation(this@MainActivityBase)
                            }
                        }, 100)
                    }
                    else
                    {
                        this@MainActivityBase.isRotationLocked = false
                    }
                }
                else if (this@MainActivityBase.isLandscape)
                {
                    this@MainActivityBase.isRotationLocked = false
                }
                else
                {
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            this@MainActivityBase.isLandscape = true
                            handleRotation(this@MainActivityBase)
                        }
                    }, 100)
                }
            }
        }
    }

    var audioPipe: PipedInputStream? = null
    var reviewManager: ReviewManager? = null
    var reviewInfo: ReviewInfo? = null

    /**
     * Prefers the pro package and falls back to the free one. Only if neither is installed does
     * the store dialog appear.
     */
    fun showFireTvDialog() {
        val packageManager = packageManager
        var mainIntent: Intent? = packageManager.getLaunchIntentForPackage("de.zallarex.screen.mirroring.app.firetv.pro")

        if (mainIntent == null) {
            mainIntent = packageManager.getLaunchIntentForPackage("de.zallarex.screen.mirroring.app.firetv")
        }

        if (mainIntent === null) {
            try {
                val builder: AlertDialog.Builder = AlertDialog.Builder(appContext)

                builder.setTitle(resources.getString(R.string.connect_wrong_app_title))
                    .setMessage(resources.getString(R.string.connect_firetv_download_msg))
                    .setCancelable(true)
                    .setPositiveButton(resources.getString(R.string.connect_wrong_app_download_btn),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, id: Int) {
                                var storeUrl: Uri
                                var urlParams = ""

                                // isHdEnabled must be non-null here, because the !! throws
                                // otherwise. It picks which referrer tag is appended.
                                if (isHdEnabled!!) {
                                    urlParams = "&referrer=utm_source%3D2k-mir-r-p-mir-f-p"
                                } else {
                                    urlParams = "&referrer=utm_source%3D2k-mir-r-f-mir-f-p"
                                }

                                // The store link always targets the pro package. Only the referrer
                                // differs.
                                storeUrl = Uri.parse("market://details?id=de.zallarex.screen.mirroring.app.firetv.pro$urlParams")

                                val intent: Intent = Intent(Intent.ACTION_VIEW, storeUrl)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

                                try {
                                    startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    storeUrl = Uri.parse("http://play.google.com/store/apps/details?id=de.zallarex.screen.mirroring.app.firetv.pro$urlParams")
                                    try {
                                        startActivity(Intent(Intent.ACTION_VIEW, storeUrl))
                                    } catch (e: ActivityNotFoundException) {
                                        try {
                                            val builder: AlertDialog.Builder = AlertDialog.Builder(appContext)

                                            builder!!.setTitle(resources!!.getString(R.string.no_browser_installed_title))
                                                .setMessage(resources!!.getString(R.string.no_browser_installed_msg))
                                                .setCancelable(true)
                                                .setPositiveButton(resources!!.getString(R.string.ok),
                                                    object : DialogInterface.OnClickListener {
                                                        override fun onClick(dialog: DialogInterface, id: Int) {
                                                        }
                                                    })

                                            builder!!.create().show()
                                        } catch (e: BadTokenException) {
                                            Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")
                                        }
                                    }
                                }
                            }
                        })
                // BadTokenException is thrown when the activity window is no longer valid. The
                // dialog is then skipped and only logged.
                builder.create().show()
            } catch (e: BadTokenException) {
                Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")

            }
        } else {
            val finalMainIntent = mainIntent

            try {
                val builder: AlertDialog.Builder = AlertDialog.Builder(appContext)

                builder.setTitle(resources.getString(R.string.connect_wrong_app_title))
                    .setMessage(resources.getString(R.string.connect_firetv_switch_msg))
                    .setCancelable(true)
                    .setPositiveButton(resources.getString(R.string.connect_wrong_app_switch_btn),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, id: Int) {
                                // Launches whichever package was found above: pro first, then
                                // free.
                                startActivity(finalMainIntent)
                            }
                        })

                builder.create().show()
            } catch (e: BadTokenException) {
                Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")

            }
        }
    }

    open fun showRatingDialog() {
        // frameHeight is used as a counter here. The dialog shows only for non-negative multiples
        // of 3: 0, 3, 6 and so on. A count of 0 also passes.
        val count: Int = frameHeight

        // Only every third time
        if (count < 0 || count % 3 != 0) {
            return
        }

        // audioEnabled2 must also be true, otherwise no rating prompt is shown.
        if (!audioEnabled2) {
            return
        }

        val title: String = resources.getString(R.string.rating_intro_default_title)

        try {
            val builder: AlertDialog.Builder = AlertDialog.Builder(appContext)

            builder!!.setTitle(title)
                .setMessage(resources.getString(R.string.rating_intro_msg))
                .setCancelable(true)
                .setPositiveButton(resources.getString(R.string.rating_intro_yes_button),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            try {
                                val ratingBuilder: AlertDialog.Builder = AlertDialog.Builder(appContext)

                                ratingBuilder.setTitle(resources.getString(R.string.rating_main_title))
                                    .setMessage(resources.getString(R.string.rating_main_msg))
                                    .setCancelable(false)
                                    .setPositiveButton(resources.getString(R.string.rating_main_ok_button), RatingYesListener(this@MainActivityBase))
                                    .setNeutralButton(resources.getString(R.string.rating_main_no_button), RatingNoListener(this@MainActivityBase))
                                    .setNegativeButton(resources.getString(R.string.rating_main_later_button), RatingLaterListener(this@MainActivityBase))
                                ratingBuilder.create().show()
                            } catch (e: BadTokenException) {
                                Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")
                            }
                        }
                    })
                .setNegativeButton(resources.getString(R.string.rating_intro_no_button),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            try {
                                val feedbackBuilder: AlertDialog.Builder = AlertDialog.Builder(appContext)

                                feedbackBuilder.setTitle(resources.getString(R.string.rating_feedback_title))
                                    .setMessage(resources.getString(R.string.rating_feedback_msg))
                                    .setCancelable(false)
                                    .setPositiveButton(resources.getString(R.string.rating_feedback_yes_button), FeedbackYesListener(this@MainActivityBase))
                                    .setNeutralButton(resources.getString(R.string.rating_feedback_no_button), FeedbackNoListener(this@MainActivityBase))
                                    .setNegativeButton(resources.getString(R.string.rating_feedback_later_button), FeedbackLaterListener(this@MainActivityBase))

                                feedbackBuilder.create().show()
                            } catch (e: BadTokenException) {
                                Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")
                            }
                        }
                    })

            builder.create().show()
        } catch (e: BadTokenException) {
            Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")
        }
    }

    fun launchReceiverApp2() {
        // Cleared on every launch attempt, before the address is resolved.
        deviceUuid = ""
        AppSettings.setContext(appContext)

        var ipAddress: String? = ""

        // A stored local IP takes priority over any detected address.
        if (AppSettings.hasLocalIp())
        {
            AppSettings.setContext(appContext)
            ipAddress = AppSettings.localIp
        }
        else
        {
            AppSettings.setContext(appContext)
            ipAddress = "0.0.0.0"

            // On mobile, only interface addresses are scanned. Before Android S, WifiManager is
            // asked first. On S and later, ConnectivityManager link properties are used.
            if (AppSettings.instance.isMobile)
            {
                try {
                    val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()

                    while (en.hasMoreElements()) {
                        val intf = en.nextElement()
                        val enumIpAddr: Enumeration<InetAddress> = intf.getInetAddresses()

                        while (enumIpAddr.hasMoreElements()) {
                            val inetAddress = enumIpAddr.nextElement()
                            if (!inetAddress.isLoopbackAddress() && inetAddress is Inet4Address) {
                                val inetAddressInterface = intf.getDisplayName()

                                // Mobile data interface
                                if (inetAddressInterface.contains("rmnet")) {
                                    ipAddress = inetAddress.hostAddress.toString()
                                }
                            }
                        }
                    }
                } catch (e: SocketException) {
                    // The exception text replaces the address and is sent to the receiver as "ip".
                    ipAddress = e.toString()
                }
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                val wm = AppSettings.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val ip = wm.connectionInfo.ipAddress

                // A value of 0 means Wi-Fi reported no address, so the interface scan below is
                // used instead.
                if (ip != 0) {
                    // WifiManager packs the IPv4 address low byte first. For example, ip =
                    // 0x0101A8C0 gives 192.168.1.1.
                    ipAddress = String.format(
                        "%d.%d.%d.%d",
                        ip and 0xff,
                        ip shr 8 and 0xff,
                        ip shr 16 and 0xff,
                        ip shr 24 and 0xff
                    )
                } else {
                    try {
                        val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()

                        while (en.hasMoreElements()) {
                            val intf = en.nextElement()
                            val enumIpAddr: Enumeration<InetAddress> = intf.getInetAddresses()

                            while (enumIpAddr.hasMoreElements()) {
                                val inetAddress = enumIpAddr.nextElement()
                                if (!inetAddress.isLoopbackAddress() && inetAddress is Inet4Address) {
                                    // Every non-loopback IPv4 address overwrites the previous one,
                                    // so the last one enumerated is the one that is sent.
                                    ipAddress = inetAddress.hostAddress
                                }
                            }
                        }
                    } catch (e: SocketException) {
                        ipAddress = e.toString()
                    }
                }
            }
            else
            {
                try {
                    val connMgr: ConnectivityManager = AppSettings.connectivityManager
                    val activeNetwork = connMgr.activeNetwork
                    val props: LinkProperties? = connMgr.getLinkProperties(activeNetwork)

                    if (props != null) {
                        // Takes the first link address that passes AddressFilter. If none pass,
                        // get() throws NoSuchElementException, and the catch below turns it into
                        // the sent text.
                        ipAddress = props.linkAddresses.stream().filter(
                            AddressFilter.INSTANCE
                        ).findFirst().map<InetAddress>(LinkAddress::getAddress).get().hostAddress
                    }
                } catch (e: Exception)
                {
                    ipAddress = e.toString()
                }
            }
        }

        // The "roku.dev" preference picks devAppId over appId for the launched channel. The same
        // flag is also passed to AppLaunchListener.
        val isDev: Boolean = prefs!!.getBoolean("roku.dev", false)
        val projectParams: JSONObject = JSONObject()

        try {
            projectParams.put("ip", ipAddress)
            // The port goes out as a string, e.g. 8080 becomes "8080".
            projectParams.put("p", port.toString() + "")

            var info: AppInfo = AppInfo()
            info.setId(if (isDev) devAppId else appId)

            if (connectedDevice == null)
            {
                // Both null checks throw into the catch below, which only reports the problem. The
                // delayed step after the catch is scheduled either way.
                throw Exception("mDevice is null")
            }

            if (connectedDevice!!.getCapability(RokuService::class.java) == null)
            {
                throw Exception("mDevice.getCapability() is null")
            }

            val launcher: RokuService = connectedDevice!!.getCapability(RokuService::class.java)

            launcher.launchAppWithInfo(info, projectParams, AppLaunchListener(this, isDev))
        }
        catch (e: Exception)
        {
            reportError("launchReceiverApp() - " + e.message, e)
        }

        // Runs one second after the launch request, on the main looper. The nested Handler() calls
        // inside therefore also use the main looper.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                connecting = false

                if (connectedDevice != null) {
                    AppSettings.setContext(appContext)

                    // With a stored local IP, postToUiB runs five times: at 0, 3, 6, 9 and 12
                    // seconds after this step.
                    if (AppSettings.hasLocalIp()) {
                        postToUiB(this@MainActivityBase)

                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                postToUiB(this@MainActivityBase)

                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        postToUiB(this@MainActivityBase)

                                        Handler().postDelayed(object : Runnable {
                                            override fun run() {
                                                postToUiB(this@MainActivityBase)

                                                Handler().postDelayed(object : Runnable {
                                                    override fun run() {
                                                        postToUiB(this@MainActivityBase)
                                                    }
                                                }, 3000)
                                            }
                                        }, 3000)
                                    }
                                }, 3000)
                            }
                        }, 3000)
                    }

                    // Request code 100 identifies the screen-capture consent result. The request
                    // is made only while connectedDevice is still non-null.
                    startActivityForResult(projectionManager!!.createScreenCaptureIntent(), 100)
                }
            }
        }, 1000)
    }

    override fun applyOverrideConfiguration(overrideConfig: Configuration?) {
        // On API 25 and below, override configurations are not applied at all.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return
        }
        super.applyOverrideConfiguration(overrideConfig)
    }

    fun restartMediaProjection(resultCode: Int, intent: Intent?) {
        // Any existing projection is stopped before a new one is requested from the same result.
        if (mediaProjection != null) {
            mediaProjection!!.stop()
            mediaProjection = null
        }

        try {
            // Failures are swallowed here, so a null projection below is the only sign that the
            // request failed.
            mediaProjection = projectionManager.getMediaProjection(resultCode, intent)
        } catch (e: Exception) {
            // Do nothing
        }

        // With no projection, the same resultCode and intent are handed to MediaProjectionRunnable
        // after 1 s instead of mirroring.
        if (mediaProjection == null) {
            Handler().postDelayed(MediaProjectionRunnable(this, resultCode, intent), 1000)
        } else {
            startMirroring()
        }
    }

    fun startMirroring() {
        if (mediaProjection != null) {
            connectedPanel.setVisibility(View.VISIBLE)
            connectedLayout2.setVisibility(View.VISIBLE)

            mainLayout.setVisibility(View.GONE)

            if (isFrameReady) {
                statusText.setText(String.format(resources.getString(R.string.connected_with_id), deviceId))
            } else {
                statusText.setText(String.format(resources.getString(R.string.connected_normal), deviceName))
            }

            // screenWidth holds the density in dpi, not a width in pixels.
            screenWidth = resources.displayMetrics.densityDpi

            // instance must already be set, because the !! throws otherwise.
            display = instance!!.windowManager.defaultDisplay
            display!!.rotation

            startCapture()

            // The listener is created only after startCapture and is enabled only if the device
            // can report orientation.
            orientationListener = OrientationListener(this)

            if (orientationListener!!.canDetectOrientation()) {
                orientationListener!!.enable()
            }

            // Registered after capture has started, so onStop tears down the display created for
            // this session.
            mediaProjection!!.registerCallback(ProjectionCallback(), handler)

            // A fresh session time is stored. -1 in the audio timestamps means no audio interval
            // recorded yet.
            connectStartTime = Date().time
            audioEndTime = -1
            audioStartTime = -1

            // isStopping is what gates audio capture here. Without RECORD_AUDIO, permission is
            // requested with code 42 and capture does not start in this call.
            if (isStopping) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(this, "Please grant permissions to record audio", Toast.LENGTH_LONG).show()
                        // Permission is not granted
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 42)
                    } else {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 42)
                    }
                } else {
                    // Audio runs on its own thread. The flags and retryCount are reset before the
                    // task starts.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        audioStarted = true
                        retryCount = 0
                        audioEnabled = true

                        val audioCaptureTask: AudioCaptureTask = AudioCaptureTask(this)
                        val thread: Thread = Thread(audioCaptureTask)
                        thread.start()
                    }
                }
            }

            // Change mirror button to countdown button
            runOnUiThread(object : Runnable {
                override fun run() {
                    // The listener is removed during the countdown, so taps are ignored until it
                    // is restored at about 2 s.
                    mirrorButton.setOnClickListener(null)
                    countdownLayout.setVisibility(View.VISIBLE)

                    mirrorButton.setText(resources.getString(R.string.start_mirroring_in) + " 2..")

                    // Each step waits 1 s: "2.." at once, "1.." after 1 s, and the stop label with
                    // the listener restored after 2 s.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    mirrorButton.setText(resources.getString(R.string.start_mirroring_in) + " 1..")

                                    Handler().postDelayed(object : Runnable {
                                        override fun run() {
                                            runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    mirrorButton.setText(resources.getString(R.string.stop_mirroring))
                                                    mirrorButton.setOnClickListener(mirrorClickListener)
                                                }
                                            })
                                        }
                                    }, 1000)
                                }
                            })
                        }
                    }, 1000)
                }
            })
        } else {
            // Without a projection, the server stop is scheduled, mirroring is stopped and the
            // problem is reported, in that order.
            scheduleServerStop()
            stopMirroring()
            reportError("onActivityResult() - MediaProjection is null", null)
        }
    }
}
