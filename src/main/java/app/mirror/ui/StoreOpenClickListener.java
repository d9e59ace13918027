/*
 * Handles dialog button clicks for a MirrorTaskRunnable by reopening the IP entry dialog and,
 * depending on the type, sending the user to a store page. Store links open through ACTION_VIEW
 * intents. When no app can handle a link, the code falls back to another link and finally shows an
 * informational AlertDialog built on the application context. A BadTokenException from that dialog
 * is caught and only logged, so that exception does not propagate.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import de.zallarex.screen.mirroring.app.roku.R;

/**
 * Every type first calls showIpEntryDialog. Type 0 stops there. Type 1 opens the url_amazon link.
 * Other types open the Play Store listing.
 */
public final class StoreOpenClickListener implements DialogInterface.OnClickListener {
    public final MirrorTaskRunnable owner;
    public final int type;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MirrorTaskRunnable task = this.owner;
        switch (this.type) {
            case 0:
                // this.owner and task are the same object, so every type uses the same activity.
                MainActivityBase activity = this.owner.activity;
                MainActivityBase.showIpEntryDialog(activity);
                return;
            case 1:
                MainActivityBase activity1 = task.activity;
                MainActivityBase.showIpEntryDialog(activity1);
                Uri uri = Uri.parse(MainActivityBase.appContext.getString(R.string.url_amazon));
                try {
                    // If no app handles the url_amazon link, the resulting
                    // ActivityNotFoundException leads to the informational dialog instead.
                    activity1.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException anfe) {
                    try {
                        // Show a dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                        builder.setTitle(activity1.getResources().getString(R.string.amazon_title))
                                .setMessage(activity1.getResources().getString(R.string.amazon_message))
                                .setCancelable(true)
                                .setPositiveButton(activity1.getResources().getString(R.string.ok_caps), new DialogClickListener(26));
                        AlertDialog alert = builder.create();
                        alert.show();

                    } catch (WindowManager.BadTokenException e) {
                        Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                    }
                }
                break;
            default:
                MainActivityBase activity2 = task.activity;
                MainActivityBase.showIpEntryDialog(activity2);
                // The market: scheme targets an installed store app, and the app's own package
                // name is appended as the id.
                Uri uri2 = Uri.parse("market://details?id=" + MainActivityBase.appContext.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri2);
                // These flags open the listing as a separate task and document, and NO_HISTORY
                // keeps it out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try {
                    activity2.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // If no store app handles market:, the same listing is tried as a web URL,
                    // which a browser can open.
                    Uri uri3 = Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivityBase.appContext.getPackageName());
                    try {
                        activity2.startActivity(new Intent(Intent.ACTION_VIEW, uri3));
                    } catch (ActivityNotFoundException anfe2) {
                        try {
                            // Show a dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                            // This last fallback reuses the amazon_title and amazon_message
                            // strings.
                            builder.setTitle(activity2.getResources().getString(R.string.amazon_title))
                                    .setMessage(activity2.getResources().getString(R.string.amazon_message))
                                    .setCancelable(true)
                                    .setPositiveButton(activity2.getResources().getString(R.string.ok_caps), new DialogClickListener(27));
                            AlertDialog alert = builder.create();
                            alert.show();

                        } catch (WindowManager.BadTokenException e) {
                            Log.e(MainActivity.class.getName(), "Fail to display Dialog (BadTokenException)");
                        }
                    }
                }
        }
    }

    public StoreOpenClickListener(MirrorTaskRunnable owner, int type) {
        this.type = type;
        this.owner = owner;
    }
}
