/*
 * Tests what a tap in the found-device list does. A device served by RokuDeviceStandIn is powered
 * on, gets the receiver channel and can be disconnected. Other device kinds get their own dialogs,
 * and channel-launch refusals from a bare HTTP server on the same port each show their dialog or
 * trigger a retry. Helpers in MainScreen supply waiting, idling, visibility checks and preset
 * network state.
 */
package de.zallarex.screen.mirroring.app.roku;

import static de.zallarex.screen.mirroring.app.roku.MainScreen.await;
import static de.zallarex.screen.mirroring.app.roku.MainScreen.idle;
import static de.zallarex.screen.mirroring.app.roku.MainScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.time.Duration;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import roku.standin.RokuDeviceStandIn;

/** A tap on a found device: a Roku connects and gets the receiver channel; other kinds get their dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Fresh per test; stopped in tearDown so the port is free for the next test.
     */
    private RokuDeviceStandIn roku;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The network preset has to be in place before the activity is built.
        MainScreen.returningUserOnLoopback();
        roku = new RokuDeviceStandIn(0, 8060);
        roku.setFriendlyName("Living Room");
        // With the display reported off, a connect must send PowerOn before launching.
        roku.setPowerMode("DisplayOff");
        roku.start();
        // Assigned before the activity is built, so its discovery searches for this server.
        SSDPDiscoveryProvider.searchTarget = roku.getSearchTarget();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.deviceList);
        // Waits for more than one list entry, which means discovery has reported a device.
        await(() -> list.getCount() > 1);
    }

    @After
    public void tearDown() {
        roku.stop();
        // Resets the shared MainScreen state the tests changed, so other test classes start clean.
        MainScreen.reset();
    }

    private String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no AlertDialog has been shown yet, which lets await keep polling.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void tapPowersOnConnectsLaunchesTheReceiverAndDisconnectGoesBackToTheList() throws Exception {
        // Installing the channel first is what lets the launch succeed.
        roku.installApp(main.appId);
        list.performItemClick(null, 0, 0);
        await(() -> roku.getLaunches() == 1);
        assertTrue(roku.getKeypresses().contains("PowerOn"));
        // The launch passes the phone's address and the app's port as parameters named ip and p,
        // so the device can reach the phone.
        assertEquals(MainScreen.PHONE_IP, roku.getLastLaunchParams().get("ip"));
        assertEquals(String.valueOf(main.port), roku.getLastLaunchParams().get("p"));
        await(() -> main.launchSession != null);
        assertTrue(shown(main, R.id.mainLayout));
        assertFalse(shown(main, R.id.connectLayout));
        assertEquals(main.getString(R.string.device_ready), MainScreen.snackbarText(main));
        assertEquals("Living Room", main.deviceName);
        // A second later the app asks for the screen-capture consent (request 100).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, consent.requestCode);

        main.findViewById(R.id.disconnectButton).performClick();
        idle();
        assertNull(main.connectedDevice);
        assertTrue(shown(main, R.id.wifiOnDeviceFoundLayout));
        assertFalse(shown(main, R.id.mainLayout));
        // Awaited rather than asserted because leaving the channel is sent over the network after
        // the screen has switched back.
        await(() -> roku.getKeypresses().contains("Home")); // the receiver channel is left
    }

    @Test
    public void launchOfAChannelNotInstalledShowsTheFailureAndDropsTheDevice() throws Exception {
        // No installApp here, so the launch is refused and no launch is counted.
        list.performItemClick(null, 0, 0);
        await(() -> main.getString(R.string.mirroring_failed).equals(dialogTitle()));
        assertNull(main.connectedDevice);
        assertEquals(0, roku.getLaunches());
        // The return to the device list comes a second after the failure dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(main, R.id.wifiOnDeviceFoundLayout));
        assertFalse(shown(main, R.id.mainLayout));
    }

    /**
     * The made-up device sits at position 0 of a separate list, and that list is passed as the
     * parent to the real click listener, so discovery is bypassed.
     */
    private void tap(ConnectableDevice device) {
        ListView other = new ListView(main);
        other.setAdapter(new ArrayAdapter<>(main, android.R.layout.simple_list_item_1, Collections.singletonList(device)));
        list.getOnItemClickListener().onItemClick(other, null, 0, 0);
        idle();
    }

    private static ConnectableDevice device(String service, String manufacturer, String model, String name) {
        // The service name drives the route taken and the manufacturer drives the DIAL cases;
        // model name and model number are set alike.
        ServiceDescription description = new ServiceDescription(null, service, "127.0.0.1");
        description.setManufacturer(manufacturer);
        ConnectableDevice device = new ConnectableDevice();
        device.setModelName(model);
        device.setModelNumber(model);
        device.setFriendlyName(name);
        // A plain DeviceService has no fixed name, so an anonymous subclass reports the given one.
        device.addService(service.equals("Roku") ? new RokuService(description, new ServiceConfig(description))
                : new DeviceService(description, new ServiceConfig(description)) {
                    @Override
                    public String getServiceName() {
                        return service;
                    }
                });
        return device;
    }

    @Test
    public void otherKindsOfDeviceTakeTheirRoutes() {
        // Even with the RokuService, this name and model lead to the unavailable dialog, and no
        // keypress reaches the server.
        tap(device("Roku", "Roku", "Roku Stand-in", "NOW TV Box"));
        assertEquals(main.getString(R.string.title_unavailable), dialogTitle());
        assertEquals(0, roku.getKeypresses().size());
        // DIAL devices are told apart by manufacturer and model, and each case is checked by its
        // dialog message.
        tap(device("DIAL", "Amazon", "AFTMM", "Fire TV"));
        assertEquals(main.getString(R.string.connect_firetv_download_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(device("DIAL", "Google", "Chromecast", "Kitchen"));
        assertEquals(main.getString(R.string.use_other_mirror_app), dialogTitle());
        assertEquals(main.getString(R.string.install_other_mirror_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(device("DIAL", "Samsung", "TV", "Bedroom"));
        assertEquals(main.getString(R.string.connect_browser_download_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // None of these routes connects.
        assertNull(main.connectedDevice);
    }

    @Test
    public void channelStoreLaunchRefusalsGetTheirDialogsAnd404TriesAgain() throws Exception {
        ConnectableDevice device = (ConnectableDevice) list.getItemAtPosition(0);
        // The server is stopped after the device has been read from the list, so the HttpServer
        // can take the same port and answer in its place.
        roku.stop();
        AtomicInteger code = new AtomicInteger(), requests = new AtomicInteger();
        HttpServer tv = HttpServer.create(new InetSocketAddress("127.0.0.1", 8060), 0);
        tv.createContext("/launch/11", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends a response with no body, so only the status code matters.
            exchange.sendResponseHeaders(code.get(), -1);
            exchange.close();
        });
        tv.start();
        try {
            String chromecast = main.getString(R.string.chromecast2);
            // Each refusal code has its own dialog title: 401 leads to "Disabled" and 403 to
            // "Limited", each followed by the chromecast2 string.
            for (Object[] refusal : new Object[][]{{401, "Disabled " + chromecast}, {403, "Limited " + chromecast}}) {
                code.set((Integer) refusal[0]);
                MainActivityBase.launchRokuApp(main, device);
                await(() -> refusal[1].equals(dialogTitle()));
            }
            code.set(404);
            MainActivityBase.launchRokuApp(main, device);
            // On 404 the launch does not end with a dialog; a progress dialog shows while the app
            // tries again.
            await(() -> main.connectProgressDialog != null && main.connectProgressDialog.isShowing());
            int before = requests.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Within three seconds of looper time exactly one more launch request arrives, which
            // is the retry.
            await(() -> requests.get() == before + 1);
        } finally {
            // Stopped in finally so the port is freed even when an await fails.
            tv.stop(0);
        }
    }
}
