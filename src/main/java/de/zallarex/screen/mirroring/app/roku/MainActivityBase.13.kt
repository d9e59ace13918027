package de.zallarex.screen.mirroring.app.roku

import activity.BaseActivity
import android.content.Context
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import capture.CaptureSession
import capture.ScreenCapture
import com.connectsdk.discovery.DiscoveryManager
import com.google.android.gms.common.util.IOUtils
import com.google.android.gms.measurement.internal.a_2
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.analytics.FirebaseAnalytics
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedInputStream
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import settings.AppSettings
import tasks.AudioStateRunnable

abstract class MainActivityBase : BaseActivity() {
    var analytics: FirebaseAnalytics? = null
    var cachedJpeg: ByteArray? = null
    var clientIp = ""
    lateinit var appStateHandler: ScreenCapture
    var placeholderImageRes: Int = R.raw.jpg1x1
    var reviewInfo: ReviewInfo? = null
    var reviewManager: ReviewManager? = null
    var retryCount2: Int = 0
    var audioPending: Boolean = false
    var isConnecting: Boolean = false
    var audioEnabled2: Boolean = false
    var audioStarted: Boolean = false
    var audioStartTime: Long = -1
    var audioEndTime: Long = -1
    var fps: Int = -1
    var mirrorId = ""
    var receiverName = "Unknown"
    var chromeStartRawId: Int = R.raw.chrome_start
    var casting: Boolean = false
    var retryCount: Int = 0
    var isStopping: Boolean = false
    var isRotating: Boolean = false
    var port: Int = 0
    var audioPipe: PipedInputStream? = null
    var dialogDelayMs: Int = 0
    var isAutoRotate: Boolean = true
    var receiverUserAgent: String = ""
    var isFrameReady: Boolean = false
    var pendingFrames = ArrayList<ByteArray?>()
    var isSearching: Boolean = false
    var bufferFrames = 0
    var lastFrameTime: Long = -1
    var discoveryManager: DiscoveryManager? = null
    inner class MirrorHttpServer: NanoHTTPD(port){
        public override fun serve(uri: String?, method: NanoHTTPD.Method?, headers: MutableMap<String, String>?, parameters: MutableMap<String, String>?, files: MutableMap<String, String>?): NanoHTTPD.Response {
            val status = NanoHTTPD.Response.Status.OK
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
                        AppSettings.init(appContext)
                        val settings = AppSettings.instance
                        bundle.putString("android_os", settings.osName())
                        bundle.putString("receiver",if (!TextUtils.isEmpty(receiverName)){a_2.j(receiverName, 99, 0)} else "receiver unknown")
                        bundle.putString("receiver_ua",if (!TextUtils.isEmpty(receiverUserAgent)){a_2.j(receiverUserAgent, 99, 0)} else "receiver unknown")
                        AppSettings.init(appContext)
                        val mirrorIp = settings.ip()
                        bundle.putString("mirror_ip",if (!TextUtils.isEmpty(mirrorIp)){a_2.j(mirrorIp, 99, 0)} else "ip empty")
                        bundle.putString("mirror_id",if (!TextUtils.isEmpty(mirrorId)){mirrorId} else "id not set")
                        bundle.putString("mirror_devices",if (!TextUtils.isEmpty(devices)){a_2.j(devices, 99, 0)} else "no devices found")
                        AppSettings.init(appContext)
                        val installerPackage = settings.installerPackage()
                        AppSettings.init(appContext)
                        val initiatorPackage = settings.initiatorPackage()
                        bundle.putString("installer_package",if (!TextUtils.isEmpty(installerPackage)){a_2.j(installerPackage, 99, 0)} else "installer unknown")
                        bundle.putString("initiating_package",if (!TextUtils.isEmpty(initiatorPackage)){a_2.j(initiatorPackage, 99, 0)} else "initiator unknown")
                        analytics!!.a.zzx("mirroring_used_by", bundle)
                    }
                }
            }

            if (headers != null && clientIp == "") {
                clientIp = headers["http-client-ip"] ?: ""
                if(clientIp != ""){
                    this@MainActivityBase.pingReceiver()
                }
            }

            if(!isConnecting){

                if(headers != null && headers["sound"] != null){
                    audioPending = true
                } else {
                    audioPending = false
                    if(isStopping){
                        runOnUiThread(AudioStateRunnable(this@MainActivityBase))
                    }
                }

                isConnecting = true
            }

            if (uri!!.contains("audio.wav")) {
                // Two-digit version number at a fixed position of the user agent
                if(retryCount==0) {
                    val userAgent = headers!!["user-agent"]
                    if(!TextUtils.isEmpty(userAgent)){
                        val chromeVersion = userAgent.orEmpty().substring(9,11).replace(".","").toInt()
                        if(chromeVersion >= 13){
                            retryCount++
                        }
                    }
                }

                // First request gets an empty WAV, later ones the audio pipe
                val response = if(retryCount == 0) {
                    audioStartTime = Date().time
                    val silenceByteArr = CaptureSession.toWav(ByteArray(0), 44100)
                    val t = NanoHTTPD.newChunkedResponse(status, "audio/x-wav", ByteArrayInputStream(silenceByteArr))
                    audioEndTime = Date().time
                    t
                } else {
                    NanoHTTPD.newChunkedResponse(status, "audio/x-wav", audioPipe)
                }
                retryCount++

                response.l = true
                return response
            }

            if(!casting){
                AppSettings.init(appContext)
                if(AppSettings.isCaptureAvailable()){
                    ByteArrayOutputStream()
                    try {
                        cachedJpeg = IOUtils.toByteArray(appContext.resources.openRawResource(chromeStartRawId))
                    } catch (e: IOException) {
                        // Fall back to a blank JPEG when the raw resource can't be read
                        val bm: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                        val baos = ByteArrayOutputStream()
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        cachedJpeg  = baos.toByteArray()
                        isAutoRotate = false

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
            fps = (1000 / (if(elapsed == 0L) 1L else elapsed)).toInt()
            lastFrameTime = now

            try {

                var response: NanoHTTPD.Response
                if (isFrameReady){
                    isFrameReady = false
                    response = NanoHTTPD.newChunkedResponse(status, "image/jpeg", ByteArrayInputStream(
                    IOUtils.toByteArray(appContext.resources.openRawResource(placeholderImageRes))
                    ))
                } else if (mediaProjection == null) {
                    response = NanoHTTPD.newChunkedResponse(status, "image/jpeg", ByteArrayInputStream(null))
                } else {
                    if(audioPending && retryCount2 > 0 && isSearching && pendingFrames[0] != null){
                        bufferFrames = fps * dialogDelayMs / 1000
                        if(pendingFrames.size < bufferFrames){
                            pendingFrames.add(pendingFrames.get(pendingFrames.size - 1))
                        }
                        response = NanoHTTPD.newChunkedResponse(status, "image/jpeg", ByteArrayInputStream(pendingFrames[0]))
                        pendingFrames.removeAt(0)
                    } else {
                        response = NanoHTTPD.newChunkedResponse(status, "image/jpeg", ByteArrayInputStream(cachedJpeg))
                    }

                }

                response.g["Cache-Control"] = "no-cache, no-store, must-revalidate"
                response.g["Pragma"] = "no-cache"
                response.g["Expires"] = "0"
                response.g["Connection"] = "keep-alive"

                if(isStopping){
                    response.g["Sound"] = "true"
                } else {
                    response.g["Sound"] = "false"
                }

                if(audioStarted){
                    response.g["SoundPermission"] = "true"
                } else {
                    response.g["SoundPermission"] = "false"
                }


                return response
            } catch (e: Exception) {
                return NanoHTTPD.newFixedLengthResponse(
                        status,
                        "text/html",
                        "Error (image): " + e.message
                )
            } finally {
                this@MainActivityBase.isAutoRotate = true
            }
        }
    }


    companion object {
        lateinit var appContext: Context
        var mediaProjection: MediaProjection? = null
        var isProjectionActive = false
    }
}
