/*
 * Tests manual connection by IP address. Each test opens the main screen as a returning user, taps
 * the manual-connect button, types into the dialog's field and taps Connect, then checks the
 * connected device, the panels and the error snackbar. setUp marks Play services as checked and
 * unavailable before the activity is built, because that decides which dialog button is Connect.
 * tearDown clears that flag and the discovery state. The field's input filter rejects text that is
 * no address while it is being set, and a separate check on Connect refuses incomplete addresses.
 */
package de.zallarex.screen.mirroring.app.roku;

import static de.zallarex.screen.mirroring.app.roku.MainScreen.idle;
import static de.zallarex.screen.mirroring.app.roku.MainScreen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import app.core.AppStatus;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connect manually: the IP dialog, its input filter and the address check. */
@RunWith(RobolectricTestRunner.class)
public class ManualIpTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        MainScreen.returningUserOnLoopback();
        AppStatus.playServicesChecked = true; // a phone without Play services: the dialog's Connect is its negative button
        AppStatus.playServicesAvailable = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        AppStatus.playServicesChecked = false;
        MainScreen.reset();
    }

    /** Types the text into the dialog's field and taps Connect. */
    private void connect(String typed) {
        main.findViewById(R.id.connectManualButton).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // setText goes through the field's input filters, so a refused value leaves the field
        // empty before Connect is tapped.
        main.ipEditText.setText(typed);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // One second of looper time lets the connection attempt finish and any snackbar appear
        // before the test looks.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aValidAddressConnectsToTheRokuThere() {
        connect("127.0.0.1");
        assertEquals("127.0.0.1", main.connectedDevice.getIpAddress());
        // A device entered by hand takes its IP address as its friendly name.
        assertEquals("127.0.0.1", main.connectedDevice.getFriendlyName());
        assertTrue(shown(main, R.id.mainLayout));
        assertFalse(shown(main, R.id.connectLayout));
    }

    @Test
    public void theFilterRefusesWhatIsNoAddressAndTheCheckRefusesPartOne() {
        connect("256.1.1.1");
        // 256 is out of range for one address part, so the filter refused the whole text and the
        // field stayed empty.
        assertEquals("", main.ipEditText.getText().toString());
        // A fifth group is refused in the same way.
        main.ipEditText.setText("1.2.3.4.5");
        assertEquals("", main.ipEditText.getText().toString());
        // A partial address passes the filter so typing can go on; it is the check on Connect that
        // refuses it.
        main.ipEditText.setText("1.2.3");
        assertEquals("1.2.3", main.ipEditText.getText().toString());
        // Both the empty field and the three-group address get past the filter but fail the check,
        // so no device connects, the connect panel stays, and the wrong-IP snackbar shows.
        for (String refused : new String[]{"", "1.2.3"}) {
            connect(refused);
            assertNull(main.connectedDevice);
            assertTrue(shown(main, R.id.connectLayout));
            assertFalse(shown(main, R.id.mainLayout));
            assertEquals(main.getString(R.string.snackbar_qr_scan_error_wrong_ip_msg), MainScreen.snackbarText(main));
        }
    }
}
