/*
 * Static debug-log helper whose tag is the caller's runtime class, so subclasses log under their
 * own names.
 */
package logging;

import android.util.Log;

public final class LogUtils {
    /** Logs the message at debug level, tagged with the caller's class name. */
    public static void log(Object caller, String message) {
        Log.d(caller.getClass().getSimpleName(), message);
    }
}
