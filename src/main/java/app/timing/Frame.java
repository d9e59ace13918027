/*
 * Value holder pairing a source with a frame index and timestamp, all final and set once.
 */
package app.timing;

import core.Source;

public final class Frame {

    public final Source source;
    public final long timestamp;
    public final int index;

    /**
     * Arguments come as index then timestamp, unlike the field order.
     */
    public Frame(Source source, int index, long timestamp) {
        this.source = source;
        this.index = index;
        this.timestamp = timestamp;
    }

}
