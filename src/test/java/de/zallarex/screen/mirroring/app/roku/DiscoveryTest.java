/*
 * Drives the main activity's device discovery against real loopback sockets and checks which panel
 * is visible while searching, after a device is found, after nothing answers, and with no network.
 * setUp goes through MainScreen.returningUserOnLoopback, which skips the intro, gives the active
 * network a loopback address and destroys any discovery left running. Each discovery test points
 * SSDPDiscoveryProvider.searchTarget at a local socket before building the activity. tearDown
 * stops the responder and clears the process-wide discovery state so the next test starts fresh.
 */
package de.zallarex.screen.mirroring.app.roku;

import static de.zallarex.screen.mirroring.app.roku.MainScreen.await;
import static de.zallarex.screen.mirroring.app.roku.MainScreen.idle;
import static de.zallarex.screen.mirroring.app.roku.MainScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import java.net.DatagramSocket;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import roku.standin.RokuDeviceStandIn;

/** Discovery on the main screen: the panels follow searching, found, none found and no network. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Set only by the test that answers searches and null in the others, which is why tearDown
     * checks it before stopping.
     */
    private RokuDeviceStandIn roku;

    @Before
    public void setUp() throws Exception {
        MainScreen.returningUserOnLoopback();
    }

    @After
    public void tearDown() {
        if (roku != null) roku.stop();
        // The search target and the discovery manager are both static and outlive the activity, so
        // they are cleared here to keep one test's target or running search out of the next.
        MainScreen.reset();
    }

    @Test
    public void findsTheRokuAndListsItByItsName() throws Exception {
        roku = new RokuDeviceStandIn(0, 8060);
        roku.setFriendlyName("Living Room");
        roku.start();
        // Set before the activity is built, because building it with setup() is what leads to the
        // search, and the search must reach this local responder.
        SSDPDiscoveryProvider.searchTarget = roku.getSearchTarget();
        // Replies are handled on the app's own threads, so the list is polled with await below
        // rather than settled by a single looper idle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.deviceList);
        await(() -> list.getCount() > 1); // the device and the list's manual-connect footer
        assertTrue(shown(main, R.id.wifiOnDeviceFoundLayout));
        assertFalse(shown(main, R.id.wifiOnDeviceDiscovery));
        assertFalse(shown(main, R.id.wifiOnNoDeviceFoundLayout));
        assertFalse(shown(main, R.id.wifiOffLayout));
        assertFalse(shown(main, R.id.mainLayout)); // the home panels wait for a connected device
        // Row 0 is the device and the footer follows it, so getCount() > 1 above already meant
        // that at least one device arrived.
        TextView item = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("Living Room", item.getText().toString());
    }

    @Test
    public void searchesThenSaysNoneFoundWhenNothingAnswers() throws Exception {
        // A bound socket that never replies, so the search goes out and simply gets no answer;
        // try-with-resources closes it after the checks.
        try (DatagramSocket silent = new DatagramSocket(0)) {
            SSDPDiscoveryProvider.searchTarget = "127.0.0.1:" + silent.getLocalPort();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // One idle runs only the tasks that are due now, so the searching panel is still up
            // while the delayed end of the search waits.
            idle();
            assertTrue(shown(main, R.id.wifiOnDeviceDiscovery));
            assertFalse(shown(main, R.id.wifiOnNoDeviceFoundLayout));
            // Moving the paused main looper's clock ten seconds ahead runs the delayed work that
            // ends the search and switches to the none-found panel.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(shown(main, R.id.wifiOnNoDeviceFoundLayout));
            assertFalse(shown(main, R.id.wifiOnDeviceDiscovery));
            assertFalse(shown(main, R.id.wifiOnDeviceFoundLayout));
        }
    }

    @Test
    public void withoutNetworkShowsTheOfflinePanelAndItsWifiButton() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Both Wi-Fi and mobile are reported as disconnected, so neither counts as a network and
        // the app shows the offline panel.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(shown(main, R.id.wifiOffLayout));
        assertFalse(shown(main, R.id.wifiOnDeviceDiscovery));
        assertEquals(main.getString(R.string.no_network_snackbar_msg), MainScreen.snackbarText(main));
        main.findViewById(R.id.enableWifiButton).performClick();
        // getNextStartedActivity returns the intent the click tried to start, here the system's
        // internet-connectivity settings panel.
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(main).getNextStartedActivity().getAction());
    }
}
