// Stand-in for androidx.media3.common.util.Log: logging through android.util.Log.
package androidx.media3.common.util;

public final class Log {
    private Log() {
    }

    /** b: d (debug message). */
    public static void b(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
