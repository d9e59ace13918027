package de.zallarex.screen.mirroring.app.roku

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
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
import callbacks.ChromecastDownloadListener
import callbacks.ChromecastSwitchListener
import callbacks.DeviceListRefresher
import callbacks.PowerOnCallback
import capture.ScreenCapture
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.service.DeviceService
import com.connectsdk.service.RokuService
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.Locale
import okhttp3.OkHttpClient
import org.honorato.multistatetogglebutton.MultiStateToggleButton
import text.StringBuilders
import util.AppUtils
import util.PingResultTask

abstract class MainActivityBase : e.f_2() {
	inner class OrientationListener(context: Context?) : OrientationEventListener(context) {
		override fun onOrientationChanged(orientation: Int) {
			// OrientationEventListener fires many times per second. While the lock is set, every
			// event is dropped, so only one delayed switch can be pending. This listener clears
			// the lock only when the orientation already matches; after a posted switch it leaves
			// the lock set.
			if (isRotationLocked) return
			isRotationLocked = true
			// Sideways: between 45 and 315 degrees, outside the upside-down range 135..225
			if (orientation < 315 && orientation > 45 && (orientation < 135 || orientation > 225)) {
				// Examples: 90 or 270 count as sideways; 0, 30, 180 or 330 count as upright.
				// ORIENTATION_UNKNOWN (-1, device lying flat) also takes the upright branch.
				if (isPortrait) {
					// isPortrait is flipped inside the 100 ms post, so it changes together with
					// the handleRotation call and not before.
					Handler().postDelayed({
						isPortrait = false
						handleRotation(this@MainActivityBase)
					}, 100L)
				} else isRotationLocked = false // already sideways, unlock
			} else {
				if (isPortrait) {
					isRotationLocked = false // already upright, unlock
				} else Handler().postDelayed({
					isPortrait = true
					handleRotation(this@MainActivityBase)
				}, 100L)
			}
		}
	}

	/**
	 * These statics are shared by every instance. instance and appContext hold a Context for the
	 * whole process, hence the lint suppression.
	 */
	companion object {
		@SuppressLint("StaticFieldLeak")
		@JvmField
		var instance: MainActivityBase? = null
		@SuppressLint("StaticFieldLeak")
		@JvmField
		var appContext: Context? = null
		@JvmField
		var isCasting = false
		@JvmField
		var isProjectionActive = false
		@JvmField
		var isInBackground = false
		@JvmField
		var mediaProjection: MediaProjection? = null
		@JvmField
		var captureActive = false
	}

	var contentLayout: RelativeLayout? = null
	var connectedPanel: LinearLayout? = null
	var controlLayout: RelativeLayout? = null
	var noDevicesPanel: LinearLayout? = null
	var previewLayout: RelativeLayout? = null
	var panel1TextView: TextView? = null
	var footerLayout: RelativeLayout? = null
	var panel1SubTextView: TextView? = null
	var loadingDialog: ProgressDialog? = null
	var deviceLayout: RelativeLayout? = null
	var actionButton: Button? = null
	var connectingPanel: LinearLayout? = null
	var actionButton2: Button? = null
	var panel4TextView: TextView? = null
	@JvmField
	var httpServer: MirrorHttpServer? = null
	var actionButton3: Button? = null
	var panel4Layout: LinearLayout? = null
	var playButton: Button? = null
	var bottomLayout: LinearLayout? = null
	var disconnectButton: Button? = null
	var helpLayout: LinearLayout? = null
	var connectLayout: LinearLayout? = null
	var connectLayout2: LinearLayout? = null
	var disconnectedLayout: LinearLayout? = null
	@JvmField
	var projectionManager: MediaProjectionManager? = null
	var startButton: Button? = null
	var imageReader: ImageReader? = null
	var buttonClickListener: View.OnClickListener? = null
	@JvmField
	var discoveryManager: DiscoveryManager? = null
	var handler: Handler? = null
	var mirrorButton: Button? = null
	var launchSession: LaunchSession? = null
	var screenDisplay: Display? = null
	var connectManualButton: Button? = null
	@JvmField
	var connectedDevice: ConnectableDevice? = null
	var virtualDisplay: VirtualDisplay? = null
	var pairingDialog: ProgressDialog? = null
	var connectProgress: ProgressDialog? = null
	var screenWidth = 0
	var menuLayout: LinearLayout? = null
	var scanDialog: ProgressDialog? = null
	var screenHeight = 0
	var connectedLayout: LinearLayout? = null
	var screenDensity = 0
	var seekLayout: LinearLayout? = null
	var orientationListener: OrientationListener? = null
	var alternativeEnabled = false
	var ipEditText: EditText? = null
	var headerLayout: LinearLayout? = null
	@JvmField
	var errorDialog: AlertDialog? = null
	var appStateHandler: ScreenCapture? = null
	var alternativeLayout: RelativeLayout? = null
	var deviceList: ListView? = null
	var alternativeSwitch: Switch? = null
	var frameBuffer: ByteArray? = null
	var alternativeSubtitleLayout: LinearLayout? = null
	var audioPipe: PipedInputStream? = null
	var qualitySeekBar: SeekBar? = null
	var pipeOut: PipedOutputStream? = null
	var introPage3Button1: Button? = null
	var reviewManager: ReviewManager? = null
	var introPage3Button2: Button? = null
	var reviewInfo: ReviewInfo? = null
	var statusText: TextView? = null
	var introPage3Layout: RelativeLayout? = null
	var countdownLayout: LinearLayout? = null
	var audioSwitch: Switch? = null
	var compressionButton: MultiStateToggleButton? = null
	var compressionRate = 0
	var cursorView: View? = null
	var orientationToggle: MultiStateToggleButton? = null
	var rootView: View? = null
	var resolutionRate = 0
	var deviceIcon: ImageView? = null
	var castLayout: RelativeLayout? = null
	var isSearching = false
	var coverImage: ImageView? = null
	var frameWidth = 0
	var connectingLayout: RelativeLayout? = null
	var prefs: SharedPreferences? = null
	var screenButton: Button? = null
	@JvmField
	var prefsEditor: SharedPreferences.Editor? = null
	var connectedLayout2: LinearLayout? = null
	var cachedJpeg: ByteArray? = null
	var analytics: FirebaseAnalytics? = null
	var mainLayout: LinearLayout? = null
	var deviceText: TextView? = null
	var introLayout: RelativeLayout? = null
	var bitrateText: TextView? = null
	var isFullscreen = false
	var isConnecting = false
	var isPaused = false
	var isStopping = false
	var isRotationLocked = false
	var isPortrait = false
	var audioEnabled = true
	var bufferFrames = 0
	var audioStarted = false
	var audioPending = false
	var isFrameReady = false
	var isHdEnabled = false
	var errorCount = 0
	@JvmField
	var fps = -1
	var lastFrameTime: Long = -1
	var connectStartTime: Long = -1
	var audioStartTime: Long = -1
	var audioEndTime: Long = -1
	var isRotating = false
	var hasConnection: Boolean? = false
	@JvmField
	var clientIp: String? = ""
	var deviceModel: String? = "unknown"
	var defaultSoundDelay = 50
	var maxPingMs = 3000
	var dialogDelayMs = 0
	var defaultCompressionRate = 50
	@JvmField
	var defaultResolutionRate = 720
	@JvmField
	var isAutoRotate = true
	var audioEnabled2 = false
	var lastBitmap: Bitmap? = null
	var isImageReady = false
	var retryCount = 0
	var connectTimeoutMs = 20000
	var pendingFrames = ArrayList<ByteArray>()
	var isSendingFrame = false
	@JvmField
	var port = 0
	var mirrorId: String? = ""
	var frameCount = 0
	var httpClient: OkHttpClient? = null
	var localIpAddress: String? = ""
	var deviceUrl: String? = ""
	var serverUrl: String? = ""
	var placeholderImageRawId = R.raw.jpg1x1
	var firstDeviceIp: String? = ""
	var connectedModelName: String? = "Unknown"
	var connectedFriendlyName: String? = "Unknown"
	var connectedDeviceInfo: String? = ""
	var allowStartWithoutConnection = false
	var appId = "274144"
	var devAppId = "dev"
	@JvmField
	var chromeStartRawId = R.raw.chrome_start

	/**
	 * Routes a tapped device. An unconnected Roku device gets a refusal dialog, a layout swap or a
	 * power-on. A Roku device that is already connected is ignored. Every non-Roku path ends with
	 * connectedDevice set to null.
	 */
	var itemClickListener: AdapterView.OnItemClickListener = object : AdapterView.OnItemClickListener {
		override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
			val connectedDevice2 = parent.getItemAtPosition(position) as ConnectableDevice?
			allowStartWithoutConnection = false
			if (connectedDevice2 == null) return
			val model = connectedDevice2.modelName
			if (connectedDevice2.getServiceByName("Roku") != null) {
				if (!connectedDevice2.isConnected) {
					// These Roku based models do not support mirroring
					if (connectedDevice2.modelName.lowercase(Locale.getDefault())
							.contains("now tv") || connectedDevice2.friendlyName.lowercase(
							Locale.getDefault()
						).contains("now tv") || connectedDevice2.modelName.lowercase(
							Locale.getDefault()
						).contains("tvolution") || connectedDevice2.modelName.lowercase(
							Locale.getDefault()
						).contains("telstra") || connectedDevice2.friendlyName.lowercase(
							Locale.getDefault()
						).contains("telstra") || connectedDevice2.modelName.lowercase(
							Locale.getDefault()
						).contains("sky") || connectedDevice2.friendlyName.lowercase(
							Locale.getDefault()
						).contains("sky ticket")
					) {
						// Showing a dialog after the window token is gone throws
						// BadTokenException. It is caught and only logged, so the tap cannot crash
						// the activity.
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
								"de.zallarex.screen.mirroring.app.roku.MainActivityBase",
								"Fail to display Dialog (BadTokenException)"
							)
						}
						// Cleared so a refused model is never kept as the current device.
						connectedDevice = null
					} else if (alternativeEnabled) {
						connectLayout2!!.visibility = View.GONE
						mainLayout!!.visibility = View.VISIBLE
					} else if (connectedDevice2.getCapability(RokuService::class.java) != null) {
						// Roku devices
						connectedDevice2.getCapability(RokuService::class.java)
							.sendPowerOn(PowerOnCallback(this@MainActivityBase, connectedDevice2))
					}
				}
			} else {
				// Non-Roku devices found via DIAL are pointed to the matching app
				val dialService = connectedDevice2.getServiceByName("DIAL")
				if (dialService != null) {
					val desc = dialService.serviceDescription
					if (desc != null) {
						val manufacturer = desc.manufacturer
						if (manufacturer != null && manufacturer.lowercase(Locale.getDefault())
								.contains("amazon") && connectedDevice2.modelNumber != null && connectedDevice2.modelNumber.startsWith(
								"AEO"
							)
						) {
							if (AppUtils.isFreeBuild()) {
								switchToProApp()
							} else {
								showFireTvDialog()
							}
							connectedDevice = null
						} else if (manufacturer != null && manufacturer.lowercase(Locale.getDefault())
								.contains("amazon") || connectedDevice2.modelNumber != null && connectedDevice2.modelNumber.startsWith(
								"AFT"
							) || connectedDevice2.friendlyName != null && connectedDevice2.friendlyName.lowercase(
								Locale.getDefault()
							).equals("amazondevice") || desc.port == 60000
						) {
							if (AppUtils.isFreeBuild()) {
								switchToProApp()
							} else {
								showFireTvDialog()
							}
							connectedDevice = null
						} else if (manufacturer != null && manufacturer.lowercase(Locale.getDefault())
								.contains("google") || manufacturer != null && manufacturer.lowercase(
								Locale.getDefault()
							).contains("xiaomi") || connectedDevice2.modelName != null && connectedDevice2.modelName.lowercase(
								Locale.getDefault()
							).contains("android tv") || connectedDevice2.friendlyName != null && connectedDevice2.friendlyName.lowercase(
								Locale.getDefault()
							).contains("android tv") || desc.port == 8008 || desc.port == 8009
						) {
							val alertTitle =
								resources.getString(R.string.connect_wrong_app_title)
							val alertMsg: String
							val alertButton: String
							var wrongAppListener: DialogInterface.OnClickListener
							// The pro package is preferred and the free one is the fallback. If
							// neither is installed, the dialog offers a download instead of a
							// switch.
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
								wrongAppListener = ChromecastSwitchListener(this@MainActivityBase, intent)
							} else {
								alertMsg =
									resources.getString(R.string.connect_chromecast_download_msg)
								alertButton =
									resources.getString(R.string.connect_wrong_app_download_btn)
								wrongAppListener = ChromecastDownloadListener(this@MainActivityBase)
							}
							try {
								val builder = AlertDialog.Builder(appContext)
								builder.setTitle(alertTitle).setMessage(alertMsg).setCancelable(true)
									.setPositiveButton(alertButton, wrongAppListener)
								builder.create().show()
							} catch (e: WindowManager.BadTokenException) {
								Log.e(
									"de.zallarex.screen.mirroring.app.roku.MainActivityBase",
									"Fail to display Dialog (BadTokenException)"
								)
							}
							connectedDevice = null
						} else {
							// Anything unmatched falls back to sharing through the browser, the
							// same as a missing description or a missing DIAL service.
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

	var deviceListener: ConnectableDeviceListener = object : ConnectableDeviceListener {
		override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
			// The displayed device info is reset to its defaults before the teardown.
			connectedDeviceInfo = ""
			connectedModelName = "Unknown"
			connectedFriendlyName = "Unknown"
			val current = connectedDevice
			if (current != null) {
				// Detach before disconnecting, so this listener gets no further callbacks for the
				// dropped device.
				current.removeListener(deviceListener)
				connectedDevice!!.disconnect()
				connectedDevice = null
			}
			updateStatusPanels()
			q()
		}

		override fun onDeviceDisconnected(device: ConnectableDevice?, error: Error?) {
			updateStatusPanels()
			q()
		}

		override fun onDeviceReady(device: ConnectableDevice?) {
			// Stored before the capability check. connectedDevice stays set even when the device
			// lacks RokuService and the error path is taken.
			connectedDevice = device
			if (alternativeEnabled) {
				deviceIcon!!.visibility = View.GONE
			} else {
				deviceIcon!!.visibility = View.VISIBLE
			}
			val readyDevice = connectedDevice
			if (readyDevice != null && readyDevice.getCapability(RokuService::class.java) != null) {
				connectedModelName = connectedDevice!!.modelName
				connectedFriendlyName = connectedDevice!!.friendlyName
				// runOnUiThread runs inline when already on the UI thread; otherwise the view
				// changes are posted to it.
				runOnUiThread {
					connectLayout2!!.visibility = View.GONE
					mainLayout!!.visibility = View.VISIBLE
					deviceIcon!!.visibility = View.VISIBLE
					// A duration of 0 is Snackbar.LENGTH_LONG.
					val snackbar = Snackbar.make(
						rootView!!,
						resources.getString(R.string.snackbar_dial_success), 0
					)
					snackbar.l(-1)
					snackbar.e = 6000
					val snackbarLayout: BaseTransientBottomBar.SnackbarBaseLayout = snackbar.c
					com.google.android.gms.measurement.internal.a_2.u(
						com.google.android.gms.measurement.internal.a_2.i(
							this@MainActivityBase,
							R.color.colorAccentDark, snackbarLayout,
							R.id.snackbar_text
						) as TextView, -1, 5, snackbar
					)
				}
			} else {
				reportError("onDeviceReady - mDevice is null", null)
			}
		}

		override fun onCapabilityUpdated(device: ConnectableDevice?, added: List<String>?, removed: List<String>?) {}

		override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {}
	}

	var discoveryListener: DiscoveryManagerListener = object : DiscoveryManagerListener {
		override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
			AppUtils.init(appContext)
			// The scan starts only once, for the first added device with an IP. If that device
			// reports an empty IP, firstDeviceIp stays empty, so a later device can start another
			// scan.
			if (AppUtils.isNetworkScanEnabled() && TextUtils.isEmpty(firstDeviceIp) && device != null) {
				firstDeviceIp = device.ipAddress
				// Ping every host of the device's subnet (or the DNS server's subnet as fallback)
				Thread {
					// The prepared Looper lets Handler() bind to this thread. Looper.loop() then
					// keeps the thread alive to run PingResultTask and does not return while the
					// looper runs.
					Looper.prepare()
					AppUtils.init(appContext)
					val deviceIp = firstDeviceIp
					val empty = TextUtils.isEmpty(deviceIp)
					val subnet: String
					if (!empty) {
						val parts = deviceIp!!.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
						subnet = parts[0] + "." + parts[1] + "." + parts[2]
					} else {
						// dhcpInfo.dns1 stores the address with the first octet in the lowest
						// byte. For example, 0x0101A8C0 gives "192.168.1".
						val dns1 = (AppUtils.context.getSystemService("wifi") as WifiManager).dhcpInfo.dns1
						subnet = String.format(
							"%d.%d.%d", dns1 and 0xff,
							dns1 shr 8 and 0xff, dns1 shr 16 and 0xff
						)
					}
					if (!TextUtils.isEmpty(subnet)) {
						// Hosts .2 to .254 are probed; .0, .1 and .255 are skipped. All 253 pings
						// are started without waiting for any of them.
						for (host in 2 until 255) {
							val address = "$subnet.$host"
							val runtime = Runtime.getRuntime()
							try {
								// One echo request (-c 1) with TTL 1 (-t 1), so probes stay on the
								// local segment.
								val process = runtime.exec("/system/bin/ping -c 1 -t 1 $address")
								// After an exec error is recorded, later processes still start but
								// are no longer added to pingProcesses.
								if (TextUtils.isEmpty(AppUtils.pingError)) {
									@Suppress("UNCHECKED_CAST")
									(AppUtils.pingProcesses as HashMap<Process, String>).put(process, address)
								}
							} catch (e: Exception) {
								AppUtils.pingError = StringBuilders.create("Error runtime.exec: ").append(e.message).toString()
							}
						}
						// Posted after every ping has been launched; it runs on this thread's
						// looper once Looper.loop() starts.
						Handler().post(PingResultTask())
					}
					Looper.loop()
				}.start()
			}
			// The device list is refreshed on every add, whether or not a scan was started.
			runOnUiThread(DeviceListRefresher(this@MainActivityBase))
			updateStatusPanels()
		}

		override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {
			runOnUiThread(DeviceListRefresher(this@MainActivityBase))
			updateStatusPanels()
		}

		override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
			q()
		}

		override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {}
	}
}
