// Stand-in for androidx.media3.common.util.Clock: the system clock.
package androidx.media3.common.util;

import android.os.SystemClock;

public interface Clock {
    Clock DEFAULT = new Clock() {
    };

    default long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
