package de.zallarex.screen.mirroring.app.roku

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.display.VirtualDisplay
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import base.BaseActivity
import capture.ScreenCapture
import com.connectsdk.device.ConnectableDevice
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.zzd
import com.google.android.play.core.review.zzi
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import compat.ContextHelper
import de.zallarex.screen.mirroring.app.roku.util.MirroringService
import handlers.ReviewCompleteListener
import prefs.AppSettings

abstract class MainActivityBase : BaseActivity() {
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
                    // The URL is rejected when it is empty, when Uri.parse threw (uri stays null),
                    // or when it does not start with one of the three accepted hosts. The match is
                    // a plain string prefix test on the raw text. url!! cannot fail here because
                    // TextUtils.isEmpty has already returned false, which also covers null.
                    if (TextUtils.isEmpty(url) || uri == null || !(url!!.startsWith("https://qr-one.example") || url.startsWith("https://qr-two.example") || url.startsWith("https://qr-three.example"))) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                try {
                                    // The builder uses the static appContext. That lateinit must
                                    // be set before any result arrives, or it throws
                                    // UninitializedPropertyAccessException.
                                    val contextThemeWrapper: AlertDialog.Builder = AlertDialog.Builder(MainActivityBase.appContext)
                                    contextThemeWrapper.setCancelable(true)
                                    contextThemeWrapper.setTitle(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_title))
                                    contextThemeWrapper.setMessage(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_msg))
                                    contextThemeWrapper.setPositiveButton(appContext.getString(android.R.string.ok), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            // Every way out of this dialog reopens manual IP entry
                                            // first, so the user is never left without a way to
                                            // connect. The other buttons then open the browser or
                                            // the store on top of it.
                                            showIpEntryDialog(this@MainActivityBase)
                                        }
                                    })
                                    contextThemeWrapper.setNeutralButton(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_btn_learn_more), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                            val webIntent: Intent
                                            val webpage = Uri.parse(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_btn_learn_more_url))
                                            webIntent = Intent(Intent.ACTION_VIEW, webpage)
                                            try {
                                                startActivity(webIntent)
                                            } catch (e: android.content.ActivityNotFoundException) {
                                                val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                builder1.setTitle(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_title)).setMessage(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), object : DialogInterface.OnClickListener {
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
                                    contextThemeWrapper.setNegativeButton(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_btn_update), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                            val uri = Uri.parse("market://details?id=" + appContext.getPackageName())
                                            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                                            // NO_HISTORY keeps the store activity out of the back
                                            // stack. MULTIPLE_TASK with CLEAR_WHEN_TASK_RESET
                                            // keeps it apart from this app's task.
                                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                                            try {
                                                startActivity(goToMarket)
                                            } catch (e: android.content.ActivityNotFoundException) {
                                                val storeUri = Uri.parse("http://play.google.com/store/apps/details?id=" + appContext.getPackageName())
                                                try {
                                                    startActivity(Intent(Intent.ACTION_VIEW, storeUri))
                                                } catch (e2: android.content.ActivityNotFoundException) {
                                                    val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                    builder1.setTitle(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_title)).setMessage(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), object : DialogInterface.OnClickListener {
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
                                    contextThemeWrapper.setOnCancelListener(object : DialogInterface.OnCancelListener {
                                        override fun onCancel(dialog: DialogInterface) {
                                            showIpEntryDialog(this@MainActivityBase)
                                        }
                                    })
                                    // show() throws BadTokenException when the activity window is
                                    // already gone. It is only logged, so no dialog appears in
                                    // that case.
                                    try {
                                        val alert: AlertDialog = contextThemeWrapper.create()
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
                        // getQueryParameter returns null when "key" is absent, so
                        // shareToBrowserApp can receive null.
                        shareToBrowserApp(uri.getQueryParameter("key"))
                    } else if (uri.path.equals("/download9")) {
                        // A /download9 code with no query string at all gets the receiver-version
                        // snackbar instead of a connection attempt.
                        if (uri.query != null && uri.query.length > 0) {
                            val rokuIP: String? = uri.getQueryParameter("rokuIP")
                            // 0.0.0.0 and 0.0.0.1 are placeholder addresses of a receiver without a valid IP
                            if (!TextUtils.isEmpty(rokuIP) && (rokuIP.equals("0.0.0.0") || rokuIP.equals("0.0.0.1"))) {
                                // errorInfo is used three times: appended to the dialog message,
                                // passed to the feedback email, and logged as the analytics
                                // error_type.
                                var errorInfo: String
                                if (rokuIP.equals("0.0.0.0")) {
                                    errorInfo = "(QR Code Error: Invalid IP 0.0.0.0)"
                                } else {
                                    errorInfo = "(QR Code Error: Invalid IP 0.0.0.1)"
                                }
                                // The analytics event is skipped when analytics is null, but the
                                // error dialog below is shown either way.
                                if (analytics != null) {
                                    val bundle = Bundle()
                                    bundle.putString("device", Build.MANUFACTURER + " / " + Build.MODEL)
                                    AppSettings.init(appContext)
                                    val appSettings = AppSettings.instance
                                    bundle.putString("android_os", appSettings.getAndroidVersion())
                                    // error_type is capped at 99 characters. Both current messages
                                    // are 35 characters long, so min(35, 99) keeps them whole.
                                    bundle.putString("error_type", errorInfo.substring(0, Math.min(errorInfo.length, 99)))
                                    AppSettings.init(appContext)
                                    val installerPackage = appSettings.getInstallerPackage()
                                    AppSettings.init(appContext)
                                    val initiatingPackage = appSettings.getInitiatingPackage()
                                    // An empty or null installer or initiating package is logged
                                    // as a fixed "unknown" text, so the bundle always carries both
                                    // keys.
                                    bundle.putString("installer_package", (if (!TextUtils.isEmpty(installerPackage)) com.google.android.gms.measurement.internal.a_2.j(installerPackage, 99, 0) else "installer unknown"))
                                    bundle.putString("initiating_package", (if (!TextUtils.isEmpty(initiatingPackage)) com.google.android.gms.measurement.internal.a_2.j(initiatingPackage, 99, 0) else "initiator unknown"))
                                    analytics!!.a.zzx("qr_error", bundle)
                                }
                                try {
                                    val contextThemeWrapper: AlertDialog.Builder = AlertDialog.Builder(MainActivityBase.appContext)
                                    contextThemeWrapper.setTitle(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_ip_title)).setMessage(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_ip_msg) + "\n\n" + errorInfo).setCancelable(true).setPositiveButton(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_ip_btn), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            // Only the positive button sends feedback. The
                                            // negative button and cancelling just close the
                                            // dialog.
                                            sendFeedbackEmail(this@MainActivityBase, errorInfo)
                                        }
                                    }).setNegativeButton(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.cancel), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            return
                                        }
                                    })
                                    val alert: AlertDialog = contextThemeWrapper.create()
                                    alert.show()
                                } catch (bade: WindowManager.BadTokenException) {
                                    Log.e(TAG, "Fail to display Dialog (BadTokenException)")
                                }
                            } else {
                                var text: String = getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.snackbar_qr_success)
                                // With HD enabled the pro text is always used. Otherwise it is
                                // used only when the scanner package is installed and enabled.
                                // NameNotFoundException leaves exists false.
                                if (!isHdEnabled) {
                                    var exists: Boolean = false
                                    try {
                                        exists = AppSettings.context.getPackageManager().getApplicationInfo("de.zallarex.document.qrcode.scanner", 0).enabled
                                    } catch (exc: PackageManager.NameNotFoundException) {
                                    }
                                    if (exists) {
                                        text = getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.snackbar_qr_success_pro)
                                    }
                                } else {
                                    text = getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.snackbar_qr_success_pro)
                                }
                                val mySnackbar: Snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_LONG)
                                mySnackbar.l(Color.WHITE)
                                mySnackbar.e = 8000
                                // The store action is attached only when HD is off and the scanner
                                // package is missing or disabled. This repeats the same package
                                // check as above, so text and action agree.
                                if (!isHdEnabled) {
                                    var exists: Boolean = false
                                    try {
                                        exists = AppSettings.context.getPackageManager().getApplicationInfo("de.zallarex.document.qrcode.scanner", 0).enabled
                                    } catch (exc: PackageManager.NameNotFoundException) {
                                    }
                                    if (!exists) {
                                        mySnackbar.setAction(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.snackbar_qr_success_btn), object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                val uri: Uri
                                                val uri2: Uri
                                                AppSettings.init(appContext)
                                                // The store order is Amazon first, then Play Store,
                                                // then the AppGallery URL. Only the Play Store
                                                // branch has a separate http fallback; elsewhere
                                                // uri2 equals uri, so the retry opens the same
                                                // target.
                                                if (AppSettings.isAmazonStore()) {
                                                    uri = Uri.parse("amzn://apps/android?p=de.zallarex.document.qrcode.scanner")
                                                    uri2 = uri
                                                } else {
                                                    if (AppSettings.hasPlayStore(appContext)) {
                                                        // %3D is the percent-encoded '=', so the whole utm
                                                        // value stays inside the single referrer parameter.
                                                        // Free and HD builds send different source values.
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
                                                // The fallback chain is the store scheme, then the
                                                // web URL, then a "no browser installed" dialog.
                                                // Each step runs only when the previous one throws
                                                // ActivityNotFoundException.
                                                try {
                                                    startActivity(goToMarket)
                                                } catch (e: android.content.ActivityNotFoundException) {
                                                    try {
                                                        startActivity(Intent(Intent.ACTION_VIEW, uri2))
                                                    } catch (e: android.content.ActivityNotFoundException) {
                                                        val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                        builder1.setTitle(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_title)).setMessage(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), object : DialogInterface.OnClickListener {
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
                                val snackbarView: View = com.google.android.gms.measurement.internal.a_2.i(this@MainActivityBase, de.zallarex.screen.mirroring.app.roku.R.color.colorAccentDark, mySnackbar.c, de.zallarex.screen.mirroring.app.roku.R.id.snackbar_text)
                                (snackbarView as TextView).setTextColor(Color.WHITE)
                                snackbarView.maxLines = 5
                                mySnackbar.i()
                                // The connection starts right after the snackbar is shown, whether
                                // or not the store action is used. The first argument is passed as
                                // null.
                                connectFromUri(null, uri)
                            }
                        } else {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    // This snackbar is anchored to cursorView, not rootView like
                                    // the success snackbar.
                                    val mySnackbar: Snackbar = Snackbar.make(cursorView, getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.snackbar_qr_scan_error_wrong_receiver_version), Snackbar.LENGTH_LONG)
                                    mySnackbar.l(Color.WHITE)
                                    mySnackbar.e = 12000
                                    val snackbarView: View = com.google.android.gms.measurement.internal.a_2.i(this@MainActivityBase, de.zallarex.screen.mirroring.app.roku.R.color.colorAccentDark, mySnackbar.c, de.zallarex.screen.mirroring.app.roku.R.id.snackbar_text)
                                    (snackbarView as TextView).setTextColor(Color.WHITE)
                                    snackbarView.maxLines = 5
                                    mySnackbar.i()
                                }
                            })
                        }
                    } else if (uri.path.equals("/download12")) {
                        // /download12 goes to the pro app on the Amazon store build and shows the
                        // Fire TV dialog on any other store.
                        if (AppSettings.isAmazonStore()) {
                            switchToProApp()
                        } else {
                            showFireTvDialog()
                        }
                    } else {
                        // This is the same wrong-QR dialog as the invalid-URL case, for accepted
                        // hosts with an unrecognised path.
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                try {
                                    val contextThemeWrapper: AlertDialog.Builder = AlertDialog.Builder(MainActivityBase.appContext)
                                    contextThemeWrapper.setCancelable(true)
                                    contextThemeWrapper.setTitle(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_title))
                                    contextThemeWrapper.setMessage(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_msg))
                                    contextThemeWrapper.setPositiveButton(appContext.getString(android.R.string.ok), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                        }
                                    })
                                    contextThemeWrapper.setNeutralButton(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_btn_learn_more), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                            val webIntent: Intent
                                            val webpage = Uri.parse(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_btn_learn_more_url))
                                            webIntent = Intent(Intent.ACTION_VIEW, webpage)
                                            try {
                                                startActivity(webIntent)
                                            } catch (e: android.content.ActivityNotFoundException) {
                                                val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                builder1.setTitle(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_title)).setMessage(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), object : DialogInterface.OnClickListener {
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
                                    contextThemeWrapper.setNegativeButton(appContext.getString(de.zallarex.screen.mirroring.app.roku.R.string.alert_qr_scan_error_wrong_qr_btn_update), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            showIpEntryDialog(this@MainActivityBase)
                                            val uri = Uri.parse("market://details?id=" + appContext.getPackageName())
                                            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                                            try {
                                                startActivity(goToMarket)
                                            } catch (e: android.content.ActivityNotFoundException) {
                                                val storeUri = Uri.parse("http://play.google.com/store/apps/details?id=" + appContext.getPackageName())
                                                try {
                                                    startActivity(Intent(Intent.ACTION_VIEW, storeUri))
                                                } catch (e2: android.content.ActivityNotFoundException) {
                                                    val builder1 = AlertDialog.Builder(MainActivityBase.appContext)
                                                    builder1.setTitle(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_title)).setMessage(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.ok), object : DialogInterface.OnClickListener {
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
                                    contextThemeWrapper.setOnCancelListener(object : DialogInterface.OnCancelListener {
                                        override fun onCancel(dialog: DialogInterface) {
                                            showIpEntryDialog(this@MainActivityBase)
                                        }
                                    })
                                    try {
                                        val alert: AlertDialog = contextThemeWrapper.create()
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
                // A denied capture permission stops both the scheduled server and mirroring before
                // telling the user. The snackbar runs on the UI thread because this result can
                // arrive off it.
                scheduleServerStop()
                stopMirroring()
                runOnUiThread(object : Runnable {
                    override fun run() {
                        val mySnackbar: Snackbar = Snackbar.make(rootView, getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.snackbar_capture_permission_denied_msg), Snackbar.LENGTH_LONG)
                        mySnackbar.l(Color.WHITE)
                        mySnackbar.e = 10000
                        mySnackbar.m(object : Snackbar.Callback() {
                            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            }

                            override fun onShown(sb: Snackbar?) {
                            }
                        })
                        val snackbarView: View = com.google.android.gms.measurement.internal.a_2.i(this@MainActivityBase, de.zallarex.screen.mirroring.app.roku.R.color.colorAccentDark, mySnackbar.c, de.zallarex.screen.mirroring.app.roku.R.id.snackbar_text)
                        (snackbarView as TextView).setTextColor(Color.WHITE)
                        snackbarView.maxLines = 3
                        mySnackbar.i()
                    }
                })
            } else if (resultCode == Activity.RESULT_OK && connectedDevice != null && (connectedDevice!!.isConnected || allowStartWithoutConnection)) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // frameHeight starts at 0, so the review flow is requested by default. A
                        // negative value turns it off.
                        if (frameHeight >= 0) {
                            // The application context is preferred for the review manager. The
                            // activity is the fallback when it is null.
                            var contextReview: Context? = getApplicationContext()
                            if (contextReview == null) {
                                contextReview = this@MainActivityBase
                            }
                            val newReviewManager = zzd(zzi(contextReview))
                            // The manager is kept in a field so it stays reachable after the
                            // request completes.
                            reviewManager = newReviewManager
                            try {
                                newReviewManager.requestReviewFlow().addOnCompleteListener(ReviewCompleteListener(this@MainActivityBase))
                            } catch (ex: java.lang.Exception) {
                                showRatingDialog()
                            }
                        }
                    }
                })
                // The service is started only when no projection is active, so a repeated grant
                // does not start it twice.
                if (!isProjectionActive) {
                    val startIntent = Intent(this@MainActivityBase, MirroringService::class.java)
                    try {
                        // From Android O on, a service started while the app may be in the
                        // background must be started as a foreground service.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            startService(startIntent)
                        } else {
                            ContextHelper.startForegroundService(this@MainActivityBase, startIntent)
                        }
                    } catch (e: java.lang.Exception) {
                        // The toast is shown only in the background, where the failure would
                        // otherwise go unnoticed. The error is recorded and mirroring is stopped
                        // in every case.
                        if (isInBackground) {
                            Toast.makeText(MainActivityBase.instance.getApplicationContext(), getResources().getString(de.zallarex.screen.mirroring.app.roku.R.string.mirror_background_service_not_started_toast), Toast.LENGTH_LONG).show()
                        }
                        FirebaseCrashlytics.getInstance().recordException(e)
                        scheduleServerStop()
                        stopMirroring()
                        reportError("startKeepAwakeService() - " + e.message, e)

                        // The service is stopped only if the projection flag is set, and the flag
                        // is cleared with it so later checks see no active projection.
                        if (isProjectionActive) {
                            stopService(Intent(this@MainActivityBase, MirroringService::class.java))
                            isProjectionActive = false
                        }
                    }
                }
                // isProjectionActive is read again here, after the service start attempt above.
                if (!isProjectionActive) {
                    // Give the mirroring service time to start before the projection is set up
                    Handler().postDelayed(Runnable { restartMediaProjection(resultCode, data) }, 2000)
                } else {
                    // When a projection is already active the service is already running, so the
                    // projection is restarted at once.
                    restartMediaProjection(resultCode, data)
                }
            }
        } else {
            // Request codes other than the QR scan (9001) and capture permission are left to the
            // base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    var cursorView: View? = null
    var rootView: View? = null
    var actionButton: Button? = null
    var connectedDevice: ConnectableDevice? = null
    var virtualDisplay: VirtualDisplay? = null
    var contentLayout: RelativeLayout? = null
    var orientationListener: OrientationListener? = null
    var alternativeEnabled = false
    var appStateHandler: ScreenCapture? = null
    var audioBuffer: ByteArray? = null
    var lockRotation = false
    /**
     * Negative values turn off the review request made after capture permission is granted.
     */
    var frameHeight = 0
    var analytics: FirebaseAnalytics? = null
    var isLandscape = false
    var audioPending = false
    var isStopping = false
    var featureEnabled = false
    var isHdEnabled = false
    var allowStartWithoutConnection = false
    var chromeStartRawId = R.raw.chrome_start
    var reviewManager: ReviewManager? = null
    var reviewInfo: ReviewInfo? = null

    companion object {
        private const val TAG = "de.zallarex.screen.mirroring.app.roku.MainActivityBase"
        /**
         * This must differ from 9001, the request code checked for the QR scan result.
         */
        private const val REQUEST_CODE_MEDIA_CAPTURE_PERMISSION = 100
        /**
         * The activity instance is static. It supplies the application context for the
         * service-failure toast.
         */
        lateinit var instance: MainActivityBase
        lateinit var appContext: Context
        /**
         * These flags are static, so they are shared by every instance of the activity and outlive
         * it.
         */
        var isProjectionActive = false
        var isInBackground = false
        var captureActive = false
    }

}
