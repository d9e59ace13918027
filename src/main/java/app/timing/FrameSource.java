/*
 * Contract for an object reporting a timestamp and holding a settable snapshot.
 */
package app.timing;

import core.Snapshot;

public interface FrameSource {
    long getTimestamp();

    void setSnapshot(Snapshot snapshot);

    Snapshot getSnapshot();

}
