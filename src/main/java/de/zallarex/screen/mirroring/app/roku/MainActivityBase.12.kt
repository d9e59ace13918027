package de.zallarex.screen.mirroring.app.roku

import activity.BaseActivity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.util.Log
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.connectsdk.discovery.DiscoveryManager
import com.google.android.play.core.review.ReviewInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.ArrayList
import settings.AppSettings
import tasks.ForegroundTask

/**
 * Base activity that captures screen frames through an ImageReader, scales each one into a
 * 1280x720 JPEG and keeps the result in cachedJpeg.
 */
abstract class MainActivityBase : BaseActivity() {
    var audioEnabled2: Boolean = false
    var cachedJpeg: ByteArray? = null
    var compressionRate: Int = 0
    lateinit var connectProgress: ProgressDialog
    var connecting: Boolean = false
    var discoveryManager: DiscoveryManager? = null
    var dialogDelayMs: Int = 0
    var footerLayout: RelativeLayout? = null
    var handler: Handler? = null
    var imageReader: ImageReader? = null
    var isAutoRotate: Boolean = true
    var isHdEnabled: Boolean? = false
    var isLandscape: Boolean = false
    var isRotationLocked: Boolean = false
    var isSearching: Boolean = false
    var isStopping: Boolean = false
    var lastBitmap: Bitmap? = null
    var maxPingMs: Int = 3000
    var orientationListener: OrientationListener? = null
    /**
     * Receives a copy of each encoded frame only while isStopping is set and retryCount2 is above
     * zero.
     */
    var pendingFrames = ArrayList<ByteArray>()
    var pipeOut: PipedOutputStream? = null
    var projectionManager: MediaProjectionManager? = null
    var reviewInfo: ReviewInfo? = null
    var screenDensity = 0
    var screenHeight = 0
    var screenWidth = 0
    var skipFrames: Int = 0
    lateinit var startButton: Button
    var virtualDisplay: VirtualDisplay? = null
    lateinit var actionButton3: Button
    lateinit var alternativeSwitch: Switch
    lateinit var deviceLayout: RelativeLayout
    var errorReported = false
    var introLayout: RelativeLayout? = null
    var audioPending = false
    var retryCount2: Int = 0
    var retryCount: Int = 0
    var bitrateEstimate: Int = 0

    inner class AppLifecycleListener : LifecycleObserver {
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

        /**
         * Shares the ON_START event with onAppForegrounded, so both run on every return to the
         * foreground.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            AppSettings.init(appContext)

            val platform = AppSettings.platform
            platform.setActive(true)

            AppSettings.init(appContext)

            // The fix is applied if either the system feature is present or the kernel version
            // string contains "cyanogenmod".
            if ( AppSettings.context.packageManager.hasSystemFeature( "com.cyanogenmod.android" ) ) {
                platform.applyCyanogenModFix()
            } else {
                val prop = System.getProperty("os.version")
                if (prop.contains("cyanogenmod") ) {
                    platform.applyCyanogenModFix()
                }
            }

            if (!isHdEnabled!! && (footerLayout == null || footerLayout!!.visibility != View.VISIBLE)) {
                val handler = Handler()
                // Introduction visibility is checked when the runnable fires, 1500 ms later, not
                // when it is posted.
                val runnable = object : Runnable {
                    override fun run() {
                        if (introLayout!!.visibility != View.VISIBLE) {
                            runOnUiThread(ForegroundTask(this@MainActivityBase))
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


    override fun onStop() {
        Log.d("de.zallarex.screen.mirroring.app.roku.MainActivityBase", "onStop()")
        // Discovery stops whenever the activity leaves the screen, not only when it is finished.
        discoveryManager?.stop()

        super.onStop()
    }

    inner class OrientationListener(context: Context) : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            // isRotationLocked drops events while a change is pending. It is cleared here only
            // when no change is needed; after a posted change it stays set until something else
            // clears it.
            if (!isRotationLocked) {
                isRotationLocked = true
                // True for 46–134 and 226–314 degrees. The unknown value -1 (device lying flat) is
                // not in this range, so it takes the other branch.
                if (orientation < 315 && orientation > 45 && (orientation < 135 || orientation > 225)) {
                    if (isLandscape) {
                        val handler = Handler()
                        val runnable = object : Runnable {
                            override fun run() {
                                isLandscape = false
                                handleRotation(this@MainActivityBase)
                            }
                        }
                        handler.postDelayed(runnable, 100)
                    } else {
                        isRotationLocked = false
                    }
                } else if (isLandscape) {
                    isRotationLocked = false
                } else {
                    val handler = Handler()
                    val runnable = object : Runnable {
                        override fun run() {
                            isLandscape = true
                            handleRotation(this@MainActivityBase)
                        }
                    }
                    handler.postDelayed(runnable, 100)
                }
            }
        }
    }

    inner class ProjectionCallback : MediaProjection.Callback() {
        override fun onStop() {
            // Teardown is posted to handler. Clearing the listener stops further frames from being
            // encoded.
            handler!!.post {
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

                mediaProjection?.unregisterCallback(this@ProjectionCallback)
            }
        }

    }

    inner class ImageAvailableListener : ImageReader.OnImageAvailableListener {

        override fun onImageAvailable(imageReader: ImageReader) {
            var img: Image? = null
            var baos = ByteArrayOutputStream()

            try {
                // acquireLatestImage drops older queued images. A return here still runs the
                // finally block.
                img = imageReader.acquireLatestImage() ?: return


                // isAutoRotate gates encoding. Every path below clears it, so one frame is handled
                // per set.
                if (isAutoRotate) {
                    // With skipFrames at zero, the gate is cleared and nothing is encoded.
                    if (skipFrames != 0) {

                        if (img.planes[0].buffer == null) {
                            return
                        }

                        // Create bitmap
                        val pixelStride = img.planes[0].pixelStride
                        val rowStride = img.planes[0].rowStride
                        // Rows may be wider than the screen. With screenWidth 1080, pixelStride 4
                        // and rowStride 4352, rowPadding is 32 bytes, so the bitmap is 1088 pixels
                        // wide and its right edge holds padding.
                        val rowPadding = rowStride - pixelStride * screenWidth

                        // create bitmap
                        lastBitmap = Bitmap.createBitmap(
                            screenWidth + rowPadding / pixelStride,
                            screenHeight,
                            Bitmap.Config.ARGB_8888
                        )

                        val buffer = img.planes[0].buffer

                        // copyPixelsFromBuffer throws if the buffer holds fewer bytes than the
                        // bitmap needs, so such frames are skipped.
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
                        // height 576, dy 72.
                        if (bw < bh) {
                            if (device_ratio >= 1f) {
                                scale = 1280f / bw
                                dx = (1280f - bw * scale) / 2
                            } else {
                                scale = 720 / bh
                                dx = (1280f - bw * scale) / 2
                            }
                        } else {
                            if (device_ratio >= 1f) {
                                scale = 1280f / bw
                                dy = (720 - bh * scale) / 2
                            } else {
                                scale = 720f / bh
                                dy = (720f - bh * scale) / 2
                            }
                        }

                        val m = Matrix()
                        m.postTranslate(dx, dy)
                        // preScale puts the scale before the translation, so dx and dy are in
                        // output pixels.
                        m.preScale(scale, scale)

                        val paint = Paint()
                        paint.isFilterBitmap = true

                        canvas.drawBitmap(lastBitmap!!, m, paint)

                        if (newImage != null) {
                            // 0-100 -> 100 == best quality
                            val compRate = when (compressionRate) {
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
                                    // Adaptive mode: an estimate above 33 gives quality 100, 10–33
                                    // gives 90, 6–9 gives 80 and 1–5 gives 70. Zero gives 100.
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

                            if (isStopping &&
                                retryCount2 > 0
                            ) {
                                cachedJpeg = baos.toByteArray()
                                pendingFrames.add(cachedJpeg!!)

                                isAutoRotate = false
                                // The dialog is shown only before isSearching is set. The delayed
                                // task sets it, so the dialog appears at most once until
                                // isSearching is cleared.
                                if (!isSearching &&
                                    audioPending &&
                                    !connectProgress.isShowing
                                ) {
                                    runOnUiThread {
                                        if (!connectProgress.isShowing) {
                                            try {
                                                connectProgress.setMessage(
                                                    String.format(
                                                        resources.getString(R.string.mirror_syncing_msg),
                                                        maxPingMs / 100f * retryCount2 / 1000.0f
                                                    )
                                                )
                                                connectProgress.show()
                                            } catch (ignored: WindowManager.BadTokenException) {
                                                Log.e(
                                                    "de.zallarex.screen.mirroring.app.roku.MainActivityBase",
                                                    "Fail to display Dialog (BadTokenException)"
                                                )
                                            }
                                        }
                                    }

                                    handler!!.postDelayed(
                                        {
                                            isSearching = true
                                            if (connectProgress.isShowing) {
                                                runOnUiThread {
                                                    if (connectProgress.isShowing) {
                                                        try {
                                                            if (connectProgress != null && connectProgress.isShowing) {
                                                                connectProgress.dismiss()
                                                            }
                                                        } catch (ignored: WindowManager.BadTokenException) {
                                                            Log.e(
                                                                "de.zallarex.screen.mirroring.app.roku.MainActivityBase",
                                                                "Fail to display Dialog (BadTokenException)"
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                        dialogDelayMs.toLong()
                                    )
                                }
                            } else {
                                cachedJpeg = baos.toByteArray()

                                isAutoRotate = false
                                try {
                                    baos.flush()
                                    baos.close()
                                } catch (e: IOException) { }
                            }
                        }
                    } else {
                        isAutoRotate = false
                        return
                    }

                    // Guarantees a non-null cachedJpeg, falling back to a blank 100x100 JPEG at
                    // quality 100.
                    if (cachedJpeg == null) {
                        val bm =
                            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                        baos = ByteArrayOutputStream()
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        cachedJpeg = baos.toByteArray()
                        isAutoRotate = false
                        try {
                            baos.close()
                        } catch (e: IOException) { }
                    }
                }
            } catch (e: Exception) {
                // When errorReported is set, reporting and stopping are skipped.
                if (!errorReported) {
                    // Reporting and stopping run on the UI thread, not the image reader's thread.
                    runOnUiThread {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        scheduleServerStop()
                        stopMirroring()
                        val msg = "onImageAvailable() - " + e.message
                        reportError(msg, e)
                    }
                }
            } finally {
                if (img != null) {
                    // Each acquired image must be closed, or the reader runs out of buffers and
                    // stops delivering frames.
                    img.close()
                }
                try {
                    baos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // lastBitmap is recycled after every frame, including early returns, so it is
                // never valid outside this method.
                if (lastBitmap != null && !lastBitmap!!.isRecycled) {
                    lastBitmap!!.recycle()
                }
            }
        }

    }

    companion object {
        /**
         * Process-wide state shared by all instances. Every field here is null or false until set.
         */
        var instance: MainActivityBase? = null
        var appContext: Context? = null
        var mediaProjection: MediaProjection? = null
        var isProjectionActive = false

        var isInBackground = false
    }

    abstract fun updateUi()
    abstract fun startMirroring2()
    abstract fun startDiscovery()
    abstract fun prepareCapture()
    abstract fun stopCapture2()
    abstract fun stopMirroring2()
    abstract fun startCapture2()
    abstract fun requestPermission()
    abstract fun resetState()
    abstract fun setConnected(b: Boolean)
}
