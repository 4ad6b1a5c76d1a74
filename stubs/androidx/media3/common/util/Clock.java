// Stand-in for androidx.media3.common.util.Clock: the clock a ListenerSet is handed (nothing here reads the time from it).
package androidx.media3.common.util;

public interface Clock {
    Clock DEFAULT = new Clock() {
    };
}
