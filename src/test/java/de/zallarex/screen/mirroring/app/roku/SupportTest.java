/*
 * Tests MainActivity's support paths: supportDialog opens the dialog from its icon, and press
 * clicks one button and returns the activity that click started, or null if it started none. The
 * mirror-error test first writes a crash log into the files folder and sets up a FileProvider for
 * it, then triggers an error by starting mirroring with no device, so the feedback mail can attach
 * the log as a content URI that can be queried. The last test checks that CrashHandler passes the
 * crash on.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import androidx.core.content.FileProvider;
import crash.CrashHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The support dialog, feedback mail with the crash log, the mirror-error dialog. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * Must match the FileProvider's authority in the manifest, because resolveContentProvider
     * looks the provider up by it.
     */
    private static final String AUTHORITY = "de.zallarex.screen.mirroring.app.roku.provider";
    /**
     * Name of the crash log in the files folder, shared by the file written and the URI expected.
     */
    private static final String LOG = "de.zallarex.screen.mirroring.app.roku.log";

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent press(MainActivity activity, AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog supportDialog(MainActivity activity) {
        activity.findViewById(R.id.supportImageView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.support_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void supportDialogEntriesStartTheirIntents() {
        MainActivity activity = start();
        // Positive opens the FAQ page; the prefix check leaves the value of the last parameter
        // open.
        Intent faq = press(activity, supportDialog(activity), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getDataString(), faq.getDataString().startsWith(
                "http://mirror-faq.example/faq/faq.html?e=roku-android&p=free-android&s=google&v=1.0.1&r="));
        Intent video = press(activity, supportDialog(activity), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("vnd.youtube:r2xSISSiGRE", video.getDataString());

        // Neutral wraps an ACTION_SEND mail in a chooser; with no error and no log there is no
        // error line and no attachment.
        Intent chooser = press(activity, supportDialog(activity), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.feedback_mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" (Android) x1.0.1"));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(Build.MANUFACTURER + " / " + Build.MODEL));
        assertFalse(body.contains("Error Message:"));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void mirrorErrorDialogSendsTheMailWithTheCrashLogOrExits() throws Exception {
        MainActivity activity = start();
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), LOG))) {
            // "last crash" is 10 bytes in UTF-8, the SIZE the provider reports below.
            out.write("last crash".getBytes(StandardCharsets.UTF_8));
        }
        // FileProvider keeps the roots it parsed per authority; each test has its own files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // GET_META_DATA returns the provider's meta-data, which FileProvider reads for its paths
        // when created.
        ProviderInfo provider = activity.getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA);
        Robolectric.buildContentProvider(FileProvider.class).create(provider);

        // No device is connected, so starting fails and the error text is appended to
        // mirror_error_msg.
        activity.findViewById(R.id.panel1Layout).performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mirror_error_msg) + "start mirroring - mDevice is null",
                shadowOf(error).getMessage().toString());
        // Positive sends the chooser; the mail is the intent inside it.
        Intent mail = press(activity, error, AlertDialog.BUTTON_POSITIVE).getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Error Message: start mirroring - mDevice is null"));
        assertTrue(body.endsWith("Attached is my last crash report:"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the authority, the path name FileProvider has configured for the files
        // folder, and then the file name.
        assertEquals("content://" + AUTHORITY + "/files/" + LOG, log.toString());
        // Querying through the provider proves the URI resolves to the written file: its name and
        // its 10 bytes.
        try (Cursor file = activity.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(LOG, file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(10, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // the dialog shows once per error; after support, exit or cancel the next error shows it again
        activity.findViewById(R.id.panel1Layout).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A fresh dialog for the new error, while a further click with it still shown returns the
        // same one.
        assertNotSame(error, again);
        activity.findViewById(R.id.panel1Layout).performClick();
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        press(activity, again, AlertDialog.BUTTON_NEGATIVE);
        // Negative exits by finishing the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashHandlerHandsTheCrashOnToThePreviousHandler() {
        MainActivity activity = start();
        Throwable[] seen = new Throwable[1];
        RuntimeException crash = new RuntimeException("boom");
        // The crash goes straight to the handler given as previous; start() beforehand leaves a
        // CrashHandler installed as the default.
        new CrashHandler(0, (thread, e) -> seen[0] = e).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, seen[0]);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }
}
