/*
 * Global, non-thread-safe static state for the licence dialog, read and written on the UI thread.
 */
package state;

/**
 * App-wide flags of the licence dialog.
 */
public final class AppState {
    // Set while the licence dialog (tasks.RetryRunnable mode 19) shows; its buttons and its cancel
    // clear it, so a later refusal can show it again.
    public static boolean retryDialogShown;

    /**
     * Private constructor: the class only holds statics.
     */
    private AppState() {
    }
}
