/*
 * Mutable holder of start time, end time and rate; nothing checks their order.
 */
package app.timing;

public final class Interval {
    public long startTime;
    public float rate;
    public long endTime;
}
