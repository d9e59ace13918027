/*
 * Checks each outbound link on the main screen by clicking its view and reading the data URI of
 * the intent the activity tries to start. start() marks the intro as done so the main screen's
 * views can be reached. The helpers idle the looper after each click and return null when nothing
 * was started. The last test turns on checkActivities, so intents that nothing can handle fail,
 * and checks the fallback dialog each kind of link shows instead.
 */
package de.zallarex.screen.mirroring.app.roku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The links out: social pages, store pages, videos, and the dialogs when no app opens them. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * The shared prefix of the store-page URIs; each check appends the target package's suffix and
     * its referrer query.
     */
    private static final String STORE = "market://details?id=de.zallarex.";

    private static MainActivity start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("showIntroDone", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String open(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when the click started nothing, which is what the no-app test checks for.
        return intent == null ? null : intent.getDataString();
    }

    /**
     * The channel-store link sits in the manual-connect dialog, and that dialog's positive button
     * is what opens it.
     */
    private static String openChannelStore(MainActivity activity) {
        activity.findViewById(R.id.connectManualButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void linksOutStartTheirIntents() {
        MainActivity activity = start();
        assertEquals("https://www.facebook.com/ExamplePage", open(activity, R.id.facebookImageView));
        assertEquals("https://twitter.com/example_account", open(activity, R.id.twitterImageView));
        assertEquals("https://instagram.com/example_account", open(activity, R.id.instagramImageView));
        assertEquals("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", open(activity, R.id.youtubeImageView));
        // The referrer value is URL-encoded, so %3D stands for '=' and the store receives
        // utm_source= followed by the tag.
        assertEquals(STORE + "roku.tv.remote.control.pro&referrer=utm_source%3D2k-mir-r-f-remote-p",
                open(activity, R.id.panel5Layout));
        assertEquals(STORE + "document.qrcode.scanner&referrer=utm_source%3D2k-mir-b-f-qr",
                open(activity, R.id.qrScannerDownloadButton));
        assertEquals(STORE + "video.tv.cast.browser.roku.pro&referrer=utm_source%3D2k-mir-r-f-vtc-r-p",
                open(activity, R.id.castDownloadButton));
        // A vnd.youtube: URI with a video id instead of a web address.
        assertEquals("vnd.youtube:XXXXXXXXXXX", open(activity, R.id.mirrorVsCastButton));
        assertEquals("https://channelstore.roku.com/details/0e3376fe67237c6137795e4eca5974a7/screen-mirroring",
                openChannelStore(activity));
    }

    /**
     * Runs the action that offers another app, accepts its dialog and returns the started URI;
     * unlike open() it assumes an intent was started and throws a NullPointerException if none
     * was.
     */
    private static String download(MainActivity activity, Runnable offer) {
        offer.run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void devicesOfOtherKindsOfferTheSiblingAppsStorePages() {
        MainActivity activity = start();
        // The argument is passed as null because only the dialog this call brings up matters here.
        assertEquals(STORE + "screen.mirroring.app.pro&referrer=utm_source%3D2k-mir-r-f-mir-b-p",
                download(activity, () -> activity.shareToBrowserApp(null)));
        assertEquals(STORE + "screen.mirroring.app.firetv.pro&referrer=utm_source%3D2k-mir-r-f-mir-f-p",
                download(activity, activity::showFireTvDialog));
        // Unlike the market: pages above, this offer uses an amzn: app-store URI.
        assertEquals("amzn://apps/android?p=de.zallarex.screen.mirror.pro", download(activity, activity::switchToProApp));
    }

    @Test
    public void withoutAnAppForTheLinkTheCodesDialogShows() {
        MainActivity activity = start();
        // From here on startActivity throws ActivityNotFoundException for intents that nothing
        // resolves, so nothing is recorded as started and only the app's fallback dialogs remain.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertNull(open(activity, R.id.facebookImageView));
        assertEquals(activity.getString(R.string.not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(open(activity, R.id.panel5Layout));
        assertEquals(activity.getString(R.string.no_browser_installed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(open(activity, R.id.castDownloadButton));
        assertEquals(activity.getString(R.string.errorOpeningGooglePlay_headline),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // the channel-store link shows the dialog and then brings the IP dialog back
        assertNull(openChannelStore(activity));
        java.util.List<android.app.Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // The dialog before the latest one is the no-browser dialog; the latest is the IP dialog
        // shown again, recognised by its install button.
        AlertDialog noBrowser = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals(activity.getString(R.string.no_browser_installed_title), shadowOf(noBrowser).getTitle().toString());
        assertEquals(activity.getString(R.string.device_picker_scan_popup_btn_install),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
