/*
 * Gates debug logging behind a static flag that is off by default; while it is off, both methods
 * drop messages without calling Log.
 */
package pelvoria.app.promicrophone;

import android.util.Log;

public class DebugLog {
    public static boolean enabled = false;

    public static void log(String message) {
        if (enabled) {
            Log.d("microphone-tag", message);
        }
    }

    public static void logWithTag(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
