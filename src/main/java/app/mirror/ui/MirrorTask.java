package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import androidx.media3.common.IllegalSeekPositionException;

import app.mirror.ui.audio.AudioCaptureBuffer;

import com.google.common.collect.ImmutableList;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

    /**
     * Runs one of two jobs chosen by kind: 0 loads and starts the bundled media item on the
     * activity player, and any other value streams captured audio through a pipe.
     */
    public final class MirrorTask implements Runnable {
        public final int kind;
        public final MirrorTaskRunnable owner;

        public MirrorTask(MirrorTaskRunnable mirrorTaskRunnable, int i) {
            this.kind = i;
            this.owner = mirrorTaskRunnable;
        }

        @Override
        public final void run() {
            switch (this.kind) {
                case 0: {
                    // The resource URI is built from the package name and a numeric resource id,
                    // so it follows the installed package.
                    Uri fromFile = Uri.parse("android.resource://" + this.owner.activity.getPackageName() + "/2131755016");
                    b0.E_2 mediaMetadata = b0.E_2.q;
                    b0.s_2 propertiesBuilder = new b0.s_2();
                    b0.v_2 builder = new b0.v_2();
                    List emptyList = Collections.EMPTY_LIST;
                    ImmutableList emptyImmutableList = ImmutableList.n();
                    b0.A_2 clippingConfiguration = b0.A_2.m;
                    // Checks that builder.b is unset unless builder.a is also set.
                    e0.b_2.i(builder.b == null || builder.a != null);
                    b0.z_2 localConfiguration;
                    if (fromFile != null) {
                        localConfiguration = new b0.z_2(fromFile, null, builder.a != null ? new b0.w_2(builder) : null, null, emptyList, null, emptyImmutableList, null, -9223372036854775807L);
                    } else {
                        localConfiguration = null;
                    }
                    b0.E_2 mediaItem = new b0.E_2("", new b0.u_2(propertiesBuilder), localConfiguration,
                            new b0.y_2(-9223372036854775807L, -9223372036854775807L, -9223372036854775807L, -3.4028235E38F, -3.4028235E38F),
                            b0.G_2.S, clippingConfiguration);

                    i0.v_2 player = this.owner.activity.player;
                    player.getClass();
                    List items = ImmutableList.p(mediaItem);
                    player.t();
                    ArrayList sources = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        sources.add(player.p.a((b0.E_2) items.get(i)));
                    }
                    player.t();
                    player.k(player.U);
                    player.t();
                    e0.y_2.G(player.i(player.U));
                    player.A++;
                    // Every existing entry of player.n is removed before the new ones go in, so
                    // the list is replaced rather than extended.
                    if (!player.n.isEmpty()) {
                        int removeCount = player.n.size();
                        // Removing from the end means no element is shifted while the rest are
                        // still waiting to be removed.
                        for (int i = removeCount - 1; i >= 0; i--) {
                            player.n.remove(i);
                        }
                        // Drop the removed entries from the order and shift the remaining indices down
                        o0.T_2 oldOrder = player.F;
                        int[] oldIndices = oldOrder.b;
                        int[] newIndices = new int[oldIndices.length - removeCount];
                        int removed = 0;
                        // Entries whose value is below removeCount are dropped, and non-negative
                        // survivors shift down by removeCount. Negative values are kept unchanged.
                        // For example, {2, 0, 3, 1} with removeCount 2 becomes {0, 1}.
                        for (int index = 0; index < oldIndices.length; index++) {
                            int value = oldIndices[index];
                            if (value >= 0 && value < removeCount) {
                                removed++;
                            } else {
                                int target = index - removed;
                                if (value >= 0) {
                                    value -= removeCount;
                                }
                                newIndices[target] = value;
                            }
                        }
                        // The new order is seeded from the next long of the old order's Random, so
                        // repeated rebuilds stay reproducible from the first seed.
                        player.F = new o0.T_2(newIndices, new Random(oldOrder.a.nextLong()));
                    }
                    ArrayList holders = new ArrayList<>();
                    for (int i = 0; i < sources.size(); i++) {
                        // Holder i is inserted at position i, so player.n keeps the same order as
                        // items.
                        app.timing.P_2 holder = new app.timing.P_2((o0.a_2) sources.get(i), player.o);
                        holders.add(holder);
                        player.n.add(i, new i0.u_2(holder.b, holder.a));
                    }
                    player.F = player.F.a(holders.size());
                    app.timing.X_2 queue = new app.timing.X_2(player.n, player.F);
                    if (!queue.p() && -1 >= queue.n) {
                        throw new IllegalSeekPositionException();
                    }
                    int startIndex = queue.a(false);
                    app.timing.S_2 oldState = player.U;
                    Pair position;
                    // With an empty queue there is no period to resolve. Only the start index and
                    // a zero position are kept.
                    if (queue.p()) {
                        player.V = startIndex;
                        player.W = 0L;
                        position = null;
                    } else {
                        int itemIndex;
                        long startPositionUs;
                        if (startIndex != -1 && startIndex < queue.n) {
                            itemIndex = startIndex;
                            startPositionUs = -9223372036854775807L;
                        } else {
                            itemIndex = queue.a(false);
                            b0.S_2 itemSlot = (b0.S_2) player.a;
                            queue.m(itemIndex, itemSlot, 0L);
                            startPositionUs = e0.y_2.G(itemSlot.v);
                        }
                        position = queue.i((b0.S_2) player.a, player.m, itemIndex, e0.y_2.y(startPositionUs));
                    }
                    // A non-empty queue must have produced a position pair at this point.
                    e0.b_2.e(queue.p() || position != null);
                    b0.T_2 oldQueue = oldState.a;
                    long oldContentPosition = player.e(oldState);
                    app.timing.S_2 newState = oldState.f(queue);
                    // The labelled block lets the unchanged-position case leave newState as
                    // produced by f(queue) without the masking below.
                    maskState: {
                        if (queue.p()) {
                            o0.v_2 placeholderId = app.timing.S_2.t;
                            long positionUs = e0.y_2.y(player.W);
                            newState = newState.b(placeholderId, positionUs, positionUs, positionUs, 0L, o0.b0_2.n, player.b, ImmutableList.n()).a(placeholderId);
                            newState.p = newState.r;
                        } else {
                            Object oldPeriodUid = newState.b.a;
                            int utilValue = e0.y_2.a;
                            boolean samePeriod = oldPeriodUid.equals(position.first);
                            o0.v_2 periodId;
                            if (!samePeriod) {
                                periodId = new o0.v_2(position.first);
                            } else {
                                periodId = newState.b;
                            }
                            long requestedPositionUs = (Long) position.second;
                            long oldPositionUs = e0.y_2.y(oldContentPosition);
                            // The old content position is made relative to its period, but only
                            // when the old queue has entries to look the period up in.
                            if (!oldQueue.p()) {
                                oldPositionUs -= oldQueue.g(oldPeriodUid, player.m).o;
                            }
                            // There are three cases. The same period at the same position keeps
                            // the buffer. The same period further ahead keeps what remains of the
                            // buffer. A different period or a backwards jump starts with nothing
                            // buffered.
                            if (samePeriod && requestedPositionUs >= oldPositionUs) {
                                if (requestedPositionUs == oldPositionUs) {
                                    int loadingIndex = queue.b(newState.k.a);
                                    if (loadingIndex != -1) {
                                        b0.Q_2 loadingPeriod = player.m;
                                        queue.f(loadingIndex, loadingPeriod, false);
                                        int loadingItem = loadingPeriod.m;
                                        Object periodUid = periodId.a;
                                        b0.Q_2 currentPeriod = player.m;
                                        queue.g(periodUid, currentPeriod);
                                        // When the loading period belongs to the same item as the
                                        // current period, the state needs no further masking.
                                        if (loadingItem == currentPeriod.m) {
                                            break maskState;
                                        }
                                    }
                                    queue.g(periodId.a, player.m);
                                    long bufferedPositionUs;
                                    if (periodId.b()) {
                                        bufferedPositionUs = player.m.a(periodId.b, periodId.c);
                                    } else {
                                        bufferedPositionUs = player.m.n;
                                    }
                                    newState = newState.b(periodId, newState.r, newState.r, newState.d, bufferedPositionUs - newState.r, newState.h, newState.i, newState.j).a(periodId);
                                    newState.p = bufferedPositionUs;
                                } else {
                                    e0.b_2.i(!periodId.b());
                                    // The buffered amount shrinks by the distance jumped and never
                                    // goes below zero. For example, with 5,000,000 buffered, a
                                    // 2,000,000 jump leaves 3,000,000 and a 6,000,000 jump leaves
                                    // 0.
                                    long remainingBuffered = Math.max(0L, newState.q - (requestedPositionUs - oldPositionUs));
                                    long loadingPositionUs = newState.p;
                                    // The loading position moves with the jump only when the
                                    // loading period is the playing period.
                                    long newLoadingPositionUs = newState.k.equals(newState.b) ? requestedPositionUs + remainingBuffered : loadingPositionUs;
                                    newState = newState.b(periodId, requestedPositionUs, requestedPositionUs, requestedPositionUs, remainingBuffered, newState.h, newState.i, newState.j);
                                    newState.p = newLoadingPositionUs;
                                }
                            } else {
                                e0.b_2.i(!periodId.b());
                                // Track data and selections are reset only when the period
                                // changed, and are kept for a backwards jump within the same
                                // period.
                                newState = newState.b(periodId, requestedPositionUs, requestedPositionUs, requestedPositionUs, 0L, !samePeriod ? o0.b0_2.n : newState.h,
                                        !samePeriod ? player.b : newState.i, !samePeriod ? ImmutableList.n() : newState.j).a(periodId);
                                newState.p = requestedPositionUs;
                            }
                        }
                    }
                    int playbackState = newState.e;
                    // The state is overridden only for a known start index when the state is not
                    // 1. It becomes 2 if the index lies inside a non-empty queue, otherwise 4.
                    if (startIndex != -1 && playbackState != 1) {
                        if (!queue.p() && startIndex < queue.n) {
                            playbackState = 2;
                        } else {
                            playbackState = 4;
                        }
                    }
                    app.timing.S_2 maskedState = newState.e(playbackState);
                    app.timing.B_2 internalPlayer = player.j;
                    long startPositionMs = e0.y_2.y(-9223372036854775807L);
                    o0.T_2 currentOrder = player.F;
                    // The new holders, order, start index and position go to player.j as message
                    // 17, while the masked state is published right away.
                    internalPlayer.r.a(17, new i0.x_2(holders, currentOrder, startIndex, startPositionMs)).b();
                    // The flag is true only when the period uid changed and the old queue was not
                    // empty.
                    player.r(maskedState, 0, 1, !player.U.b.a.equals(maskedState.b.a) && !player.U.a.p(), 4, player.i(maskedState));

                    i0.v_2 preparedPlayer = this.owner.activity.player;
                    preparedPlayer.t();
                    boolean playWhenReady = preparedPlayer.l();
                    int focusResult = preparedPlayer.w.c(2, playWhenReady);
                    preparedPlayer.q(focusResult, playWhenReady && focusResult != 1 ? 2 : 1, playWhenReady);
                    app.timing.S_2 currentState = preparedPlayer.U;
                    // Only a player in state 1 is moved on. It goes to 4 for an empty queue,
                    // otherwise to 2, and message 0 is posted.
                    if (currentState.e == 1) {
                        app.timing.S_2 clearedState = currentState.d(null);
                        app.timing.S_2 preparingState = clearedState.e(clearedState.a.p() ? 4 : 2);
                        preparedPlayer.A++;
                        e0.u_2 messageHandler = preparedPlayer.j.r;
                        messageHandler.getClass();
                        e0.t_2 message = e0.u_2.b();
                        message.a = messageHandler.a.obtainMessage(0);
                        message.b();
                        preparedPlayer.r(preparingState, 1, 1, false, 5, -9223372036854775807L);
                    }

                    i0.v_2 startedPlayer = this.owner.activity.player;
                    startedPlayer.getClass();
                    startedPlayer.t();
                    i0.e_2 focusManager = startedPlayer.w;
                    startedPlayer.t();
                    int startFocusResult = focusManager.c(startedPlayer.U.e, true);
                    // The second argument is 1 only when the focus result is 1, otherwise 2.
                    startedPlayer.q(startFocusResult, startFocusResult != 1 ? 2 : 1, true);
                    return;
                }
                default: {
                    MainActivityBase mirrorActivity = this.owner.activity;
                    // Audio priority keeps the 25 ms pacing loop from being starved by other
                    // threads.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                    try {
                        mirrorActivity.pipedOutputStream = new PipedOutputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mirrorActivity.reportError("Audio: pipedOutputStream could not be created - " + e.getMessage(), e);
                        return;
                    }
                    try {
                        // The pipe holds 10240 bytes, so a writer blocks once the reader falls
                        // that far behind.
                        mirrorActivity.pipedInputStream = new PipedInputStream(mirrorActivity.pipedOutputStream, 10240);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mirrorActivity.reportError("Audio: pipedInputStream could not be created  - " + e.getMessage(), e);
                        return;
                    }
                    if (mirrorActivity.pipedInputStream == null) {
                        mirrorActivity.reportError("Audio: pipedInputStream is null", null);
                    } else {
                        if (mirrorActivity.pipedOutputStream != null) {
                            mirrorActivity.sendFirstChunk = true;
                            int loops = 0;
                            // Only a null audioBuffer ends the loop. The catch block clears it
                            // after a failure, so any exception stops streaming on the next pass.
                            while (true) {
                                AudioCaptureBuffer buffer = mirrorActivity.audioBuffer;
                                if (buffer == null) {
                                    break;
                                }
                                loops++;
                                try {
                                    // The first read after a start or restart is passed through
                                    // f_2.E, with 2 below API 31 and 4 from API 31 on. Later reads
                                    // are written raw.
                                    if (mirrorActivity.sendFirstChunk) {
                                        mirrorActivity.sendFirstChunk = false;
                                        byte[] data = buffer.read();
                                        mirrorActivity.firstChunk = Build.VERSION.SDK_INT < 31
                                                ? android.support.v4.media.session.f_2.E(data, (short) 2)
                                                : android.support.v4.media.session.f_2.E(data, (short) 4);
                                        mirrorActivity.pipedOutputStream.write(mirrorActivity.firstChunk);
                                        mirrorActivity.pipedOutputStream.flush();
                                    } else {
                                        // More than 2500 ms without a receiver request is treated
                                        // as a failure, so the capture is torn down.
                                        if (new Date().getTime() - mirrorActivity.lastReceiverRequestTime > 2500L) {
                                            throw new Exception("No more requests from receiver");
                                        }
                                        mirrorActivity.pipedOutputStream.write(mirrorActivity.audioBuffer.read());
                                        mirrorActivity.pipedOutputStream.flush();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AudioCaptureBuffer current = mirrorActivity.audioBuffer;
                                    if (current != null) {
                                        current.stop();
                                        mirrorActivity.audioBuffer.release();
                                        mirrorActivity.audioBuffer = null;
                                        mirrorActivity.sendFirstChunk = true;
                                    }
                                    if (mirrorActivity.audioRetried) {
                                        // A loops value of 1 means the very first chunk failed.
                                        if (loops == 1) {
                                            mirrorActivity.reportError("Audio: Loop stopped while starting - Check receiver and network conditions - "
                                                    + e.getMessage(), e);
                                        } else {
                                            mirrorActivity.reportError(com.google.android.gms.internal.ads.a_2.m(loops,
                                                    "Audio: Loop stopped while running (",
                                                    ") - Check receiver and network conditions - ")
                                                    .append(e.getMessage()).toString(), e);
                                        }
                                    } else {
                                        // First failure: restart the audio once after a delay and inform the user
                                        mirrorActivity.audioRetried = true;
                                        new Handler(Looper.getMainLooper()).postDelayed(new AudioStopRunnable(this, 0), 3000L);
                                        mirrorActivity.runOnUiThread(new AudioStopRunnable(this, 1));
                                    }
                                }
                                try {
                                    Thread.sleep(25L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The streams are closed and nulled after the loop so that a later run
                            // creates fresh ones.
                            try {
                                mirrorActivity.pipedOutputStream.close();
                                mirrorActivity.pipedInputStream.close();
                                mirrorActivity.pipedOutputStream = null;
                                mirrorActivity.pipedInputStream = null;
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
