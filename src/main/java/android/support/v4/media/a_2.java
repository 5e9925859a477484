package android.support.v4.media;

/**
 * The compiled code's outlined helper for string building.
 */
public final class a_2 {
    /** Returns a StringBuilder that already holds the given text. */
    public static StringBuilder a(String text) {
        return new StringBuilder(text);
    }
}
