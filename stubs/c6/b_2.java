package c6;

/**
 * Stand-in for the app's hidden-string decoder, which is not part of this source. It decodes
 * nothing: each id gives a stable opaque string, its own digits.
 */
public final class b_2 {
    public static String a(long id) {
        return Long.toString(id);
    }
}
