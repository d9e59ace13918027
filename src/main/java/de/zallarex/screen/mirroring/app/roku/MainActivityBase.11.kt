package de.zallarex.screen.mirroring.app.roku

import activity.BaseActivity
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Color
import android.hardware.display.VirtualDisplay
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.github.javiersantos.licensing.AESObfuscator
import com.github.javiersantos.licensing.LibraryChecker
import com.github.javiersantos.licensing.ServerManagedPolicy
import com.github.javiersantos.piracychecker.PiracyChecker
import com.github.javiersantos.piracychecker.`PiracyChecker$start$1`
import com.github.javiersantos.piracychecker.`PiracyChecker$verify$1`
import com.github.javiersantos.piracychecker.enums.InstallerID
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError
import com.github.javiersantos.piracychecker.utils.SaltUtils
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.firebase.analytics.FirebaseAnalytics
import java.security.MessageDigest
import java.util.Date
import java.util.Locale
import java.util.Random
import license.LicenseCallback
import license.LicenseCheck
import org.honorato.multistatetogglebutton.MultiStateToggleButton
import preference.PreferenceHelper
import settings.AppSettings

abstract class MainActivityBase : BaseActivity() {
    companion object {
        var isCasting = false
        var isProjectionActive = false
        var captureActive = false

        lateinit var instance: MainActivityBase
        lateinit var appContext: Context
    }

    lateinit var contentLayout: RelativeLayout
    lateinit var connectLayout: LinearLayout
    lateinit var startButton: Button
    lateinit var connectedLayout: LinearLayout
    lateinit var disconnectedLayout: LinearLayout
    var discoveryManager: DiscoveryManager? = null
    lateinit var screenDisplay: Display
    lateinit var virtualDisplay: VirtualDisplay
    var alternativeEnabled = false
    lateinit var qualitySeekBar: SeekBar
    lateinit var reviewInfo: ReviewInfo
    lateinit var alternativeSwitch: Switch
    lateinit var compressionButton: MultiStateToggleButton
    var compressionRate: Int = 0
    lateinit var orientationToggle: MultiStateToggleButton
    lateinit var rootView: View
    var resolutionRate: Int = 0
    lateinit var deviceIcon: ImageView
    var audioEnabled2 = false
    var frameHeight = 0
    lateinit var prefs: SharedPreferences
    lateinit var prefsEditor: SharedPreferences.Editor
    lateinit var analytics: FirebaseAnalytics
    lateinit var introLayout: RelativeLayout
    var isRotating = false
    var retryCount2 = 0
    var lastFrameTime: Long = -1L
    var isHdEnabled: Boolean? = false
    var defaultSoundDelay = 50
    var maxPingMs = 3000
    var dialogDelayMs = 0
    var defaultCompressionRate = 50
    var defaultResolutionRate = 720

    var chromeStartRawId: Int = R.raw.chrome_start

    @SuppressLint("HardwareIds")
    override fun onResume() {
        super.onResume()
        // Analytics collection is configured only once the key exists. On the first resume the
        // default is only staged in prefsEditor. It is written when the editor is committed, as in
        // the rating block below.
        if  (prefs.contains("diagnosticsEnabled")) {
        val diagnosticsEnabled = prefs.getBoolean("diagnosticsEnabled", true)
            analytics = FirebaseAnalytics.getInstance(appContext)
            analytics.setAnalyticsCollectionEnabled(diagnosticsEnabled)
        }
        else{ prefsEditor.putBoolean("diagnosticsEnabled",true)
        }

        var proAppInstalled = false
        try {
            // getApplicationInfo throws NameNotFoundException when no package with the ".pro"
            // suffix is installed, so reaching the next line means it exists.
            appContext.packageManager.getApplicationInfo(appContext.packageName + ".pro", 0)
            proAppInstalled = true
        } catch (name: PackageManager.NameNotFoundException) {
        }
        // isRotating also suppresses the prompt while it is set elsewhere.
        if (proAppInstalled && !isRotating) {
            try {
                val builer: AlertDialog.Builder = AlertDialog.Builder(appContext)
                builer.setTitle(resources.getString(R.string.pro_app_detect_title))
                    .setMessage(resources.getString(R.string.pro_app_detect_msg))
                    .setCancelable(true)

                    .setPositiveButton(
                        resources.getString(R.string.pro_app_detect_btn),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(
                                dialog: DialogInterface,
                                id: Int
                            ) {
                                isRotating = false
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
                                isRotating = false
                            }
                        })
                    .setOnCancelListener(object : DialogInterface.OnCancelListener {
                        override fun onCancel(dialog: DialogInterface?) {
                            isRotating = false
                        }


                    })
                builer.create().show()
                // This stays true while the dialog is up, so a later onResume does not stack a
                // second dialog. Each button and cancel resets it.
                isRotating=true
            }
            catch(e: WindowManager.BadTokenException) {
                // The dialog cannot be shown when the window token is no longer valid. In that
                // case the failure is only logged.
                Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")
            }
        }

        AppSettings.initialize(appContext)
        val settings = AppSettings.instance
        // Without a network the connected and disconnected panels are left as they are, and only a
        // long snackbar is shown.
        if (settings.isNetworkAvailable()){
            connectedLayout.visibility= View.VISIBLE
            disconnectedLayout.visibility= View.GONE
            startMirroring2()
        }
        else{
            val snackbar1 = Snackbar.make(
                rootView, resources.getString(R.string.no_network_snackbar_msg),
                Snackbar.LENGTH_LONG
            )
            snackbar1.l(Color.WHITE)
            snackbar1.e=10000
            snackbar1.m(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                }
                override fun onShown(sb: Snackbar?) {
                }
            })

            com.google.android.gms.measurement.internal.a_2.u(
                com.google.android.gms.measurement.internal.a_2.i(
                    this, R.color.colorAccent, snackbar1.c, R.id.snackbar_text
                ) as TextView, -1, 6, snackbar1
            )
        }

        AppSettings.initialize(appContext)
        settings.refresh(appContext,true)
        var isEmulator=false
        if (!LicenseCheck.checkDisabled) {
            val FINGERPRINT = Build.FINGERPRINT
            val MODEL = Build.MODEL
            // Emulator-like builds skip the whole license block below. Any model whose name
            // contains "p30" or "p40" is treated the same way.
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
                if (!isEmulator&&!isCasting) {
                    val c = appContext
                    // This throws if isHdEnabled has been set to null. It is declared nullable but
                    // starts as false.
                    val isExternalApp = isHdEnabled!!
                    LicenseCheck.appVersion = "?"
                    var pInfo: PackageInfo? = null
                    try {
                        pInfo = c.packageManager.getPackageInfo(c.packageName, 0)
                    } catch (ignore: PackageManager.NameNotFoundException) {
                    }
                    // This throws if the lookup of this app's own package failed. Otherwise it
                    // gives, for example, name "2.3" and code 45 → "2.3.45".
                    LicenseCheck.appVersion = (pInfo!!.versionName + "."
                            + pInfo.versionCode)
                    // Start checking the license.
                    val piracyChecker = PiracyChecker(c)
                    LicenseCheck.checker = piracyChecker
                    piracyChecker.h = true
                    piracyChecker.k = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgH0Nv/z9h/w1bECc0o9OnZMP18hJmOr7j1XmyL2uek+C7bGQu0eqI60xxxaTFw1EanFzG1FsOUwVPCKGxuDCCBGIBste0fGFxT8Gtp66hsQzwapYAtyOD7KLLATRZWwKUEi1WKc/sl+8ebU/JnFSDMYrfT2T2eGJLwqUgYXAjm5yo4kBlzG0zn4XXwjaXmTkApJbJhbvayooiVJQHEHYJvxNjraYQY742vZfTFKrv7s9j8zWolwKCr1VJk5iKwwpjmeuo6/+Mq4adHjyjJ6xEaEmXd/r0od9VjmHD1nfBUvqjH61n2hpI3/eAX0P78Qrfi3Aut66snwfKHt/EL5z2QIDAQAB"
                    piracyChecker.i = true
                    piracyChecker.l = arrayOf("KKZFo6CpQGswPAv+ZcmGoZGXuMg=")
                    piracyChecker.m.addAll(listOf(InstallerID.GOOGLE_PLAY))
                    piracyChecker.m.addAll(listOf(InstallerID.GOOGLE_REV))
                    piracyChecker.j = true
                    piracyChecker.a(LicenseCallback(c, isExternalApp)
                    )

                    // A default callback is installed only when neither o nor p has been set.
                    if (piracyChecker.o == null && piracyChecker.p == null) {
                        piracyChecker.a(`PiracyChecker$start$1`(piracyChecker))
                    }

                    // Signature check: every expected signature must match one of the APK's signers
                    val signaturesValid: Boolean
                    if (piracyChecker.i) {
                        val signatureContext = piracyChecker.a
                        var allMatched = false
                        if (signatureContext != null) {
                            val appSignatures = piracyChecker.l
                            var matchedCount = 0
                            for (expectedSignature in appSignatures) {
                                var found = false
                                if (expectedSignature != null) {
                                    val currentSignatures = ArrayList<String>()
                                    // On API 28+ the signers come from signingInfo. With several
                                    // signers only the current APK signers are used; with one
                                    // signer the whole rotation history is used, so a past
                                    // certificate can also match. Any exception yields an empty
                                    // array, and then nothing in l can match.
                                    val signers: Array<Signature> = try {
                                        val packageManager = signatureContext.packageManager
                                        val packageName = signatureContext.packageName
                                        val sdkInt = Build.VERSION.SDK_INT
                                        val packageInfo = packageManager.getPackageInfo(
                                            packageName,
                                            if (sdkInt >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
                                        )
                                        if (sdkInt >= 28) {
                                            if (packageInfo.signingInfo!!.hasMultipleSigners()) {
                                                packageInfo.signingInfo!!.apkContentsSigners
                                            } else {
                                                packageInfo.signingInfo!!.signingCertificateHistory
                                            }
                                        } else {
                                            packageInfo.signatures!!
                                        }
                                    } catch (e: Exception) {
                                        arrayOf()
                                    }
                                    for (signature in signers) {
                                        // "SHA" is SHA-1 in standard JCA naming, giving a 20-byte
                                        // digest. Base64 turns 20 bytes into 28 characters with
                                        // one '=' pad. Base64.DEFAULT also appends a newline,
                                        // which is why the result is trimmed before it is compared
                                        // with the expected entries in l.
                                        val messageDigest = MessageDigest.getInstance("SHA")
                                        messageDigest.update(signature.toByteArray())
                                        try {
                                            val encoded = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT)
                                            currentSignatures.add(encoded.trim())
                                        } catch (e: Exception) {
                                        }
                                    }
                                    val validSignatures = currentSignatures
                                        .filter { it.isNotEmpty() && !it.isBlank() }
                                        .toTypedArray()
                                    for (currentSignature in validSignatures) {
                                        if (currentSignature == expectedSignature) {
                                            found = true
                                            break
                                        }
                                    }
                                }
                                if (found) {
                                    matchedCount++
                                }
                            }
                            // Every expected entry needs its own match among the signer hashes. A
                            // null entry never matches, so it makes the check fail. An empty
                            // expected array passes, since 0 >= 0.
                            allMatched = matchedCount >= appSignatures.size
                        }
                        signaturesValid = allMatched
                    } else {
                        signaturesValid = true
                    }

                    // The installer check and the license lookup run only after the signature
                    // check has passed.
                    if (!signaturesValid) {
                        piracyChecker.p?.a(PiracyCheckerError.SIGNATURE_NOT_VALID, null)
                    } else {
                        // Installer check: the installing store must be one of the allowed installers
                        val installerValid: Boolean
                        // With no allowed installers configured, any installer, including none, is
                        // accepted. With a null context the check fails instead.
                        if (piracyChecker.m.isNotEmpty()) {
                            val installerContext = piracyChecker.a
                            if (installerContext != null) {
                                val installerIds = piracyChecker.m
                                val validInstallers = ArrayList<String>()
                                // API 30+ uses getInstallSourceInfo, and older versions use
                                // getInstallerPackageName. A null result, as for a package with no
                                // recorded installer, makes the installer check fail.
                                var installingPackageName: String? =
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        installerContext.packageManager
                                            .getInstallSourceInfo(installerContext.packageName).installingPackageName
                                    } else {
                                        installerContext.packageManager
                                            .getInstallerPackageName(installerContext.packageName)
                                    }
                                // Quote characters are removed before the name is compared with
                                // the allowed list.
                                installingPackageName = installingPackageName?.replace("\"", "")
                                for (id in installerIds) {
                                    val installers: ArrayList<String>
                                    // One installer id may list several package names joined by
                                    // '|'. For example "x|y|" becomes [x, y], because the trailing
                                    // empty piece is dropped.
                                    if (id.c.contains("|")) {
                                        val parts = Regex("\\|").split(id.c, 0)
                                            .dropLastWhile { it.isEmpty() }
                                            .toTypedArray()
                                        installers = ArrayList(listOf(*parts))
                                    } else {
                                        installers = ArrayList(listOf(id.c))
                                    }
                                    validInstallers.addAll(installers)
                                }
                                installerValid = installingPackageName != null && validInstallers.contains(installingPackageName)
                            } else {
                                installerValid = false
                            }
                        } else {
                            installerValid = true
                        }

                        if (!installerValid) {
                            piracyChecker.p?.a(PiracyCheckerError.INVALID_INSTALLER_ID, null)
                        } else if (piracyChecker.h) {
                            // License verification against the store's licensing service
                            val deviceContext = piracyChecker.a
                            val deviceId = Settings.Secure.getString(deviceContext?.contentResolver, "android_id")
                            piracyChecker.b()
                            val licenseContext = piracyChecker.a
                            val saltUtils = SaltUtils.a
                            // The salt is kept in SaltUtils.b, so it is read from or written to
                            // preferences only the first time it is needed. After that, later
                            // resumes reuse the cached bytes.
                            if (SaltUtils.b == null) {
                                var storedSaltBytes: ByteArray? = null
                                if (licenseContext != null) {
                                    try {
                                        val preferences = PreferenceHelper.getDefaultPreferences(licenseContext)
                                        if (preferences.contains("salty-salt")) {
                                            try {
                                                val storedSalt = preferences.getString("salty-salt", null)
                                                if (storedSalt != null) {
                                                    storedSaltBytes = saltUtils.a(storedSalt)
                                                }
                                            } catch (e: Exception) {
                                            }
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                                SaltUtils.b = storedSaltBytes
                                if (storedSaltBytes == null) {
                                    SaltUtils.b = ByteArray(20)
                                    val random = Random()
                                    val newSalt = SaltUtils.b
                                    if (newSalt != null) {
                                        for (index in 0..19) {
                                            // nextInt(600) - 300 gives -300..299, and toByte keeps
                                            // only the low 8 bits. For example 200 becomes -56 and
                                            // -300 becomes -44.
                                            newSalt[index] = (random.nextInt(600) - 300).toByte()
                                        }
                                    }
                                    if (licenseContext != null) {
                                        val editor = PreferenceHelper.getDefaultPreferences(licenseContext).edit()
                                        // The salt is stored as decimal bytes separated by spaces,
                                        // for example "-56 3 127 ...". It is read back from the
                                        // same "salty-salt" key above.
                                        val builder = StringBuilder()
                                        val saltBytes = SaltUtils.b
                                        if (saltBytes != null) {
                                            for (index in saltBytes.indices) {
                                                if (index > 0) {
                                                    builder.append(" ")
                                                }
                                                builder.append(saltBytes[index].toString())
                                            }
                                        }
                                        editor.putString("salty-salt", builder.toString()).apply()
                                    }
                                }
                            }
                            val salt = SaltUtils.b
                            val packageContext = piracyChecker.a
                            val appPackageName = packageContext?.packageName
                            val obfuscator = AESObfuscator(salt, appPackageName, deviceId)
                            val policy = ServerManagedPolicy(licenseContext, obfuscator)
                            val libraryChecker = LibraryChecker(licenseContext, policy, piracyChecker.k)
                            piracyChecker.r = libraryChecker
                            libraryChecker.a(`PiracyChecker$verify$1`(piracyChecker))
                        } else {
                            // When h is false, no license lookup is made and c(true) is called
                            // directly.
                            piracyChecker.c(true)
                        }
                    }
                }
            }
        }

        discoveryManager?.apply {
            // Every known SSDP service gets a last-detection time of now + 5000 ms before start()
            // runs, so services found earlier count as fresh.
            val cutoffTime = Date().time + (5 * 1000)
            discoveryProviders?.forEach { provider ->
                (provider as?  SSDPDiscoveryProvider)?.foundServices?.forEach { (_, serviceDescription) ->
                    serviceDescription?.setLastDetection(cutoffTime)
                }
            }
        start()
        }

        // On first run this writes the default. commit() is synchronous and also saves anything
        // staged earlier on prefsEditor, such as diagnosticsEnabled.
        if (!prefs.contains("ratingRemindLater")){
            prefsEditor.putBoolean("ratingRemindLater",true)
            prefsEditor.commit()
        }
        audioEnabled2 = prefs.getBoolean("ratingRemindLater",true)
        frameHeight = prefs.getInt("usesCount",0)

        // The unlock panel is set up only when isHdEnabled is true, and the ad-block DNS check
        // runs only when it is false.
        if (isHdEnabled!!) setupProUnlockPanel()

        if (!isHdEnabled!!) AdblockDnsCheckTask(this).execute()

        if (alternativeEnabled) deviceIcon.visibility= View.GONE
        else deviceIcon.visibility= View.VISIBLE

        resolutionRate = prefs.getInt("resolutionRate", defaultResolutionRate)
        // This maps the stored resolution to a toggle index, where 0 selects the fourth option.
        // Unknown values show index 1, the same as 720.
        when(resolutionRate) {
            540 -> orientationToggle.setValue(0)
            720 -> orientationToggle.setValue(1)
            1080 -> orientationToggle.setValue(2)
            0 -> orientationToggle.setValue(3)
            else -> orientationToggle.setValue(1)
        }

        // Latency values are restored only once a value has been saved. Until then the seek bar
        // keeps its initial progress.
        if (prefs.contains("soundDelay")) {
            retryCount2 = prefs.getInt("soundDelay", defaultSoundDelay)
            qualitySeekBar.progress= retryCount2
            showLatency(retryCount2)
            // Integer division runs first, so with the defaults (3000 / 100) * 50 = 30 * 50 =
            // 1500.
            dialogDelayMs=((maxPingMs/100)*retryCount2)
        }

        compressionRate = prefs.getInt("compressionRate", defaultCompressionRate)
        // This maps the stored rate to a toggle index, with -1 in the first slot. Unknown values
        // show index 2, the same as the default 50.
        when(compressionRate) {
            -1 -> compressionButton.setValue(0)
            70 -> compressionButton.setValue(1)
            50 -> compressionButton.setValue(2)
            20 -> compressionButton.setValue(3)
            0 -> compressionButton.setValue(4)
            else -> compressionButton.setValue(2)
        }

        if (prefs.getBoolean("ytSubscribed",false)){
            connectLayout.visibility= View.GONE

        }
        if (!prefs.getBoolean("showIntroDone",false)){
            // The intro is locked to portrait unless a capture is running, so an active capture
            // keeps its orientation.
            if (!captureActive) instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            introLayout.visibility= View.VISIBLE

        }
        updateStatusPanels()
    }

}
