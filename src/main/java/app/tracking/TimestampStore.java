package app.tracking;

/**
 * Reads and writes a single long timestamp value.
 */
public interface TimestampStore {
    void setTimestamp(long timestamp);

    long getTimestamp();
}
