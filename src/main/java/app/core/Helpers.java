/*
 * Stateless static helpers, which is why the constructor is private. truncate and putDevice
 * prepare event parameters. tintSnackbar and styleAndShow split snackbar styling into two steps:
 * first colour the layout and find its text view, then set the text's colour and line limit and
 * show it.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Small helpers the app's classes share: event texts cut to Firebase's length, the device parameter of
 * an event, and the style of the app's snackbars.
 */
public final class Helpers {
    private Helpers() {
    }

    /** The text cut to at most {@code max} characters (event parameters are limited). */
    public static String truncate(String text, int max) {
        // Example: truncate("abcdef", 4) gives "abcd", and a text of length max or less comes back
        // unchanged; a null text throws NullPointerException.
        return text.length() > max ? text.substring(0, max) : text;
    }

    /** Appends the model to the "manufacturer / " prefix and stores it under {@code key}. */
    public static void putDevice(StringBuilder prefix, String model, Bundle bundle, String key) {
        // The builder is changed in place, so a caller that reuses it afterwards sees the model
        // already appended.
        prefix.append(model);
        bundle.putString(key, prefix.toString());
    }

    /** Colours the snackbar's layout and returns its text view. */
    public static View tintSnackbar(Context context, int colorRes, View layout, int textId) {
        layout.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return layout.findViewById(textId);
    }

    /** Gives the snackbar's text its colour and number of lines, then shows the snackbar. */
    public static void styleAndShow(TextView text, int color, int maxLines, Snackbar snackbar) {
        text.setTextColor(color);
        text.setMaxLines(maxLines);
        snackbar.show();
    }
}
