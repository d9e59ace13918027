/*
 * Shared helpers for the main-screen tests: they run the paused main looper, poll for work done on
 * background threads over loopback, set up a returning user whose active network has a loopback
 * address, and find what is visible on screen. Discovery state lives in statics, namely the SSDP
 * search target and the DiscoveryManager singleton, so reset() runs both in setUp, through
 * returningUserOnLoopback, and in tearDown. The view helpers walk the decor view tree depth first.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests of the main screen share: the looper, waiting for the network, what the user sees. */
final class MainScreen {
    /** The phone's address on the "Wi-Fi": loopback, so nothing the app sends leaves this machine. */
    static final String PHONE_IP = "127.0.0.5";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private MainScreen() {
    }

    /**
     * Runs every task on the main looper that is due now; delayed tasks wait until the clock is
     * moved ahead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 10 s) for what the stand-in and the app's threads do over loopback. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make the ten-second limit, and each round idles the looper so
        // results posted from background threads run on the main thread.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Intro seen; the active network's address is PHONE_IP; discovery starts afresh (another test may have left it running). */
    static void returningUserOnLoopback() throws Exception {
        reset();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showIntroDone", true).commit();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        LinkProperties props = new LinkProperties();
        // A prefix length of 8 places the address on a link covering the whole 127.x.x.x range,
        // which includes 127.0.0.1.
        props.addLinkAddress(new LinkAddress(InetAddress.getByName(PHONE_IP), 8));
        // Attached to the current active network, so link properties read for that network return
        // this address.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
    }

    /** The phone is on a connected Wi-Fi network (without one the app asks for Wi-Fi and starts nothing). */
    static void onWifi() {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi entry, set both as the Wi-Fi network info and as the active one, so
        // either lookup finds it connected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(network).setActiveNetworkInfo(wifi);
    }

    static void reset() {
        SSDPDiscoveryProvider.searchTarget = null;
        DiscoveryManager.destroy();
    }

    static boolean shown(Activity activity, int id) {
        // isShown is true only if this view and all its ancestors are visible and attached to a
        // window, so a view inside a hidden panel counts as not shown.
        return activity.findViewById(id).isShown();
    }

    /** Whether a shown text view on the activity's screen reads the text. */
    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares the CharSequence from getText directly, so styled text matches
        // without first being turned into a String.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    static String snackbarText(Activity activity) {
        return findSnackbarText(activity.getWindow().getDecorView());
    }

    /**
     * Returns the text of the last snackbar text view in depth-first child order, so when more
     * than one snackbar is still attached the later one wins, and returns null when there is none.
     */
    private static String findSnackbarText(View view) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) return ((TextView) view).getText().toString();
        String last = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = findSnackbarText(((ViewGroup) view).getChildAt(i));
                if (found != null) last = found;
            }
        }
        return last;
    }
}
