/*
 * Blocks until each process in AppStatus.cache has ended and records which one succeeded. The only
 * constructor sets mode to 0, so run always takes the first case.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ProcessWaiter implements Runnable {
    public final int mode;

    public ProcessWaiter() {
        this.mode = 0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Waits for every tracked process; the value of a process that exits with status 0 is stored
                HashMap cache = AppStatus.cache;
                if (cache != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) cache.entrySet()) {
                        Process process = (Process) entry.getKey();
                        String value = (String) entry.getValue();
                        try {
                            // Processes are awaited one after another in HashMap iteration order.
                            // lastAddress ends up holding the value of the last successful process
                            // in that order.
                            process.waitFor();
                            if (process.exitValue() == 0) {
                                AppStatus.lastAddress = value;
                            }
                        } catch (InterruptedException e) {
                            // After an interruption the message replaces lastAddress and the loop
                            // goes on to the next process.
                            AppStatus.lastAddress = "Error runtime.waitFor: " + e.getMessage();
                        }
                    }
                }
                return;
            }
            case 1:
                throw null;
            default:
                throw null;
        }
    }
}
