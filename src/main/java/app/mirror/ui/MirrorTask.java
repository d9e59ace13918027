/*
 * Feeds captured audio into an in-memory pipe on a thread raised to urgent-audio priority. It
 * creates a PipedOutputStream and a connected PipedInputStream with a 10240-byte buffer and stores
 * both on the activity. It then copies chunks from the activity's AudioCaptureBuffer into the pipe
 * every 25 ms until audioCapture becomes null. A failure stops the capture; the first failure also
 * schedules one restart, and later ones go to reportError.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;


import app.mirror.ui.audio.AudioCaptureBuffer;


import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Date;

    /**
     * Streams captured audio through a pipe. (Kind 0, which started the bundled media item on the
     * activity player through copied player internals, is kept in library-copies.)
     */
    public final class MirrorTask implements Runnable {
        public final int kind;
        public final MirrorTaskRunnable owner;

        public MirrorTask(MirrorTaskRunnable owner, int kind) {
            this.kind = kind;
            this.owner = owner;
        }

        @Override
        public final void run() {
            switch (this.kind) {
                default: {
                    MainActivityBase mirrorActivity = this.owner.activity;
                    // Raises the priority of whichever thread executes this method.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                    try {
                        mirrorActivity.pipeOut = new PipedOutputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mirrorActivity.reportError("Audio: pipedOutputStream could not be created - " + e.getMessage(), e);
                        return;
                    }
                    try {
                        // The pipe holds at most 10240 bytes; once it is full, writes below block
                        // until the reading side consumes data.
                        mirrorActivity.audioPipe = new PipedInputStream(mirrorActivity.pipeOut, 10240);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mirrorActivity.reportError("Audio: pipedInputStream could not be created  - " + e.getMessage(), e);
                        return;
                    }
                    if (mirrorActivity.audioPipe == null) {
                        mirrorActivity.reportError("Audio: pipedInputStream is null", null);
                    } else {
                        if (mirrorActivity.pipeOut != null) {
                            mirrorActivity.audioEnabled = true;
                            int loops = 0;
                            while (true) {
                                // Read again on each pass, because the loop ends as soon as
                                // audioCapture is null, which the error handler below sets.
                                AudioCaptureBuffer buffer = mirrorActivity.audioCapture;
                                if (buffer == null) {
                                    break;
                                }
                                // Counts passes from 1, so a failure in the very first pass (loops
                                // == 1) is reported as a start failure rather than a running one.
                                loops++;
                                try {
                                    // The first read after a start or restart is passed through
                                    // WavHeader.wrap, with 16-bit PCM below API 31 and float PCM from API 31
                                    // on. Later reads are written raw.
                                    if (mirrorActivity.audioEnabled) {
                                        mirrorActivity.audioEnabled = false;
                                        byte[] data = buffer.read();
                                        mirrorActivity.firstChunk = Build.VERSION.SDK_INT < 31
                                                ? app.mirror.ui.audio.WavHeader.wrap(data, (short) AudioFormat.ENCODING_PCM_16BIT)
                                                : app.mirror.ui.audio.WavHeader.wrap(data, (short) AudioFormat.ENCODING_PCM_FLOAT);
                                        mirrorActivity.pipeOut.write(mirrorActivity.firstChunk);
                                        mirrorActivity.pipeOut.flush();
                                    } else {
                                        // Checked only on passes after the first. If lastFrameTime
                                        // lies more than 2500 ms in the past, for example 3000 ms,
                                        // then 3000 > 2500 and the throw sends control to the
                                        // error handler.
                                        if (new Date().getTime() - mirrorActivity.lastFrameTime > 2500L) {
                                            throw new Exception("No more requests from receiver");
                                        }
                                        mirrorActivity.pipeOut.write(mirrorActivity.audioCapture.read());
                                        mirrorActivity.pipeOut.flush();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AudioCaptureBuffer current = mirrorActivity.audioCapture;
                                    if (current != null) {
                                        current.stop();
                                        mirrorActivity.audioCapture.release();
                                        mirrorActivity.audioCapture = null;
                                        // Setting audioEnabled back to true makes the next start
                                        // write a fresh WAV header. With audioCapture now null,
                                        // the loop exits at its next check.
                                        mirrorActivity.audioEnabled = true;
                                    }
                                    // This code only ever sets audioRetried to true, so only the
                                    // first failure it sees triggers a restart. After that,
                                    // failures are reported with the pass count, e.g. "running
                                    // (42)".
                                    if (mirrorActivity.audioRetried) {
                                        if (loops == 1) {
                                            mirrorActivity.reportError("Audio: Loop stopped while starting - Check receiver and network conditions - "
                                                    + e.getMessage(), e);
                                        } else {
                                            mirrorActivity.reportError(new StringBuilder("Audio: Loop stopped while running (").append(loops)
                                                    .append(") - Check receiver and network conditions - ")
                                                    .append(e.getMessage()).toString(), e);
                                        }
                                    } else {
                                        // First failure: restart the audio once after a delay and inform the user
                                        mirrorActivity.audioRetried = true;
                                        // The restart runs on the main looper after 3000 ms, while
                                        // the second runnable goes to the UI thread at once.
                                        new Handler(Looper.getMainLooper()).postDelayed(new AudioRestartRunnable(this, 0), 3000L);
                                        mirrorActivity.runOnUiThread(new AudioRestartRunnable(this, 1));
                                    }
                                }
                                try {
                                    // Paces the loop at about 25 ms per pass plus read and write
                                    // time. An interrupt is printed and ignored, so it does not
                                    // end the loop.
                                    Thread.sleep(25L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                // Reached only after the loop breaks. Both pipe ends are closed
                                // and cleared so a later run creates new ones; if a close throws,
                                // the fields keep the old streams.
                                mirrorActivity.pipeOut.close();
                                mirrorActivity.audioPipe.close();
                                mirrorActivity.pipeOut = null;
                                mirrorActivity.audioPipe = null;
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        mirrorActivity.reportError("Audio: pipedOutputStream is null", null);
                    }
                    return;
                }
            }
        }
    }
