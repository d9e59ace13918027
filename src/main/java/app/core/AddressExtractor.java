/*
 * Maps each LinkAddress given to apply to its InetAddress; any other object type throws
 * ClassCastException.
 */
package app.core;

import android.net.LinkAddress;

import java.util.function.Function;

public final class AddressExtractor implements Function {
    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        return ((LinkAddress) obj).getAddress();
    }
}
