/*
 * Record of an id, count, level and time span, looked up by id.
 */
package app.texture;

public final class Slot {
    public int id;
    public int count;
    public int level;
    public long startTime;
    public long endTime;

    public Slot() {
    }
}
