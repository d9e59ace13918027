package de.zallarex.screen.mirroring.app.roku

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Point
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.service.RokuService
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import com.google.android.gms.measurement.internal.a_2
import com.google.android.material.snackbar.Snackbar
import compat.BaseCompatActivity
import content.ContextUtil
import de.zallarex.screen.mirroring.app.roku.util.MirroringService
import java.io.IOException
import java.net.Inet4Address
import tasks.ShowStatusRunnable
import network.AppSettings
import capture.ScreenCapture

abstract class MainActivityBase : BaseCompatActivity() {

    companion object {
        lateinit var appContext: Context
        var isProjectionActive = false
        var instance: MainActivityBase? = null
        var isInBackground = false
        var mediaProjection: MediaProjection? = null
        var captureActive = false
    }

    lateinit var rootView : View
    lateinit var deviceIcon : ImageView
    lateinit var deviceText : TextView
    lateinit var bottomLayout : LinearLayout
    lateinit var connectingPanel : LinearLayout
    lateinit var panel4Layout : LinearLayout
    lateinit var panel4TextView: TextView
    lateinit var disconnectedLayout : LinearLayout
    lateinit var connectedLayout : LinearLayout
    lateinit var castingLayout : LinearLayout
    lateinit var castingPanel : LinearLayout
    lateinit var searchingPanel : LinearLayout
    lateinit var noDevicesPanel : LinearLayout
    lateinit var devicesFoundPanel : LinearLayout
    lateinit var noNetworkPanel : LinearLayout

    var discoveryManager: DiscoveryManager? = null
    var launchSession: LaunchSession? = null

    // Set when the screen is taller than it is wide
    var isLandscape:Boolean = false
    // The Display instance representing the primary physical display of the device
    @JvmField
    var display: Display?= null

    var connectedDevice: ConnectableDevice? = null

    var virtualDisplay: VirtualDisplay?=null

    var isRotating  = false

    var width = 0
    var height = 0

    var isReady = false
    var connecting = false
    var casting = false
    var audioEnabled = true
    var audioStarted = false
    @JvmField
    var isConnecting =false
    var audioPending=false
    var isStopping = false

    var retryCount2 = 0
    var fps = -1
    var lastFrameTime = -1L
    var lastBitmap: Bitmap? = null
    var appStateHandler : ScreenCapture? = null
    var serviceBound = false
    var isFrameReady = false
    var connectTimeoutMs = 20000
    var cachedJpeg: ByteArray? = null
    var pendingFrames = ArrayList<ByteArray>()
    var isSearching = false
    var bufferFrames = 0
    var port = 0
    var clientIp = ""
    var deviceUrl: String? = ""
    var allowStartWithoutConnection = false
    var chromeStartRawId = R.raw.chrome_start

    var httpServer: MirrorHttpServer? = null

    /**
     * Offline only when Wi-Fi, Ethernet and any other network all report no connection. In that
     * case a 10 s snackbar is shown, connecting is reset and no server is created or started.
     */
    fun startMirrorServer() {
        AppSettings.init(appContext)
        val platformAccounter = AppSettings.platform
        if (!platformAccounter.isWifiConnected) {
            AppSettings.init(appContext)
            if (!platformAccounter.isEthernetConnected) {
                AppSettings.init(appContext)
                if (!platformAccounter.isOtherNetworkConnected) {
                    val msg = resources.getString(R.string.no_wifi_lan_snackbar_msg)
                    val mySnackbar = Snackbar.make(rootView, msg, 0)
                    mySnackbar.l(-1)
                    mySnackbar.setDuration(10000)
                    a_2.u(a_2.i(this, R.color.colorAccentDark, mySnackbar.c, R.id.snackbar_text) as TextView,
                        -1, 6, mySnackbar)
                    connecting = false
                    return
                }
            }
        }
        if (httpServer == null) {
            httpServer = MirrorHttpServer()
        }
        try {
            httpServer!!.h()
            // Port is -1 when httpServer.c is null; stopMirroring later resets it to 0.
            port = if (httpServer!!.c != null) {
                httpServer!!.c.localPort
            } else {
                -1
            }
            launchReceiverApp2()
            var finalMessage = resources.getString(R.string.snackbar_connecting_msg)
            // The sound-not-granted message is used only when isStopping is set and RECORD_AUDIO
            // is not granted; otherwise the plain connecting message is shown.
            if (isStopping && ContextUtil.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                finalMessage = resources.getString(R.string.snackbar_connecting_msg_sound_not_granted)
            }
            // runOnUiThread lets this status update be triggered from any thread.
            this.runOnUiThread(ShowStatusRunnable(this, finalMessage))
        } catch (ignored: IOException) {
            connecting = false
        }
    }

    fun pollGatewayAddress() {
        AppSettings.init(appContext)
        // This stays the result when nothing better is found, including below Android M and on
        // networks that are neither Wi-Fi nor Ethernet.
        var gatewayAddress: String? = "0.0.0.0"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val connectivityManager = AppSettings.connectivityManager
            val prop = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
            if (prop != null) {
                val addressIp = prop.dhcpServerAddress
                if (addressIp != null) gatewayAddress = addressIp.hostAddress
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppSettings.connectivityManager.activeNetworkInfo != null && AppSettings.connectivityManager.activeNetwork != null) {
                if (AppSettings.connectivityManager.activeNetworkInfo!!.type == ConnectivityManager.TYPE_WIFI) {
                    val wifiManager2 = AppSettings.context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val dhcpInfo = wifiManager2.dhcpInfo
                    val ipNumeric = dhcpInfo?.gateway ?: 0
                    // The gateway is stored as an int with the first octet in the lowest byte
                    if (ipNumeric != 0) gatewayAddress = String.format(
                        "%d.%d.%d.%d",
                        ipNumeric and 0xFF,
                        ipNumeric shr 8 and 0xFF,
                        ipNumeric shr 16 and 0xFF,
                        ipNumeric shr 24 and 0xFF
                    )
                } else if (AppSettings.connectivityManager.activeNetworkInfo!!.type == ConnectivityManager.TYPE_ETHERNET) {
                    val routes = AppSettings.connectivityManager.getLinkProperties(AppSettings.connectivityManager.activeNetwork)!!.routes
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
        deviceUrl = gatewayAddress

        // Every call posts one more call after connectTimeoutMs (20000 ms by default), so polling
        // never stops. Calling this twice starts two loops. The no-argument Handler binds to the
        // calling thread's Looper.
        Handler().postDelayed({
            if (casting) {
                pingReceiver()
            }
            pollGatewayAddress()
        }, connectTimeoutMs.toLong())
    }


    /**
     * Tears down capture in a fixed order: projection, capture handler, foreground service, then
     * session state. audioEnabled returns to true only if a capture handler existed.
     */
    fun stopMirroring() {
        connecting = false
        mediaProjection?.let { proj ->
            proj.stop()
            mediaProjection = null
        }
        appStateHandler?.let {
            it.stopCapture()
            it.release()
            appStateHandler = null
            audioEnabled = true
        }
        if (isProjectionActive) {
            stopService(Intent(this, MirroringService::class.java))
            isProjectionActive = false
        }


        clientIp=""


        // This must be false before updateStatusPanels runs; otherwise the panels would still
        // choose the casting layout.
        casting=false
        cachedJpeg = null
        port = 0
        isSearching = false
        pendingFrames = ArrayList<ByteArray>()
        bufferFrames = 0


        updateStatusPanels()


        // The receiver app is closed only when a device, its Roku capability and a launch session
        // are all present. Both callbacks are empty, so a failed close goes unnoticed and
        // launchSession is kept.
        if (connectedDevice != null && connectedDevice!!.getCapability(RokuService::class.java) != null &&
            launchSession != null) {
            connectedDevice!!.getCapability(RokuService::class.java).closeApp(launchSession, object : ResponseListener<Any?> {
                override fun onSuccess(response: Any?) {}

                override fun onError(error: ServiceCommandError) {}
            })
        }
    }


    /**
     * isFrameReady stays true for about 1000 ms. After that the frame, connecting and audio flags
     * are cleared together. httpServer itself is not set to null.
     */
    fun scheduleServerStop() {
        isFrameReady = true
        Handler().postDelayed({
            if (httpServer != null) {
                synchronized(httpServer!!) { httpServer!!.i() }
                httpServer!!.i()
            }
            isFrameReady = false
            cachedJpeg = null
            isConnecting = false
            audioPending = false
        }, 1000L)
    }


    fun setupProUnlockPanel() {
        // The dialog is built on appContext; if it cannot be shown, a BadTokenException is logged
        // and the click does nothing else.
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
                Log.e("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "Fail to display Dialog (BadTokenException)")
            }
        }
        runOnUiThread {
            panel4TextView.text = resources.getString(R.string.pro_unlocked_panel_4)
            deviceText.text = resources.getString(R.string.pro_unlocked_panel_4_2)
            // The connecting panel is swapped for the connected layout only if it is currently
            // visible.
            if(connectingPanel.visibility == View.VISIBLE) {
                connectingPanel.visibility = View.GONE
                connectedLayout.visibility = View.VISIBLE
            }
            showConnectDialog()
        }
    }

    /**
     * Width and height keep their previous values (initially 0) when the reported size is not
     * positive in both dimensions.
     */
    fun updateScreenSize() {
        // instance must be set before this runs, or the !! throws.
        display = instance!!.windowManager.defaultDisplay
        // Above Android R the size comes from the maximum window metrics of a window context;
        // otherwise from the default display's real size.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            val wm = appContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION, null).getSystemService(WindowManager::class.java)
            val screenSize = wm.getMaximumWindowMetrics()
            if(screenSize.bounds.width() > 0 && screenSize.bounds.height() > 0) {
                width = screenSize.bounds.width()
                height = screenSize.bounds.height()
            }
        } else {
            val size2 = Point()
            display!!.getRealSize(size2)
            if(size2.x > 0 && size2.y > 0) {
                width = size2.x
                height = size2.y
            }
        }
        // For example, 1080 x 2400 sets true, while a square or wider screen sets false.
        if(height > width) {
            isLandscape = true
        } else {
            isLandscape = false
        }
    }

    fun updateStatusPanels() {
        runOnUiThread(
            object : Runnable {
                override fun run() {
                    AppSettings.init(appContext)
                    if (AppSettings.platform.isNetworkConnected()) {
                        // A visible bottom layout or connecting panel leaves every panel
                        // untouched.
                        if (bottomLayout.visibility == View.VISIBLE) {
                            return
                        }
                        if (connectingPanel.visibility == View.VISIBLE) {
                            return
                        }
                        disconnectedLayout.visibility = View.VISIBLE
                        connectedLayout.visibility = View.GONE
                        castingLayout.visibility = View.GONE
                        castingPanel.visibility = View.GONE
                        deviceIcon.visibility = View.GONE
                        val device = connectedDevice
                        // A device counts as shown when it is connected, when
                        // allowStartWithoutConnection is set, or while rotating. The icon is
                        // hidden during rotation.
                        if (device != null &&
                            (device.isConnected || allowStartWithoutConnection || connectedDevice != null && isRotating)) {
                            deviceIcon.visibility = View.VISIBLE
                            if (isRotating) {
                                deviceIcon.visibility = View.GONE
                            } else {
                                deviceIcon.visibility = View.VISIBLE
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
                        // A null discoveryManager falls through to the "devices found" panel, just
                        // like a non-empty device list.
                        if (manager != null && manager.compatibleDevices.size == 0) {
                            searchingPanel.visibility = View.VISIBLE
                            devicesFoundPanel.visibility = View.GONE
                            noDevicesPanel.visibility = View.GONE
                            noNetworkPanel.visibility = View.GONE
                            // Still nothing found after the search delay: show the "no devices" panel
                            Handler().postDelayed({
                                this@MainActivityBase.runOnUiThread {
                                    val currentManager = discoveryManager
                                    // The manager and its device list are read again after 10 s,
                                    // so devices found meanwhile prevent the "no devices" panel.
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
                        deviceIcon.visibility = View.GONE
                        val mySnackbar = Snackbar.make(rootView,(resources.getString(R.string.no_network_snackbar_msg)), 0)
                        mySnackbar.l(-1)
                        mySnackbar.setDuration(10000)
                        mySnackbar.m(object : Snackbar.Callback() {
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {}

                            override fun onShown(transientBottomBar: Snackbar?) {}
                        })
                        a_2.u(a_2.i(this@MainActivityBase, R.color.colorAccentDark, mySnackbar.c,
                            R.id.snackbar_text) as TextView, -1, 6, mySnackbar)
                    }
                }
            })
    }
}
