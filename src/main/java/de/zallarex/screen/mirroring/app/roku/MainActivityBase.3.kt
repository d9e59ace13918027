package de.zallarex.screen.mirroring.app.roku

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.RokuService
import com.connectsdk.service.config.ServiceConfig
import com.connectsdk.service.config.ServiceDescription
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.common.net.InetAddresses
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.util.Locale

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import util.AppSettings
import listeners.CancelClickListener
import listeners.CancelListener
import listeners.DelayedRotationTask
import listeners.EditorActionListener
import listeners.IconCallback
import listeners.InstallClickListener
import listeners.IpInputFilter
import listeners.LaunchCallback
import listeners.ManualConnectClickListener
import listeners.OkClickListener
import listeners.ScanClickListener
import listeners.ScanConnectClickListener
import listeners.UiRefreshRunnable
import listeners.UiShowRunnable
import listeners.UiUpdateRunnable

// Activity base for mirroring the screen to a Roku receiver: shared state, dialogs,
// feedback mail, Wi-Fi display settings, device icon and launch helpers, manual
// connect and screen capture.
abstract class MainActivityBase : AppCompatActivity() {

    lateinit var deviceLayout: RelativeLayout
    lateinit var deviceIcon: ImageView
    lateinit var connectLayout2: LinearLayout
    lateinit var cursorView: View
    lateinit var actionButton2: Button
    lateinit var actionButton3: Button
    lateinit var actionButton: Button
    lateinit var startButton: Button
    lateinit var castLayout: RelativeLayout
    lateinit var introPage3Button1: Button
    lateinit var introPage3Layout: RelativeLayout
    lateinit var controlLayout: RelativeLayout
    lateinit var mainLayout: LinearLayout
    var contentLayout: RelativeLayout? = null

    var casting = false
    var audioEnabled2 = false
    var isHdEnabled = false
    var allowStartWithoutConnection = false

    var bitrateEstimate = 0
    var fps = -1
    var lastFrameTime: Long = -1
    lateinit var handler: Handler

    var imageReader: ImageReader? = null
    var virtualDisplay: VirtualDisplay? = null

    var ipEditText: EditText? = null
    var errorDialog: AlertDialog? = null
    lateinit var reviewInfo: ReviewInfo

    var receiverName: String? = "Unknown"
    var deviceName: String? = "Unknown"
    var deviceName2 = ""
    var deviceId: String? = ""
    var deviceUuid = ""

    var httpClient: OkHttpClient? = null
    var appId = "274144"
    var devAppId = "dev"

    lateinit var connectedDevice: ConnectableDevice

    lateinit var orientationListener: OrientationListener
    var isRotationLocked = false
    var screenWidth = 0
    var screenHeight = 0
    var screenDensity = 0
    var isAutoRotate = true
    var isLandscape = false

    lateinit var prefs: SharedPreferences
    lateinit var prefsEditor: SharedPreferences.Editor
    lateinit var rootView: View
    lateinit var analytics: FirebaseAnalytics
    var chromeStartRawId = R.raw.chrome_start

    companion object {

        /**
         * Companion fields are shared by all instances of the activity and outlive any single
         * instance.
         */
        var mediaProjection: MediaProjection? = null
        var isCasting = false

        lateinit var appContext: Context

        fun handleRotation(base: MainActivityBase) {
            base.updateScreenSize()
            // Landscape with screenHeight > screenDensity, or portrait with screenHeight <
            // screenDensity, is handed to DelayedRotationTask after 100 ms instead of restarting
            // capture here.
            if ((base.isLandscape && base.screenHeight > base.screenDensity) || (!base.isLandscape && base.screenHeight < base.screenDensity)) {
                Handler().postDelayed(DelayedRotationTask(base), 100)
            } else {
                if (base.casting) {
                    base.startCapture()
                    if (!base.isHdEnabled) {
                        base.runOnUiThread(UiShowRunnable(base))
                    }
                }
                // isRotationLocked is cleared only on this branch; the delayed path leaves it
                // unchanged.
                base.isRotationLocked = false
            }
        }

        fun launchRokuApp(base: MainActivityBase, device: ConnectableDevice) {
            val useDev = base.prefs.getBoolean("roku.dev", false)
            val launchUrl =
                "http://" + device.ipAddress + ":8060/launch/11?ContentID=" + if (useDev) base.devAppId else base.appId
            // OkHttp requires a body for POST, so an empty form body is sent.
            val body = FormBody.Builder().build()
            val request = Request.Builder().url(launchUrl).post(body).build()
            // httpClient must be set before this call; the response is handled asynchronously by
            // LaunchCallback.
            base.httpClient!!.newCall(request).enqueue(LaunchCallback(base, device))
        }

        fun fetchDeviceIcon(base: MainActivityBase, device: ConnectableDevice) {
            val useDev = base.prefs.getBoolean("roku.dev", false)
            val iconUrl =
                "http://" + device.ipAddress + ":8060/query/icon/" + if (useDev) base.devAppId else base.appId
            val request = Request.Builder().url(iconUrl).build()
            base.httpClient!!.newCall(request).enqueue(IconCallback(base, device))
        }

        fun sendFeedbackEmail(base: MainActivityBase, s: String?) {
            val mailto = Intent(Intent.ACTION_SEND)
            mailto.type = "text/plain"

            // If the lookup fails, pInfo stays null and the subject shows "?" instead of the
            // version.
            var pInfo: PackageInfo? = null
            try {
                pInfo = base.packageManager.getPackageInfo(base.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                // Not possible
            }

            var attachLog = false
            try {
                val logFile = File(base.filesDir, "de.zallarex.screen.mirroring.app.roku.log")
                attachLog = false
                val logUri: Uri? =
                    FileProvider.a(base.applicationContext, "de.zallarex.screen.mirroring.app.roku.provider")
                        .b(logFile)
                // The log is attached only when the file has content and a URI was produced; any
                // exception on the way leaves attachLog false and the mail goes out without it.
                if (logFile.length() > 0 && logUri != null) {
                    mailto.putExtra(Intent.EXTRA_STREAM, logUri)
                    attachLog = true
                }
            } catch (e: Exception) {
                // If we can't read the crash log file, then just send a regular email
            }

            AppSettings.getPlatform(appContext)
            val flavourInfo = (if (AppSettings.isKindle()) "(Kindle)" else "(Android)")
            AppSettings.getPlatform(appContext)
            val ap = AppSettings.instance
            // Settings are loaded once here, before deviceInfo and appInfo are read below.
            ap.load()
            val navBuilder = StringBuilder()
            if (base.isHdEnabled) {
                navBuilder.append("Screen Mirroring+ for Roku ").append(flavourInfo).append(" u-")
            } else {
                navBuilder.append("Screen Mirroring for Roku ").append(flavourInfo)
            }

            // Subject form: "<title> (<flavour>)[ u-] [x]<versionName>.<versionCode>"; the "x"
            // appears when the shared isCasting flag is false.
            mailto.putExtra(
                Intent.EXTRA_SUBJECT,
                navBuilder.toString() + " " + (if (isCasting) "" else "x") + (if (pInfo == null) "?" else (pInfo.versionName + "." + pInfo.versionCode))
            )

            mailto.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf(base.resources.getString(R.string.feedback_mail_address))
            )

            val builder = StringBuilder()
            val deviceInfo = (android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL)
            builder.append(base.resources.getString(R.string.feedback_mail_android_device_text))
                .append("\n")
                .append(deviceInfo).append("\n")
            AppSettings.getPlatform(appContext)
            builder.append(ap.deviceInfo()).append("\n")
            AppSettings.getPlatform(appContext)
            builder.append(ap.appInfo()).append("\n\n")

            builder.append(base.resources.getString(R.string.feedback_mail_store_text)).append("\n")
                .append(base.resources.getString(R.string.feedback_mail_store_googleplay))
                .append("\n\n")

            builder.append(base.resources.getString(R.string.feedback_mail_receiver_model))
                .append(" ")
                .append(if (TextUtils.isEmpty(base.receiverName)) "Unknown" else base.receiverName)
                .append("\n\n")

            builder.append(base.resources.getString(R.string.feedback_mail_receiver_useragent))
                .append("\n")
                .append(if (!TextUtils.isEmpty(base.deviceUuid)) base.deviceUuid else "Unknown")
                .append("\n\n")

            // Empty deviceName2 or s adds nothing to the body.
            builder.append(if (base.deviceName2.isNotEmpty()) "My last error is: " + base.deviceName2 + "\n\n" else "")
            builder.append(if (!TextUtils.isEmpty(s)) "Error Message: " + s + "\n\n" else "")
            builder.append(if (attachLog) "Attached is my last crash report:" else "")

            mailto.putExtra(Intent.EXTRA_TEXT, builder.toString())

            base.startActivity(
                Intent.createChooser(
                    mailto,
                    base.resources.getString(R.string.feedback_mail_chooser)
                )
            )

        }

        // Open device system settings
        fun openWifiDisplaySettings(base: MainActivityBase) {
            // Fallback chain: Wi-Fi display settings, then the Wi-Fi P2P settings screen by
            // explicit component, then two vendor actions, then cast settings; if every launch
            // fails nothing happens.
            try {
                base.startActivity(Intent("android.settings.WIFI_DISPLAY_SETTINGS"))
            } catch (e: Exception) {
                try {
                    val launchIntent = Intent(Intent.ACTION_MAIN, null)
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    val name = ComponentName(
                        "com.android.settings",
                        "com.android.settings.wifi.p2p.WifiP2pSettings"
                    )
                    launchIntent.component = name
                    launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    base.startActivity(launchIntent)
                } catch (e: ActivityNotFoundException) {
                    try {
                        base.startActivity(Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG"))
                    } catch (e2: Exception) {
                        try {
                            base.startActivity(Intent("com.htc.wifidisplay.CONFIGURE_MODE_NORMAL"))
                        } catch (e3: Exception) {
                            try {
                                base.startActivity(Intent("android.settings.CAST_SETTINGS"))
                            } catch (e4: Exception) {
                            }
                        }
                    }
                }
            }
        }

        fun openRemoteControlApp(base: MainActivityBase) {
            // Launch the installed remote control app, otherwise open its store page
            val packageManager = base.packageManager
            val ap = AppSettings.instance
            // The pro package is preferred over the free one; the store opens only when neither is
            // installed.
            var i = packageManager.getLaunchIntentForPackage("de.zallarex.roku.tv.remote.control.pro")
            if (i == null) {
                i = base.packageManager
                    .getLaunchIntentForPackage("de.zallarex.roku.tv.remote.control")
            }
            if (i != null) {
                base.startActivity(i)
            } else {
                val referrerUrl = if (base.isHdEnabled) {
                    "&referrer=utm_source%3D2k-mir-r-p-remote-p"
                } else {
                    "&referrer=utm_source%3D2k-mir-r-f-remote-p"
                }
                // The referrer differs between HD and non-HD builds; both links point to the pro
                // package.
                var uri = Uri.parse("market://details?id=de.zallarex.roku.tv.remote.control.pro" + referrerUrl)
                var goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the store page out of the back stack; MULTIPLE_TASK with
                // NEW_DOCUMENT opens it as its own task.
                goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
                try {
                    base.startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    // Without a store app the listing opens in a browser; without a browser a
                    // dialog is shown.
                    uri = Uri.parse(
                        "http://play.google.com/store/apps/details?id=de.zallarex.roku.tv.remote.control.pro" + referrerUrl
                    )
                    try {
                        base.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e2: ActivityNotFoundException) {

                        try {

                            val builder = AlertDialog.Builder(appContext)
                            builder.setTitle(base.resources.getString(R.string.no_browser_installed_title))
                                .setMessage(base.resources.getString(R.string.no_browser_installed_msg))
                                .setCancelable(true)
                                .setPositiveButton(
                                    base.resources.getString(R.string.ok),
                                    OkClickListener(base)
                                )
                            val alertDialog = builder.create()
                            // A BadTokenException from show() is only logged, so a missing window
                            // never propagates.
                            alertDialog.show()

                        } catch (e3: WindowManager.BadTokenException) {
                            Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")
                        }
                    }
                }
            }
        }

        fun onManualIpConfirmed(base: MainActivityBase) {
            // Does nothing when no IP dialog has been created yet.
            val ipEditText = base.ipEditText ?: return
            if (ipEditText.text == null) return
            // The success snackbar is shown before the address is checked; connectFromUri shows
            // its own error snackbar when the address is rejected.
            val snackbar: Snackbar = Snackbar
                .make(base.rootView, base.resources.getString(R.string.snackbar_ip_success), Snackbar.LENGTH_LONG)
            snackbar.l(Color.WHITE)
            snackbar.e = 6000
            val layout = snackbar.c
            com.google.android.gms.measurement.internal.a_2.u(com.google.android.gms.measurement.internal.a_2.i(base, R.color.colorAccentDark, layout, R.id.snackbar_text) as TextView, Color.WHITE, 5, snackbar)
            // Upper-casing leaves digits and dots unchanged, so the address reaches connectFromUri
            // as typed.
            base.connectFromUri(ipEditText.text.toString().uppercase(Locale.getDefault()), null)
            val imm = base.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(ipEditText.windowToken, 0)
            val errorDialog = base.errorDialog
            errorDialog?.dismiss()
        }

        fun showIpEntryDialog(base: MainActivityBase) {

            try {

                // Create IPv4 address input (EditText)
                val editText = EditText(appContext)
                base.ipEditText = editText
                editText.setFilters(arrayOf<InputFilter>(InputFilter.AllCaps()))
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // setMargins takes pixels, so the 60 px margin looks different across screen
                // densities.
                lp.setMargins(60, 60, 60, 60)
                editText.hint = appContext.getString(R.string.device_picker_scan_popup_edittext_hint)
                editText.textSize = 16.0f
                editText.setSingleLine(true)
                editText.maxLines = 1
                editText.setLines(1)
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                editText.keyListener =
                    DigitsKeyListener.getInstance("1234567890.")
                // This assignment replaces the AllCaps filter set above, so IpInputFilter is the
                // only filter; DigitsKeyListener limits keys to digits and dots.
                editText.filters = arrayOf<InputFilter>(IpInputFilter(base))
                editText.requestFocus()
                val imm = base.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                val container = LinearLayout(appContext)
                container.orientation = LinearLayout.VERTICAL
                container.addView(editText, lp)
                editText.setOnEditorActionListener(EditorActionListener(base))

                // Show the alert
                val builder = AlertDialog.Builder(appContext)
                builder.setCancelable(true)
                if (AppSettings.platform(appContext) && !AppSettings.isKindle()) {
                    builder.setTitle(appContext.getString(R.string.device_picker_scan))
                    builder.setView(container)
                } else {
                    builder.setTitle(appContext.getString(R.string.device_picker_manual))
                    builder.setView(container)
                }
                if (AppSettings.platform(appContext) && !AppSettings.isKindle()) {
                    builder.setMessage(appContext.getString(R.string.device_picker_scan_popup_msg))
                } else {
                    builder.setMessage(appContext.getString(R.string.device_picker_scan_popup_msg_non_gms))
                }
                builder.setPositiveButton(
                    appContext.getString(R.string.device_picker_scan_popup_btn_install),
                    InstallClickListener(base)
                )
                builder.setNeutralButton(
                    appContext.getString(android.R.string.cancel),
                    CancelClickListener(base)
                )
                if (AppSettings.platform(appContext) && !AppSettings.isKindle()) {
                    builder.setNegativeButton(
                        appContext.getString(R.string.device_picker_scan_popup_btn_scan),
                        ScanClickListener(base)
                    )
                    // On this branch the Cancel neutral button set above is replaced, so the
                    // dialog shows Install, Scan and Connect; otherwise it shows Install, Cancel
                    // and Connect.
                    builder.setNeutralButton(
                        appContext.getString(R.string.device_picker_scan_popup_btn_connect),
                        ScanConnectClickListener(base)
                    )
                } else {
                    builder.setNegativeButton(
                        appContext.getString(R.string.device_picker_scan_popup_btn_connect),
                        ManualConnectClickListener(base)
                    )
                }
                builder.setOnCancelListener(CancelListener(base))
                // Kept in errorDialog so onManualIpConfirmed can dismiss it.
                base.errorDialog = builder.create()
                base.errorDialog!!.show()


            } catch (e3: WindowManager.BadTokenException) {
                Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")
            }
        }

        fun postUiUpdate(base: MainActivityBase) {
            // Callable from any thread; the runnables always run on the UI thread.
            base.runOnUiThread(UiUpdateRunnable(base))
        }

        fun postUiRefresh(base: MainActivityBase) {
            base.runOnUiThread(UiRefreshRunnable(base))
        }

    }

    fun markPurchased() {
        startButton.text = "Purchased"
        // After purchase, tapping these buttons does nothing.
        startButton.setOnClickListener(null)
        actionButton2.text = "Next"
        actionButton3.text = "Purchased"
        actionButton3.setOnClickListener(null)
    }

    fun stopCapture() {
        // Release errors are ignored so state is reset even when the display is already gone.
        if (virtualDisplay != null) {
            try {
                virtualDisplay!!.release()
            } catch (e: Exception) {
            }
            virtualDisplay = null
        }
        if (imageReader != null) {
            // The reader is kept; removing its listener stops frame handling. isAutoRotate and
            // casting are cleared even when nothing was running.
            imageReader!!.setOnImageAvailableListener(null, null)
        }
        isAutoRotate = false
        casting = false
    }

    fun connectFromUri(option: String?, data: Uri?) {
        if (data != null) {
            // rokuIP is the address; m and n carry names that may contain HTML entities, which
            // fromHtml decodes.
            deviceId = data.getQueryParameter("rokuIP")
            val name = data.getQueryParameter("m")
                .orEmpty()
            val modelName = data.getQueryParameter("n")
                .orEmpty()
            if (Build.VERSION.SDK_INT >= 24) {
                receiverName =
                    if (!TextUtils.isEmpty(name)) Html.fromHtml(
                        name,
                        Html.FROM_HTML_MODE_LEGACY
                    ).toString() else deviceId
                deviceName = if (!TextUtils.isEmpty(modelName)) Html.fromHtml(
                    modelName,
                    Html.FROM_HTML_MODE_LEGACY
                ).toString() else ""
            } else {
                // Before API 24 an empty m gives an empty receiverName, whereas newer versions
                // fall back to deviceId.
                receiverName =
                    if (!TextUtils.isEmpty(name)) Html.fromHtml(name).toString() else ""
                deviceName = if (!TextUtils.isEmpty(modelName)) Html.fromHtml(modelName).toString() else ""
            }
        } else {
            // For a typed address the same text serves as both address and name.
            deviceId = option
            deviceName = option
            receiverName = "Unknown"
        }
        // Only a non-empty deviceId for which the InetAddresses call returns non-null proceeds;
        // anything else shows the error snackbar.
        if (!TextUtils.isEmpty(deviceId) && InetAddresses.b(deviceId) != null) {
            connectLayout2.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
            val controlDesc = ServiceDescription(
                null,
                "roku:ecp:",
                deviceId
            )
            controlDesc.port = 8060
            controlDesc.serviceID = "Roku"
            controlDesc.ipAddress = deviceId
            controlDesc.serviceURI = "http://$deviceId"
            val c = ServiceConfig(controlDesc)
            val rokuService = RokuService(
                controlDesc,
                c
            )
            val device = ConnectableDevice()
            device.setIpAddress(deviceId)
            device.lastKnownIPAddress = deviceId
            // friendlyName takes deviceName and modelName takes receiverName.
            device.friendlyName = deviceName
            device.modelName = receiverName
            device.addService(rokuService)
            connectedDevice = device
            allowStartWithoutConnection = true
            deviceIcon.visibility = View.VISIBLE
        } else {
            runOnUiThread(object : Runnable {
                override fun run() {
                    // The message tells a bad URI apart from a bad typed address.
                    val msg = if (data != null) {
                        resources.getString(R.string.snackbar_qr_scan_error_wrong_qr_msg)
                    } else {
                        resources.getString(R.string.snackbar_qr_scan_error_wrong_ip_msg)
                    }
                    val snackbar = Snackbar.make(cursorView, msg, Snackbar.LENGTH_LONG)
                    snackbar.l(Color.WHITE)
                    snackbar.e = 10000
                    val layout = snackbar.c
                    com.google.android.gms.measurement.internal.a_2.u(com.google.android.gms.measurement.internal.a_2.i(this@MainActivityBase, R.color.colorAccentDark, layout, R.id.snackbar_text) as TextView, Color.WHITE, 10, snackbar)
                }
            })
        }
    }

    fun startCapture() {
        // Below API 34 the old display is released first and a new one is created below; from 34
        // on stopCapture is skipped so the existing display can be reused.
        if (Build.VERSION.SDK_INT < 34) {
            stopCapture()
        }
        // The Handler binds to the calling thread's Looper, so startCapture must be called from a
        // thread that has one; the capture is built 100 ms later on that thread.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                updateScreenSize()
                try {
                    // screenHeight and screenDensity are passed as the capture width and height,
                    // and screenWidth as the display density, in the same order as
                    // createVirtualDisplay below; handleRotation compares the same two fields.
                    imageReader = ImageReader.newInstance(
                        screenHeight,
                        screenDensity,
                        PixelFormat.RGBA_8888,
                        2
                    )
                    isAutoRotate = true
                    imageReader!!.setOnImageAvailableListener(
                        ImageAvailableListener(),
                        handler
                    )
                    if (Build.VERSION.SDK_INT >= 34) {
                        if (virtualDisplay != null) {
                            virtualDisplay!!.setSurface(imageReader!!.surface)
                            // On Android 14 and later a MediaProjection may create only one
                            // virtual display, so an existing display is kept, pointed at the new
                            // reader and resized instead of being released and recreated.
                            virtualDisplay!!.resize(screenHeight, screenDensity, screenWidth)
                        } else {
                            // mediaProjection must already be set; if it is null the !! throws and
                            // the catch below handles it.
                            virtualDisplay = mediaProjection!!.createVirtualDisplay(
                                "screen",
                                screenHeight,
                                screenDensity,
                                screenWidth,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or
                                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                imageReader!!.surface,
                                null,
                                handler
                            )
                        }
                    } else {
                        virtualDisplay = mediaProjection!!.createVirtualDisplay(
                            "screen",
                            screenHeight,
                            screenDensity,
                            screenWidth,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                            imageReader!!.surface,
                            null,
                            handler
                        )
                    }
                    // casting becomes true only after the display exists; any failure above resets
                    // state through stopCapture and is sent to Crashlytics and reportError.
                    casting = true
                    updateStatusPanels()
                } catch (e: Exception) {
                    stopCapture()
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.recordException(e)
                    reportError("createVirtualDisplay() - " + e.message, e)
                }
            }
        }, 100)
    }
}
