/*
 * Limits typing to a partial dotted IPv4 address. It builds the text as it would look after the
 * edit and returns an empty string to reject it, or null to accept it.
 */
package app.mirror.ui;

import android.text.InputFilter;
import android.text.Spanned;

public final class IpAddressInputFilter
        implements InputFilter {

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Deletions have an empty source and are always accepted.
        if (end > start) {
            String input = dest.toString();
            String newInput = input.substring(0, dstart) +
                    source.subSequence(start, end) +
                    input.substring(dend);
            if (!newInput.matches("^\\d{1,3}(\\." +
                    "(\\d{1,3}(\\." +
                    "(\\d{1,3}(\\." +
                    "(\\d{1,3})?)?)?)?)?)?")) {
                return "";
            } else {
                // Split drops trailing empty pieces, so "12." gives ["12"]. "10.0.300" is rejected
                // because 300 > 255.
                String[] octets = newInput.split("\\.");
                for (int i = 0; i < octets.length; i++)
                    if (Integer.valueOf(octets[i]) > 255)
                        return "";
            }
        }
        return null;
    }

}
