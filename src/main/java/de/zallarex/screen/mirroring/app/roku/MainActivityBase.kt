/*
 * Mirrors the phone screen to a Roku receiver by serving captured frames and audio from an
 * embedded NanoHTTPD server that the receiver polls. The receiver is either found by discovery or
 * built by hand from a typed or scanned address. launchReceiverApp starts the channel with this
 * phone's IP and port and then asks for screen-capture consent; onActivityResult,
 * restartMediaProjection, startMirroring and startCapture follow. From then on, each image request
 * in serve() sets frameRequested and the next ImageReader callback encodes one frame. Image and
 * projection callbacks run on a background Looper thread (handler), views change on the UI thread,
 * and most state is shared through fields that onCreate must have set first.
 */
package de.zallarex.screen.mirroring.app.roku

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Configuration
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.Manifest
import android.media.AudioFormat
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Display
import android.view.inputmethod.InputMethodManager
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.BadTokenException
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.core.AppStatus
import audio.AudioCaptureTask
import app.mirror.ui.ShowPermissionSnackbarTask
import app.mirror.ui.RateAppClickListener
import app.mirror.ui.ActionClickListener
import app.mirror.ui.UiRunnable
import app.mirror.ui.PowerOnResponseListener
import app.mirror.ui.audio.WavHeader
import app.mirror.ui.audio.AudioCaptureBuffer
import cleanup.ResourceCleanup
import com.connectsdk.core.AppInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.device.DevicePickerListView
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.config.ServiceConfig
import com.connectsdk.service.config.ServiceDescription
import com.connectsdk.service.DeviceService
import com.connectsdk.service.RokuService
import com.connectsdk.service.sessions.LaunchSession
import com.github.javiersantos.licensing.AESObfuscator
import com.github.javiersantos.licensing.LibraryChecker
import com.github.javiersantos.licensing.ServerManagedPolicy
import com.github.javiersantos.piracychecker.enums.InstallerID
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError
import com.github.javiersantos.piracychecker.PiracyChecker
import com.github.javiersantos.piracychecker.utils.SaltUtils
import com.google.android.gms.common.util.IOUtils
import app.core.Helpers
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.common.net.InetAddresses
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import crash.CrashHandler
import crash.CrashSettings
import de.zallarex.screen.mirroring.app.roku.barcodereader.BarcodeCaptureActivity
import app.mirror.ui.IntroClickListener
import de.zallarex.screen.mirroring.app.roku.util.MirroringService
import fi.iki.elonen.NanoHTTPD
import app.mirror.ui.AppLaunchErrorHandler
import handlers.RatingNoListener
import handlers.RatingYesListener
import app.mirror.ui.ReviewCompleteListener
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.Date
import java.util.Enumeration
import java.util.Locale
import java.util.Random
import app.support.LicenseErrorCallback
import app.mirror.ui.SettingsToggleListener
import app.mirror.ui.DialogClickListener
import app.mirror.ui.CancelDispatchListener
import listeners.DelayedRotationTask
import app.mirror.ui.EditorActionDispatchListener
import app.mirror.ui.ActivityActionClickListener
import app.mirror.ui.ColorAlphaAnimatorListener
import app.mirror.ui.HttpResultCallback
import app.mirror.ui.StoreLinkClickListener
import app.mirror.ui.IpAddressInputFilter
import app.mirror.ui.SubmitCodeClickListener
import app.mirror.ui.MirrorButtonClickListener
import listeners.ResolutionChangeListener
import listeners.SettingsClickListener
import app.mirror.ui.SoundDelaySeekBarListener
import app.mirror.ui.MirrorTaskRunnable
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.honorato.multistatetogglebutton.MultiStateToggleButton
import org.json.JSONObject
import app.core.Ipv4Filter
import app.mirror.ui.MessageSnackbarTask
import app.core.ProcessWaiter

/**
 * Base of the main screen, for mirroring the screen to a Roku receiver. It owns the mirroring
 * session state (HTTP server, connected receiver, screen capture, audio flags), the dialogs that
 * redirect to other apps or store pages, the feedback mail, the Wi-Fi display settings, the
 * receiver icon and launch helpers and the manual connect, and it handles the results of the
 * audio, camera and notification permission requests.
 *
 * Screen frames come through an ImageReader; each one is scaled into a 1280x720 JPEG and kept in
 * cachedJpeg.
 */
abstract class MainActivityBase : AppCompatActivity() {

    /**
     * Static state shared with the listener and task classes, which reach the activity through
     * instance and these flags instead of holding their own reference; each helper below takes the
     * activity as base and works directly on its fields.
     */
    companion object {
        private const val TAG = "de.zallarex.screen.mirroring.app.roku.MainActivityBase"
        /**
         * Request code passed with createScreenCaptureIntent in launchReceiverApp;
         * onActivityResult matches it to start MirroringService and the projection. The other
         * request codes in use are 9001 for the barcode scan, 42 for audio, 29 for the camera and
         * 31 for notifications.
         */
        private const val REQUEST_CODE_MEDIA_CAPTURE_PERMISSION = 100

        /**
         * Set to the activity in onCreate; updateScreenSize, startMirroring and the intro
         * listeners dereference it with !!, so none of them may run before onCreate has assigned
         * it.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmField
        var instance: MainActivityBase? = null
        /**
         * Also the activity itself, assigned in onCreate. The dialogs are built on it, so a dialog
         * shown after the activity window is gone raises BadTokenException, which each builder
         * site catches and logs.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var appContext: Context
        /**
         * Read from the "l" preference in onResume, and only on a device not matched as an
         * emulator; while it is false the licence check runs there. The feedback mail subject adds
         * an "x" while it is false.
         */
        @JvmField
        var isCasting = false
        /**
         * Cleared by stopMirroring and after a failed service start in onActivityResult.
         * onActivityResult and ActivityResultRunnable read it to decide whether MirroringService
         * already runs before the projection is requested.
         */
        @JvmField
        var isProjectionActive = false
        /**
         * Process-wide background flag kept by AppLifecycleListener. updateStatusPanels shows the
         * no-network panels and snackbar only while it is false, and a failed service start shows
         * its toast only while it is true.
         */
        @JvmField
        var isInBackground = false
        /**
         * The single projection of the session, kept at companion level so other classes can reach
         * it. restartMediaProjection and stopMirroring stop it and set it to null; serve() sends
         * the start picture instead of frames while it is null.
         */
        @JvmField
        var mediaProjection: MediaProjection? = null
        @JvmField
        var isTablet = false

        /**
         * Asks for POST_NOTIFICATIONS (request 31, answered in onRequestPermissionsResult) where it is
         * not granted yet; from the start button (fromIntro false) mirroring then starts.
         */
        @JvmStatic
        fun requestNotificationPermission(base: MainActivityBase, fromIntro: Boolean) {
            // Below API 33, or with the permission already granted, nothing is asked and no answer
            // arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(base, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(base, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 31)
            }
            // Mirroring does not wait for the permission answer: from the start button the server
            // starts at once, whatever the user then picks in the system dialog.
            if (!fromIntro) {
                base.startMirrorServer()
            }
        }

        /** The "Pro feature" snackbar, for a non-pro user touching a Pro setting. */
        @JvmStatic
        fun showProOnlyNotice(base: MainActivityBase) {
            base.runOnUiThread(ShowPermissionSnackbarTask(base))
        }

        /**
         * Runs 100 ms after OrientationListener has flipped isPortrait. updateScreenSize re-reads
         * the display size and sets isPortrait from it before the comparison below.
         */
        @JvmStatic
        fun handleRotation(base: MainActivityBase) {
            base.updateScreenSize()
            // Landscape with screenWidth > screenHeight, or portrait with screenWidth <
            // screenHeight, is handed to DelayedRotationTask after 100 ms instead of restarting
            // capture here.
            if ((base.isPortrait && base.screenWidth > base.screenHeight) || (!base.isPortrait && base.screenWidth < base.screenHeight)) {
                Handler().postDelayed(DelayedRotationTask(base), 100)
            } else {
                // While casting, startCapture builds a new ImageReader and display at the new
                // width and height. Non-HD users also get UiRunnable mode 7 posted with base cast
                // to MainActivity, so base must be one; clearing isRotationLocked afterwards lets
                // OrientationListener act on the next change.
                if (base.casting) {
                    base.startCapture()
                    if (!base.isHdEnabled) {
                        base.runOnUiThread(UiRunnable(base as MainActivity, 7))
                    }
                }
                base.isRotationLocked = false
            }
        }

        /**
         * Asks the receiver to start the channel through its HTTP control interface on port 8060.
         * The "roku.dev" preference picks devAppId over appId here, in fetchDeviceIcon and in
         * launchReceiverApp, so all three address the same channel; with the flag off the query
         * ends in ContentID=<appId>.
         */
        @JvmStatic
        fun launchRokuApp(base: MainActivityBase, device: ConnectableDevice) {
            val useDev = base.prefs.getBoolean("roku.dev", false)
            val launchUrl =
                "http://" + device.ipAddress + ":8060/launch/11?ContentID=" + if (useDev) base.devAppId else base.appId
            // OkHttp's post() needs a request body, so an empty FormBody is built only to make
            // this request a POST.
            val body = FormBody.Builder().build()
            val request = Request.Builder().url(launchUrl).post(body).build()
            // Enqueued on OkHttp's dispatcher, so this returns at once; HttpResultCallback mode 1
            // gets the reply together with the device. httpClient is built in onCreate and the !!
            // fails before that.
            base.httpClient!!.newCall(request).enqueue(HttpResultCallback(base as MainActivity, device, 1))
        }

        /**
         * Same channel choice as launchRokuApp, but a GET for the channel icon; HttpResultCallback
         * mode 2 receives the reply with the device.
         */
        @JvmStatic
        fun fetchDeviceIcon(base: MainActivityBase, device: ConnectableDevice) {
            val useDev = base.prefs.getBoolean("roku.dev", false)
            val iconUrl =
                "http://" + device.ipAddress + ":8060/query/icon/" + if (useDev) base.devAppId else base.appId
            val request = Request.Builder().url(iconUrl).build()
            base.httpClient!!.newCall(request).enqueue(HttpResultCallback(base as MainActivity, device, 2))
        }

        /**
         * Builds a plain-text ACTION_SEND mail to the feedback address carrying device, network
         * and receiver details, attaches the app log through the FileProvider when it has content,
         * and opens the chooser. A non-empty errorMessage is added as an "Error Message" line of
         * the body.
         */
        @JvmStatic
        fun sendFeedbackEmail(base: MainActivityBase, errorMessage: String?) {
            val mailto = Intent(Intent.ACTION_SEND)
            mailto.type = "text/plain"

            // pInfo stays null only if looking up this app's own package fails; the subject then
            // shows "?" in place of versionName.versionCode.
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
                // getUriForFile throws when the file lies outside the provider's configured paths;
                // the catch below then leaves attachLog false and the mail goes without
                // attachment. A missing log file also stays out, because File.length() is 0 for it
                // just as for an empty one.
                val logUri: Uri? =
                    FileProvider.getUriForFile(base.applicationContext, "de.zallarex.screen.mirroring.app.roku.provider",
                        logFile)
                if (logFile.length() > 0 && logUri != null) {
                    mailto.putExtra(Intent.EXTRA_STREAM, logUri)
                    attachLog = true
                }
            } catch (e: Exception) {
                // If we can't read the crash log file, then just send a regular email
            }

            AppStatus.getInstance(appContext)
            // Only this label differs between store families; it sits in the subject between the
            // app name and the version.
            val flavourInfo = (if (AppStatus.isKindleOrMicrosoftDevice()) "(Kindle)" else "(Android)")
            AppStatus.getInstance(appContext)
            val ap = AppStatus.instance
            AppStatus.getInstance(appContext)
            val navBuilder = StringBuilder()
            // HD users get the "+" app name followed by " u-". The subject is navBuilder, a space,
            // "x" while isCasting is false, then versionName.versionCode: with version 2.1, code
            // 45 and isCasting false it ends in " x2.1.45".
            if (base.isHdEnabled) {
                navBuilder.append("Screen Mirroring+ for Roku ").append(flavourInfo).append(" u-")
            } else {
                navBuilder.append("Screen Mirroring for Roku ").append(flavourInfo)
            }

            mailto.putExtra(
                Intent.EXTRA_SUBJECT,
                navBuilder.toString() + " " + (if (isCasting) "" else "x") + (if (pInfo == null) "?" else (pInfo.versionName + "." + pInfo.versionCode))
            )

            mailto.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf(base.resources.getString(R.string.feedback_mail_address))
            )

            // The body lists device model, system info, network summary, store, receiver model
            // (receiverName), receiver user agent, then the optional error lines; empty receiver
            // fields are written as "Unknown".
            val builder = StringBuilder()
            val deviceInfo = (Build.MANUFACTURER + " / " + Build.MODEL)
            builder.append(base.resources.getString(R.string.feedback_mail_android_device_text))
                .append("\n")
                .append(deviceInfo).append("\n")
            AppStatus.getInstance(appContext)
            builder.append(AppStatus.get_system_info()).append("\n")
            AppStatus.getInstance(appContext)
            builder.append(ap.getNetworkStatusSummary()).append("\n\n")

            builder.append(base.resources.getString(R.string.feedback_mail_store_text)).append("\n")
                .append(base.resources.getString(R.string.feedback_mail_store_googleplay))
                .append("\n\n")

            builder.append(base.resources.getString(R.string.feedback_mail_receiver_model))
                .append(" ")
                .append(if (TextUtils.isEmpty(base.receiverName)) "Unknown" else base.receiverName)
                .append("\n\n")

            builder.append(base.resources.getString(R.string.feedback_mail_receiver_useragent))
                .append("\n")
                .append(if (!TextUtils.isEmpty(base.receiverUserAgent)) base.receiverUserAgent else "Unknown")
                .append("\n\n")

            // Empty lastError or errorMessage adds nothing to the body.
            builder.append(if (base.lastError.isNotEmpty()) "My last error is: " + base.lastError + "\n\n" else "")
            builder.append(if (!TextUtils.isEmpty(errorMessage)) "Error Message: " + errorMessage + "\n\n" else "")
            // The attachment line is added only when the log was actually put into EXTRA_STREAM
            // above.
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
        @JvmStatic
        fun openWifiDisplaySettings(base: MainActivityBase) {
            // Tries each entry point to the system wireless-display screen in turn and stops at
            // the first that starts: the Wi-Fi display settings action, the Wi-Fi Direct settings
            // component, two vendor actions, then the cast settings action. onCreate probes the
            // first four the same way to decide whether to offer the compatibility option.
            try {
                base.startActivity(Intent("android.settings.WIFI_DISPLAY_SETTINGS"))
            } catch (e: Exception) {
                // Only ActivityNotFoundException moves on from this step; any other exception from
                // the explicit component leaves the method. The later steps catch every Exception,
                // and a failure of the last one is silent.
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

        /**
         * The pro package is checked before the free one, so an installed pro app always wins.
         * Without either, the store fallback tries the market scheme, then the web store page,
         * then a no-browser dialog.
         */
        @JvmStatic
        fun openRemoteControlApp(base: MainActivityBase) {
            // Launch the installed remote control app, otherwise open its store page
            val packageManager = base.packageManager
            var i = packageManager.getLaunchIntentForPackage("de.zallarex.roku.tv.remote.control.pro")
            if (i == null) {
                i = base.packageManager
                    .getLaunchIntentForPackage("de.zallarex.roku.tv.remote.control")
            }
            if (i != null) {
                base.startActivity(i)
            } else {
                // The referrer differs only by whether HD is unlocked, and the market and web URIs
                // below carry the same one.
                val referrerUrl = if (base.isHdEnabled) {
                    "&referrer=utm_source%3D2k-mir-r-p-remote-p"
                } else {
                    "&referrer=utm_source%3D2k-mir-r-f-remote-p"
                }
                var uri = Uri.parse("market://details?id=de.zallarex.roku.tv.remote.control.pro" + referrerUrl)
                var goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // These flags open the store in its own task and document and keep it out of this
                // app's back stack.
                goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
                try {
                    base.startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    uri = Uri.parse(
                        "http://play.google.com/store/apps/details?id=de.zallarex.roku.tv.remote.control.pro" + referrerUrl
                    )
                    try {
                        base.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e2: ActivityNotFoundException) {

                        try {

                            // Built on appContext, which is the activity; DialogClickListener mode
                            // 17 handles the OK button, and a window that is already gone ends in
                            // the logged BadTokenException.
                            val builder = AlertDialog.Builder(appContext)
                            builder.setTitle(base.resources.getString(R.string.no_browser_installed_title))
                                .setMessage(base.resources.getString(R.string.no_browser_installed_msg))
                                .setCancelable(true)
                                .setPositiveButton(
                                    base.resources.getString(R.string.ok),
                                    DialogClickListener(17)
                                )
                            val alertDialog = builder.create()
                            alertDialog.show()

                        } catch (e3: WindowManager.BadTokenException) {
                            Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                        }
                    }
                }
            }
        }

        /**
         * Handles the confirm action of the manual-IP dialog. It returns without effect when that
         * dialog was never built, since ipEditText is then null.
         */
        @JvmStatic
        fun onManualIpConfirmed(base: MainActivityBase) {
            val ipEditText = base.ipEditText ?: return
            if (ipEditText.text == null) return
            // The success snackbar is shown before connectFromUri checks the address, so a
            // rejected entry also gets connectFromUri's own error snackbar right after it.
            val snackbar: Snackbar = Snackbar
                .make(base.topSnackbarAnchor, base.resources.getString(R.string.snackbar_ip_success), Snackbar.LENGTH_LONG)
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.duration = 6000
            val layout = snackbar.view
            Helpers.styleAndShow(Helpers.tintSnackbar(base, R.color.colorAccentDark, layout, R.id.snackbar_text) as TextView, Color.WHITE, 5, snackbar)
            // Uppercasing leaves digits and dots as they are, so the typed IPv4 text reaches
            // connectFromUri unchanged; data is null, so connectFromUri takes its typed-address
            // path.
            base.connectFromUri(ipEditText.text.toString().uppercase(Locale.getDefault()), null)
            val imm = base.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(ipEditText.windowToken, 0)
            // The keyboard is hidden while the EditText still has its window token, before the
            // dialog holding it is dismissed.
            base.ipEntryDialog?.dismiss()
        }

        /**
         * Builds and shows the manual connection dialog with an IPv4 field, storing the field in
         * ipEditText and the dialog in ipEntryDialog for onManualIpConfirmed. With Play services
         * and AppStatus.isKindleOrMicrosoftDevice() false, the dialog offers install, scan and
         * connect; otherwise install, cancel and connect.
         */
        @JvmStatic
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
                lp.setMargins(60, 60, 60, 60)
                editText.hint = appContext.getString(R.string.device_picker_scan_popup_edittext_hint)
                editText.textSize = 16.0f
                editText.setSingleLine(true)
                editText.maxLines = 1
                editText.setLines(1)
                // The number keypad plus a DigitsKeyListener of digits and "." limit typing to the
                // characters of an IPv4 address, with IpAddressInputFilter applied on top.
                editText.inputType = InputType.TYPE_CLASS_NUMBER
                editText.keyListener =
                    DigitsKeyListener.getInstance("1234567890.")
                editText.filters = arrayOf<InputFilter>(IpAddressInputFilter())
                editText.requestFocus()
                val imm = base.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                val container = LinearLayout(appContext)
                container.orientation = LinearLayout.VERTICAL
                container.addView(editText, lp)
                // The keyboard's action key goes to EditorActionDispatchListener mode 0, a second
                // way to submit besides the connect button.
                editText.setOnEditorActionListener(EditorActionDispatchListener(base, 0))

                // Show the alert
                val builder = AlertDialog.Builder(appContext)
                builder.setCancelable(true)
                if (AppStatus.isGooglePlayServicesAvailable(appContext) && !AppStatus.isKindleOrMicrosoftDevice()) {
                    builder.setTitle(appContext.getString(R.string.device_picker_scan))
                    builder.setView(container)
                } else {
                    builder.setTitle(appContext.getString(R.string.device_picker_manual))
                    builder.setView(container)
                }
                if (AppStatus.isGooglePlayServicesAvailable(appContext) && !AppStatus.isKindleOrMicrosoftDevice()) {
                    builder.setMessage(appContext.getString(R.string.device_picker_scan_popup_msg))
                } else {
                    builder.setMessage(appContext.getString(R.string.device_picker_scan_popup_msg_non_gms))
                }
                // The positive button is the same in both branches: ActionClickListener mode 2
                // wrapped in StoreLinkClickListener mode 1.
                builder.setPositiveButton(
                    appContext.getString(R.string.device_picker_scan_popup_btn_install),
                    StoreLinkClickListener(ActionClickListener(base, null, 2), 1)
                )
                builder.setNeutralButton(
                    appContext.getString(android.R.string.cancel),
                    DialogClickListener(0)
                )
                // AlertDialog.Builder keeps one listener per button slot, so in this branch the
                // neutral cancel set above is replaced by connect, and scan takes the negative
                // slot; in the other branch connect takes the negative slot and cancel stays.
                if (AppStatus.isGooglePlayServicesAvailable(appContext) && !AppStatus.isKindleOrMicrosoftDevice()) {
                    builder.setNegativeButton(
                        appContext.getString(R.string.device_picker_scan_popup_btn_scan),
                        DialogClickListener(14)
                    )
                    builder.setNeutralButton(
                        appContext.getString(R.string.device_picker_scan_popup_btn_connect),
                        SubmitCodeClickListener(base)
                    )
                } else {
                    builder.setNegativeButton(
                        appContext.getString(R.string.device_picker_scan_popup_btn_connect),
                        SubmitCodeClickListener(base)
                    )
                }
                // Cancelling through back or an outside touch goes to CancelDispatchListener mode
                // 0, separately from the three buttons.
                builder.setOnCancelListener(CancelDispatchListener(base, 0))
                // Kept in ipEntryDialog so onManualIpConfirmed can dismiss it.
                base.ipEntryDialog = builder.create()
                base.ipEntryDialog!!.show()


            } catch (e3: WindowManager.BadTokenException) {
                Log.e(TAG, "Fail to display Dialog (BadTokenException)")
            }
        }

        /**
         * UiRunnable mode 7 posted to the UI thread; base must be a MainActivity for the cast to
         * succeed.
         */
        @JvmStatic
        fun postUiUpdate(base: MainActivityBase) {
            base.runOnUiThread(UiRunnable(base as MainActivity, 7))
        }

        /**
         * MirrorTaskRunnable mode 18 posted to the UI thread; launchReceiverApp calls this five
         * times, 3 s apart, when a hotspot address is known.
         */
        @JvmStatic
        fun postUiRefresh(base: MainActivityBase) {
            base.runOnUiThread(MirrorTaskRunnable(base, 18))
        }
    }

    // layout
    lateinit var mainLayout: LinearLayout
    /**
     * The screenUpdateHack view; onCreate starts an endless colour animation whose updates go to
     * ColorAlphaAnimatorListener mode 0.
     */
    lateinit var headerLayout: LinearLayout
    lateinit var settingsIcon: ImageView
    lateinit var introLayout: RelativeLayout
    // Views and a flag of another version's intro pages, read only by ActivityActionClickListener's and
    // IntroClickListener's intro actions that no caller passes; this version's layout has none of them.
    @JvmField var rotateLayout: View? = null
    @JvmField var introPage6Layout: View? = null
    @JvmField var doneLayout: View? = null
    @JvmField var startLayout: View? = null
    @JvmField var loadingLayout: View? = null
    @JvmField var ratingLayout: View? = null
    @JvmField var proBanner: View? = null
    @JvmField var navPanel: View? = null
    @JvmField var extraPageLayout: View? = null
    @JvmField var titleText: TextView? = null
    @JvmField var notifyButton: Button? = null
    @JvmField var pendingClickListener: View.OnClickListener? = null
    // Shown only by DialogUpdateRunnable mode 0, which nothing starts.
    @JvmField var hiddenView: View? = null
    @JvmField var hiddenLayout: View? = null
    // One-shot flag of the disconnect button: set, the device is dropped without closing the receiver.
    @JvmField var skipDisconnect = false
    // Set before the second attempt to create the virtual display (CaptureStartRunnable).
    @JvmField var virtualDisplayRetried = false
    /**
     * Deal overlay; its own click listener swallows taps so they do not reach views below, and
     * hideLoading hides it on the UI thread.
     */
    lateinit var dealLayout: RelativeLayout
    lateinit var footerLayout: RelativeLayout
    lateinit var panel4Layout: LinearLayout
    lateinit var panel5Layout: LinearLayout

    // view
    lateinit var topSnackbarAnchor: View
    lateinit var bottomSnackbarAnchor: View
    lateinit var dealImage: ImageView
    /**
     * The stop button of the mirroring panel; startMirroring removes its listener during the
     * two-second countdown and then restores mirrorClickListener.
     */
    lateinit var mirrorButton: Button
    lateinit var disconnectButton: Button
    lateinit var connectManualButton: Button
    lateinit var closeButton: Button
    lateinit var panel1TextView: TextView
    lateinit var panel1SubTextView: TextView
    lateinit var panel4TextView: TextView
    lateinit var panel4SubTextView: TextView
    lateinit var statusText: TextView
    lateinit var soundDelayDecreaseButton: Button
    lateinit var soundDelayIncreaseButton: Button

    lateinit var introPage2BuyButton: Button
    lateinit var introPage3NextButton: Button
    lateinit var introPage4NextButton: Button
    lateinit var introPage4BuyButton: Button
    lateinit var introPage3Button1: Button

    /**
     * Kept in a field so startMirroring can put it back after the countdown; onCreate sets it to
     * IntroClickListener mode 25.
     */
    lateinit var mirrorClickListener: View.OnClickListener

    lateinit var introPage1Layout: RelativeLayout
    lateinit var introPage3Layout: RelativeLayout
    lateinit var introPage5Layout: RelativeLayout
    lateinit var introPage4Layout: RelativeLayout
    lateinit var soundLayout: RelativeLayout
    lateinit var introPage2Layout: RelativeLayout
    lateinit var alternativeLayout: RelativeLayout
    lateinit var noDevicesPanel: LinearLayout
    lateinit var connectedPanel: LinearLayout
    lateinit var helpLayout: LinearLayout
    /**
     * Assigned in onCreate to R.id.connectLayout, the same view as devicePickerLayout and
     * connectLayout, so a visibility change on any of them applies to all three.
     */
    lateinit var disconnectedLayout: LinearLayout
    /**
     * Assigned in onCreate to R.id.mainLayout, the same view as mainLayout.
     */
    lateinit var connectedLayout: LinearLayout
    lateinit var connectLayout: LinearLayout
    lateinit var devicePickerLayout: LinearLayout
    /**
     * Same view as castingLayout (R.id.stopMirroringLayout).
     */
    lateinit var countdownLayout: LinearLayout
    lateinit var upgradeLayout: LinearLayout
    lateinit var alternativeSubtitleLayout: LinearLayout
    lateinit var castAppLayout: LinearLayout
    lateinit var settingsLayout: LinearLayout
    lateinit var soundDelayLayout: LinearLayout
    lateinit var upgradeSoundLayout: LinearLayout
    lateinit var castingLayout : LinearLayout
    /**
     * Same view as connectedPanel (R.id.mirrorLayout).
     */
    lateinit var castingPanel : LinearLayout
    lateinit var searchingPanel : LinearLayout
    lateinit var devicesFoundPanel : LinearLayout
    lateinit var noNetworkPanel : LinearLayout

    /**
     * Progress 0 to 100 read as soundDelay; soundDelayMs is maxSoundDelayMs / 100 times this
     * progress.
     */
    lateinit var soundDelaySeekBar: SeekBar
    lateinit var soundDelayText: TextView
    lateinit var audioSwitch: Switch
    lateinit var alternativeSwitch: Switch

    lateinit var resolutionButton: MultiStateToggleButton
    lateinit var compressionButton: MultiStateToggleButton

    /**
     * Built once in onCreate and reused; shown while the delayed frame buffer fills and dismissed
     * by the task that sets delayBufferFilled.
     */
    lateinit var syncProgressDialog: ProgressDialog

    // adapter
    lateinit var deviceList: ListView

    // capture
    lateinit var projectionManager: MediaProjectionManager

    /**
     * Default shared preferences, loaded in onCreate; the settings, intro state, counters and
     * purchase flag are read from here.
     */
    lateinit var prefs: SharedPreferences
    /**
     * One shared editor: a put on it stays pending until a later commit() on the same editor
     * writes all pending values together.
     */
    lateinit var prefsEditor: SharedPreferences.Editor

    @JvmField
    var loadingDialog: ProgressDialog? = null
    @JvmField
    var pairingDialog: ProgressDialog? = null
    @JvmField
    var scanDialog: ProgressDialog? = null
    @JvmField
    var playButton: Button? = null
    @JvmField
    var buttonClickListener: View.OnClickListener? = null
    @JvmField
    var introPage3Button2: Button? = null
    @JvmField
    var connectingLayout: RelativeLayout? = null
    @JvmField
    var screenButton: Button? = null
    /**
     * Created once by startMirrorServer and reused for later sessions; stop() leaves the reference
     * in place.
     */
    @JvmField
    var httpServer: MirrorHttpServer? = null
    /**
     * Recreated by each startCapture at the current screen size; stopCapture only detaches its
     * listener.
     */
    @JvmField
    var imageReader: ImageReader? = null
    /**
     * Set to null by cleanUp after destroy(); onStop stops discovery on it and onResume restarts
     * it.
     */
    @JvmField
    var discoveryManager: DiscoveryManager? = null
    /**
     * Looper of the background thread started at the end of onCreate. Image delivery, projection
     * callbacks and the sync-dialog timer run on it; it stays null until that thread has run, and
     * several users dereference it with !!.
     */
    @JvmField
    var handler: Handler? = null
    @JvmField
    var launchSession: LaunchSession? = null
    // The Display instance representing the primary physical display of the device
    @JvmField
    var display: Display? = null
    /**
     * The receiver in use: set by onDeviceReady and by connectFromUri for a typed or scanned
     * address, and cleared on connection failure, exit, onDestroy and the non-Roku list paths.
     * launchReceiverApp launches the channel through its RokuService capability.
     */
    @JvmField
    var connectedDevice: ConnectableDevice? = null
    /**
     * Created by startCapture. From API 34 it is kept and re-targeted on the next start; below
     * that stopCapture releases it first.
     */
    @JvmField
    var virtualDisplay: VirtualDisplay? = null
    @JvmField
    var orientationListener: OrientationListener? = null
    @JvmField
    var ipEditText: EditText? = null
    @JvmField
    var ipEntryDialog: AlertDialog? = null
    /**
     * Stopped and released by stopMirroring and onDestroy, which also set audioEnabled back to
     * true.
     */
    @JvmField
    var audioCapture: AudioCaptureBuffer? = null
    @JvmField
    var screenCapture: AudioCaptureBuffer? = null
    @JvmField
    var frameBuffer: ByteArray? = null
    @JvmField
    var buffer: ByteArray? = null
    @JvmField
    var audioBuffer: ByteArray? = null
    /**
     * The stream serve() hands to each audio.wav request after the silent first one.
     */
    @JvmField
    var audioPipe: PipedInputStream? = null
    @JvmField
    var pipeOut: PipedOutputStream? = null
    @JvmField
    var reviewManager: ReviewManager? = null
    // Android In App Review API
    @JvmField
    var reviewInfo: ReviewInfo? = null
    /**
     * The JPEG that serve() sends: the latest encoded frame while capturing, the start picture
     * while not casting. stopMirroring and scheduleServerStop clear it.
     */
    @JvmField
    var cachedJpeg: ByteArray? = null
    /**
     * Created in onResume only once the diagnosticsEnabled preference exists; until then it is
     * null and each analytics call is skipped.
     */
    @JvmField
    var analytics: FirebaseAnalytics? = null
    /**
     * Raw frame of the image being encoded; the finally block of onImageAvailable recycles it
     * after every image, so no bitmap is carried to the next frame.
     */
    @JvmField
    var lastBitmap: Bitmap? = null
    /**
     * Built in onCreate with 10-second connect, write and read timeouts; used for the receiver's
     * launch and icon requests.
     */
    @JvmField
    var httpClient: OkHttpClient? = null

    /**
     * Capture width and height; updateScreenSize keeps the last values when the display reports
     * zero.
     */
    @JvmField
    var screenWidth = 0
    @JvmField
    var screenHeight = 0
    @JvmField
    var screenDensity = 0
    @JvmField
    var frameWidth = 0
    /**
     * Loaded from the usesCount preference in onResume; the review request after consent needs it
     * at 0 or above, and showRatingDialog needs a multiple of 3.
     */
    @JvmField
    var usesCount = 0
    /**
     * One of -1, 70, 50, 20 or 0; onResume maps these to toggle positions 0 to 4 and
     * onImageAvailable to a JPEG quality, with -1 choosing the quality from bitrateEstimate.
     */
    @JvmField
    var compressionRate = 0
    /**
     * One of 540, 720, 1080 or 0, shown as toggle positions 0 to 3 by onResume; any other stored
     * value shows position 1.
     */
    @JvmField
    var resolutionRate = 0
    /**
     * Compatibility-mode switch, read from prefs only when the system has a wireless-display entry
     * point. While set, tapping a receiver only returns to the main panels and the settings icon
     * stays hidden.
     */
    @JvmField
    var alternativeEnabled = false
    /**
     * True from a successful createVirtualDisplay until stopCapture or stopMirroring. serve()
     * sends live frames only while the projection exists, pollGatewayAddress pings only while this
     * is set, and onDestroy stops mirroring only then.
     */
    @JvmField
    var casting = false
    /**
     * Cleared when there is no network, when the server fails to start, by stopMirroring, and one
     * second after launchReceiverApp.
     */
    @JvmField
    var connecting = false
    /**
     * Set by the timer posted with the first delayed frame, soundDelayMs later. Until then serve()
     * keeps sending cachedJpeg instead of the queue; stopMirroring clears it.
     */
    @JvmField
    var delayBufferFilled = false
    @JvmField
    var isFullscreen = false
    /**
     * serve() checks the receiver's "sound" request header once per session; scheduleServerStop
     * clears this so the next session checks again.
     */
    @JvmField
    var soundHeaderChecked = false
    /**
     * Read by AdblockDnsCheckTask, which shows its dialog only while this is false.
     */
    @JvmField
    var isPaused = false
    /**
     * Loaded from the soundEnabled preference in onCreate; it turns on audio capture in
     * startMirroring, the delayed-frame path in onImageAvailable and the "Sound: true" response
     * header.
     */
    @JvmField
    var soundEnabled = false
    /**
     * Held by OrientationListener while a rotation is handled; the listener or handleRotation
     * clears it again.
     */
    @JvmField
    var isRotationLocked = false
    // Set when the screen is taller than it is wide
    @JvmField
    var isPortrait = false
    @JvmField
    var isReady = false
    @JvmField
    var serviceBound = false
    @JvmField
    var lockRotation = false
    @JvmField
    var featureEnabled = false
    @JvmField
    var audioEnabled = true
    @JvmField
    var audioEnabled3: Boolean = false
    /**
     * Delayed-frame target that serve() recomputes as fps * soundDelayMs / 1000; stopMirroring
     * sets it back to 0.
     */
    @JvmField
    var bufferFrames = 0
    /**
     * Drives the SoundPermission response header. startMirroring sets it at once when RECORD_AUDIO
     * is already granted; after a grant through the dialog it turns true 2 s later.
     */
    @JvmField
    var audioStarted = false
    /**
     * Whether the receiver sent a "sound" header on its first request of the session; the sync
     * dialog and the queued-frame path in serve() both need it.
     */
    @JvmField
    var receiverHasSound = false
    /**
     * Set by scheduleServerStop; the next image request clears it and gets the placeholder
     * picture, and startMirroring shows the receiver IP instead of the device name while it is
     * set.
     */
    @JvmField
    var serverStopPending = false
    /**
     * Loaded from the iapPurchasedPro preference in onCreate. It selects store referrers, skips
     * the DNS check, unlocks the pro panel and changes the intro path.
     */
    @JvmField
    var isHdEnabled = false
    @JvmField
    var errorCount = 0
    // reporting
    @JvmField
    var errorReported = false
    /**
     * Requests per second from the gap between two image requests in serve(): 40 ms apart gives
     * 25, and the first request after start, with lastFrameTime at -1, gives 0.
     */
    @JvmField
    var fps = -1
    @JvmField
    var lastFrameTime: Long = -1
    /**
     * Stamped when startMirroring begins, at the same time as audioStartTime and audioEndTime are
     * reset to -1.
     */
    @JvmField
    var connectStartTime: Long = -1
    /**
     * serve() stamps audioStartTime and audioEndTime around building the silent WAV reply.
     */
    @JvmField
    var audioStartTime: Long = -1
    @JvmField
    var audioEndTime: Long = -1
    /**
     * Set while the pro-app prompt from onResume is showing; each of its buttons and its cancel
     * clear it. updateStatusPanels hides the settings icon while it is set.
     */
    @JvmField
    var proAppPromptShown = false
    /**
     * Which button started a purchase ("intro_2", "intro_4" or "deal"); set just before
     * handlePurchaseRequest.
     */
    @JvmField
    var purchaseSource = "unknown"
    /**
     * Seek-bar progress used in onCreate and as the default in onResume when no soundDelay
     * preference is stored.
     */
    @JvmField
    var defaultSoundDelay = 50
    /**
     * The sound delay in ms at the seek bar's full scale (progress 100); showSoundDelay scales by it.
     */
    @JvmField
    var maxSoundDelayMs = 3000
    /**
     * Milliseconds form of soundDelay, maxSoundDelayMs / 100 * soundDelay: progress 10 gives 300.
     * It is the fill time of the delay buffer and an input of bufferFrames.
     */
    @JvmField
    var soundDelayMs = 0
    @JvmField
    var defaultCompressionRate = 50
    @JvmField
    var defaultResolutionRate = 720
    /**
     * Handshake between serve() and onImageAvailable: each image request sets it in its finally
     * block and the next encoded frame clears it, so at most one frame is encoded per request.
     * startCapture sets it and stopCapture clears it.
     */
    @JvmField
    var frameRequested = true
    /**
     * Stored preference, written as true on the first resume; showRatingDialog shows nothing while
     * it is false.
     */
    @JvmField
    var ratingRemindLater = false
    @JvmField
    var isImageReady = false
    /**
     * Counts audio.wav requests; while it is 0 the reply is a silent WAV. A user agent whose
     * version digits read 13 or more bumps it first, so even the first request gets the pipe.
     * Audio start sets it back to 0.
     */
    @JvmField
    var audioRequestCount = 0
    /**
     * Sound-delay seek-bar progress 0 to 100, restored from the soundDelay preference in onResume.
     */
    @JvmField
    var soundDelay = 0
    /**
     * Set by pingReceiver from the average round trip; onImageAvailable reads it when
     * compressionRate is -1, and 0 means no estimate yet.
     */
    @JvmField
    var bitrateEstimate = 0
    /**
     * Interval of the self-repeating pollGatewayAddress, 20 s by default.
     */
    @JvmField
    var connectTimeoutMs = 20000
    /**
     * Receives a copy of each encoded frame only while soundEnabled is set and soundDelay is above
     * zero.
     */
    @JvmField
    var pendingFrames = ArrayList<ByteArray>()
    @JvmField
    var isSendingFrame = false
    /**
     * Bound port of httpServer, sent to the receiver as "p". While it is 0 onImageAvailable
     * encodes nothing, and stopMirroring sets it back to 0.
     */
    @JvmField
    var port = 0
    @JvmField
    var frameCount = 0
    /**
     * Lets a device built from a typed or scanned address count as usable although the SDK never
     * connected it: updateStatusPanels shows it and the capture consent in onActivityResult
     * accepts it. A list tap clears it.
     */
    @JvmField
    var allowStartWithoutConnection = false
    /**
     * Raw JPEG that serve() loads into cachedJpeg for image requests while not casting.
     */
    @JvmField
    var chromeStartRawId = R.raw.chrome_start
    /**
     * Raw image sent to the first image request after scheduleServerStop.
     */
    @JvmField
    var placeholderImageRes: Int = R.raw.jpg1x1

    // Receiver information
    @JvmField
    var mirrorId = ""
    /**
     * Receiver address from the request headers; the first non-empty value triggers pingReceiver
     * and is preferred as its target. stopMirroring clears it.
     */
    @JvmField
    var clientIp = ""
    /**
     * Refreshed by pollGatewayAddress; pingReceiver uses it when clientIp is empty.
     */
    @JvmField
    var gatewayIp: String? = ""
    @JvmField
    var localIpAddress: String? = ""
    @JvmField
    var serverUrl: String? = ""
    /**
     * Address of the first device added on an ARC device; once set, later additions do not repeat
     * the subnet sweep.
     */
    @JvmField
    var firstDeviceIp: String? = ""
    /**
     * Takes the device model name, or the "m" value of a scanned link; reset to "Unknown" on
     * failure, exit and onDestroy.
     */
    @JvmField
    var receiverName: String? = "Unknown"
    /**
     * Takes the friendly name, the "n" value of a scanned link, or the typed address;
     * startMirroring shows it in the status line.
     */
    @JvmField
    var deviceName: String? = "Unknown"
    /**
     * When not empty, adds a "My last error is" line to the feedback mail body.
     */
    @JvmField
    var lastError = ""
    /**
     * Address used for a manually built device; startMirroring shows it in the status line while a
     * server stop is pending.
     */
    @JvmField
    var receiverIp: String? = ""
    /**
     * Filled from the first request's user-agent header, lower-cased and shortened;
     * launchReceiverApp empties it so the next session records and logs it again.
     */
    @JvmField
    var receiverUserAgent: String = ""
    /**
     * Channel ID used by launchRokuApp, fetchDeviceIcon and launchReceiverApp while the "roku.dev"
     * preference is off.
     */
    @JvmField
    var appId = "274144"
    /**
     * Channel ID used instead of appId while the "roku.dev" preference is set.
     */
    @JvmField
    var devAppId = "dev"
    // The WAV-headed first audio chunk, and one audio restart per activity (MirrorTask).
    @JvmField
    var firstChunk: ByteArray? = null
    @JvmField
    var audioRetried = false
    @JvmField
    var soundPlaying = false
    lateinit var proSwitch: Switch
    lateinit var batterySwitch: Switch
    lateinit var alternativeLabel: TextView
    lateinit var overlayPanel: View

    /**
     * Task to check if a DNS ad blocker is active and to report it.
     */
    inner class AdblockDnsCheckTask : AsyncTask<String?, Void?, Void?>() {
        /**
         * Runs on the AsyncTask worker because the DNS lookup blocks; onResume starts it for
         * non-HD users on every resume.
         */
        override fun doInBackground(vararg params: String?): Void? {
            try {
                InetAddress.getByName("googleads.g.doubleclick.net")?.let { inetAddress ->
                    if ("0.0.0.0" == inetAddress.hostAddress) {
                        analytics?.let {
                            it.logEvent(
                                "dns_adblocker",
                                null
                            )
                        }
                        if (!isPaused) {
                            runOnUiThread(app.mirror.ui.DialogUpdateRunnable(app.mirror.ui.DnsAdblockerCheckTask(this@MainActivityBase), 1))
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
    inner class ErrorDialogRunnable(private val detail: String?) : Runnable {
        /**
         * Every way out of this dialog (support, exit, cancel) and a failure to show it clear
         * errorReported, so reportError can show the next error only after this one has been
         * handled.
         */
        override fun run() {
            try {
                // Create an AlertDialog and show it to the user.
                val builder =
                    AlertDialog.Builder(
                        MainActivityBase.appContext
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
                    TAG,
                    "Fail to display Dialog (BadTokenException)"
                )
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
                sendFeedbackEmail(
                    this@MainActivityBase,
                    detail
                )
                errorReported = false
            }
        }

        /**
         * Tears the session down before finishing: the server is stopped, receiver fields reset,
         * and deviceListener removed before disconnect so the disconnect does not call back into
         * it; then discovery is destroyed and shared resources released.
         */
        inner class ExitClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                errorReported = false
                httpServer?.stop()
                receiverIp = ""
                receiverName = "Unknown"
                deviceName = "Unknown"
                connectedDevice?.let {
                    it.removeListener(deviceListener)
                    it.disconnect()
                    connectedDevice = null
                }
                cleanUp()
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
         * First retry after restartMediaProjection failed. Timeline: restartMediaProjection tries
         * at t, this runnable at t+1 s and the four nested retries at t+2 s to t+5 s; the first
         * success calls startMirroring and ends the chain.
         */
        override fun run() {
            try {
                // Load the actual media projection.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data!!)
            } catch (ignored: Exception) {
            }
            // A null data makes the !! throw inside the try, which is swallowed and counted as one
            // more failed attempt.
            if (mediaProjection == null) {
                Handler().postDelayed(MediaProjectionRetryRunnable1(this), 1000)
            } else {
                startMirroring()
            }
        }

        /**
         * Each nested class repeats the same attempt one second later with the resultCode and data
         * of the outermost runnable.
         */
        inner class MediaProjectionRetryRunnable1(val outerInstance: MediaProjectionRunnable) : Runnable {
            override fun run() {
                try {
                    // Retry to load the media projection.
                    mediaProjection =
                        projectionManager.getMediaProjection(resultCode, data!!)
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
                            projectionManager.getMediaProjection(resultCode, data!!)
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
                                projectionManager.getMediaProjection(resultCode, data!!)
                        } catch (ignored: Exception) {
                        }
                        if (mediaProjection == null) {
                            Handler().postDelayed(MediaProjectionRetryRunnable4(this), 1000)
                        } else {
                            startMirroring()
                        }
                    }

                    /**
                     * Last attempt of the chain; a failure here tears the session down and reports
                     * through reportError.
                     */
                    inner class MediaProjectionRetryRunnable4(val outerInstance: MediaProjectionRetryRunnable3) : Runnable {
                        override fun run() {
                            try {
                                // Retry to load the media projection.
                                mediaProjection =
                                    projectionManager.getMediaProjection(resultCode, data!!)
                            } catch (ignored: Exception) {
                            }
                            if (mediaProjection == null) {
                                // Give up after the last retry and report the error.
                                scheduleServerStop()
                                stopMirroring()
                                reportError("onActivityResult() - MediaProjection is null (Supermode off)", null)
                            } else {
                                startMirroring()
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
        /**
         * Waits once for MirroringService: while isProjectionActive is false it checks again 2 s
         * later and reports an error if the service has still not come up.
         */
        override fun run() {
            // If the ForegroundService was not started in time, we will wait for it to return for two seconds.
            if (!isProjectionActive) {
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

    /**
     * Device-list tap handler. A Roku device that is not connected gets a power-on request, unless
     * blocked by name or in compatibility mode; a device found only through DIAL is sent to the
     * matching companion-app dialog. Every non-Roku path sets connectedDevice to null, so none of
     * them becomes the session device.
     */
    @JvmField
    var itemClickListener: AdapterView.OnItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // A null item, such as the footer added with null data, ends here, after
            // allowStartWithoutConnection has been cleared.
            val tappedDevice = parent.getItemAtPosition(position) as ConnectableDevice?
            allowStartWithoutConnection = false
            if (tappedDevice == null) return
            val model = tappedDevice.modelName
            if (tappedDevice.getServiceByName("Roku") != null) {
                // A tap on a Roku device that is already connected does nothing.
                if (!tappedDevice.isConnected) {
                    // These Roku based models do not support mirroring
                    if (tappedDevice.modelName.lowercase(Locale.getDefault())
                            .contains("now tv") || tappedDevice.friendlyName.lowercase(
                            Locale.getDefault()
                        ).contains("now tv") || tappedDevice.modelName.lowercase(
                            Locale.getDefault()
                        ).contains("tvolution") || tappedDevice.modelName.lowercase(
                            Locale.getDefault()
                        ).contains("telstra") || tappedDevice.friendlyName.lowercase(
                            Locale.getDefault()
                        ).contains("telstra") || tappedDevice.modelName.lowercase(
                            Locale.getDefault()
                        ).contains("sky") || tappedDevice.friendlyName.lowercase(
                            Locale.getDefault()
                        ).contains("sky ticket")
                    ) {
                        // The match is case-insensitive on the model name and, for some terms, on
                        // the friendly name; a matching device gets a not-supported dialog naming
                        // its model and is not used.
                        try {
                            val builder = AlertDialog.Builder(
                                appContext
                            )
                            builder.setTitle(
                                resources.getString(
                                    R.string.connect_not_supported_title
                                )
                            )
                                .setMessage(
                                    String.format(
                                        resources.getString(
                                            R.string.connect_not_supported_msg
                                        ), model
                                    )
                                )
                                .setCancelable(true)
                                .setPositiveButton(
                                    resources.getString(R.string.ok)
                                ) { _, _ -> }
                            builder.create().show()
                        } catch (exception: WindowManager.BadTokenException) {
                            Log.e(
                                TAG,
                                "Fail to display Dialog (BadTokenException)"
                            )
                        }
                        connectedDevice = null
                    } else if (alternativeEnabled) {
                        // Compatibility mode only returns to the main panels; no power-on request
                        // is sent.
                        devicePickerLayout.visibility = View.GONE
                        mainLayout.visibility = View.VISIBLE
                    } else if (tappedDevice.getCapability(RokuService::class.java) != null) {
                        // Roku devices
                        tappedDevice.getCapability(RokuService::class.java)
                            .sendPowerOn(PowerOnResponseListener(this@MainActivityBase as MainActivity, tappedDevice))
                    }
                }
            } else {
                // Non-Roku devices found via DIAL are pointed to the matching app
                val dialService = tappedDevice.getServiceByName("DIAL")
                // Non-Roku devices are sorted by their DIAL service description into three groups
                // checked in order; anything unmatched, or without DIAL or a description, is
                // offered the browser mirroring app through shareToBrowserApp(null).
                if (dialService != null) {
                    val desc = dialService.serviceDescription
                    if (desc != null) {
                        val manufacturer = desc.manufacturer
                        // The first group needs both the manufacturer match and the model-number
                        // prefix; the second accepts any one of manufacturer, model-number prefix,
                        // friendly name or port 60000. Both go to switchToProApp when
                        // AppStatus.isKindleOrMicrosoftDevice() is true and to showFireTvDialog
                        // otherwise.
                        if (manufacturer != null && manufacturer.lowercase(Locale.getDefault())
                                .contains("amazon") && tappedDevice.modelNumber != null && tappedDevice.modelNumber.startsWith(
                                "AEO"
                            )
                        ) {
                            if (AppStatus.isKindleOrMicrosoftDevice()) {
                                switchToProApp()
                            } else {
                                showFireTvDialog()
                            }
                            connectedDevice = null
                        } else if (manufacturer != null && manufacturer.lowercase(Locale.getDefault())
                                .contains("amazon") || tappedDevice.modelNumber != null && tappedDevice.modelNumber.startsWith(
                                "AFT"
                            ) || tappedDevice.friendlyName != null && tappedDevice.friendlyName.lowercase(
                                Locale.getDefault()
                            ).equals("amazondevice") || desc.port == 60000
                        ) {
                            if (AppStatus.isKindleOrMicrosoftDevice()) {
                                switchToProApp()
                            } else {
                                showFireTvDialog()
                            }
                            connectedDevice = null
                        } else if (manufacturer != null && manufacturer.lowercase(Locale.getDefault())
                                .contains("google") || manufacturer != null && manufacturer.lowercase(
                                Locale.getDefault()
                            ).contains("xiaomi") || tappedDevice.modelName != null && tappedDevice.modelName.lowercase(
                                Locale.getDefault()
                            ).contains("android tv") || tappedDevice.friendlyName != null && tappedDevice.friendlyName.lowercase(
                                Locale.getDefault()
                            ).contains("android tv") || desc.port == 8008 || desc.port == 8009
                        ) {
                            // Third group, matched by manufacturer, model or friendly name, or
                            // DIAL port 8008 or 8009: the dialog offers to switch to the installed
                            // companion app, pro package first, or to download it through
                            // RateAppClickListener mode 1.
                            val alertTitle =
                                resources.getString(R.string.connect_wrong_app_title)
                            val alertMsg: String
                            val alertButton: String
                            var wrongAppListener: DialogInterface.OnClickListener
                            var intent = packageManager.getLaunchIntentForPackage(
                                "de.zallarex.screen.mirroring.app.chromecast.pro"
                            )
                            if (intent == null) {
                                intent = packageManager.getLaunchIntentForPackage(
                                    "de.zallarex.screen.mirroring.app.chromecast"
                                )
                            }
                            if (intent != null) {
                                alertMsg =
                                    resources.getString(R.string.connect_chromecast_switch_msg)
                                alertButton =
                                    resources.getString(R.string.connect_wrong_app_switch_btn)
                                wrongAppListener = ActionClickListener(this@MainActivityBase, intent, 1)
                            } else {
                                alertMsg =
                                    resources.getString(R.string.connect_chromecast_download_msg)
                                alertButton =
                                    resources.getString(R.string.connect_wrong_app_download_btn)
                                wrongAppListener = RateAppClickListener(this@MainActivityBase as MainActivity, 1)
                            }
                            try {
                                val builder = AlertDialog.Builder(appContext)
                                builder.setTitle(alertTitle).setMessage(alertMsg).setCancelable(true)
                                    .setPositiveButton(alertButton, wrongAppListener)
                                builder.create().show()
                            } catch (e: WindowManager.BadTokenException) {
                                Log.e(
                                    TAG,
                                    "Fail to display Dialog (BadTokenException)"
                                )
                            }
                            connectedDevice = null
                        } else {
                            shareToBrowserApp(null)
                            connectedDevice = null
                        }
                    } else {
                        shareToBrowserApp(null)
                        connectedDevice = null
                    }
                } else {
                    shareToBrowserApp(null)
                    connectedDevice = null
                }
            }
        }
    }

    /**
     * Callbacks for the device the SDK connects; onDeviceReady is where connectedDevice is set for
     * a discovered device, and the other callbacks only update fields and panels.
     */
    @JvmField
    var deviceListener: ConnectableDeviceListener = object : ConnectableDeviceListener {
        // Clears the receiver fields and drops the current device; the listener is removed before
        // disconnect so the disconnect does not call back into it.
        override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
            receiverIp = ""
            receiverName = "Unknown"
            deviceName = "Unknown"
            val current = connectedDevice
            if (current != null) {
                current.removeListener(deviceListener)
                connectedDevice!!.disconnect()
                connectedDevice = null
            }
            updateStatusPanels()
            delegate.invalidateOptionsMenu()
        }

        // A disconnect only refreshes the panels and menu; connectedDevice and the receiver fields
        // are kept.
        override fun onDeviceDisconnected(device: ConnectableDevice?, error: Error?) {
            updateStatusPanels()
            delegate.invalidateOptionsMenu()
        }

        // Only a device with a RokuService capability counts as ready; any other device is
        // reported through reportError while connectedDevice still points to it.
        override fun onDeviceReady(device: ConnectableDevice?) {
            connectedDevice = device
            if (alternativeEnabled) {
                settingsIcon.visibility = View.GONE
            } else {
                settingsIcon.visibility = View.VISIBLE
            }
            val readyDevice = connectedDevice
            if (readyDevice != null && readyDevice.getCapability(RokuService::class.java) != null) {
                receiverName = connectedDevice!!.modelName
                deviceName = connectedDevice!!.friendlyName
                // The view changes and the success snackbar are posted to the UI thread; the field
                // assignments above are not.
                runOnUiThread {
                    devicePickerLayout.visibility = View.GONE
                    mainLayout.visibility = View.VISIBLE
                    settingsIcon.visibility = View.VISIBLE
                    val snackbar = Snackbar.make(
                        topSnackbarAnchor,
                        resources.getString(R.string.snackbar_dial_success), Snackbar.LENGTH_LONG
                    )
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.duration = 6000
                    val snackbarLayout = snackbar.view
                    Helpers.styleAndShow(
                        Helpers.tintSnackbar(
                            this@MainActivityBase,
                            R.color.colorAccentDark, snackbarLayout,
                            R.id.snackbar_text
                        ) as TextView, Color.WHITE, 5, snackbar
                    )
                }
            } else {
                reportError("onDeviceReady - mDevice is null", null)
            }
        }

        override fun onCapabilityUpdated(device: ConnectableDevice?, added: List<String>?, removed: List<String>?) {}

        override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {}
    }

    /**
     * Discovery callbacks: each addition or removal refreshes the list through UiRunnable mode 7
     * and the panels, and a failed discovery only refreshes the menu.
     */
    @JvmField
    var discoveryListener: DiscoveryManagerListener = object : DiscoveryManagerListener {
        override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
            AppStatus.getInstance(appContext)
            // The sweep runs only on an ARC device and only while firstDeviceIp is empty, so it
            // starts for the first added device and later additions skip it.
            if (AppStatus.isArcDevice() && TextUtils.isEmpty(firstDeviceIp) && device != null) {
                firstDeviceIp = device.ipAddress
                // Ping every host of the device's subnet (or the DNS server's subnet as fallback)
                Thread {
                    // The prepared Looper lets Handler() bind to this thread. Looper.loop() then
                    // keeps the thread alive to run ProcessWaiter and does not return while the
                    // looper runs.
                    Looper.prepare()
                    AppStatus.getInstance(appContext)
                    val deviceIp = firstDeviceIp
                    val empty = TextUtils.isEmpty(deviceIp)
                    val subnet: String
                    if (!empty) {
                        val parts = deviceIp!!.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        subnet = parts[0] + "." + parts[1] + "." + parts[2]
                    } else {
                        // dns1 stores the first octet in its lowest byte: 0x0101A8C0 gives
                        // "192.168.1".
                        val dns1 = (AppStatus.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).dhcpInfo.dns1
                        subnet = String.format(
                            "%d.%d.%d", dns1 and 0xff,
                            dns1 shr 8 and 0xff, dns1 shr 16 and 0xff
                        )
                    }
                    if (!TextUtils.isEmpty(subnet)) {
                        // Starts one ping process per host from .2 to .254 without waiting for
                        // any; each process is kept with its address in AppStatus.cache only while
                        // AppStatus.lastAddress is empty, and a failed exec writes its message
                        // into lastAddress instead.
                        for (host in 2 until 255) {
                            val address = "$subnet.$host"
                            val runtime = Runtime.getRuntime()
                            try {
                                val process = runtime.exec("/system/bin/ping -c 1 -t 1 $address")
                                if (TextUtils.isEmpty(AppStatus.lastAddress)) {
                                    @Suppress("UNCHECKED_CAST")
                                    (AppStatus.cache as HashMap<Process, String>).put(process, address)
                                }
                            } catch (e: Exception) {
                                AppStatus.lastAddress = StringBuilder("Error runtime.exec: ").append(e.message).toString()
                            }
                        }
                        // ProcessWaiter is posted to this thread's own Looper, so it runs once
                        // Looper.loop() below has started.
                        Handler().post(ProcessWaiter())
                    }
                    Looper.loop()
                }.start()
            }
            runOnUiThread(UiRunnable(this@MainActivityBase as MainActivity, 7))
            updateStatusPanels()
        }

        override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {
            runOnUiThread(UiRunnable(this@MainActivityBase as MainActivity, 7))
            updateStatusPanels()
        }

        override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
            delegate.invalidateOptionsMenu()
        }

        override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {}
    }

    // Starts the sound capture on its own thread (AudioCaptureTask); AudioRestartRunnable calls it
    // again once the pipes are closed.
    fun startAudioCapture() {
        Thread(AudioCaptureTask(this)).start()
    }

    /**
     * Marks both intro purchase buttons as bought and removes their listeners so they cannot start
     * another purchase; it touches views, so it must run on the UI thread.
     */
    fun markPurchased() {
        introPage2BuyButton.text = "Purchased"
        introPage2BuyButton.setOnClickListener(null)
        introPage4NextButton.text = "Next"
        introPage4BuyButton.text = "Purchased"
        introPage4BuyButton.setOnClickListener(null)
    }

    /**
     * Releases the virtual display and detaches the frame listener; an exception from release() is
     * ignored so the fields are reset either way.
     */
    fun stopCapture() {
        if (virtualDisplay != null) {
            try {
                virtualDisplay!!.release()
            } catch (e: Exception) {
            }
            virtualDisplay = null
        }
        if (imageReader != null) {
            // The reader is kept; removing its listener stops frame handling. frameRequested and
            // casting are cleared even when nothing was running.
            imageReader!!.setOnImageAvailableListener(null, null)
        }
        frameRequested = false
        casting = false
    }

    /**
     * Turns a typed address (data null) or a scanned link into a hand-built Roku device and makes
     * it the session device. For a link, rokuIP becomes the address, "m" the receiver name and "n"
     * the device name, both HTML-decoded; a typed address becomes receiverIp and deviceName, with
     * receiverName "Unknown".
     */
    fun connectFromUri(typedAddress: String?, data: Uri?) {
        if (data != null) {
            receiverIp = data.getQueryParameter("rokuIP")
            val name = data.getQueryParameter("m")
                .orEmpty()
            val modelName = data.getQueryParameter("n")
                .orEmpty()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                receiverName =
                    if (!TextUtils.isEmpty(name)) Html.fromHtml(
                        name,
                        Html.FROM_HTML_MODE_LEGACY
                    ).toString() else receiverIp
                deviceName = if (!TextUtils.isEmpty(modelName)) Html.fromHtml(
                    modelName,
                    Html.FROM_HTML_MODE_LEGACY
                ).toString() else ""
            } else {
                // Before API 24 an empty m gives an empty receiverName, whereas newer versions
                // fall back to receiverIp.
                receiverName =
                    if (!TextUtils.isEmpty(name)) Html.fromHtml(name).toString() else ""
                deviceName = if (!TextUtils.isEmpty(modelName)) Html.fromHtml(modelName).toString() else ""
            }
        } else {
            receiverIp = typedAddress
            deviceName = typedAddress
            receiverName = "Unknown"
        }
        // Only a non-empty receiverIp for which the InetAddresses call returns non-null proceeds;
        // anything else shows the error snackbar.
        if (!TextUtils.isEmpty(receiverIp) && InetAddresses.isInetAddress(receiverIp!!)) {
            devicePickerLayout.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
            // The hand-built service description replaces discovery: port 8060, service ID "Roku"
            // and the base URI let RokuService send its commands to receiverIp.
            val controlDesc = ServiceDescription(
                null,
                "roku:ecp:",
                receiverIp
            )
            controlDesc.port = 8060
            controlDesc.serviceID = "Roku"
            controlDesc.ipAddress = receiverIp
            controlDesc.serviceURI = "http://$receiverIp"
            val c = ServiceConfig(controlDesc)
            val rokuService = RokuService(
                controlDesc,
                c
            )
            val device = ConnectableDevice()
            device.setIpAddress(receiverIp)
            device.lastKnownIPAddress = receiverIp
            device.friendlyName = deviceName
            device.modelName = receiverName
            device.addService(rokuService)
            // The SDK never connects this device, so allowStartWithoutConnection lets
            // updateStatusPanels and the capture consent in onActivityResult accept it.
            connectedDevice = device
            allowStartWithoutConnection = true
            settingsIcon.visibility = View.VISIBLE
        } else {
            // The error text depends on the source: a scanned link gets the wrong-QR message, a
            // typed address the wrong-IP message.
            runOnUiThread(object : Runnable {
                override fun run() {
                    val msg = if (data != null) {
                        resources.getString(R.string.snackbar_qr_scan_error_wrong_qr_msg)
                    } else {
                        resources.getString(R.string.snackbar_qr_scan_error_wrong_ip_msg)
                    }
                    val snackbar = Snackbar.make(bottomSnackbarAnchor, msg, Snackbar.LENGTH_LONG)
                    snackbar.setActionTextColor(Color.WHITE)
                    snackbar.duration = 10000
                    val layout = snackbar.view
                    Helpers.styleAndShow(Helpers.tintSnackbar(this@MainActivityBase, R.color.colorAccentDark, layout, R.id.snackbar_text) as TextView, Color.WHITE, 10, snackbar)
                }
            })
        }
    }

    /**
     * Below API 34 the old display is released and a new one created; from API 34 a projection may
     * create only one virtual display, so the existing one is resized and pointed at the new
     * reader. The work runs 100 ms later on a Handler of the calling thread.
     */
    fun startCapture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            stopCapture()
        }
        Handler().postDelayed(object : Runnable {
            override fun run() {
                updateScreenSize()
                try {
                    // screenWidth and screenHeight are passed as the capture width and height,
                    // and screenDensity as the display density, in the same order as
                    // createVirtualDisplay below; handleRotation compares the same two fields.
                    imageReader = ImageReader.newInstance(
                        screenWidth,
                        screenHeight,
                        PixelFormat.RGBA_8888,
                        2
                    )
                    frameRequested = true
                    // Images are delivered on the background handler thread, where
                    // onImageAvailable encodes them one at a time.
                    imageReader!!.setOnImageAvailableListener(
                        ImageAvailableListener(),
                        handler
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        if (virtualDisplay != null) {
                            virtualDisplay!!.setSurface(imageReader!!.surface)
                            virtualDisplay!!.resize(screenWidth, screenHeight, screenDensity)
                        } else {
                            virtualDisplay = mediaProjection!!.createVirtualDisplay(
                                "screen",
                                screenWidth,
                                screenHeight,
                                screenDensity,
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
                            screenWidth,
                            screenHeight,
                            screenDensity,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                            imageReader!!.surface,
                            null,
                            handler
                        )
                    }
                    // casting is set only after the display exists, so updateStatusPanels and the
                    // ping pass see capture as running only from here on.
                    casting = true
                    updateStatusPanels()
                } catch (e: Exception) {
                    // Any failure, such as a null mediaProjection, resets capture, records the
                    // exception and reports once through reportError.
                    stopCapture()
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.recordException(e)
                    reportError("createVirtualDisplay() - " + e.message, e)
                }
            }
        }, 100)
    }

    /**
     * Estimates link speed by pinging the receiver ten times with 65507-byte payloads on a
     * background thread and deriving bitrateEstimate from the average round trip; any failure is
     * printed and leaves the old estimate.
     */
    open fun pingReceiver() {
        var host = ""
        if (!TextUtils.isEmpty(gatewayIp)) {
            host = gatewayIp!!
        }
        // clientIp wins over gatewayIp when both are set.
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
                    val proc = Runtime.getRuntime().exec(
                            "/system/bin/ping -c 10 -s 65507 $finalHost"
                    )

                    val reader = BufferedReader(InputStreamReader(proc.inputStream))
                    val buffer = CharArray(4096)
                    val output = StringBuffer()
                    var read = 0

                    while (reader.read(buffer).also { read = it } > 0) {
                        output.append(buffer, 0, read)
                    }
                    reader.close()

                    // parse time
                    val toParse = output.toString().split("/").toTypedArray()
                    // Splitting the summary "rtt min/avg/max/mdev = 1.234/5.678/9.012/0.500 ms" on
                    // "/" puts the average "5.678" at index 4, and removing the dot gives 5678.
                    val avg = Integer.valueOf(
                            toParse[4].replace(
                                    ".",
                                    ""
                            )
                    )

                    // Example: avg 5678 gives 1048560 / 5678 = 184, which onImageAvailable treats
                    // as above 33, quality 100. An avg of 0 throws and is caught below, leaving
                    // the old estimate.
                    bitrateEstimate = 1048560 / avg
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Hides the deal overlay on the UI thread; the continue button calls this.
     */
    open fun hideLoading() {
        runOnUiThread { dealLayout.visibility = View.GONE }
    }

    /**
     * Opens the QR scanner app's store page, falling back from the market scheme to the web page
     * and then to a no-browser dialog.
     */
    open fun openQrScannerStore() {
        val uri = Uri.parse(
                "market://details?id=de.zallarex.document.qrcode.scanner&referrer=utm_source%3D2k-mir-b-f-qr"
        )
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {

            // web fallback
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
     * Support dialog with three buttons: FAQ page, tutorial video and feedback mail. The two link
     * buttons fall back to a no-browser dialog when nothing can open them.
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
                AppStatus.getInstance(appContext)
                val version = AppStatus.getAppVersion()
                AppStatus.getInstance(appContext)
                val country = Locale.getDefault().country
                // The FAQ link carries the app version and the locale's country, "US" when the
                // locale has none.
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
                        Log.e(
                                MainActivityBase::class.java.name,
                                "Fail to display Dialog (BadTokenException)"
                        )
                    }
                }
            }
            // The video is tried first in a video app through its URI scheme, then in the browser,
            // then the no-browser dialog.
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
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            Log.e(MainActivityBase::class.java.name, "Fail to display Dialog (BadTokenException)")
        }
    }

    fun showSoundDelay(delayProgress: Int) {
        // Example with maxSoundDelayMs = 3000 and delayProgress = 10: 3000 / 100 * 10 / 1000 = 0.3,
        // shown as "0.3".
        val delaySeconds = maxSoundDelayMs / 100.0f * delayProgress / 1000.0f
        val delayText = String.format("%.1f", delaySeconds)
        // soundDelayText must already be set, and this must run on the UI thread because it touches
        // a View.
        soundDelayText.setText(delayText)
    }

    /*
     *
     * RECEIVER
     *
     */

    fun switchToProApp() {
        // Offers the other mirroring app: switch when its pro or free package is installed, pro
        // first, otherwise a download dialog that opens its store page through a store URI scheme.
        // The second attempt there opens the same URI again.
        val packageManager = packageManager
        var launchIntent = packageManager.getLaunchIntentForPackage(
                "de.zallarex.screen.mirror.pro"
        )

        // Fall back to the free app if the pro app is not installed
        if (launchIntent == null) {
            launchIntent = packageManager.getLaunchIntentForPackage(
                    "de.zallarex.screen.mirror"
            )
        }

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
                            val uri = Uri.parse(
                                    "amzn://apps/android?p=de.zallarex.screen.mirror.pro"
                            )
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                            try {
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                val url =
                                        "amzn://apps/android?p=de.zallarex.screen.mirror.pro"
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

    /**
     * Reports only the first error until the error dialog has been handled, since errorReported
     * stays set until ErrorDialogRunnable clears it. The analytics event carries device, receiver,
     * network, installer and stack data; the dialog is shown even without analytics.
     */
    open fun reportError(errorType: String?, e: Exception?) {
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
        val manager = discoveryManager
        if (manager != null) {
            if (manager.allDevices != null && !manager.allDevices.isEmpty()) {
                for (device in manager.allDevices.entries) {
                    if (device != null && device.value != null) devices += device.value!!.modelName + " (" +
                            device.value!!.ipAddress + "), "
                }
            }
        }

        // send report by firebase
        if (analytics != null) {
            val bundle = Bundle()
            bundle.putString("device", Build.MANUFACTURER + " / " + Build.MODEL)
            // AppStatus.getInstance runs before every settings read in this block.
            AppStatus.getInstance(appContext)
            val settings = AppStatus.instance
            bundle.putString("android_os", AppStatus.get_system_info())
            // Free-text values go through Helpers.truncate(value, 99). Empty values are replaced with
            // placeholder text so no key is sent blank. mirror_id is put as it is.
            bundle.putString(
                    "receiver",
                    if (!TextUtils.isEmpty(receiverName)) Helpers.truncate(receiverName, 99) else "receiver unknown"
            )
            bundle.putString(
                    "receiver_ua",
                    if (!TextUtils.isEmpty(receiverUserAgent)) Helpers.truncate(receiverUserAgent, 99) else "receiver unknown"
            )
            AppStatus.getInstance(appContext)
            val ipAddress = settings.getIpAddress()
            bundle.putString(
                    "mirror_ip",
                    if (!TextUtils.isEmpty(ipAddress)) Helpers.truncate(ipAddress, 99) else "ip empty"
            )
            bundle.putString("mirror_id", if (!TextUtils.isEmpty(mirrorId)) mirrorId else "id not set")
            bundle.putString(
                    "mirror_devices",
                    if (!TextUtils.isEmpty(devices)) Helpers.truncate(devices, 99) else "no devices found"
            )
            bundle.putString("error_type", if (errorType != null) Helpers.truncate(errorType, 99) else "errorMsg is null")
            bundle.putString("stack", if (stackTrace != null) Helpers.truncate(stackTrace, 99) else "stackTrace is null")
            AppStatus.getInstance(appContext)
            val installer = AppStatus.getInstallerPackage()
            AppStatus.getInstance(appContext)
            val initiator = AppStatus.getInitiatingInstaller()
            bundle.putString(
                    "installer_package",
                    if (!TextUtils.isEmpty(installer)) Helpers.truncate(installer, 99) else "installer unknown"
            )
            bundle.putString(
                    "initiating_package",
                    if (!TextUtils.isEmpty(initiator)) Helpers.truncate(initiator, 99) else "initiator unknown"
            )
            analytics!!.logEvent("mirroring_error", bundle)
        }
        // errorType becomes the detail appended to the dialog message and the text passed on to
        // the feedback mail.
        runOnUiThread(ErrorDialogRunnable(errorType))
    }

    /**
     * Offers the browser mirroring app, pro package first. With shareUrl, the launch intent
     * becomes an ACTION_SEND carrying the URL as plain text, so the app receives the scanned key;
     * without it the app simply opens.
     */
    fun shareToBrowserApp(shareUrl: String?) {
        val packageManager = packageManager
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
            // Not installed: the download button opens the pro app's store page with an
            // HD-dependent referrer, then the web page, then a no-browser dialog.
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

    /**
     * Turns sensor angles into portrait and landscape switches. Example: 90 reads as landscape,
     * and if isPortrait is set it becomes false 100 ms later and handleRotation runs. 10 or 170
     * read as portrait, and so do exactly 45, 135, 225 and 315.
     */
    inner class OrientationListener(context: Context?) : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int)
        {
            // isRotationLocked gates the listener, and an unknown angle (device flat) is dropped.
            // isRotationLocked is set before any branch runs, so later
            // events are ignored until it is cleared. It is cleared right away only when
            // isPortrait already matches the reported angle. Otherwise it stays set while the 100
            // ms delayed rotation is pending.
            if (!this@MainActivityBase.isRotationLocked && orientation != ORIENTATION_UNKNOWN)
            {
                this@MainActivityBase.isRotationLocked = true

                if (orientation < 315 && orientation > 45 && (orientation < 135 || orientation > 225))
                {
                    if (this@MainActivityBase.isPortrait)
                    {
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                this@MainActivityBase.isPortrait = false
                                handleRotation(this@MainActivityBase)
                            }
                        }, 100)
                    }
                    else
                    {
                        this@MainActivityBase.isRotationLocked = false
                    }
                }
                else if (this@MainActivityBase.isPortrait)
                {
                    this@MainActivityBase.isRotationLocked = false
                }
                else
                {
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            this@MainActivityBase.isPortrait = true
                            handleRotation(this@MainActivityBase)
                        }
                    }, 100)
                }
            }
        }
    }

    /**
     * Same pattern as switchToProApp for the other TV app: switch when installed, pro first,
     * otherwise download through the market URI, then the web page, then a no-browser dialog, with
     * an HD-dependent referrer.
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

                                if (isHdEnabled!!) {
                                    urlParams = "&referrer=utm_source%3D2k-mir-r-p-mir-f-p"
                                } else {
                                    urlParams = "&referrer=utm_source%3D2k-mir-r-f-mir-f-p"
                                }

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

                                            builder.setTitle(resources!!.getString(R.string.no_browser_installed_title))
                                                .setMessage(resources!!.getString(R.string.no_browser_installed_msg))
                                                .setCancelable(true)
                                                .setPositiveButton(resources!!.getString(R.string.ok),
                                                    object : DialogInterface.OnClickListener {
                                                        override fun onClick(dialog: DialogInterface, id: Int) {
                                                        }
                                                    })

                                            builder.create().show()
                                        } catch (e: BadTokenException) {
                                            Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                        }
                                    }
                                }
                            }
                        })
                builder.create().show()
            } catch (e: BadTokenException) {
                Log.e(TAG, "Fail to display Dialog (BadTokenException)")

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
                                startActivity(finalMainIntent)
                            }
                        })

                builder.create().show()
            } catch (e: BadTokenException) {
                Log.e(TAG, "Fail to display Dialog (BadTokenException)")

            }
        }
    }

    open fun showRatingDialog() {
        // usesCount counts the stopped mirroring sessions. The dialog shows only for non-negative
        // multiples of 3: 0, 3, 6 and so on. A count of 0 also passes.
        val count: Int = usesCount

        // Only every third time
        if (count < 0 || count % 3 != 0) {
            return
        }

        // ratingRemindLater must also be true, otherwise no rating prompt is shown.
        if (!ratingRemindLater) {
            return
        }

        val title: String = resources.getString(R.string.rating_intro_default_title)

        try {
            val builder: AlertDialog.Builder = AlertDialog.Builder(appContext)

            builder.setTitle(title)
                .setMessage(resources.getString(R.string.rating_intro_msg))
                .setCancelable(true)
                .setPositiveButton(resources.getString(R.string.rating_intro_yes_button),
                    object : DialogInterface.OnClickListener {
                        // Yes leads to a rating dialog that cannot be cancelled, offering rate
                        // (RatingYesListener), no (RatingNoListener) or later (DialogClickListener
                        // mode 0).
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            try {
                                val ratingBuilder: AlertDialog.Builder = AlertDialog.Builder(appContext)

                                ratingBuilder.setTitle(resources.getString(R.string.rating_main_title))
                                    .setMessage(resources.getString(R.string.rating_main_msg))
                                    .setCancelable(false)
                                    .setPositiveButton(resources.getString(R.string.rating_main_ok_button), RatingYesListener(this@MainActivityBase))
                                    .setNeutralButton(resources.getString(R.string.rating_main_no_button), RatingNoListener(this@MainActivityBase))
                                    .setNegativeButton(resources.getString(R.string.rating_main_later_button), DialogClickListener(0))
                                ratingBuilder.create().show()
                            } catch (e: BadTokenException) {
                                Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                            }
                        }
                    })
                .setNegativeButton(resources.getString(R.string.rating_intro_no_button),
                    object : DialogInterface.OnClickListener {
                        // No leads to a feedback offer whose yes button runs ActionClickListener
                        // mode 2, with the same no and later choices.
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            try {
                                val feedbackBuilder: AlertDialog.Builder = AlertDialog.Builder(appContext)

                                feedbackBuilder.setTitle(resources.getString(R.string.rating_feedback_title))
                                    .setMessage(resources.getString(R.string.rating_feedback_msg))
                                    .setCancelable(false)
                                    .setPositiveButton(resources.getString(R.string.rating_feedback_yes_button), ActionClickListener(this@MainActivityBase, null, 2))
                                    .setNeutralButton(resources.getString(R.string.rating_feedback_no_button), RatingNoListener(this@MainActivityBase))
                                    .setNegativeButton(resources.getString(R.string.rating_feedback_later_button), DialogClickListener(0))

                                feedbackBuilder.create().show()
                            } catch (e: BadTokenException) {
                                Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                            }
                        }
                    })

            builder.create().show()
        } catch (e: BadTokenException) {
            Log.e(TAG, "Fail to display Dialog (BadTokenException)")
        }
    }

    /**
     * Starts the receiver channel with this phone's address and the server port, then one second
     * later asks for screen-capture consent. The address is, in order: AppStatus.hotspotIp; with
     * the hotspot on, an rmnet IPv4 address; below API 31 the Wi-Fi address or any non-loopback
     * IPv4; from API 31 the first IPv4 of the active network.
     */
    fun launchReceiverApp() {
        // Emptied so serve() records and logs the user agent of this session's first request.
        receiverUserAgent = ""
        AppStatus.getInstance(appContext)

        var ipAddress: String? = ""

        if (!TextUtils.isEmpty(AppStatus.hotspotIp))
        {
            AppStatus.getInstance(appContext)
            ipAddress = AppStatus.hotspotIp
        }
        else
        {
            AppStatus.getInstance(appContext)
            ipAddress = "0.0.0.0"

            if (AppStatus.INSTANCE.hotspotEnabled)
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
                    ipAddress = e.toString()
                }
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                val wm = AppStatus.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val ip = wm.connectionInfo.ipAddress

                if (ip != 0) {
                    ipAddress = String.format(
                        "%d.%d.%d.%d",
                        ip and 0xff,
                        ip shr 8 and 0xff,
                        ip shr 16 and 0xff,
                        ip shr 24 and 0xff
                    )
                } else {
                    // With no Wi-Fi address, the last non-loopback IPv4 address over all
                    // interfaces is used.
                    try {
                        val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()

                        while (en.hasMoreElements()) {
                            val intf = en.nextElement()
                            val enumIpAddr: Enumeration<InetAddress> = intf.getInetAddresses()

                            while (enumIpAddr.hasMoreElements()) {
                                val inetAddress = enumIpAddr.nextElement()
                                if (!inetAddress.isLoopbackAddress() && inetAddress is Inet4Address) {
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
                    val connMgr: ConnectivityManager = AppStatus.connectivityManager
                    val activeNetwork = connMgr.activeNetwork
                    val props: LinkProperties? = connMgr.getLinkProperties(activeNetwork)

                    if (props != null) {
                        // Takes the first link address that passes Ipv4Filter. If none pass,
                        // get() throws NoSuchElementException, and the catch below turns it into
                        // the sent text.
                        ipAddress = props.linkAddresses.stream().filter(
                            Ipv4Filter()
                        ).findFirst().map<InetAddress>(LinkAddress::getAddress).get().hostAddress
                    }
                } catch (e: Exception)
                {
                    ipAddress = e.toString()
                }
            }
        }

        // The "roku.dev" preference picks devAppId over appId for the launched channel. The same
        // flag is also passed to AppLaunchErrorHandler.
        val isDev: Boolean = prefs.getBoolean("roku.dev", false)
        val projectParams: JSONObject = JSONObject()

        try {
            projectParams.put("ip", ipAddress)
            projectParams.put("p", port.toString() + "")

            var info: AppInfo = AppInfo()
            info.setId(if (isDev) devAppId else appId)

            // A missing device or capability is thrown into the catch and reported; the delayed
            // step below still runs and asks for consent if a device is set by then.
            if (connectedDevice == null)
            {
                throw Exception("mDevice is null")
            }

            if (connectedDevice!!.getCapability(RokuService::class.java) == null)
            {
                throw Exception("mDevice.getCapability() is null")
            }

            val launcher: RokuService = connectedDevice!!.getCapability(RokuService::class.java)

            launcher.launchAppWithInfo(info, projectParams, AppLaunchErrorHandler(this, isDev))
        }
        catch (e: Exception)
        {
            reportError("launchReceiverApp() - " + e.message, e)
        }

        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                // connecting is cleared here whether or not the launch succeeded.
                connecting = false

                if (connectedDevice != null) {
                    AppStatus.getInstance(appContext)

                    // With a stored local IP, postUiRefresh runs five times: at 0, 3, 6, 9 and 12
                    // seconds after this step.
                    if (!TextUtils.isEmpty(AppStatus.hotspotIp)) {
                        postUiRefresh(this@MainActivityBase)

                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                postUiRefresh(this@MainActivityBase)

                                Handler().postDelayed(object : Runnable {
                                    override fun run() {
                                        postUiRefresh(this@MainActivityBase)

                                        Handler().postDelayed(object : Runnable {
                                            override fun run() {
                                                postUiRefresh(this@MainActivityBase)

                                                Handler().postDelayed(object : Runnable {
                                                    override fun run() {
                                                        postUiRefresh(this@MainActivityBase)
                                                    }
                                                }, 3000)
                                            }
                                        }, 3000)
                                    }
                                }, 3000)
                            }
                        }, 3000)
                    }

                    // REQUEST_CODE_MEDIA_CAPTURE_PERMISSION identifies the screen-capture consent result. The request
                    // is made only while connectedDevice is still non-null.
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE_MEDIA_CAPTURE_PERMISSION)
                }
            }
        }, 1000)
    }

    /**
     * Skips the override on API 25 and lower and applies it normally above that.
     */
    override fun applyOverrideConfiguration(overrideConfig: Configuration?) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return
        }
        super.applyOverrideConfiguration(overrideConfig)
    }

    /**
     * Stops any previous projection before taking a new one from the consent result; a failed
     * attempt hands over to MediaProjectionRunnable one second later.
     */
    fun restartMediaProjection(resultCode: Int, intent: Intent?) {
        if (mediaProjection != null) {
            mediaProjection!!.stop()
            mediaProjection = null
        }

        try {
            mediaProjection = projectionManager.getMediaProjection(resultCode, intent!!)
        } catch (e: Exception) {
            // Do nothing
        }

        if (mediaProjection == null) {
            Handler().postDelayed(MediaProjectionRunnable(resultCode, intent), 1000)
        } else {
            startMirroring()
        }
    }

    /**
     * Shows the mirroring panel, starts capture and orientation tracking, registers the projection
     * callback, optionally starts audio, and runs a two-second countdown on the mirror button.
     * Without a projection it stops the session and reports instead.
     */
    fun startMirroring() {
        if (mediaProjection != null) {
            connectedPanel.setVisibility(View.VISIBLE)
            settingsLayout.setVisibility(View.VISIBLE)

            mainLayout.setVisibility(View.GONE)

            // While a server stop is pending the status shows the receiver IP, otherwise the
            // device name.
            if (serverStopPending) {
                statusText.setText(String.format(resources.getString(R.string.connected_with_id), receiverIp))
            } else {
                statusText.setText(String.format(resources.getString(R.string.connected_normal), deviceName))
            }

            // screenDensity holds the density in dpi.
            screenDensity = resources.displayMetrics.densityDpi

            display = instance!!.windowManager.defaultDisplay
            display!!.rotation

            // startCapture defers createVirtualDisplay by 100 ms, so the callback registered below
            // is in place before the display exists, which API 34 requires.
            startCapture()

            // A new listener is created on each start and enabled only if the device can detect
            // orientation.
            orientationListener = OrientationListener(this)

            if (orientationListener!!.canDetectOrientation()) {
                orientationListener!!.enable()
            }

            // The callback is delivered on handler, the same background thread that receives
            // frames.
            mediaProjection!!.registerCallback(ProjectionCallback(), handler)

            connectStartTime = Date().time
            audioEndTime = -1
            audioStartTime = -1

            // soundEnabled is what gates audio capture here. Without RECORD_AUDIO, permission is
            // requested with code 42 and capture does not start in this call.
            if (soundEnabled) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(this, "Please grant permissions to record audio", Toast.LENGTH_LONG).show()
                        // Permission is not granted
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 42)
                    } else {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 42)
                    }
                } else {
                    // Audio runs on its own thread. The flags and audioRequestCount are reset before the
                    // task starts.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        audioStarted = true
                        audioRequestCount = 0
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
                    // The listener is removed for the countdown, so the button cannot stop
                    // mirroring until the "2.." and "1.." steps end about two seconds later.
                    mirrorButton.setOnClickListener(null)
                    countdownLayout.setVisibility(View.VISIBLE)

                    mirrorButton.setText(resources.getString(R.string.start_mirroring_in) + " 2..")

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
            // The stop is scheduled before stopMirroring, so the next image request gets the
            // placeholder while the server is still running.
            scheduleServerStop()
            stopMirroring()
            reportError("onActivityResult() - MediaProjection is null", null)
        }
    }

    /** After a failed capture start: reported, the restart scheduled, then mirroring stopped. */
    fun restartMirroring(reason: String) {
        reportError(reason, null)
        scheduleServerStop()
        stopMirroring()
    }

    /**
     * Starts the HTTP server and launches the receiver channel; only when Wi-Fi, Ethernet and any
     * other connection are all missing does it show the no-network snackbar, clear connecting and
     * return.
     */
    fun startMirrorServer() {
        AppStatus.init(appContext)
        val networkStatus = AppStatus.INSTANCE
        if (!networkStatus.wifiConnected) {
            AppStatus.init(appContext)
            if (!networkStatus.ethernetConnected) {
                AppStatus.init(appContext)
                if (!networkStatus.connected) {
                    val msg = resources.getString(R.string.no_wifi_lan_snackbar_msg)
                    val mySnackbar = Snackbar.make(topSnackbarAnchor, msg, Snackbar.LENGTH_LONG)
                    mySnackbar.setActionTextColor(Color.WHITE)
                    mySnackbar.setDuration(10000)
                    Helpers.styleAndShow(Helpers.tintSnackbar(this, R.color.colorAccentDark, mySnackbar.view, R.id.snackbar_text) as TextView,
                        Color.WHITE, 6, mySnackbar)
                    connecting = false
                    return
                }
            }
        }
        // The server object is reused across sessions, and start() is called on it again each
        // time.
        if (httpServer == null) {
            httpServer = MirrorHttpServer()
        }
        try {
            httpServer!!.start()
            // Port is -1 when the server socket is null; stopMirroring later resets it to 0.
            port = httpServer!!.listeningPort
            launchReceiverApp()
            var finalMessage = resources.getString(R.string.snackbar_connecting_msg)
            // The sound-not-granted message is used only when soundEnabled is set and RECORD_AUDIO
            // is not granted; otherwise the plain connecting message is shown.
            if (soundEnabled && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                finalMessage = resources.getString(R.string.snackbar_connecting_msg_sound_not_granted)
            }
            this.runOnUiThread(MessageSnackbarTask(this, finalMessage))
        } catch (ignored: IOException) {
            connecting = false
        }
    }

    /**
     * Stores the gateway address in gatewayIp and reschedules itself every connectTimeoutMs (20 s)
     * on a Handler of the calling thread, pinging the receiver on each pass while casting.
     * onCreate starts the chain, and nothing in this method ends it.
     */
    fun pollGatewayAddress() {
        AppStatus.init(appContext)
        var gatewayAddress: String? = "0.0.0.0"
        // API 30 and later: the DHCP server address of the active network is taken as the gateway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val connectivityManager = AppStatus.connectivityManager
            val prop = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
            if (prop != null) {
                val addressIp = prop.dhcpServerAddress
                if (addressIp != null) gatewayAddress = addressIp.hostAddress
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppStatus.connectivityManager.activeNetworkInfo != null && AppStatus.connectivityManager.activeNetwork != null) {
                if (AppStatus.connectivityManager.activeNetworkInfo!!.type == ConnectivityManager.TYPE_WIFI) {
                    val wifiManager = AppStatus.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val dhcpInfo = wifiManager.dhcpInfo
                    val ipNumeric = dhcpInfo?.gateway ?: 0
                    // The gateway is stored as an int with the first octet in the lowest byte
                    if (ipNumeric != 0) gatewayAddress = String.format(
                        "%d.%d.%d.%d",
                        ipNumeric and 0xFF,
                        ipNumeric shr 8 and 0xFF,
                        ipNumeric shr 16 and 0xFF,
                        ipNumeric shr 24 and 0xFF
                    )
                } else if (AppStatus.connectivityManager.activeNetworkInfo!!.type == ConnectivityManager.TYPE_ETHERNET) {
                    val routes = AppStatus.connectivityManager.getLinkProperties(AppStatus.connectivityManager.activeNetwork)!!.routes
                    if (routes != null) {
                        gatewayAddress = "0.0.0.0"
                        for (i in routes.indices) {
                            val route = routes[i]
                            if (route != null) {
                                val address = route.gateway
                                if (address != null && !address.isLoopbackAddress && address is Inet4Address) {
                                    val hostAddress = address.hostAddress
                                    if(hostAddress != null && !hostAddress.equals("0.0.0.0")) {
                                        gatewayAddress = address.hostAddress
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        gatewayIp = gatewayAddress

        Handler().postDelayed({
            if (casting) {
                pingReceiver()
            }
            pollGatewayAddress()
        }, connectTimeoutMs.toLong())
    }

    /**
     * Ends the capture side of a session: projection and audio stop, MirroringService stops if
     * active, and clientIp, casting, cachedJpeg, port and the delay buffer are reset. The HTTP
     * server keeps running until scheduleServerStop stops it, and the receiver channel is closed
     * only when a launchSession is held.
     */
    fun stopMirroring() {
        connecting = false
        mediaProjection?.let { proj ->
            proj.stop()
            mediaProjection = null
        }
        audioCapture?.let {
            it.stop()
            it.release()
            audioCapture = null
            audioEnabled = true
        }
        if (isProjectionActive) {
            stopService(Intent(this, MirroringService::class.java))
            isProjectionActive = false
        }

        clientIp=""

        casting=false
        cachedJpeg = null
        port = 0
        delayBufferFilled = false
        // A fresh list replaces the old one, so the next session starts with no delayed frames.
        pendingFrames = ArrayList<ByteArray>()
        bufferFrames = 0

        updateStatusPanels()

        if (connectedDevice != null && connectedDevice!!.getCapability(RokuService::class.java) != null &&
            launchSession != null) {
            connectedDevice!!.getCapability(RokuService::class.java).closeApp(launchSession, object : ResponseListener<Any?> {
                override fun onSuccess(response: Any?) {}

                override fun onError(error: ServiceCommandError) {}
            })
        }
    }

    /**
     * serverStopPending is set until the next image request takes the placeholder, or at most about
     * 1000 ms. Then the server stops, and it, the cached frame, soundHeaderChecked and
     * receiverHasSound are cleared together. httpServer itself is not set to null.
     */
    fun scheduleServerStop() {
        serverStopPending = true
        Handler().postDelayed({
            if (httpServer != null) {
                synchronized(httpServer!!) { httpServer!!.stop() }
                httpServer!!.stop()
            }
            serverStopPending = false
            cachedJpeg = null
            soundHeaderChecked = false
            receiverHasSound = false
        }, 1000L)
    }

    /**
     * For HD users: the pro panel's click now shows an "unlocked" dialog in place of its upgrade
     * action, and its texts change on the UI thread.
     */
    fun setupProUnlockPanel() {
        panel4Layout.setOnClickListener {
            try {
                val unlockedDialog = AlertDialog.Builder(appContext)
                unlockedDialog.setCancelable(true)
                unlockedDialog.setTitle(appContext.getString(R.string.pro_unlocked_title))
                unlockedDialog.setMessage(appContext.getString(R.string.pro_unlocked_msg))
                unlockedDialog.setPositiveButton(appContext.getString(android.R.string.ok)) { _, _ ->
                }
                unlockedDialog.setOnCancelListener {
                }
                val adb = unlockedDialog.create()
                adb.show()
            } catch (e: WindowManager.BadTokenException) {
                Log.e(TAG, "Fail to display Dialog (BadTokenException)")
            }
        }
        runOnUiThread {
            panel4TextView.text = resources.getString(R.string.pro_unlocked_panel_4)
            panel4SubTextView.text = resources.getString(R.string.pro_unlocked_panel_4_2)
            // The upgrade layout is swapped for the connected layout only if it is currently
            // visible.
            if(upgradeLayout.visibility == View.VISIBLE) {
                upgradeLayout.visibility = View.GONE
                connectedLayout.visibility = View.VISIBLE
            }
            updateStatusPanels()
        }
    }

    /**
     * Reads the full display size: from API 31 the maximum window metrics of a window context,
     * below that getRealSize of the default display. isPortrait is then set from the result, so a
     * square screen counts as landscape.
     */
    fun updateScreenSize() {
        display = instance!!.windowManager.defaultDisplay
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            val wm = appContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION, null).getSystemService(WindowManager::class.java)
            val screenSize = wm!!.getMaximumWindowMetrics()
            // Zero sizes keep the previous values.
            if(screenSize.bounds.width() > 0 && screenSize.bounds.height() > 0) {
                screenWidth = screenSize.bounds.width()
                screenHeight = screenSize.bounds.height()
            }
        } else {
            val size = Point()
            display!!.getRealSize(size)
            if(size.x > 0 && size.y > 0) {
                screenWidth = size.x
                screenHeight = size.y
            }
        }
        if(screenHeight > screenWidth) {
            isPortrait = true
        } else {
            isPortrait = false
        }
    }

    /**
     * Chooses the visible panels on the UI thread: with a network, a usable device shows the
     * connected or casting panels and otherwise the searching, found or none panels; without a
     * network and in the foreground, the no-network panel and snackbar.
     */
    fun updateStatusPanels() {
        runOnUiThread(
            object : Runnable {
                override fun run() {
                    AppStatus.init(appContext)
                    if (AppStatus.INSTANCE.isNetworkAvailable()) {
                        // A visible cast-app layout or upgrade layout leaves every panel
                        // untouched.
                        if (castAppLayout.visibility == View.VISIBLE) {
                            return
                        }
                        if (upgradeLayout.visibility == View.VISIBLE) {
                            return
                        }
                        // Everything is first reset to the disconnected state, then the branches
                        // below switch on what applies.
                        disconnectedLayout.visibility = View.VISIBLE
                        connectedLayout.visibility = View.GONE
                        castingLayout.visibility = View.GONE
                        castingPanel.visibility = View.GONE
                        settingsIcon.visibility = View.GONE
                        val device = connectedDevice
                        // A device counts as shown when it is connected, when
                        // allowStartWithoutConnection is set, or while the pro-app prompt is shown.
                        // The icon is hidden while that prompt is shown.
                        if (device != null &&
                            (device.isConnected || allowStartWithoutConnection || connectedDevice != null && proAppPromptShown)) {
                            settingsIcon.visibility = View.VISIBLE
                            if (proAppPromptShown) {
                                settingsIcon.visibility = View.GONE
                            } else {
                                settingsIcon.visibility = View.VISIBLE
                            }
                            if (casting) {
                                disconnectedLayout.visibility = View.GONE
                                connectedLayout.visibility = View.GONE
                                castingLayout.visibility = View.VISIBLE
                                castingPanel.visibility = View.VISIBLE
                                return
                            }
                            disconnectedLayout.visibility = View.GONE
                            connectedLayout.visibility = View.VISIBLE
                            castingLayout.visibility = View.GONE
                            castingPanel.visibility = View.GONE
                            return
                        }
                        val manager = discoveryManager
                        // An empty compatible list shows searching, and a check 10 s later
                        // switches to no-devices if the list is still empty; each call posts its
                        // own check.
                        if (manager != null && manager.compatibleDevices.size == 0) {
                            searchingPanel.visibility = View.VISIBLE
                            devicesFoundPanel.visibility = View.GONE
                            noDevicesPanel.visibility = View.GONE
                            noNetworkPanel.visibility = View.GONE
                            // Still nothing found after the search delay: show the "no devices" panel
                            Handler().postDelayed({
                                this@MainActivityBase.runOnUiThread {
                                    val currentManager = discoveryManager
                                    if (currentManager != null && currentManager.compatibleDevices.size == 0) {
                                        searchingPanel.visibility = View.GONE
                                        devicesFoundPanel.visibility = View.GONE
                                        noDevicesPanel.visibility = View.VISIBLE
                                        noNetworkPanel.visibility = View.GONE
                                    }
                                }
                            }, 10000L)
                        } else {
                            searchingPanel.visibility = View.GONE
                            devicesFoundPanel.visibility = View.VISIBLE
                            noDevicesPanel.visibility = View.GONE
                            noNetworkPanel.visibility = View.GONE
                        }
                    } else if (!isInBackground) {
                        // "There's no network connection"
                        disconnectedLayout.visibility = View.VISIBLE
                        connectedLayout.visibility = View.GONE
                        castingLayout.visibility = View.GONE
                        castingPanel.visibility = View.GONE
                        searchingPanel.visibility = View.GONE
                        devicesFoundPanel.visibility = View.GONE
                        noDevicesPanel.visibility = View.GONE
                        noNetworkPanel.visibility = View.VISIBLE
                        settingsIcon.visibility = View.GONE
                        val mySnackbar = Snackbar.make(topSnackbarAnchor,(resources.getString(R.string.no_network_snackbar_msg)), Snackbar.LENGTH_LONG)
                        mySnackbar.setActionTextColor(Color.WHITE)
                        mySnackbar.setDuration(10000)
                        mySnackbar.addCallback(object : Snackbar.Callback() {
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {}

                            override fun onShown(transientBottomBar: Snackbar?) {}
                        })
                        Helpers.styleAndShow(Helpers.tintSnackbar(this@MainActivityBase, R.color.colorAccentDark, mySnackbar.view,
                            R.id.snackbar_text) as TextView, Color.WHITE, 6, mySnackbar)
                    }
                }
            })
    }

    /**
     * Handles the barcode scan (9001) and the screen-capture consent; any other request code goes
     * to the superclass.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the QR code scan
        if (requestCode == 9001) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val url = data.dataString
                    var uri: Uri? = null
                    try {
                        uri = Uri.parse(url)
                    } catch (exc: java.lang.Exception) {
                    }
                    // Only links starting with one of the three accepted prefixes are handled;
                    // anything else, or an empty result, shows the wrong-QR dialog, whose buttons
                    // and cancel each reopen the manual-IP dialog.
                    if (TextUtils.isEmpty(url) || uri == null || !(url!!.startsWith("https://qr-one.example") || url.startsWith("https://qr-two.example") || url.startsWith("https://qr-three.example"))) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                try {
                                    val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(MainActivityBase.appContext)
                                    alertBuilder.setCancelable(true)
                                    alertBuilder.setTitle(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_title))
                                    alertBuilder.setMessage(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_msg))
                                    alertBuilder.setPositiveButton(appContext.getString(android.R.string.ok), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                        }
                                    })
                                    alertBuilder.setNeutralButton(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_btn_learn_more), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                            val webIntent: Intent
                                            val webpage = Uri.parse(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_btn_learn_more_url))
                                            webIntent = Intent(Intent.ACTION_VIEW, webpage)
                                            try {
                                                startActivity(webIntent)
                                            } catch (e: ActivityNotFoundException) {
                                                val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                builder1.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), object : DialogInterface.OnClickListener {
                                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                                    }
                                                })
                                                try {
                                                    val alert1: AlertDialog = builder1.create()
                                                    alert1.show()
                                                } catch (bade: WindowManager.BadTokenException) {
                                                    Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                                }
                                            }
                                        }
                                    })
                                    alertBuilder.setNegativeButton(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_btn_update), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                            val uri = Uri.parse("market://details?id=" + appContext.getPackageName())
                                            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                                            try {
                                                startActivity(goToMarket)
                                            } catch (e: ActivityNotFoundException) {
                                                val storeUri = Uri.parse("http://play.google.com/store/apps/details?id=" + appContext.getPackageName())
                                                try {
                                                    startActivity(Intent(Intent.ACTION_VIEW, storeUri))
                                                } catch (e2: ActivityNotFoundException) {
                                                    val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                    builder1.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), object : DialogInterface.OnClickListener {
                                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                                        }
                                                    })
                                                    try {
                                                        val alert1: AlertDialog = builder1.create()
                                                        alert1.show()
                                                    } catch (bade: WindowManager.BadTokenException) {
                                                        Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                                    }
                                                }
                                            }
                                        }
                                    })
                                    alertBuilder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                                        override fun onCancel(dialog: DialogInterface) {
                                            showIpEntryDialog(this@MainActivityBase)
                                        }
                                    })
                                    try {
                                        val alert: AlertDialog = alertBuilder.create()
                                        alert.show()
                                    } catch (bade: WindowManager.BadTokenException) {
                                        Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                    }
                                } catch (bade: WindowManager.BadTokenException) {
                                    Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                }
                            }
                        })
                    } else if (uri.path.equals("/download")
                            || uri.path.equals("/download13")
                            || uri.path.equals("/download17")) {
                        // Browser-app links pass their "key" parameter to shareToBrowserApp, which
                        // hands it to that app as shared text.
                        shareToBrowserApp(uri.getQueryParameter("key"))
                    } else if (uri.path.equals("/download9")) {
                        // Receiver links need a query; without one the wrong-receiver-version
                        // snackbar is shown.
                        if (uri.query != null && uri.query!!.length > 0) {
                            val rokuIP: String? = uri.getQueryParameter("rokuIP")
                            // 0.0.0.0 and 0.0.0.1 are placeholder addresses of a receiver without a valid IP
                            if (!TextUtils.isEmpty(rokuIP) && (rokuIP.equals("0.0.0.0") || rokuIP.equals("0.0.0.1"))) {
                                // The two invalid addresses are logged as a qr_error event and
                                // shown in a dialog whose button sends feedback with the same
                                // error text.
                                var errorInfo: String
                                if (rokuIP.equals("0.0.0.0")) {
                                    errorInfo = "(QR Code Error: Invalid IP 0.0.0.0)"
                                } else {
                                    errorInfo = "(QR Code Error: Invalid IP 0.0.0.1)"
                                }
                                if (analytics != null) {
                                    val bundle = Bundle()
                                    bundle.putString("device", Build.MANUFACTURER + " / " + Build.MODEL)
                                    AppStatus.init(appContext)
                                    bundle.putString("android_os", AppStatus.get_system_info())
                                    bundle.putString("error_type", errorInfo.substring(0, Math.min(errorInfo.length, 99)))
                                    AppStatus.init(appContext)
                                    val installerPackage = AppStatus.getInstallerPackage()
                                    AppStatus.init(appContext)
                                    val initiatingPackage = AppStatus.getInitiatingInstaller()
                                    bundle.putString("installer_package", (if (!TextUtils.isEmpty(installerPackage)) Helpers.truncate(installerPackage, 99) else "installer unknown"))
                                    bundle.putString("initiating_package", (if (!TextUtils.isEmpty(initiatingPackage)) Helpers.truncate(initiatingPackage, 99) else "initiator unknown"))
                                    analytics!!.logEvent("qr_error", bundle)
                                }
                                try {
                                    val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(MainActivityBase.appContext)
                                    alertBuilder.setTitle(getResources().getString(R.string.alert_qr_scan_error_wrong_ip_title)).setMessage(getResources().getString(R.string.alert_qr_scan_error_wrong_ip_msg) + "\n\n" + errorInfo).setCancelable(true).setPositiveButton(getResources().getString(R.string.alert_qr_scan_error_wrong_ip_btn), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            sendFeedbackEmail(this@MainActivityBase, errorInfo)
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            return
                                        }
                                    })
                                    val alert: AlertDialog = alertBuilder.create()
                                    alert.show()
                                } catch (bade: WindowManager.BadTokenException) {
                                    Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                }
                            } else {
                                // Success text: non-HD users get the pro text only when the QR
                                // scanner app is installed and enabled, HD users always. Non-HD
                                // users without the scanner also get an install action on the
                                // snackbar.
                                var text: String = getResources().getString(R.string.snackbar_qr_success)
                                if (!isHdEnabled) {
                                    var exists: Boolean = false
                                    try {
                                        exists = AppStatus.appContext.getPackageManager().getApplicationInfo("de.zallarex.document.qrcode.scanner", 0).enabled
                                    } catch (exc: PackageManager.NameNotFoundException) {
                                    }
                                    if (exists) {
                                        text = getResources().getString(R.string.snackbar_qr_success_pro)
                                    }
                                } else {
                                    text = getResources().getString(R.string.snackbar_qr_success_pro)
                                }
                                val mySnackbar: Snackbar = Snackbar.make(topSnackbarAnchor, text, Snackbar.LENGTH_LONG)
                                mySnackbar.setActionTextColor(Color.WHITE)
                                mySnackbar.duration = 8000
                                if (!isHdEnabled) {
                                    var exists: Boolean = false
                                    try {
                                        exists = AppStatus.appContext.getPackageManager().getApplicationInfo("de.zallarex.document.qrcode.scanner", 0).enabled
                                    } catch (exc: PackageManager.NameNotFoundException) {
                                    }
                                    if (!exists) {
                                        mySnackbar.setAction(getResources().getString(R.string.snackbar_qr_success_btn), object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                val uri: Uri
                                                val uri2: Uri
                                                AppStatus.init(appContext)
                                                // Store choice: where
                                                // AppStatus.isKindleOrMicrosoftDevice() is true, its
                                                // store URI; with Play services, the market URI with
                                                // a web fallback; otherwise another store page.
                                                // Where only one URI exists, the fallback opens it
                                                // again.
                                                if (AppStatus.isKindleOrMicrosoftDevice()) {
                                                    uri = Uri.parse("amzn://apps/android?p=de.zallarex.document.qrcode.scanner")
                                                    uri2 = uri
                                                } else {
                                                    if (AppStatus.isGooglePlayServicesAvailable(appContext)) {
                                                        var refControl: String = "&referrer=utm_source%3D2k-mir-r-f-qr";
                                                        if (isHdEnabled) {
                                                            refControl = "&referrer=utm_source%3D2k-mir-r-p-qr"
                                                        }
                                                        uri = Uri.parse("market://details?id=de.zallarex.document.qrcode.scanner$refControl")
                                                        uri2 = Uri.parse("http://play.google.com/store/apps/details?id=de.zallarex.document.qrcode.scanner$refControl")
                                                    } else {
                                                        uri = Uri.parse("https://appgallery.huawei.com/#/app/C103010521")
                                                        uri2 = uri
                                                    }
                                                }
                                                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                                                try {
                                                    startActivity(goToMarket)
                                                } catch (e: ActivityNotFoundException) {
                                                    try {
                                                        startActivity(Intent(Intent.ACTION_VIEW, uri2))
                                                    } catch (e: ActivityNotFoundException) {
                                                        val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                        builder1.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), object : DialogInterface.OnClickListener {
                                                            override fun onClick(dialog: DialogInterface, which: Int) {
                                                            }
                                                        })
                                                        try {
                                                            val alert1: AlertDialog = builder1.create()
                                                            alert1.show()
                                                        } catch (bade: WindowManager.BadTokenException) {
                                                            Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                    }
                                }
                                val snackbarView: View = Helpers.tintSnackbar(this@MainActivityBase, R.color.colorAccentDark, mySnackbar.view, R.id.snackbar_text)
                                (snackbarView as TextView).setTextColor(Color.WHITE)
                                snackbarView.maxLines = 5
                                mySnackbar.show()
                                // The address is applied after the snackbar through
                                // connectFromUri, which may still reject it and show its own error
                                // snackbar.
                                connectFromUri(null, uri)
                            }
                        } else {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    // This snackbar is anchored to bottomSnackbarAnchor, not topSnackbarAnchor like
                                    // the success snackbar.
                                    val mySnackbar: Snackbar = Snackbar.make(bottomSnackbarAnchor, getResources().getString(R.string.snackbar_qr_scan_error_wrong_receiver_version), Snackbar.LENGTH_LONG)
                                    mySnackbar.setActionTextColor(Color.WHITE)
                                    mySnackbar.duration = 12000
                                    val snackbarView: View = Helpers.tintSnackbar(this@MainActivityBase, R.color.colorAccentDark, mySnackbar.view, R.id.snackbar_text)
                                    (snackbarView as TextView).setTextColor(Color.WHITE)
                                    snackbarView.maxLines = 5
                                    mySnackbar.show()
                                }
                            })
                        }
                    } else if (uri.path.equals("/download12")) {
                        // These links lead to the other TV app: switchToProApp or
                        // showFireTvDialog, depending on the device.
                        if (AppStatus.isKindleOrMicrosoftDevice()) {
                            switchToProApp()
                        } else {
                            showFireTvDialog()
                        }
                    } else {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                try {
                                    val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(MainActivityBase.appContext)
                                    alertBuilder.setCancelable(true)
                                    alertBuilder.setTitle(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_title))
                                    alertBuilder.setMessage(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_msg))
                                    alertBuilder.setPositiveButton(appContext.getString(android.R.string.ok), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                        }
                                    })
                                    alertBuilder.setNeutralButton(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_btn_learn_more), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                            val webIntent: Intent
                                            val webpage = Uri.parse(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_btn_learn_more_url))
                                            webIntent = Intent(Intent.ACTION_VIEW, webpage)
                                            try {
                                                startActivity(webIntent)
                                            } catch (e: ActivityNotFoundException) {
                                                val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                builder1.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), object : DialogInterface.OnClickListener {
                                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                                    }
                                                })
                                                try {
                                                    val alert1: AlertDialog = builder1.create()
                                                    alert1.show()
                                                } catch (bade: WindowManager.BadTokenException) {
                                                    Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                                }
                                            }
                                        }
                                    })
                                    alertBuilder.setNegativeButton(appContext.getString(R.string.alert_qr_scan_error_wrong_qr_btn_update), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                            val uri = Uri.parse("market://details?id=" + appContext.getPackageName())
                                            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                                            try {
                                                startActivity(goToMarket)
                                            } catch (e: ActivityNotFoundException) {
                                                val storeUri = Uri.parse("http://play.google.com/store/apps/details?id=" + appContext.getPackageName())
                                                try {
                                                    startActivity(Intent(Intent.ACTION_VIEW, storeUri))
                                                } catch (e2: ActivityNotFoundException) {
                                                    val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                    builder1.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), object : DialogInterface.OnClickListener {
                                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                                        }
                                                    })
                                                    try {
                                                        val alert1: AlertDialog = builder1.create()
                                                        alert1.show()
                                                    } catch (bade: WindowManager.BadTokenException) {
                                                        Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                                    }
                                                }
                                            }
                                        }
                                    })
                                    alertBuilder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                                        override fun onCancel(dialog: DialogInterface) {
                                            showIpEntryDialog(this@MainActivityBase)
                                        }
                                    })
                                    try {
                                        val alert: AlertDialog = alertBuilder.create()
                                        alert.show()
                                    } catch (bade: WindowManager.BadTokenException) {
                                        Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                    }
                                } catch (bade: WindowManager.BadTokenException) {
                                    Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                }
                            }
                        })
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_MEDIA_CAPTURE_PERMISSION) {
            // Result of the screen capture permission request
            if (resultCode == Activity.RESULT_CANCELED) {
                // Consent denied: the server stop is scheduled, the session stopped and a snackbar
                // explains why.
                scheduleServerStop()
                stopMirroring()
                runOnUiThread(object : Runnable {
                    override fun run() {
                        val mySnackbar: Snackbar = Snackbar.make(topSnackbarAnchor, getResources().getString(R.string.snackbar_capture_permission_denied_msg), Snackbar.LENGTH_LONG)
                        mySnackbar.setActionTextColor(Color.WHITE)
                        mySnackbar.duration = 10000
                        mySnackbar.addCallback(object : Snackbar.Callback() {
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            }

                            override fun onShown(sb: Snackbar?) {
                            }
                        })
                        val snackbarView: View = Helpers.tintSnackbar(this@MainActivityBase, R.color.colorAccentDark, mySnackbar.view, R.id.snackbar_text)
                        (snackbarView as TextView).setTextColor(Color.WHITE)
                        snackbarView.maxLines = 3
                        mySnackbar.show()
                    }
                })
            } else if (resultCode == Activity.RESULT_OK && connectedDevice != null && (connectedDevice!!.isConnected || allowStartWithoutConnection)) {
                // Consent given for a usable device (connected or allowed without connection): a
                // review flow is requested, MirroringService started and the projection set up.
                // Other result codes do nothing.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // usesCount starts at 0, so the review flow is requested by default. A
                        // negative value turns it off.
                        if (usesCount >= 0) {
                            var contextReview: Context? = getApplicationContext()
                            if (contextReview == null) {
                                contextReview = this@MainActivityBase
                            }
                            val newReviewManager = ReviewManagerFactory.create(contextReview)
                            reviewManager = newReviewManager
                            try {
                                newReviewManager.requestReviewFlow().addOnCompleteListener(ReviewCompleteListener(this@MainActivityBase))
                            } catch (ex: java.lang.Exception) {
                                showRatingDialog()
                            }
                        }
                    }
                })
                // Below API 26 the service starts normally, otherwise as a foreground service. A
                // failure tears the session down, reports once, and shows a toast only while the
                // app is in the background.
                if (!isProjectionActive) {
                    val startIntent = Intent(this@MainActivityBase, MirroringService::class.java)
                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            startService(startIntent)
                        } else {
                            ContextCompat.startForegroundService(this@MainActivityBase, startIntent)
                        }
                    } catch (e: java.lang.Exception) {
                        if (isInBackground) {
                            Toast.makeText(MainActivityBase.instance!!.getApplicationContext(), getResources().getString(R.string.mirror_background_service_not_started_toast), Toast.LENGTH_LONG).show()
                        }
                        FirebaseCrashlytics.getInstance().recordException(e)
                        scheduleServerStop()
                        stopMirroring()
                        reportError("startKeepAwakeService() - " + e.message, e)

                        if (isProjectionActive) {
                            stopService(Intent(this@MainActivityBase, MirroringService::class.java))
                            isProjectionActive = false
                        }
                    }
                }
                // If the service has not reported itself active yet, the projection waits 2 s for
                // it.
                if (!isProjectionActive) {
                    // Give the mirroring service time to start before the projection is set up
                    Handler().postDelayed(Runnable { restartMediaProjection(resultCode, data) }, 2000)
                } else {
                    restartMediaProjection(resultCode, data)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Steps back through the visible panels; leaves the app in the background when none is open.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Back closes the top-most open panel; the checks run in order, so an open mirroring panel
        // wins over settings. With nothing to close the task moves to the background instead of
        // finishing.
        when {
            introLayout.visibility == View.VISIBLE -> {
                // No dialog is open over the intro; the press is consumed.
            }
            connectedPanel.visibility == View.VISIBLE -> {
                connectedPanel.visibility = View.GONE
                settingsLayout.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
            }
            castAppLayout.visibility == View.VISIBLE -> {
                castAppLayout.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
            }
            // The upgrade panel returns to the mirroring panels if it was opened fullscreen from
            // there, otherwise to the main panels.
            upgradeLayout.visibility == View.VISIBLE -> {
                upgradeLayout.visibility = View.GONE
                if (isFullscreen) {
                    connectedPanel.visibility = View.VISIBLE
                    settingsLayout.visibility = View.VISIBLE
                    isFullscreen = false
                } else {
                    mainLayout.visibility = View.VISIBLE
                }
            }
            settingsLayout.visibility == View.VISIBLE -> {
                settingsLayout.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
            }
            else -> moveTaskToBack(true)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Sets up the static references, crash handling, prefs, views and listeners, discovery, the
     * background handler thread, and the subclass's billing and ads. The lateinit view fields are
     * valid only after this returns.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        // These two go first because helpers and objects built below, such as DevicePickerListView
        // and syncProgressDialog, use appContext and instance.
        appContext = this
        instance = this
        AppStatus.getInstance(this)

        // On a tablet, finishing the intro leaves the requested orientation unchanged.
        isTablet = resources.getBoolean(R.bool.isTablet)

        // use xml layouts
        setContentView(R.layout.activity_main)

        CrashSettings.logLineCount = 1000

        // clear the log buffer
        try {
            // Clears the log buffer so later log content starts from this launch.
            Runtime.getRuntime().exec("logcat -c");
        } catch (throwable: Throwable) {
        }

        // set up exception catching
        val originalHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(500, originalHandler))

        // Setup preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        prefsEditor = prefs.edit()

        isHdEnabled = prefs!!.getBoolean("iapPurchasedPro", false)

        // Starts the gateway poll chain on the main thread's Handler.
        pollGatewayAddress()

        // intro
        this.introLayout = findViewById<View>(R.id.introWrapperOuterLayout) as RelativeLayout
        this.introPage1Layout = findViewById<View>(R.id.introPage1WrapperLayout) as RelativeLayout
        val introPage1Button1 = findViewById<View>(R.id.introPage1Button1) as Button
        // These listeners read fields such as introPage2Layout, introPage3Button1 and introPage3NextButton,
        // which are assigned further down. That works because clicks only arrive after onCreate
        // has returned.
        introPage1Button1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Intro path: non-HD users go through pages 1, 2, 3 (API 33 and later only), 4 and
                // 5; HD users go from page 1 to page 3 on API 33 and later, or straight to 5. Page
                // 3 opens with its next button visible when notifications are already allowed.
                introPage1Layout.setVisibility(RelativeLayout.GONE)

                // show next
                if (!isHdEnabled) {
                    introPage2Layout.setVisibility(RelativeLayout.VISIBLE)
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        introPage3Button1.setText("Permission Granted")
                        introPage3Button1.setOnClickListener(null)
                        introPage3NextButton.setVisibility(RelativeLayout.VISIBLE)
                    }
                    introPage3Layout.setVisibility(RelativeLayout.VISIBLE)
                } else {
                    introPage5Layout.setVisibility(RelativeLayout.VISIBLE)
                }
            }
        })

        this.introPage2Layout = findViewById<View>(R.id.introPage2WrapperLayout) as RelativeLayout
        this.introPage2BuyButton = findViewById<View>(R.id.introPage2Button1) as Button
        this.introPage2BuyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@MainActivityBase.purchaseSource = "intro_2"
                handlePurchaseRequest(false)
            }
        })

        val introPage2Button2 = findViewById<View>(R.id.introPage2Button2) as Button
        introPage2Button2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                introPage2Layout.setVisibility(RelativeLayout.GONE)

                // show next
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        introPage3Button1.setText("Permission Granted")
                        introPage3Button1.setOnClickListener(null)
                        introPage3NextButton.setVisibility(RelativeLayout.VISIBLE)
                    }
                    introPage3Layout.setVisibility(RelativeLayout.VISIBLE)
                } else {
                    introPage4Layout.setVisibility(RelativeLayout.VISIBLE)
                }
            }
        })

        this.introPage3Layout = findViewById<View>(R.id.introPage3WrapperLayout) as RelativeLayout
        this.introPage3Button1 = findViewById<View>(R.id.introPage3Button1) as Button
        // Asks for POST_NOTIFICATIONS with request 31 and shows the next button at once, so the
        // intro continues whatever the answer.
        introPage3Button1.setOnClickListener {
            val mainActivity = this@MainActivityBase
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mainActivity.requestPermissions(
                        arrayOf<String?>(Manifest.permission.POST_NOTIFICATIONS), 31)
            }
            introPage3NextButton.setVisibility(RelativeLayout.VISIBLE)
        }

        this.introPage3NextButton = findViewById<View>(R.id.introPage3Button2) as Button
        this.introPage3NextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                introPage3Layout.setVisibility(RelativeLayout.GONE)

                // show next
                if (!isHdEnabled) {
                    introPage4Layout.setVisibility(RelativeLayout.VISIBLE)
                } else {
                    introPage5Layout.setVisibility(RelativeLayout.VISIBLE)
                }
            }
        })

        this.introPage4Layout = findViewById<View>(R.id.introPage4WrapperLayout) as RelativeLayout
        this.introPage4NextButton = findViewById<View>(R.id.introPage4Button1) as Button
        this.introPage4NextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                introPage4Layout.setVisibility(RelativeLayout.GONE)

                // show next
                introPage5Layout.setVisibility(RelativeLayout.VISIBLE)
            }
        })

        this.introPage4BuyButton = findViewById<View>(R.id.introPage4Button2) as Button
        this.introPage4BuyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@MainActivityBase.purchaseSource = "intro_4"
                handlePurchaseRequest(false)
            }
        })

        this.introPage5Layout = findViewById<View>(R.id.introPage5WrapperLayout) as RelativeLayout
        val introPage5Button1 = findViewById<View>(R.id.introPage5Button1) as Button
        // Finishing the intro stores showIntroDone synchronously with commit() and lets phones
        // rotate again; onResume shows the intro until that flag is stored.
        introPage5Button1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                introLayout.setVisibility(RelativeLayout.GONE)
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("showIntroDone", true)
                    prefsEditor.commit()
                }
                // set auto orientation (allow rotate again)
                if (!isTablet) {
                    instance!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                }
            }
        })

        // ad
        this.dealLayout = findViewById<View>(R.id.dealLayout) as RelativeLayout
        this.dealLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // don't do anything
            }
        })
        this.dealImage = findViewById<View>(R.id.dealImageView) as ImageView

        // Below API 29 the deal picture without sound is used, matching the sound settings that
        // are hidden there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            dealImage.setImageDrawable(
                resources.getDrawable(R.mipmap.ad_no_sound)
            )
        }
        dealImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@MainActivityBase.purchaseSource = "deal"
                handlePurchaseRequest(false)
            }
        })

        val continueButton = findViewById<View>(R.id.continueButton) as Button
        continueButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideLoading()
            }
        })

        this.footerLayout = findViewById<View>(R.id.qrScannerLayout) as RelativeLayout
        this.footerLayout.setOnClickListener {
                v: View -> openQrScannerStore()
        }

        val footerImageView = findViewById<View>(R.id.qrScannerImageView) as ImageView
        footerImageView.setOnClickListener {
                    v: View -> openQrScannerStore()
        }
        val footerButton = findViewById<View>(R.id.qrScannerDownloadButton) as Button
        footerButton.setOnClickListener {
                v: View -> openQrScannerStore()
        }

        this.closeButton = findViewById<View>(R.id.qrScannerCloseButton) as Button

        // Discovery is created once here with the application context; onResume starts it and
        // onStop stops it.
        DiscoveryManager.init(getApplicationContext(), null)
        discoveryManager = DiscoveryManager.getInstance()
        discoveryManager!!.addListener(this.discoveryListener)

        this.projectionManager =
                getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        this.settingsIcon = findViewById<View>(R.id.settingsImageView) as ImageView
        settingsIcon.setOnClickListener(SettingsClickListener(this))
        val supportImageView = findViewById<View>(R.id.supportImageView) as ImageView
        supportImageView.setOnClickListener(IntroClickListener(this, 11))
        val aboutImageView = findViewById<View>(R.id.aboutImageView) as ImageView
        aboutImageView.setOnClickListener(IntroClickListener(this, 12))

        // attempt to update screen
        this.headerLayout = findViewById<View>(R.id.screenUpdateHack) as LinearLayout
        val white = Color.parseColor("#FFFFFF")
        val yellow = Color.parseColor("#FFFFDD")

        // repeatCount -1 means the animation repeats forever. Every 100 ms it moves from white to
        // a pale yellow, and ColorAlphaAnimatorListener receives each value. Nothing in this method
        // stops it.
        val colorAnim = ValueAnimator()
        colorAnim.setIntValues(white, yellow)
        colorAnim.setEvaluator(ArgbEvaluator())
        colorAnim.addUpdateListener(ColorAlphaAnimatorListener(this, 0))
        colorAnim.duration = 100
        colorAnim.repeatCount = -1
        colorAnim.start()

        this.mainLayout = findViewById<View>(R.id.mainLayout) as LinearLayout

        val panel1Layout = findViewById<View>(R.id.panel1Layout) as LinearLayout
        panel1Layout.setOnClickListener(MirrorButtonClickListener(this))
        this.panel1TextView = findViewById<View>(R.id.panel1TextView) as TextView
        this.panel1SubTextView = findViewById<View>(R.id.panel1SubTextView) as TextView

        val panel2Layout = findViewById<View>(R.id.panel2Layout) as LinearLayout
        panel2Layout.setOnClickListener(SettingsClickListener(this))

        val panel3Layout = findViewById<View>(R.id.panel3Layout) as LinearLayout
        panel3Layout.setOnClickListener(IntroClickListener(this, 15))

        this.panel4Layout = findViewById<View>(R.id.panel4Layout) as LinearLayout
        this.panel4Layout.setOnClickListener(IntroClickListener(this, 17))
        this.panel4TextView = findViewById<View>(R.id.panel4TextView) as TextView
        this.panel4SubTextView = findViewById<View>(R.id.panel4SubTextView) as TextView
        this.panel5Layout = findViewById<View>(R.id.panel5Layout) as LinearLayout
        this.panel5Layout.setOnClickListener(IntroClickListener(this, 16))

        // panels
        this.connectedPanel = findViewById<View>(R.id.mirrorLayout) as LinearLayout
        this.statusText = findViewById<View>(R.id.connectedDeviceTextView) as TextView
        this.noDevicesPanel = findViewById<View>(R.id.wifiOnNoDeviceFoundLayout) as LinearLayout
        this.helpLayout = findViewById<View>(R.id.wifiOnDeviceFoundLayout) as LinearLayout

        // create a device picker helper and use its adapter for the device list view
        val devicePickerListView = DevicePickerListView(instance)
        this.deviceList = findViewById<View>(R.id.deviceList) as ListView
        val inflater = layoutInflater
        val footerView: ViewGroup
        // The list footer offers QR scanning with Play services and manual entry otherwise, by the
        // same rule as the manual-IP dialog.
        if (AppStatus.isGooglePlayServicesAvailable(appContext) && !AppStatus.isKindleOrMicrosoftDevice() ) {
            footerView =
                    inflater.inflate(R.layout.activity_main_list_footer_scan, this.deviceList, false) as ViewGroup
        } else {
            footerView =
                    inflater.inflate(R.layout.activity_main_list_footer_manual, this.deviceList, false) as ViewGroup
        }
        footerView.setOnClickListener(IntroClickListener(this, 20))
        // The footer is added before setAdapter, since older ListView versions reject footers
        // added after an adapter has been set. Passing true makes the footer selectable, so
        // IntroClickListener can receive its clicks.
        this.deviceList.addFooterView(footerView, null, true)
        this.deviceList.setAdapter(devicePickerListView.adapter)
        this.deviceList.onItemClickListener = this.itemClickListener

        // connectedLayout and mainLayout are one view, and disconnectedLayout, devicePickerLayout
        // and connectLayout another, so visibility changes elsewhere act on these shared views.
        this.connectedLayout = findViewById<View>(R.id.mainLayout) as LinearLayout
        this.disconnectedLayout = findViewById<View>(R.id.connectLayout) as LinearLayout
        // The device picker that a connect swaps for the home panels (mainLayout)
        this.devicePickerLayout = disconnectedLayout
        // The intro over the screen, which holds back the "device ready" snackbar
        this.overlayPanel = introLayout
        // The panels updateStatusPanels switches: no network, searching, devices found, mirroring
        this.noNetworkPanel = findViewById<View>(R.id.wifiOffLayout) as LinearLayout
        this.searchingPanel = findViewById<View>(R.id.wifiOnDeviceDiscovery) as LinearLayout
        this.devicesFoundPanel = findViewById<View>(R.id.wifiOnDeviceFoundLayout) as LinearLayout
        // castingLayout and countdownLayout share R.id.stopMirroringLayout, and castingPanel and
        // connectedPanel share R.id.mirrorLayout.
        this.castingLayout = findViewById<View>(R.id.stopMirroringLayout) as LinearLayout
        this.castingPanel = findViewById<View>(R.id.mirrorLayout) as LinearLayout
        this.connectLayout = findViewById<View>(R.id.connectLayout) as LinearLayout
        val connectButtonLayout = findViewById<View>(R.id.connectManualButtonLayout) as LinearLayout
        this.connectManualButton = findViewById<View>(R.id.connectManualButton) as Button
        if (AppStatus.isGooglePlayServicesAvailable(appContext) && !AppStatus.isKindleOrMicrosoftDevice()) {
            this.connectManualButton.text = resources.getString(R.string.device_picker_scan)
        } else {
            this.connectManualButton.text = resources.getString(R.string.device_picker_manual)
        }
        this.connectManualButton.setOnClickListener(IntroClickListener(this, 19))

        // support button
        val supportButton = findViewById<View>(R.id.supportButton) as Button
        supportButton.setOnClickListener(IntroClickListener(this, 21))

        // enable wifi button
        val enableWifiButton = findViewById<View>(R.id.enableWifiButton) as Button
        enableWifiButton.setOnClickListener(IntroClickListener(this, 22))

        // disconnect panel
        this.disconnectButton = findViewById<View>(R.id.disconnectButton) as Button
        this.disconnectButton.setOnClickListener(IntroClickListener(this, 23))

        // mirroring panel
        this.countdownLayout = findViewById<View>(R.id.stopMirroringLayout) as LinearLayout
        this.mirrorButton = findViewById<View>(R.id.stopMirroringButton) as Button
        this.mirrorClickListener = IntroClickListener(this, 25)
        mirrorButton.setOnClickListener(mirrorClickListener)

        this.castAppLayout = findViewById<View>(R.id.castLayout) as LinearLayout

        val castDownloadButton = findViewById<View>(R.id.castDownloadButton) as Button
        castDownloadButton.setOnClickListener(IntroClickListener(this, 26))
        val mirrorVsCastButton = findViewById<View>(R.id.mirrorVsCastButton) as Button
        mirrorVsCastButton.setOnClickListener(IntroClickListener(this, 27))

        this.upgradeLayout = findViewById<View>(R.id.upgradeLayout) as LinearLayout

        this.upgradeSoundLayout = findViewById<View>(R.id.upgradeLayoutSound) as LinearLayout

        // upgrade layout
        val upgradeButton = findViewById<View>(R.id.upgradeButton) as Button
        upgradeButton.setOnClickListener(IntroClickListener(this, 28))
        val restoreButton = findViewById<View>(R.id.restoreButton) as Button
        restoreButton.setOnClickListener(IntroClickListener(this, 29))

        // settings
        this.settingsLayout = findViewById<View>(R.id.settingsLayout) as LinearLayout
        this.soundLayout = findViewById<View>(R.id.soundLayout) as RelativeLayout

        this.soundDelayLayout = findViewById<View>(R.id.soundDelaySeekbarWrapper) as LinearLayout
        this.soundDelaySeekBar = findViewById<View>(R.id.soundDelaySeekbar) as SeekBar
        this.soundDelayIncreaseButton = findViewById<View>(R.id.soundDelayIncreaseButton) as Button
        this.soundDelayDecreaseButton = findViewById<View>(R.id.soundDelayDecreaseButton) as Button
        this.soundDelayText = findViewById<View>(R.id.soundDelayValueTextView) as TextView

        this.audioSwitch = findViewById<View>(R.id.soundSwitch) as Switch
        this.alternativeLayout = findViewById<View>(R.id.alternativeLayout) as RelativeLayout
        this.alternativeSubtitleLayout = findViewById<View>(R.id.alternativeSubtitleLayout) as LinearLayout
        this.alternativeSwitch = findViewById<View>(R.id.alternativeSwitch) as Switch
        // the compatibility switch's listener (SettingsToggleListener mode 4) resets this text
        this.alternativeLabel = findViewById<View>(R.id.alternativeSubtitleTextView) as TextView
        this.compressionButton = findViewById<View>(R.id.compressionButton) as MultiStateToggleButton
        val compressionSubtitleLayoutNormal =
                findViewById<View>(R.id.compressionSubtitleLayoutNormal) as LinearLayout
        this.resolutionButton = findViewById<View>(R.id.resolutionButton) as MultiStateToggleButton

        // hide sound options below Android 10
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            this.soundLayout.setVisibility(RelativeLayout.GONE)
            this.soundDelayLayout.setVisibility(LinearLayout.GONE)
            this.upgradeSoundLayout.setVisibility(LinearLayout.GONE)
        }

        // preferences
        this.soundEnabled = prefs.getBoolean("soundEnabled", false)
        if (soundEnabled) {
            soundDelayLayout.setVisibility(LinearLayout.VISIBLE)
        } else {
            soundDelayLayout.setVisibility(LinearLayout.GONE)
        }
        audioSwitch.setChecked(soundEnabled)
        // setChecked runs before the listener is attached, so restoring the stored state does not
        // fire SettingsToggleListener mode 3.
        audioSwitch.setOnCheckedChangeListener(SettingsToggleListener(this, 3))

        soundDelayIncreaseButton.setOnClickListener(ActivityActionClickListener(this, 1))
        soundDelayDecreaseButton.setOnClickListener(ActivityActionClickListener(this, 2))

        // default value
        soundDelay = defaultSoundDelay
        soundDelaySeekBar.setProgress(soundDelay)

        showSoundDelay(soundDelay)
        // Divide first, then multiply. With the defaults this is 3000 / 100 * 50 = 30 * 50 = 1500.
        // Integer division drops any remainder of maxSoundDelayMs below 100, so each progress step is
        // worth a whole number of milliseconds.
        soundDelayMs = maxSoundDelayMs / 100 * soundDelay

        // The listener is attached after the initial progress is set, so setting the default does
        // not call it.
        soundDelaySeekBar.setOnSeekBarChangeListener(SoundDelaySeekBarListener(this))

        // Built on appContext, the activity, so onImageAvailable can show it later through
        // runOnUiThread.
        this.syncProgressDialog = ProgressDialog(appContext)
        syncProgressDialog.setIndeterminate(true)
        syncProgressDialog.setMessage(resources.getString(R.string.mirror_syncing_msg))
        syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        syncProgressDialog.setCancelable(true)

        // Probes the same entry points as openWifiDisplaySettings without starting any; any one
        // that resolves shows the compatibility option, and a failed probe counts as unsupported.
        val systemSupportsWifiDisplay = try {
            run {
                val pm = AppStatus.appContext.getPackageManager()
                val wifiDisplaySettingsIntent = Intent("android.settings.WIFI_DISPLAY_SETTINGS")
                if (wifiDisplaySettingsIntent.resolveActivityInfo(pm, 0) == null) {
                    // device doesn't support "android.settings.WIFI_DISPLAY_SETTINGS" but may support other intents
                    var supported = false

                    // try other settings
                    val p2pSettingsIntent = Intent(Intent.ACTION_MAIN, null)
                    p2pSettingsIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    val cn = ComponentName(
                            "com.android.settings",
                            "com.android.settings.wifi.p2p.WifiP2pSettings"
                    )
                    p2pSettingsIntent.setComponent(cn)
                    if (p2pSettingsIntent.resolveActivityInfo(pm, 0) != null) supported = true

                    val otherSamsungIntent = Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG")
                    if (otherSamsungIntent.resolveActivityInfo(pm, 0) != null) supported = true

                    val otherHtcIntent = Intent("com.htc.wifidisplay.CONFIGURE_MODE_NORMAL")
                    if (otherHtcIntent.resolveActivityInfo(pm, 0) != null) supported = true

                    supported
                } else {
                    // device will handle this intent
                    true
                }
            }
        } catch (e: Exception) {
            false
        }

        if (systemSupportsWifiDisplay) {
            this.alternativeLayout.setVisibility(RelativeLayout.VISIBLE)
            this.alternativeSubtitleLayout.setVisibility(LinearLayout.VISIBLE)
            // alternativeEnabled is read only here, so where the option is hidden it stays false.
            // In compatibility mode the sound switch is disabled and the first panel shows the
            // compatibility title.
            this.alternativeEnabled = prefs.getBoolean("alternativeEnabled", false)

            if (alternativeEnabled) {
                this.audioSwitch.setEnabled(false)
                this.panel1TextView.setText(R.string.panel_1_compatibility_mode)
                this.panel1SubTextView.setVisibility(TextView.GONE)
            } else {
                this.audioSwitch.setEnabled(true)
                this.panel1TextView.setText(R.string.panel_1)
                this.panel1SubTextView.setVisibility(TextView.VISIBLE)
            }

            this.alternativeSwitch.setChecked(alternativeEnabled)
            this.alternativeSwitch.setOnCheckedChangeListener(SettingsToggleListener(this, 4))
        } else {
            this.alternativeLayout.setVisibility(RelativeLayout.GONE)
            this.alternativeSubtitleLayout.setVisibility(LinearLayout.GONE)
        }

        compressionRate = defaultCompressionRate
        // Changes of the compression toggle go to ReviewCompleteListener; onResume sets its
        // position from the stored rate.
        this.compressionButton.setOnValueChangedListener(ReviewCompleteListener(this))

        frameWidth = defaultResolutionRate
        this.resolutionButton.setOnValueChangedListener(ResolutionChangeListener(this))

        // social
        val facebookImageView = findViewById<View>(R.id.facebookImageView) as ImageView
        facebookImageView.setOnClickListener(ActivityActionClickListener(this, 3))
        val twitterImageView = findViewById<View>(R.id.twitterImageView) as ImageView
        twitterImageView.setOnClickListener(ActivityActionClickListener(this, 4))
        val instagramImageView = findViewById<View>(R.id.instagramImageView) as ImageView
        instagramImageView.setOnClickListener(ActivityActionClickListener(this, 5))
        val youtubeImageView = findViewById<View>(R.id.youtubeImageView) as ImageView
        youtubeImageView.setOnClickListener(ActivityActionClickListener(this, 6))

        this.bottomSnackbarAnchor = findViewById<View>(R.id.snackbarPositionBottom) as View
        this.topSnackbarAnchor = findViewById<View>(R.id.snackbarPositionTop) as View
        val startButton = findViewById<View>(R.id.startButton) as Button
        startButton.setOnClickListener(ActivityActionClickListener(this, 8))
        val stopButton = findViewById<View>(R.id.stopButton) as Button
        stopButton.setOnClickListener(ActivityActionClickListener(this, 9))

        // threading
        AppStatus.getInstance(appContext)
        AppStatus.getInstance(appContext)
        this.httpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
        // Starts the thread whose Looper backs handler; handler is assigned from that thread, so
        // it may still be null right after onCreate returns.
        object : Thread() {
            public override fun run() {
                Looper.prepare()
                handler = Handler()
                Looper.loop()
            }
        }.start()

        // The subclass's own setup: billing client, rewarded-ad listener, ads SDK.
        this.initBilling()
        this.initRewardListener()
        this.initAds()

        // Observes the whole process's lifecycle, not only this activity's, to keep
        // isInBackground.
        val lifecycleListener = AppLifecycleListener()
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener)
    }

    /**
     * Runs whenever the projection ends. The cleanup is posted to handler, the thread that handles
     * frames, so it does not run in the middle of a frame.
     */
    inner class ProjectionCallback : MediaProjection.Callback() {
        override fun onStop() {
            handler!!.post(object : Runnable {
                override fun run() {
                    if (virtualDisplay != null) {
                        virtualDisplay!!.release()
                        virtualDisplay = null
                    }
                    if (imageReader != null) {
                        imageReader!!.setOnImageAvailableListener(null, null)
                    }
                    if (orientationListener != null) {
                        orientationListener!!.disable()
                    }
                    if (mediaProjection != null) {
                        mediaProjection!!.unregisterCallback(this@ProjectionCallback)
                    }
                }
            })
        }
    }

    /**
     * Teardown order: audio, HTTP server, receiver fields and device, discovery, then a scheduled
     * server stop and, while casting, stopMirroring.
     */
    override fun onDestroy() {
        super.onDestroy()
        val captureSession = audioCapture
        if (captureSession != null) {
            captureSession.stop()
            captureSession.release()
            audioCapture = null
            audioEnabled = true
        }
        val server: NanoHTTPD? = httpServer
        if (server != null) {
            server.stop()
        }
        receiverIp = ""
        receiverName = "Unknown"
        deviceName = "Unknown"
        val device = connectedDevice
        if (device != null) {
            device.removeListener(deviceListener)
            device.disconnect()
            connectedDevice = null
        }
        cleanUp()
        scheduleServerStop()
        // Mirroring is stopped only if casting is active.
        if (casting) {
            stopMirroring()
        }
        ResourceCleanup.releaseAll()
    }

    /**
     * Stops discovery and destroys the DiscoveryManager. The field is nulled after destroy(), so a
     * later null check never reaches a destroyed instance.
     */
    fun cleanUp() {
        discoveryManager?.let {
            it.stop()
            DiscoveryManager.destroy()
            discoveryManager = null
        }
    }

    override fun onPause() {
        Log.d(TAG, "onPause()")
        super.onPause()
    }

    /**
     * Answers the permission requests: 42 starts audio capture, 29 opens the barcode scanner, 31
     * updates the intro. Denials show a dialog that can open the app's settings page.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Audio recording permission
            42 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioRequestCount = 0
                    audioEnabled = true
                    val audioCaptureTask = AudioCaptureTask(this)
                    Thread(audioCaptureTask).start()
                    // audioStarted, and with it the SoundPermission header, turns true only 2 s
                    // after capture starts.
                    Handler().postDelayed({ audioStarted = true }, 2000)
                } else {
                    runOnUiThread {
                        try {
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
                    val barcodeIntent = Intent(appContext, BarcodeCaptureActivity::class.java)
                    barcodeIntent.putExtra("AutoFocus", true)
                    barcodeIntent.putExtra("UseFlash", false)
                    // The scan result comes back to onActivityResult with request code 9001.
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
                // Granted: the intro button shows the result and is disabled. Denied but still
                // askable: a short explanation. Denied for good: a dialog that opens the app
                // settings.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    introPage3Button1.text = "Permission Granted"
                    introPage3Button1.setOnClickListener(null)
                    return
                } else if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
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

    /**
     * Restores state on every resume: analytics consent, pro-app prompt, network panels, licence
     * check, discovery restart, rating and usage counters, stored quality and sound options, and
     * the intro.
     */
    @SuppressLint("HardwareIds")
    override fun onResume() {
        super.onResume()
        // Analytics is created only once the preference exists; a first run just queues true on
        // the shared editor, and the ratingRemindLater commit below writes it.
        if  (prefs.contains("diagnosticsEnabled")) {
        val diagnosticsEnabled = prefs.getBoolean("diagnosticsEnabled", true)
            analytics = FirebaseAnalytics.getInstance(appContext)
            analytics!!.setAnalyticsCollectionEnabled(diagnosticsEnabled)
        }
        else{ prefsEditor.putBoolean("diagnosticsEnabled",true)
        }

        var proAppInstalled = false
        try {
            // The pro app is detected by this package name with ".pro" appended; a missing package
            // leaves the flag false.
            appContext.packageManager.getApplicationInfo(appContext.packageName + ".pro", 0)
            proAppInstalled = true
        } catch (name: PackageManager.NameNotFoundException) {
        }
        // No second prompt while one is shown.
        if (proAppInstalled && !proAppPromptShown) {
            try {
                val builder: AlertDialog.Builder = AlertDialog.Builder(appContext)
                builder.setTitle(resources.getString(R.string.pro_app_detect_title))
                    .setMessage(resources.getString(R.string.pro_app_detect_msg))
                    .setCancelable(true)

                    .setPositiveButton(
                        resources.getString(R.string.pro_app_detect_btn),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(
                                dialog: DialogInterface,
                                id: Int
                            ) {
                                proAppPromptShown = false
                                val intent: Intent =
                                    appContext.getPackageManager()
                                        .getLaunchIntentForPackage(appContext.packageName + ".pro")!!
                                startActivity(intent)
                                finish()
                            }
                        })
                    .setNegativeButton(resources.getString(R.string.cancel),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(
                                dialog: DialogInterface,
                                id: Int
                            ) {
                                proAppPromptShown = false
                            }
                        })
                    .setOnCancelListener(object : DialogInterface.OnCancelListener {
                        override fun onCancel(dialog: DialogInterface?) {
                            proAppPromptShown = false
                        }

                    })
                builder.create().show()
                // Set only after show() succeeds; a BadTokenException leaves it false so the next
                // resume tries again.
                proAppPromptShown=true
            }
            catch(e: WindowManager.BadTokenException) {
                Log.e(TAG, "Fail to display Dialog (BadTokenException)")
            }
        }

        AppStatus.getInstance(appContext)
        val settings = AppStatus.instance
        // With a network the connected layout is shown and an app-open ad loaded; otherwise only
        // the no-network snackbar appears.
        if (settings.isNetworkAvailable()){
            connectedLayout.visibility= View.VISIBLE
            disconnectedLayout.visibility= View.GONE
            loadAppOpenAd()
        }
        else{
            val snackbar1 = Snackbar.make(
                topSnackbarAnchor, resources.getString(R.string.no_network_snackbar_msg),
                Snackbar.LENGTH_LONG
            )
            snackbar1.setActionTextColor(Color.WHITE)
            snackbar1.duration = 10000
            snackbar1.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                }
                override fun onShown(sb: Snackbar?) {
                }
            })

            Helpers.styleAndShow(
                Helpers.tintSnackbar(
                    this, R.color.colorAccent, snackbar1.view, R.id.snackbar_text
                ) as TextView, Color.WHITE, 6, snackbar1
            )
        }

        AppStatus.getInstance(appContext)
        settings.checkVpnConnection(appContext)
        settings.checkPowerSaveMode(true)
        var isEmulator=false
        run {
            val FINGERPRINT = Build.FINGERPRINT
            val MODEL = Build.MODEL
            // Build fields and model names decide the emulator flag; on a match the stored flag
            // and the licence check below are skipped.
            if (FINGERPRINT.startsWith("generic")
                || MODEL.lowercase(Locale.ROOT).contains("p30")
                || MODEL.lowercase(Locale.ROOT).contains("p40")
                || FINGERPRINT.contains("emulator")
                || FINGERPRINT.startsWith("unknown")
                || MODEL.contains("google_sdk")
                || MODEL.contains("Emulator")
                || MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT
            ) {
                isEmulator = true
            }
            if (!isEmulator) {
                // device is not an emulator
                if (!isEmulator) isCasting =
                    prefs.getBoolean("l", false)
                // The licence check runs only off emulators and while the "l" preference is false;
                // LicenseErrorCallback receives the context and isHdEnabled.
                if (!isEmulator&&!isCasting) {
                    val c = appContext
                    val isExternalApp = isHdEnabled!!
                    // Start checking the license.
                    PiracyChecker(c)
                        .enableGooglePlayLicensing("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgH0Nv/z9h/w1bECc0o9OnZMP18hJmOr7j1XmyL2uek+C7bGQu0eqI60xxxaTFw1EanFzG1FsOUwVPCKGxuDCCBGIBste0fGFxT8Gtp66hsQzwapYAtyOD7KLLATRZWwKUEi1WKc/sl+8ebU/JnFSDMYrfT2T2eGJLwqUgYXAjm5yo4kBlzG0zn4XXwjaXmTkApJbJhbvayooiVJQHEHYJvxNjraYQY742vZfTFKrv7s9j8zWolwKCr1VJk5iKwwpjmeuo6/+Mq4adHjyjJ6xEaEmXd/r0od9VjmHD1nfBUvqjH61n2hpI3/eAX0P78Qrfi3Aut66snwfKHt/EL5z2QIDAQAB")
                        .enableSigningCertificates("KKZFo6CpQGswPAv+ZcmGoZGXuMg=")
                        .enableInstallerId(InstallerID.GOOGLE_PLAY, InstallerID.GOOGLE_REV)
                        .callback(LicenseErrorCallback(c, isExternalApp))
                        .start()
                }
            }
        }

        discoveryManager?.apply {
            // Each known SSDP service gets a detection time 5 s ahead before discovery restarts.
            val cutoffTime = Date().time + (5 * 1000)
            discoveryProviders?.forEach { provider ->
                (provider as?  SSDPDiscoveryProvider)?.foundServices?.forEach { (_, serviceDescription) ->
                    serviceDescription?.setLastDetection(cutoffTime)
                }
            }
        start()
        }

        // A first run stores ratingRemindLater as true, which also commits anything still pending
        // on the shared editor.
        if (!prefs.contains("ratingRemindLater")){
            prefsEditor.putBoolean("ratingRemindLater",true)
            prefsEditor.commit()
        }
        ratingRemindLater = prefs.getBoolean("ratingRemindLater",true)
        usesCount = prefs.getInt("usesCount",0)

        if (isHdEnabled!!) setupProUnlockPanel()

        if (!isHdEnabled!!) AdblockDnsCheckTask().execute()

        if (alternativeEnabled) settingsIcon.visibility= View.GONE
        else settingsIcon.visibility= View.VISIBLE

        // Example: a stored 1080 selects position 2; an unknown value shows position 1 but
        // resolutionRate keeps the stored value.
        resolutionRate = prefs.getInt("resolutionRate", defaultResolutionRate)
        when(resolutionRate) {
            540 -> resolutionButton.setValue(0)
            720 -> resolutionButton.setValue(1)
            1080 -> resolutionButton.setValue(2)
            0 -> resolutionButton.setValue(3)
            else -> resolutionButton.setValue(1)
        }

        // The sound delay is restored only when stored; otherwise the default set in onCreate
        // stays.
        if (prefs.contains("soundDelay")) {
            soundDelay = prefs.getInt("soundDelay", defaultSoundDelay)
            soundDelaySeekBar.progress= soundDelay
            showSoundDelay(soundDelay)
            soundDelayMs=((maxSoundDelayMs/100)*soundDelay)
        }

        // Example: stored -1 selects position 0 and 0 selects 4; an unknown value shows position 2
        // but compressionRate keeps it.
        compressionRate = prefs.getInt("compressionRate", defaultCompressionRate)
        when(compressionRate) {
            -1 -> compressionButton.setValue(0)
            70 -> compressionButton.setValue(1)
            50 -> compressionButton.setValue(2)
            20 -> compressionButton.setValue(3)
            0 -> compressionButton.setValue(4)
            else -> compressionButton.setValue(2)
        }

        // connectLayout is the same view as the device picker, so this hides the picker.
        if (prefs.getBoolean("ytSubscribed",false)){
            connectLayout.visibility= View.GONE

        }
        if (!prefs.getBoolean("showIntroDone",false)){
            // The intro is locked to portrait except on a tablet.
            if (!isTablet) instance!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            introLayout.visibility= View.VISIBLE

        }
        updateStatusPanels()
    }

    /**
     * Process lifecycle observer; both ON_START handlers run on each return to the foreground.
     */
    inner class AppLifecycleListener : LifecycleObserver {
        @JvmField
        val activity = this@MainActivityBase
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onAppBackgrounded() {
            instance?.let {
                isInBackground = true
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onAppForegrounded() {
            instance?.let {
                isInBackground = false
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            AppStatus.init(appContext)

            AppStatus.init(appContext)


            // For non-HD users with the QR footer hidden, MirrorTaskRunnable mode 3 runs 1.5 s
            // after coming to the foreground, unless the intro is showing by then.
            if (!isHdEnabled!! && (footerLayout == null || footerLayout!!.visibility != View.VISIBLE)) {
                val handler = Handler()
                val runnable = object : Runnable {
                    override fun run() {
                        if (introLayout.visibility != View.VISIBLE) {
                            runOnUiThread(MirrorTaskRunnable(this@MainActivityBase, 3))
                        }
                    }
                }
                handler.postDelayed(runnable, 1500)
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onMoveToBackground() {
        }
    }

    /**
     * Discovery stops whenever the activity stops and restarts in onResume.
     */
    override fun onStop() {
        Log.d(TAG, "onStop()")
        discoveryManager?.stop()

        super.onStop()
    }

    /**
     * Turns captured images into JPEG frames on the handler thread: each is scaled into 1280x720
     * with borders, compressed according to compressionRate and stored in cachedJpeg. With a sound
     * delay the frame is also queued in pendingFrames, and the first queued frame starts the sync
     * timer.
     */
    inner class ImageAvailableListener : ImageReader.OnImageAvailableListener {

        override fun onImageAvailable(imageReader: ImageReader) {
            var img: Image? = null
            var baos = ByteArrayOutputStream()

            try {
                // acquireLatestImage drops older queued images, keeping the newest of the reader's
                // two; a null image returns at once.
                img = imageReader.acquireLatestImage() ?: return

                // frameRequested gates encoding. Every path below clears it, so one frame is handled
                // per set.
                if (frameRequested) {
                    // With port at zero, the gate is cleared and nothing is encoded.
                    if (port != 0) {

                        // These early returns leave frameRequested set, so the next image is tried
                        // for the same request.
                        if (img.planes[0].buffer == null) {
                            return
                        }

                        // Create bitmap
                        val pixelStride = img.planes[0].pixelStride
                        val rowStride = img.planes[0].rowStride
                        // Rows may be padded: width 1080, pixelStride 4 and rowStride 4352 give
                        // rowPadding 32 bytes, so the bitmap is 1088 pixels wide and the 8 extra
                        // columns are drawn too.
                        val rowPadding = rowStride - pixelStride * screenWidth

                        // create bitmap
                        lastBitmap = Bitmap.createBitmap(
                            screenWidth + rowPadding / pixelStride,
                            screenHeight,
                            Bitmap.Config.ARGB_8888
                        )

                        val buffer = img.planes[0].buffer

                        // A buffer smaller than the bitmap would make copyPixelsFromBuffer throw,
                        // so such an image is skipped.
                        if (lastBitmap!!.byteCount > buffer.limit()) {
                            return
                        }

                        lastBitmap!!.copyPixelsFromBuffer(buffer)
                        lastBitmap!!.setHasAlpha(false)

                        val newImage = Bitmap.createBitmap(
                            1280,
                            720,
                            Bitmap.Config.ARGB_8888
                        )

                        val bw = lastBitmap!!.width.toFloat()
                        val bh = lastBitmap!!.height.toFloat()
                        val device_ratio = bw / bh
                        var scale = 1f
                        var dx = 0f
                        var dy = 0f

                        // Scale the frame into 1280x720 and center it
                        val canvas = Canvas(newImage)
                        // In portrait, height fits 720: 1088x2400 gives scale 0.3, width 326.4, dx
                        // 476.8. In landscape, width fits 1280: 2400x1080 gives scale 0.533,
                        // height 576, dy 72. A landscape screen narrower than 16:9 fits 720 in
                        // height: 2048x1536 gives scale 0.469, width 960, dx 160.
                        if (bw < bh) {
                            if (device_ratio >= 1f) {
                                scale = 1280f / bw
                                dx = (1280f - bw * scale) / 2
                            } else {
                                scale = 720 / bh
                                dx = (1280f - bw * scale) / 2
                            }
                        } else {
                            if (device_ratio >= 16f / 9) {
                                scale = 1280f / bw
                                dy = (720 - bh * scale) / 2
                            } else {
                                scale = 720f / bh
                                dx = (1280f - bw * scale) / 2
                            }
                        }

                        val m = Matrix()
                        m.postTranslate(dx, dy)
                        // postTranslate followed by preScale applies the scale first and the
                        // offset after, so dx and dy are in output pixels.
                        m.preScale(scale, scale)

                        val paint = Paint()
                        paint.isFilterBitmap = true

                        canvas.drawBitmap(lastBitmap!!, m, paint)

                        if (newImage != null) {
                            // 0-100 -> 100 == best quality
                            val compRate = when (compressionRate) {
                                // JPEG quality is 100 minus this: 20 gives 85, 50 gives 70, 70
                                // gives 55, 0 or any other value 100. With -1, bitrateEstimate
                                // above 33 gives 100, above 9 gives 90, above 5 gives 80, 1 to 5
                                // gives 70, and no estimate gives 100.
                                20 -> {
                                    15
                                }
                                50 -> {
                                    30
                                }
                                70 -> {
                                    45
                                }
                                -1 -> {
                                    if (bitrateEstimate == 0) {
                                        if (compressionRate < 0) 0 else compressionRate
                                    } else if (bitrateEstimate > 33) {
                                        0
                                    } else if (bitrateEstimate > 9) {
                                        10
                                    } else if (bitrateEstimate > 5) {
                                        20
                                    } else {
                                        30
                                    }
                                }
                                else -> {
                                    0
                                }
                            }

                            newImage.compress(Bitmap.CompressFormat.JPEG, 100 - compRate, baos)
                            newImage.recycle()

                            // With a sound delay each frame is also queued for serve() to send
                            // later, in order.
                            if (soundEnabled &&
                                soundDelay > 0
                            ) {
                                cachedJpeg = baos.toByteArray()
                                pendingFrames.add(cachedJpeg!!)

                                frameRequested = false
                                // The dialog is shown only before delayBufferFilled is set. The delayed
                                // task sets it, so the dialog appears at most once until
                                // delayBufferFilled is cleared.
                                if (!delayBufferFilled &&
                                    receiverHasSound &&
                                    !syncProgressDialog.isShowing
                                ) {
                                    runOnUiThread {
                                        if (!syncProgressDialog.isShowing) {
                                            try {
                                                syncProgressDialog.setMessage(
                                                    String.format(
                                                        resources.getString(R.string.mirror_syncing_msg),
                                                        maxSoundDelayMs / 100f * soundDelay / 1000.0f
                                                    )
                                                )
                                                syncProgressDialog.show()
                                            } catch (ignored: WindowManager.BadTokenException) {
                                                Log.e(
                                                    TAG,
                                                    "Fail to display Dialog (BadTokenException)"
                                                )
                                            }
                                        }
                                    }

                                    // Runs on the handler thread soundDelayMs later; from then on
                                    // serve() sends queued frames instead of cachedJpeg and the
                                    // sync dialog is dismissed.
                                    handler!!.postDelayed(
                                        {
                                            delayBufferFilled = true
                                            if (syncProgressDialog.isShowing) {
                                                runOnUiThread {
                                                    if (syncProgressDialog.isShowing) {
                                                        try {
                                                            if (syncProgressDialog != null && syncProgressDialog.isShowing) {
                                                                syncProgressDialog.dismiss()
                                                            }
                                                        } catch (ignored: WindowManager.BadTokenException) {
                                                            Log.e(
                                                                TAG,
                                                                "Fail to display Dialog (BadTokenException)"
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                        soundDelayMs.toLong()
                                    )
                                }
                            } else {
                                cachedJpeg = baos.toByteArray()

                                frameRequested = false
                                try {
                                    baos.flush()
                                    baos.close()
                                } catch (e: IOException) { }
                            }
                        }
                    } else {
                        frameRequested = false
                        return
                    }

                    // cachedJpeg is null here only when no frame was stored; a blank 100x100 JPEG
                    // is stored so serve() has something to send.
                    if (cachedJpeg == null) {
                        val bm =
                            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                        baos = ByteArrayOutputStream()
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        cachedJpeg = baos.toByteArray()
                        frameRequested = false
                        try {
                            baos.close()
                        } catch (e: IOException) { }
                    }
                }
            } catch (e: Exception) {
                // Only the first failure tears the session down and reports; later ones are
                // dropped while errorReported is set.
                if (!errorReported) {
                    runOnUiThread {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        scheduleServerStop()
                        stopMirroring()
                        val msg = "onImageAvailable() - " + e.message
                        reportError(msg, e)
                    }
                }
            } finally {
                // The image is closed on every path so the reader's two slots free up, and the raw
                // bitmap is recycled after each image.
                if (img != null) {
                    img.close()
                }
                try {
                    baos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                if (lastBitmap != null && !lastBitmap!!.isRecycled) {
                    lastBitmap!!.recycle()
                }
            }
        }

    }

    /**
     * Subclass hooks: onCreate calls initBilling, initRewardListener and initAds in that order,
     * and onResume calls loadAppOpenAd when a network is available.
     */
    abstract fun refreshUi()
    abstract fun dismissAdLoadingDialog()
    abstract fun loadAppOpenAd()
    abstract fun showAdLoadingDialog()
    abstract fun initRewardListener()
    abstract fun initBilling()
    abstract fun initAds()
    abstract fun handlePurchaseRequest(b: Boolean)

    /**
     * The receiver polls this server: audio.wav requests get the audio stream, every other request
     * the current JPEG with no-cache headers, and each image request arms frameRequested in its
     * finally block. It is built with the port field as it is at construction; the port actually
     * bound is read back after start().
     */
    inner class MirrorHttpServer: NanoHTTPD(port){
        public override fun serve(uri: String?, method: NanoHTTPD.Method?, headers: MutableMap<String, String>?, parameters: MutableMap<String, String>?, files: MutableMap<String, String>?): NanoHTTPD.Response {
            val status = NanoHTTPD.Response.Status.OK
            // The first request with a user-agent header fills receiverUserAgent and logs a
            // mirroring_used_by event; a missing header leaves it empty, so the next request tries
            // again.
            if(headers != null && receiverUserAgent == ""){
                receiverUserAgent = headers["user-agent"] ?: ""
                if(!TextUtils.isEmpty(receiverUserAgent)){
                    receiverUserAgent = receiverUserAgent.lowercase(Locale.getDefault())

                    var droidTvUa = false
                    if(receiverUserAgent.contains("webos")){
                      droidTvUa = true
                    } else if(receiverUserAgent.contains("web0s")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("netcast")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("vidaa")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("bravia")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("sony")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("samsung")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("maple")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("omi/")){
                        droidTvUa = true
                    } else if(receiverUserAgent.contains("vewd")){
                            droidTvUa = true
                    } else  if(receiverUserAgent.contains("smarttva/")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("opera")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("firefox")){
                        droidTvUa = true
                    } else  if(receiverUserAgent.contains("chrome")){
                    } else droidTvUa = false
                    // Shorten long user agents before they are sent to analytics
                    if(receiverUserAgent.length >= 100){
                        // Only agents of 100 characters or more are shortened, and longer words go
                        // before their parts: "windows nt" before "windows" before "win". The lazy
                        // patterns cut a token up to the next space or closing parenthesis.
                        receiverUserAgent = receiverUserAgent.replace("chrome","ch")
                        .replace("windows nt","wi")
                        .replace("windows","wi")
                        .replace("linux","li")
                        .replace("opera","op")
                        .replace("mozilla","moz")
                        .replace("win64","")
                        .replace("x64","")
                        .replace("win32","")
                        .replace("win","")
                        .replace("wow64","")
                        .replace("mips;","")
                        .replace("mips","")
                        .replace("armv7l","")
                        .replace("armv7","")
                        .replace("version","v")
                        .replace("(khtml, like gecko)","")
                        .replace(Regex("applewebkit/.*?\\ "), "")
                        .replace(Regex("gecko/.*?\\ "), "")
                        .replace(Regex("safari/.*?\\ "), "")
                        .replace(Regex("wireless"), "")
                        .replace(Regex("wired"), "")
                        .replace(Regex(" u;"), "")
                        .replace(Regex(" xx;"), "")
                        .replace(Regex(" html;"), "")
                        .replace(Regex(";0001"), "")
                        .replace(Regex("nx/.*?\\ "), "")
                        .replace(Regex("build/.*?\\ "), "")
                        .replace(Regex("build/.*?\\)"), "")
                        .replace("build" ,"")
                        .replace(Regex("hbbtv"), "")
                        .replace(Regex("add-on"), "")
                        .replace("(","")
                        .replace(")","")
                        .replace("devicetype/","")
                        .replace("/","")
                        .replace(";","")
                        .replace(":","")
                        .replace(",","")
                        .replace("   ", " ")
                        .replace("  ", " ")

                    }

                    var devices = ""
                    if(discoveryManager != null && discoveryManager!!.allDevices != null && !discoveryManager!!.allDevices.isEmpty()){
                        for(deviceInfo in discoveryManager!!.allDevices){
                            if(deviceInfo != null && deviceInfo.value != null){
                                devices += deviceInfo.value.modelName + " (" + deviceInfo.value.ipAddress + "), "
                            }
                        }
                    }

                    if(analytics != null){
                        val bundle = Bundle()
                        bundle.putString("device",Build.MANUFACTURER + " / " + Build.MODEL)
                        AppStatus.init(appContext)
                        val settings = AppStatus.instance
                        bundle.putString("android_os", AppStatus.get_system_info())
                        bundle.putString("receiver",if (!TextUtils.isEmpty(receiverName)){Helpers.truncate(receiverName, 99)} else "receiver unknown")
                        bundle.putString("receiver_ua",if (!TextUtils.isEmpty(receiverUserAgent)){Helpers.truncate(receiverUserAgent, 99)} else "receiver unknown")
                        AppStatus.init(appContext)
                        val mirrorIp = settings.getIpAddress()
                        bundle.putString("mirror_ip",if (!TextUtils.isEmpty(mirrorIp)){Helpers.truncate(mirrorIp, 99)} else "ip empty")
                        bundle.putString("mirror_id",if (!TextUtils.isEmpty(mirrorId)){mirrorId} else "id not set")
                        bundle.putString("mirror_devices",if (!TextUtils.isEmpty(devices)){Helpers.truncate(devices, 99)} else "no devices found")
                        AppStatus.init(appContext)
                        val installerPackage = AppStatus.getInstallerPackage()
                        AppStatus.init(appContext)
                        val initiatorPackage = AppStatus.getInitiatingInstaller()
                        bundle.putString("installer_package",if (!TextUtils.isEmpty(installerPackage)){Helpers.truncate(installerPackage, 99)} else "installer unknown")
                        bundle.putString("initiating_package",if (!TextUtils.isEmpty(initiatorPackage)){Helpers.truncate(initiatorPackage, 99)} else "initiator unknown")
                        analytics!!.logEvent("mirroring_used_by", bundle)
                    }
                }
            }

            // The client-IP header is read once per session; the first non-empty value starts
            // pingReceiver.
            if (headers != null && clientIp == "") {
                clientIp = headers["http-client-ip"] ?: ""
                if(clientIp != ""){
                    this@MainActivityBase.pingReceiver()
                }
            }

            // Once per session: a "sound" request header marks the receiver as sound-capable;
            // without it, and with sound on, a wrong-receiver-version snackbar is shown.
            if(!soundHeaderChecked){

                if(headers != null && headers["sound"] != null){
                    receiverHasSound = true
                } else {
                    receiverHasSound = false
                    if(soundEnabled){
                        runOnUiThread(MessageSnackbarTask(this@MainActivityBase, resources.getString(R.string.snackbar_qr_scan_error_wrong_receiver_version)))
                    }
                }

                soundHeaderChecked = true
            }

            // Audio requests return inside this block, before the image part, so they do not arm
            // frameRequested.
            if (uri!!.contains("audio.wav")) {
                // Two-digit version number at a fixed position of the user agent
                if(audioRequestCount==0) {
                    val userAgent = headers!!["user-agent"]
                    if(!TextUtils.isEmpty(userAgent)){
                        // Reads characters 9 and 10 of the user agent as a number after removing
                        // dots: "13" gives 13 and "9." gives 9; the agent must be at least 11
                        // characters long. 13 or more bumps the count, so the first request
                        // already gets the pipe.
                        val chromeVersion = userAgent.orEmpty().substring(9,11).replace(".","").toInt()
                        if(chromeVersion >= 13){
                            audioRequestCount++
                        }
                    }
                }

                // First request gets an empty WAV, later ones the audio pipe
                val response = if(audioRequestCount == 0) {
                    audioStartTime = Date().time
                    // WavHeader.wrap of an empty array yields a WAV reply without samples.
                    val silenceByteArr = WavHeader.wrap(ByteArray(0), AudioFormat.ENCODING_PCM_16BIT.toShort())
                    val t = NanoHTTPD.newChunkedResponse(status, "audio/x-wav", ByteArrayInputStream(silenceByteArr))
                    audioEndTime = Date().time
                    t
                } else {
                    NanoHTTPD.newChunkedResponse(status, "audio/x-wav", audioPipe)
                }
                // Example with an older agent: the first request, at count 0, gets silence and the
                // count becomes 1; every later request gets audioPipe.
                audioRequestCount++

                response.setChunkedTransfer(true)
                return response
            }

            // While not casting, every image request reloads the start picture into cachedJpeg.
            if(!casting){
                AppStatus.init(appContext)
                run {
                    try {
                        cachedJpeg = IOUtils.toByteArray(appContext.resources.openRawResource(chromeStartRawId))
                    } catch (e: IOException) {
                        // Fall back to a blank JPEG when the raw resource can't be read
                        val bm: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                        val baos = ByteArrayOutputStream()
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        cachedJpeg  = baos.toByteArray()
                        frameRequested = false

                        try {
                            baos.close()
                        } catch (e1: IOException) {
                        }

                    }
                }

            }

            // Request rate derived from the time since the previous frame request
            val now = Date().time

            val elapsed = now - lastFrameTime
            // Example: requests 40 ms apart give 25; a 0 ms gap is counted as 1 ms, giving 1000.
            fps = (1000 / (if(elapsed == 0L) 1L else elapsed)).toInt()
            lastFrameTime = now

            try {

                var response: NanoHTTPD.Response
                // Priority: a pending stop sends the placeholder once and clears the flag; without
                // a projection cachedJpeg, the start picture, is sent; otherwise the delayed queue
                // or the latest frame.
                if (serverStopPending){
                    serverStopPending = false
                    response = NanoHTTPD.newChunkedResponse(status, "image/jpeg", ByteArrayInputStream(
                    IOUtils.toByteArray(appContext.resources.openRawResource(placeholderImageRes))
                    ))
                } else if (mediaProjection == null) {
                    // Before the capture runs, the picture loaded above (chrome_start) is sent.
                    response = NanoHTTPD.newChunkedResponse(status, "image/jpeg", ByteArrayInputStream(cachedJpeg))
                } else {
                    // Keeps the queue near bufferFrames by repeating the newest frame, then sends
                    // and drops the oldest. Example: fps 25 and soundDelayMs 1500 give 37 frames,
                    // about 1.5 s behind the screen.
                    if(receiverHasSound && soundDelay > 0 && delayBufferFilled && pendingFrames[0] != null){
                        bufferFrames = fps * soundDelayMs / 1000
                        if(pendingFrames.size < bufferFrames){
                            pendingFrames.add(pendingFrames.get(pendingFrames.size - 1))
                        }
                        response = NanoHTTPD.newChunkedResponse(status, "image/jpeg", ByteArrayInputStream(pendingFrames[0]))
                        pendingFrames.removeAt(0)
                    } else {
                        response = NanoHTTPD.newChunkedResponse(status, "image/jpeg", ByteArrayInputStream(cachedJpeg))
                    }

                }

                // These headers ask clients not to cache the image; Sound and SoundPermission
                // report whether sound is on and whether capture has started.
                response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate")
                response.addHeader("Pragma", "no-cache")
                response.addHeader("Expires", "0")
                response.addHeader("Connection", "keep-alive")

                if(soundEnabled){
                    response.addHeader("Sound", "true")
                } else {
                    response.addHeader("Sound", "false")
                }

                if(audioStarted){
                    response.addHeader("SoundPermission", "true")
                } else {
                    response.addHeader("SoundPermission", "false")
                }

                return response
            } catch (e: Exception) {
                // Any exception while building the image reply is answered with a text/html error
                // carrying its message; the finally still arms frameRequested.
                return NanoHTTPD.newFixedLengthResponse(
                        status,
                        "text/html",
                        "Error (image): " + e.message
                )
            } finally {
                this@MainActivityBase.frameRequested = true
            }
        }
    }

}
