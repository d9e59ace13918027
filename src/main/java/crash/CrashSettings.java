/*
 * Holds one static setting that CrashHandler reads when a crash happens. It is 0 until assigned.
 */
package crash;

/**
 * Settings of CrashHandler, set in MainActivityBase.onCreate before the handler is installed.
 */
public final class CrashSettings {
    // How many of the last logcat lines CrashHandler writes into the crash log.
    public static int logLineCount;

    private CrashSettings() {
    }
}
