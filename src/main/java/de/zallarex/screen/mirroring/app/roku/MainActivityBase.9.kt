package de.zallarex.screen.mirroring.app.roku

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.connectsdk.device.DevicePickerListView
import com.connectsdk.discovery.DiscoveryManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.honorato.multistatetogglebutton.MultiStateToggleButton
import listeners.AboutClickListener
import listeners.AlternativeSwitchListener
import listeners.AudioSwitchListener
import listeners.CastDownloadClickListener
import listeners.CompressionChangeListener
import listeners.ConnectManualClickListener
import listeners.DisconnectClickListener
import listeners.EnableWifiClickListener
import listeners.FacebookClickListener
import listeners.HackColorUpdateListener
import listeners.InstagramClickListener
import listeners.ListFooterClickListener
import listeners.MirrorVsCastClickListener
import listeners.Panel1ClickListener
import listeners.Panel2ClickListener
import listeners.Panel3ClickListener
import listeners.Panel4ClickListener
import listeners.Panel5ClickListener
import listeners.ResolutionChangeListener
import listeners.RestoreClickListener
import listeners.SettingsClickListener
import listeners.SoundDelayDecreaseListener
import listeners.SoundDelayIncreaseListener
import listeners.SoundDelaySeekListener
import listeners.StartClickListener
import listeners.StopClickListener
import listeners.StopMirroringClickListener
import listeners.SupportButtonClickListener
import de.zallarex.screen.mirroring.app.roku.SupportClickListener
import listeners.TwitterClickListener
import listeners.UpgradeClickListener
import listeners.YoutubeClickListener
import crash.CrashHandler
import crash.CrashSettings
import util.AppSettings

abstract class MainActivityBase : AppCompatActivity() {

    companion object {
        lateinit var instance: MainActivityBase
        lateinit var appContext: Context
        var captureActive = false
    }

    // layout
    lateinit var mainLayout: LinearLayout
    lateinit var headerLayout: LinearLayout
    lateinit var deviceIcon: ImageView
    lateinit var introLayout: RelativeLayout
    lateinit var dealLayout: RelativeLayout
    lateinit var footerLayout: RelativeLayout
    lateinit var panel4Layout: LinearLayout
    lateinit var panel5Layout: LinearLayout

    // view
    lateinit var rootView: View
    lateinit var cursorView: View
    lateinit var coverImage: ImageView
    lateinit var mirrorButton: Button
    lateinit var disconnectButton: Button
    lateinit var connectManualButton: Button
    lateinit var closeButton: Button
    lateinit var panel1TextView: TextView
    lateinit var panel1SubTextView: TextView
    lateinit var panel4TextView: TextView
    lateinit var deviceText: TextView
    lateinit var statusText: TextView
    lateinit var fpsButton: Button
    lateinit var sizeButton: Button

    lateinit var startButton: Button
    lateinit var actionButton: Button
    lateinit var actionButton2: Button
    lateinit var actionButton3: Button
    lateinit var introPage3Button1: Button

    lateinit var mirrorClickListener: View.OnClickListener

    lateinit var contentLayout: RelativeLayout
    lateinit var introPage3Layout: RelativeLayout
    lateinit var controlLayout: RelativeLayout
    lateinit var deviceLayout: RelativeLayout
    lateinit var previewLayout: RelativeLayout
    lateinit var castLayout: RelativeLayout
    lateinit var alternativeLayout: RelativeLayout
    lateinit var noDevicesPanel: LinearLayout
    lateinit var connectedPanel: LinearLayout
    lateinit var helpLayout: LinearLayout
    lateinit var disconnectedLayout: LinearLayout
    lateinit var connectedLayout: LinearLayout
    lateinit var connectLayout: LinearLayout
    lateinit var countdownLayout: LinearLayout
    lateinit var connectingPanel: LinearLayout
    lateinit var alternativeSubtitleLayout: LinearLayout
    lateinit var bottomLayout: LinearLayout
    lateinit var connectedLayout2: LinearLayout
    lateinit var seekLayout: LinearLayout
    lateinit var menuLayout: LinearLayout

    lateinit var qualitySeekBar: SeekBar
    lateinit var bitrateText: TextView
    lateinit var audioSwitch: Switch
    lateinit var alternativeSwitch: Switch

    lateinit var orientationToggle: MultiStateToggleButton
    lateinit var compressionButton: MultiStateToggleButton

    lateinit var connectProgress: ProgressDialog

    // adapter
    lateinit var deviceList: ListView

    // discovery
    lateinit var discoveryManager: DiscoveryManager

    // capture
    lateinit var projectionManager: MediaProjectionManager

    var screenDisplay: Display? = null
    var virtualDisplay: VirtualDisplay? = null
    var imageReader: ImageReader? = null

    // networking
    var httpClient: OkHttpClient? = null

    // handler
    var handler: Handler? = null

    var screenWidth = 0
    var screenHeight = 0
    var frameWidth = 0
    var compressionRate = 0
    var cachedJpeg: ByteArray? = null

    var prefs: SharedPreferences? = null
    var prefsEditor: SharedPreferences.Editor? = null

    var casting = false
    var retryCount = 0

    var isConnecting = false
    var isStopping = false
    var alternativeEnabled = false
    var retryCount2 = 0
    var audioEndTime: Long = -1

    var isHdEnabled = false
    var deviceModel = "unknown"

    var defaultSoundDelay = 50

    var maxPingMs = 3000

    var dialogDelayMs = 0

    var defaultCompressionRate = 50

    var defaultResolutionRate = 720

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate and setContentView, so that inflated
        // views pick it up.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        // Both companion fields point at this activity. They must be set before anything below
        // reads them, for example DevicePickerListView(instance) and the permission checks that
        // use appContext.
        de.zallarex.screen.mirroring.app.roku.MainActivityBase.Companion.appContext = this
        de.zallarex.screen.mirroring.app.roku.MainActivityBase.Companion.instance = this
        AppSettings.setup(this)

        // captureActive holds the isTablet resource flag. When it is true, finishing the intro
        // leaves the requested orientation unchanged.
        captureActive = resources.getBoolean(R.bool.isTablet)

        // use xml layouts
        setContentView(R.layout.activity_main)

        CrashSettings.timeout = 1000

        // clear the log buffer
        try {
            // Clears the process log buffer. Any failure to run the command is ignored.
            Runtime.getRuntime().exec("logcat -c");
        } catch (throwable: Throwable) {
        }

        // set up exception catching
        val originalHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler is passed to CrashHandler, so it can still be reached after
        // this one takes over.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(500, originalHandler))

        // Setup preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        // One editor is created here and reused for every write made through prefsEditor.
        prefsEditor = prefs!!.edit()

        // isHdEnabled is false unless "iapPurchasedPro" has been stored as true. It decides which
        // intro pages are shown.
        isHdEnabled = prefs!!.getBoolean("iapPurchasedPro", false)

        pollGatewayAddress()

        // intro
        this.introLayout = findViewById<View>(R.id.introWrapperOuterLayout) as RelativeLayout
        this.contentLayout = findViewById<View>(R.id.introPage1WrapperLayout) as RelativeLayout
        val introPage1Button1 = findViewById<View>(R.id.introPage1Button1) as Button
        // These listeners read fields such as castLayout, introPage3Button1 and actionButton,
        // which are assigned further down. That works because clicks only arrive after onCreate
        // has returned.
        introPage1Button1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                contentLayout.setVisibility(RelativeLayout.GONE)

                // show next
                if (!isHdEnabled) {
                    castLayout.setVisibility(RelativeLayout.VISIBLE)
                } else if (Build.VERSION.SDK_INT > 32) {
                    // If the permission is already granted, the request button is relabeled and
                    // made inert, and the continue button is shown straight away.
                    if (ContextCompat.checkSelfPermission(de.zallarex.screen.mirroring.app.roku.MainActivityBase.Companion.appContext!!, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        introPage3Button1.setText("Permission Granted")
                        introPage3Button1.setOnClickListener(null)
                        actionButton.setVisibility(RelativeLayout.VISIBLE)
                    }
                    introPage3Layout.setVisibility(RelativeLayout.VISIBLE)
                } else {
                    controlLayout.setVisibility(RelativeLayout.VISIBLE)
                }
            }
        })

        this.castLayout = findViewById<View>(R.id.introPage2WrapperLayout) as RelativeLayout
        this.startButton = findViewById<View>(R.id.introPage2Button1) as Button
        this.startButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@MainActivityBase.deviceModel = "intro_2"
                setConnected(false)
            }
        })

        val introPage2Button2 = findViewById<View>(R.id.introPage2Button2) as Button
        introPage2Button2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                castLayout.setVisibility(RelativeLayout.GONE)

                // show next
                if (Build.VERSION.SDK_INT > 32) {
                    if (ContextCompat.checkSelfPermission(de.zallarex.screen.mirroring.app.roku.MainActivityBase.Companion.appContext!!, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        introPage3Button1.setText("Permission Granted")
                        introPage3Button1.setOnClickListener(null)
                        actionButton.setVisibility(RelativeLayout.VISIBLE)
                    }
                    introPage3Layout.setVisibility(RelativeLayout.VISIBLE)
                } else {
                    deviceLayout.setVisibility(RelativeLayout.VISIBLE)
                }
            }
        })

        this.introPage3Layout = findViewById<View>(R.id.introPage3WrapperLayout) as RelativeLayout
        this.introPage3Button1 = findViewById<View>(R.id.introPage3Button1) as Button
        introPage3Button1.setOnClickListener {
            val mainActivity = this@MainActivityBase
            // The request uses code 31. The continue button is shown whether or not the user
            // grants the permission.
            if (Build.VERSION.SDK_INT >= 23) {
                mainActivity.requestPermissions(
                        arrayOf<String?>(Manifest.permission.POST_NOTIFICATIONS), 31)
            }
            actionButton.setVisibility(RelativeLayout.VISIBLE)
        }

        this.actionButton = findViewById<View>(R.id.introPage3Button2) as Button
        this.actionButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                introPage3Layout!!.setVisibility(RelativeLayout.GONE)

                // show next
                if (!isHdEnabled) {
                    deviceLayout.setVisibility(RelativeLayout.VISIBLE)
                } else {
                    controlLayout.setVisibility(RelativeLayout.VISIBLE)
                }
            }
        })

        this.deviceLayout = findViewById<View>(R.id.introPage4WrapperLayout) as RelativeLayout
        this.actionButton2 = findViewById<View>(R.id.introPage4Button1) as Button
        this.actionButton2!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                deviceLayout.setVisibility(RelativeLayout.GONE)

                // show next
                controlLayout.setVisibility(RelativeLayout.VISIBLE)
            }
        })

        this.actionButton3 = findViewById<View>(R.id.introPage4Button2) as Button
        this.actionButton3!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@MainActivityBase.deviceModel = "intro_4"
                setConnected(false)
            }
        })

        this.controlLayout = findViewById<View>(R.id.introPage5WrapperLayout) as RelativeLayout
        val introPage5Button1 = findViewById<View>(R.id.introPage5Button1) as Button
        introPage5Button1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                introLayout.setVisibility(RelativeLayout.GONE)
                // commit writes "showIntroDone" synchronously, before the intro is considered
                // finished.
                if (prefsEditor != null) {
                    prefsEditor!!.putBoolean("showIntroDone", true)
                    prefsEditor!!.commit()
                }
                // set auto orientation (allow rotate again)
                if (!captureActive) {
                    de.zallarex.screen.mirroring.app.roku.MainActivityBase.Companion.instance!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                }
            }
        })

        // ad
        this.dealLayout = findViewById<View>(R.id.dealLayout) as RelativeLayout
        // An empty listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching the views below.
        this.dealLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // don't do anything
            }
        })
        this.coverImage = findViewById<View>(R.id.dealImageView) as ImageView

        // Below API 29 the no-sound image is shown. The sound options are also hidden below that
        // level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            coverImage!!.setImageDrawable(
                resources.getDrawable(R.mipmap.ad_no_sound)
            )
        }
        coverImage!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@MainActivityBase.deviceModel = "deal"
                setConnected(false)
            }
        })

        val continueButton = findViewById<View>(R.id.continueButton) as Button
        continueButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideLoading()
            }
        })

        this.footerLayout = findViewById<View>(R.id.qrScannerLayout) as RelativeLayout
        // The footer layout, its image and its button all open the same store page.
        this.footerLayout!!.setOnClickListener {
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

        // init must run before getInstance, or there is no instance to return.
        DiscoveryManager.init(getApplicationContext(), null)
        discoveryManager = DiscoveryManager.getInstance()
        discoveryManager.addListener(this.discoveryListener)

        this.projectionManager =
                getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        this.deviceIcon = findViewById<View>(R.id.settingsImageView) as ImageView
        deviceIcon!!.setOnClickListener(SettingsClickListener(this))
        val supportImageView = findViewById<View>(R.id.supportImageView) as ImageView
        supportImageView.setOnClickListener(SupportClickListener(this))
        val aboutImageView = findViewById<View>(R.id.aboutImageView) as ImageView
        aboutImageView.setOnClickListener(AboutClickListener(this))

        // attempt to update screen
        this.headerLayout = findViewById<View>(R.id.screenUpdateHack) as LinearLayout
        val white = Color.parseColor("#FFFFFF")
        val yellow = Color.parseColor("#FFFFDD")

        // repeatCount -1 means the animation repeats forever. Every 100 ms it moves from white to
        // a pale yellow, and HackColorUpdateListener receives each value. Nothing in this method
        // stops it.
        val colorAnim = ValueAnimator()
        colorAnim.setIntValues(white, yellow)
        colorAnim.setEvaluator(ArgbEvaluator())
        colorAnim.addUpdateListener(HackColorUpdateListener(this))
        colorAnim.duration = 100
        colorAnim.repeatCount = -1
        colorAnim.start()

        this.mainLayout = findViewById<View>(R.id.mainLayout) as LinearLayout

        val panel1Layout = findViewById<View>(R.id.panel1Layout) as LinearLayout
        panel1Layout.setOnClickListener(Panel1ClickListener(this))
        this.panel1TextView = findViewById<View>(R.id.panel1TextView) as TextView
        this.panel1SubTextView = findViewById<View>(R.id.panel1SubTextView) as TextView

        val panel2Layout = findViewById<View>(R.id.panel2Layout) as LinearLayout
        panel2Layout.setOnClickListener(Panel2ClickListener(this))

        val panel3Layout = findViewById<View>(R.id.panel3Layout) as LinearLayout
        panel3Layout.setOnClickListener(Panel3ClickListener(this))

        this.panel4Layout = findViewById<View>(R.id.panel4Layout) as LinearLayout
        this.panel4Layout!!.setOnClickListener(Panel4ClickListener(this))
        this.panel4TextView = findViewById<View>(R.id.panel4TextView) as TextView
        this.deviceText = findViewById<View>(R.id.panel4SubTextView) as TextView
        this.panel5Layout = findViewById<View>(R.id.panel5Layout) as LinearLayout
        this.panel5Layout!!.setOnClickListener(Panel5ClickListener(this))

        // panels
        this.connectedPanel = findViewById<View>(R.id.mirrorLayout) as LinearLayout
        this.statusText = findViewById<View>(R.id.connectedDeviceTextView) as TextView
        this.noDevicesPanel = findViewById<View>(R.id.wifiOnDeviceDiscovery) as LinearLayout
        this.helpLayout = findViewById<View>(R.id.wifiOnDeviceFoundLayout) as LinearLayout

        // create a device picker helper and use its adapter for the device list view
        val devicePickerListView = DevicePickerListView(instance)
        this.deviceList = findViewById<View>(R.id.deviceList) as ListView
        val inflater = layoutInflater
        val footerView: ViewGroup
        // The footer layout is chosen by the same condition as the manual-connect button text. The
        // two checks have to stay in sync, or the footer and the button will offer different
        // actions.
        if (AppSettings.platform(de.zallarex.screen.mirroring.app.roku.MainActivityBase.Companion.appContext!!) && !AppSettings.isBlocked() ) {
            footerView =
                    inflater.inflate(R.layout.activity_main_list_footer_scan, this.deviceList, false) as ViewGroup
        } else {
            footerView =
                    inflater.inflate(R.layout.activity_main_list_footer_manual, this.deviceList, false) as ViewGroup
        }
        footerView.setOnClickListener(ListFooterClickListener(this))
        // The footer is added before setAdapter, since older ListView versions reject footers
        // added after an adapter has been set. Passing true makes the footer selectable, so
        // ListFooterClickListener can receive its clicks.
        this.deviceList.addFooterView(footerView, null, true)
        this.deviceList.setAdapter(devicePickerListView.adapter)
        this.deviceList.onItemClickListener = this.itemClickListener

        this.connectedLayout = findViewById<View>(R.id.wifiOnNoDeviceFoundLayout) as LinearLayout
        this.disconnectedLayout = findViewById<View>(R.id.wifiOffLayout) as LinearLayout
        this.connectLayout = findViewById<View>(R.id.connectLayout) as LinearLayout
        val connectButtonLayout = findViewById<View>(R.id.connectManualButtonLayout) as LinearLayout
        this.connectManualButton = findViewById<View>(R.id.connectManualButton) as Button
        if (AppSettings.platform(de.zallarex.screen.mirroring.app.roku.MainActivityBase.Companion.appContext!!) && !AppSettings.isBlocked()) {
            this.connectManualButton!!.text = resources.getString(R.string.device_picker_scan)
        } else {
            this.connectManualButton!!.text = resources.getString(R.string.device_picker_manual)
        }
        this.connectManualButton!!.setOnClickListener(ConnectManualClickListener(this))

        // support button
        val supportButton = findViewById<View>(R.id.supportButton) as Button
        supportButton.setOnClickListener(SupportButtonClickListener(this))

        // enable wifi button
        val enableWifiButton = findViewById<View>(R.id.enableWifiButton) as Button
        enableWifiButton.setOnClickListener(EnableWifiClickListener(this))

        // disconnect panel
        this.disconnectButton = findViewById<View>(R.id.disconnectButton) as Button
        this.disconnectButton!!.setOnClickListener(DisconnectClickListener(this))

        // mirroring panel
        this.countdownLayout = findViewById<View>(R.id.stopMirroringLayout) as LinearLayout
        this.mirrorButton = findViewById<View>(R.id.stopMirroringButton) as Button
        this.mirrorClickListener = StopMirroringClickListener(this)
        mirrorButton!!.setOnClickListener(mirrorClickListener)

        this.bottomLayout = findViewById<View>(R.id.castLayout) as LinearLayout

        val castDownloadButton = findViewById<View>(R.id.castDownloadButton) as Button
        castDownloadButton.setOnClickListener(CastDownloadClickListener(this))
        val mirrorVsCastButton = findViewById<View>(R.id.mirrorVsCastButton) as Button
        mirrorVsCastButton.setOnClickListener(MirrorVsCastClickListener(this))

        this.connectingPanel = findViewById<View>(R.id.upgradeLayout) as LinearLayout

        this.menuLayout = findViewById<View>(R.id.upgradeLayoutSound) as LinearLayout

        // upgrade layout
        val upgradeButton = findViewById<View>(R.id.upgradeButton) as Button
        upgradeButton.setOnClickListener(UpgradeClickListener(this))
        val restoreButton = findViewById<View>(R.id.restoreButton) as Button
        restoreButton.setOnClickListener(RestoreClickListener(this))

        // settings
        this.connectedLayout2 = findViewById<View>(R.id.settingsLayout) as LinearLayout
        this.previewLayout = findViewById<View>(R.id.soundLayout) as RelativeLayout

        this.seekLayout = findViewById<View>(R.id.soundDelaySeekbarWrapper) as LinearLayout
        this.qualitySeekBar = findViewById<View>(R.id.soundDelaySeekbar) as SeekBar
        this.sizeButton = findViewById<View>(R.id.soundDelayIncreaseButton) as Button
        this.fpsButton = findViewById<View>(R.id.soundDelayDecreaseButton) as Button
        this.bitrateText = findViewById<View>(R.id.soundDelayValueTextView) as TextView

        this.audioSwitch = findViewById<View>(R.id.soundSwitch) as Switch
        this.alternativeLayout = findViewById<View>(R.id.alternativeLayout) as RelativeLayout
        this.alternativeSubtitleLayout = findViewById<View>(R.id.alternativeSubtitleLayout) as LinearLayout
        this.alternativeSwitch = findViewById<View>(R.id.alternativeSwitch) as Switch
        this.compressionButton = findViewById<View>(R.id.compressionButton) as MultiStateToggleButton
        val compressionSubtitleLayoutNormal =
                findViewById<View>(R.id.compressionSubtitleLayoutNormal) as LinearLayout
        this.orientationToggle = findViewById<View>(R.id.resolutionButton) as MultiStateToggleButton

        // hide sound options below Android 10
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            this.previewLayout!!.setVisibility(RelativeLayout.GONE)
            this.seekLayout!!.setVisibility(LinearLayout.GONE)
            this.menuLayout!!.setVisibility(LinearLayout.GONE)
        }

        // preferences
        this.isStopping = prefs!!.getBoolean("soundEnabled", false)
        if (isStopping) {
            seekLayout!!.setVisibility(LinearLayout.VISIBLE)
        } else {
            seekLayout!!.setVisibility(LinearLayout.GONE)
        }
        audioSwitch!!.setChecked(isStopping)
        audioSwitch!!.setOnCheckedChangeListener(AudioSwitchListener(this))

        sizeButton!!.setOnClickListener(SoundDelayIncreaseListener(this))
        fpsButton!!.setOnClickListener(SoundDelayDecreaseListener(this))

        // default value
        retryCount2 = defaultSoundDelay
        qualitySeekBar!!.setProgress(retryCount2)

        showLatency(retryCount2)
        // Divide first, then multiply. With the defaults this is 3000 / 100 * 50 = 30 * 50 = 1500.
        // Integer division drops any remainder of maxPingMs below 100, so each progress step is
        // worth a whole number of milliseconds.
        dialogDelayMs = maxPingMs / 100 * retryCount2

        qualitySeekBar!!.setOnSeekBarChangeListener(SoundDelaySeekListener(this))

        // appContext is this activity at this point, so the dialog gets an activity window
        // context. Users can cancel it.
        this.connectProgress = ProgressDialog(de.zallarex.screen.mirroring.app.roku.MainActivityBase.Companion.appContext)
        connectProgress!!.setIndeterminate(true)
        connectProgress!!.setMessage(resources.getString(R.string.mirror_syncing_msg))
        connectProgress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        connectProgress!!.setCancelable(true)

        // Three checks decide Wi-Fi display support. First comes the platform
        // WIFI_DISPLAY_SETTINGS action. If nothing handles that, the Wi-Fi P2P settings screen and
        // two vendor-specific actions are tried, and any one that resolves is enough. An exception
        // during these checks counts as unsupported.
        val systemSupportsWifiDisplay = try {
            run {
                val pm = AppSettings.context.getPackageManager()
                val wifiDisplaySettingsIntent = Intent("android.settings.WIFI_DISPLAY_SETTINGS")
                if (wifiDisplaySettingsIntent.resolveActivityInfo(pm, 0) == null) {
                    // device doesn't support "android.settings.WIFI_DISPLAY_SETTINGS" but may support other intents
                    var supported = false

                    // try other settings
                    val other1 = Intent(Intent.ACTION_MAIN, null)
                    other1.addCategory(Intent.CATEGORY_LAUNCHER)
                    val cn = ComponentName(
                            "com.android.settings",
                            "com.android.settings.wifi.p2p.WifiP2pSettings"
                    )
                    other1.setComponent(cn)
                    if (other1.resolveActivityInfo(pm, 0) != null) supported = true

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

        // The compatibility-mode switch is offered only when Wi-Fi display support was found.
        // Otherwise alternativeEnabled keeps its false default.
        if (systemSupportsWifiDisplay) {
            this.alternativeLayout!!.setVisibility(RelativeLayout.VISIBLE)
            this.alternativeSubtitleLayout!!.setVisibility(LinearLayout.VISIBLE)
            this.alternativeEnabled = prefs!!.getBoolean("alternativeEnabled", false)

            // In compatibility mode the audio switch is disabled, and panel 1 shows the
            // compatibility title without its subtitle.
            if (alternativeEnabled) {
                this.audioSwitch!!.setEnabled(false)
                this.panel1TextView!!.setText(R.string.panel_1_compatibility_mode)
                this.panel1SubTextView!!.setVisibility(TextView.GONE)
            } else {
                this.audioSwitch!!.setEnabled(true)
                this.panel1TextView!!.setText(R.string.panel_1)
                this.panel1SubTextView!!.setVisibility(TextView.VISIBLE)
            }

            this.alternativeSwitch!!.setChecked(alternativeEnabled)
            this.alternativeSwitch!!.setOnCheckedChangeListener(AlternativeSwitchListener(this))
        } else {
            this.alternativeLayout!!.setVisibility(RelativeLayout.GONE)
            this.alternativeSubtitleLayout!!.setVisibility(LinearLayout.GONE)
        }

        // Compression and resolution start at their defaults (50 and 720) every time. Neither is
        // read from preferences before its listener is attached.
        compressionRate = defaultCompressionRate
        this.compressionButton!!.setOnValueChangedListener(CompressionChangeListener(this))

        frameWidth = defaultResolutionRate
        this.orientationToggle!!.setOnValueChangedListener(ResolutionChangeListener(this))

        // social
        val facebookImageView = findViewById<View>(R.id.facebookImageView) as ImageView
        facebookImageView.setOnClickListener(FacebookClickListener(this))
        val twitterImageView = findViewById<View>(R.id.twitterImageView) as ImageView
        twitterImageView.setOnClickListener(TwitterClickListener(this))
        val instagramImageView = findViewById<View>(R.id.instagramImageView) as ImageView
        instagramImageView.setOnClickListener(InstagramClickListener(this))
        val youtubeImageView = findViewById<View>(R.id.youtubeImageView) as ImageView
        youtubeImageView.setOnClickListener(YoutubeClickListener(this))

        this.cursorView = findViewById<View>(R.id.snackbarPositionBottom) as View
        this.rootView = findViewById<View>(R.id.snackbarPositionTop) as View
        val startButton = findViewById<View>(R.id.startButton) as Button
        startButton.setOnClickListener(StartClickListener(this))
        val stopButton = findViewById<View>(R.id.stopButton) as Button
        stopButton.setOnClickListener(StopClickListener(this))

        // threading
        AppSettings.setup(de.zallarex.screen.mirroring.app.roku.MainActivityBase.Companion.appContext!!)
        AppSettings.load()
        // Connect, write and read each give up after 10 seconds.
        this.httpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
        // The Looper thread sets handler only once it runs, so handler stays null until then. Any
        // code that posts with handler!! must not run before this thread has started.
        object : Thread() {
            public override fun run() {
                Looper.prepare()
                handler = Handler()
                Looper.loop()
            }
        }.start()

        // These three calls run in this order: stop, then prepare, then start. Capture starts from
        // a stopped state each time onCreate runs.
        this.stopCapture2()
        this.prepareCapture()
        this.startCapture2()

        // The observer is attached to the process lifecycle, so it sees the app as a whole move
        // between foreground and background, not just this activity.
        val lifecycleListener = AppLifecycleListener()
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener)
    }

    /**
     * This callback tears down capture when the MediaProjection stops.
     */
    inner class ProjectionCallback : MediaProjection.Callback() {
        override fun onStop() {
            // The teardown runs on the Looper thread created in onCreate, not on the thread that
            // delivers onStop. handler must already be set when this is called.
            handler!!.post(object : Runnable {
                override fun run() {
                    // virtualDisplay is set back to null after release, so later null checks see
                    // that there is no display.
                    if (virtualDisplay != null) {
                        virtualDisplay!!.release()
                        virtualDisplay = null
                    }
                    if (imageReader != null) {
                        // Removing the listener stops any further frames from reaching this
                        // activity once the projection has ended.
                        imageReader!!.setOnImageAvailableListener(null, null)
                    }
                    if (orientationListener != null) {
                        orientationListener!!.disable()
                    }
                    if (mediaProjection != null) {
                        // Unregister this callback so a stopped projection holds no reference to
                        // it.
                        mediaProjection!!.unregisterCallback(this@ProjectionCallback)
                    }
                }
            })
        }
    }
}
