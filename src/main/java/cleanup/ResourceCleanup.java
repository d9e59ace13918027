/*
 * Destroys every Process kept as a key of AppStatus.cache. A key that is not a Process makes the
 * cast throw.
 */
package cleanup;

import app.core.AppStatus;

/**
 * Called when the main screen goes away (onDestroy, and the exit button of the error dialog):
 * ends the ping processes the subnet scan started that are still running.
 */
public final class ResourceCleanup {
    private ResourceCleanup() {
    }

    public static void releaseAll() {
        for (Object process : AppStatus.cache.keySet()) {
            ((Process) process).destroy();
        }
    }
}
