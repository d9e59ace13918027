/*
 * On an uncaught exception, runs logcat for the most recent lines and writes them to a log file in
 * the app's files directory. It then sleeps for delayMs and passes the thread and throwable to the
 * handler given at construction. That handler must not be null, or the final call throws a new
 * exception instead of running normal crash handling.
 */
package crash;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Before the default handler runs, dumps the last CrashSettings.logLineCount logcat lines to the
 * file in the app's files directory that the feedback mail attaches, then waits delayMs.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final int delayMs;
    /**
     * The handler in place before this one. It is called last, so the platform's normal crash
     * handling still happens after the dump.
     */
    public final Thread.UncaughtExceptionHandler androidDefaultUEH;

    public CrashHandler(final int delayMs, final Thread.UncaughtExceptionHandler androidDefaultUeh) {
        this.delayMs = delayMs;
        this.androidDefaultUEH = androidDefaultUeh;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        Process process = null;
        InputStream inputStream = null;
        OutputStreamWriter outputStreamWriter = null;

        // Any failure while collecting or writing logs is swallowed, so the original crash still
        // reaches the default handler.
        try {
            // retrieve logs
            process = Runtime.getRuntime().exec("logcat -t " + CrashSettings.logLineCount + " -v threadtime");
            inputStream = process.getInputStream();

            // write logs into a file
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            StringBuilder logrecord = new StringBuilder();
            // The whole dump is buffered in memory before the file is opened.
            while ((line = bufferedReader.readLine()) != null) {
                logrecord.append(line).append("\n");
            }

            // The file is opened without append, so each crash overwrites it and only the latest
            // dump is kept.
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(new File(MainActivityBase.appContext.getFilesDir(), "de.zallarex.screen.mirroring.app.roku.log")));
            // The writer buffers its text. Closing it in finally flushes the dump to the file, and
            // without that close the text could be lost.
            outputStreamWriter.write(logrecord.toString());
        } catch (Throwable e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        throwable.toString();
        try {
            // Pauses delayMs before handing the exception on; interruption is ignored.
            Thread.sleep(delayMs);
        } catch (Throwable ignored) { }

        // hand the exception on to the default handler so the app still terminates
        androidDefaultUEH.uncaughtException(thread, throwable);
    }
}
