package app.core;

import android.net.LinkAddress;

import java.util.function.Predicate;

/**
 * Keeps only IPv4 link addresses, for the stream lookup of the phone's address in
 * MainActivityBase.launchReceiverApp (AppStatus.getIpAddress has its own nested Ipv4Filter).
 */
public final class Ipv4Filter implements Predicate {
    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        return ((LinkAddress) obj).getAddress().getAddress().length == 4;
    }
}
