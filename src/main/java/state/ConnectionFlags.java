/*
 * Static flag holder with no instances, shared across the app.
 */
package state;

/** Flags shared by the licence dialog and its buttons. */
public final class ConnectionFlags {
    /** Set while the licence dialog shows; its buttons clear it. */
    public static boolean dialogShown;

    private ConnectionFlags() {
    }
}
