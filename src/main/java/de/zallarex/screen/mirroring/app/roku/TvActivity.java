/*
 * Full-screen activity that keeps a WebView loading one fixed player page and shows it only once a
 * page has finished loading. onCreate only finds the WebView; each onResume reapplies every
 * setting, installs a fresh WebViewClient and starts a hidden load. The client's callbacks move
 * the view between hidden and visible: a page error hides it and reloads, a finished page scrolls
 * and reveals it. Certificate errors become a non-cancelable dialog whose buttons get the
 * SslErrorHandler through the ssl listener classes.
 */
package de.zallarex.screen.mirroring.app.roku;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.zallarex.screen.mirroring.app.ssl.SslCancelListener;
import de.zallarex.screen.mirroring.app.ssl.SslProceedListener;

import java.util.Calendar;
import java.util.Date;

public class TvActivity extends Activity {

    /**
     * Log tag for the WebView callbacks; the lifecycle methods log under their own fixed tags
     * instead.
     */
    public static final String TAG = TvActivity.class.getName();

    /**
     * Set in onCreate so the anonymous WebViewClient can build its dialog from the activity,
     * because inside that client "this" is the client, not a Context.
     */
    public Context context;
    public WebView webView;

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the activity and
        // its WebView survive and the next onResume reloads the page.
        moveTaskToBack(true);
    }

    /**
     * Method which is called when an activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before any WebViewClient callback runs, since the certificate dialog
        // reads it.
        this.context = this;
        setContentView(R.layout.activity_tv);

        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //reference to webview
        this.webView = findViewById(R.id.webView);
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i("TVActivityDestroy", "This Activity was destroyed");
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.i("TVActivityPause", "This Activity was paused");
    }

    @Override
    public void onResume(){
        super.onResume();
        // Everything below runs on every resume, not once, so each return to the screen replaces
        // the client and restarts the load from the hidden state.
        Log.i("TVActivityResume", "This Activity was resumed");

        //enable and configure WebSettings
        final WebSettings webSettings = webView.getSettings();
        //enable Javascript
        webSettings.setJavaScriptEnabled(true);
        //disable windows creation by scripts
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        //disable multi buffer windows
        webSettings.setSupportMultipleWindows(false);
        //allow access to file
        webSettings.setAllowFileAccess(true);
        //enable dom storage
        webSettings.setDomStorageEnabled(true);
        //disable db
        webSettings.setDatabaseEnabled(false);
        //disable saving of form data
        webSettings.setSaveFormData(false);
        //disable saving passwords
        webSettings.setSavePassword(false);
        //enable zoom
        webSettings.setBuiltInZoomControls(true);
        //user overview mode
        webSettings.setLoadWithOverviewMode(true);
        //use wide viewport
        webSettings.setUseWideViewPort(true);
        //set highest priority for renderer
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //set cookie configurations

        try {
            // Any exception in the cookie setup skips the rest of this block, so steps after a
            // failing call are left at their defaults while the page still loads.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            CookieManager.setAcceptFileSchemeCookies(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
        } catch (Exception ex) {
            // failures of the cookie setup are ignored
        }

        //allow secure and mixed mode
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        //allows an video to autoplay
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        //do not allow file urls to access other origins
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        //do not allow file urls to access other files
        webSettings.setAllowFileAccessFromFileURLs(false);
        //dont show zoom controls
        webSettings.setDisplayZoomControls(false);
        //allow an external entity to access the webkit content
        webSettings.setAllowContentAccess(true);

        //create Callback
        this.webView.setWebViewClient(new WebViewClient() {

            /* This is called when the certificate of a page can not be verified */
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
                // Picks which message string and which certificate fields the dialog text is built
                // from.
                int errorType = error.getPrimaryError();

                Log.d(TAG, "onReceivedSslError");
                // The title always comes from one resource; only the message varies by error type.
                String dialogTitle = "";
                String dialogMessage = "";

                // Stays empty for a type not matched below, and the dialog then shows only the
                // generic warning and question, starting with a space.
                String messageError = "";
                String messageWarningWebsite = getResources().getString(R.string.sslWebsiteWarning);
                String messageQuestion = getResources().getString(R.string.sslProceedQuestion);

                String urlGivenBySites = error.getUrl();



                dialogTitle = getResources().getString(R.string.sslErrorTitle);

                // Each format string takes the failing URL first and, for the date and mismatch
                // cases, a second value read from the certificate.
                if( errorType == SslError.SSL_INVALID ) {
                    messageError = String.format(getResources().getString(R.string.sslInvalidMessage), urlGivenBySites);
                } else if( errorType == SslError.SSL_DATE_INVALID ) {
                    // A date error doesn't say which bound failed, so the current time decides: if
                    // now is after the not-after date the expired text is used, otherwise the
                    // not-yet-valid text with the not-before date.
                    Calendar calendar = Calendar.getInstance();
                    Date today = calendar.getTime();
                    Date expiredDate = error.getCertificate().getValidNotAfterDate();
                    if( today.after(expiredDate) ) {
                        messageError = String.format(getResources().getString(R.string.sslExpiredMessage), urlGivenBySites, expiredDate.toString());
                    } else {
                        Date startDate = error.getCertificate().getValidNotBeforeDate();
                        messageError = String.format(getResources().getString(R.string.sslNotYetValidMessage), urlGivenBySites, startDate.toString());
                    }
                } else if( errorType == SslError.SSL_EXPIRED) {
                    Date expiredDate = error.getCertificate().getValidNotAfterDate();
                    messageError = String.format(getResources().getString(R.string.sslExpiredMessage), urlGivenBySites, expiredDate.toString());
                } else if( errorType == SslError.SSL_NOTYETVALID ) {
                    Date startDate = error.getCertificate().getValidNotBeforeDate();
                    messageError = String.format(getResources().getString(R.string.sslNotYetValidMessage), urlGivenBySites, startDate.toString());
                } else if( errorType == SslError.SSL_IDMISMATCH ) {
                    // The common name the certificate was issued to is shown next to the URL so
                    // the two can be compared.
                    String host = error.getCertificate().getIssuedTo().getCName();
                    messageError = String.format(getResources().getString(R.string.sslIdMismatchMessage), urlGivenBySites, host);
                } else if( errorType == SslError.SSL_UNTRUSTED ) {
                    messageError = String.format( getResources().getString(R.string.sslUntrustedMessage), urlGivenBySites);
                }

                // build message and add it into the dialog
                dialogMessage = messageError + " " + messageWarningWebsite + "\n\n" + messageQuestion;

                // AlertDialog.Builder needs an Activity context with a live window, which is why
                // the stored activity is passed and not the client.
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder
                            .setMessage(dialogMessage)
                            .setTitle(dialogTitle)
                            .setPositiveButton(android.R.string.ok, new SslProceedListener(this, handler))
                            .setNegativeButton(android.R.string.cancel, new SslCancelListener(this, handler));
                    // create alert dialog
                    Dialog alertDialog = alertDialogBuilder.create();
                    // With back and outside touches disabled, the dialog only closes through its
                    // two buttons, so the handler goes only to the listener of the button pressed.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    // show it
                    alertDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    // the dialog can not be shown, e.g. when the window is no longer valid
                    Log.e(TAG, "Fail to display Dialog (BadTokenException)");
                }

            }


            /* This is called when the page could not be loaded */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                // The older callback reports a failing URL as text; every error it reports hides
                // the view and starts the fixed URL again, with no count or delay between tries.
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(TAG, "onReceivedError: Code " + errorCode + " descr: " + description + " failingUrl: " + failingUrl);

                //Hide WebView with error material
                webView.setVisibility(View.GONE);
                //load player website again
                webView.loadUrl("http://screencast.example");
            }

            /* This is called when a resource could not be loaded */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts or other subresources are ignored here, so only a
                // failing page itself hides the view and reloads.
                super.onReceivedError(view, request, error);

                // only an error of the page itself, not of one of its resources
                if (request.isForMainFrame()) {
                    //Hide WebView with error material
                    webView.setVisibility(View.GONE);
                    //load player website again
                    webView.loadUrl("http://screencast.example");
                }
            }


            /* This is called when onPageFinished*/
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, so the view is also revealed once the reload
                // started from an error handler finishes.
                super.onPageFinished(view, url);

                //scroll to the welcome section
                webView.loadUrl("javascript:document.getElementById('welcome').scrollIntoView();window.scrollBy(0, 20);");
                //Show WebView
                webView.setVisibility(View.VISIBLE);
            }
        });

        //hide webview and load player
        webView.setVisibility(View.GONE);
        // The view stays hidden until onPageFinished sets it visible, so an empty or partial page
        // is not shown while loading.
        webView.loadUrl("http://screencast.example");
    }

    @Override
    public void onStop(){
        super.onStop();
        // Nothing is released here; the WebView and its settings stay in place until the next
        // onResume replaces the client and reloads.
        Log.i("TVActivityStop", "This Activity was stopped");
    }

}
