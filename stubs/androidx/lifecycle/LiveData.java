// Stand-in for androidx.lifecycle.LiveData (Google's repository is not reachable): a value holder
// that hands every new value to its observers on the main thread. Only observers that never stop
// (observeForever) are used; the one-letter names are the ones the callers use.
package androidx.lifecycle;

import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final int START_VERSION = -1;
    // observer -> version of the last value it received
    private final Map<Observer<? super T>, Integer> observers = new LinkedHashMap<>();
    private T data;
    private int version = START_VERSION;

    /** i: observeForever; a value already set is delivered at once. */
    public void i(Observer<? super T> observer) {
        assertMainThread("observeForever");
        if (observers.containsKey(observer)) return;
        observers.put(observer, START_VERSION);
        considerNotify(observer);
    }

    /** m: removeObserver. */
    public void m(Observer<? super T> observer) {
        assertMainThread("removeObserver");
        observers.remove(observer);
    }

    /** n: setValue; main thread only. */
    protected void n(T value) {
        assertMainThread("setValue");
        version++;
        data = value;
        for (Observer<? super T> observer : new ArrayList<>(observers.keySet())) {
            considerNotify(observer);
        }
    }

    private void considerNotify(Observer<? super T> observer) {
        Integer last = observers.get(observer);
        // removed meanwhile, or already up to date
        if (last == null || last >= version) return;
        observers.put(observer, version);
        observer.onChanged(data);
    }

    private static void assertMainThread(String method) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot invoke " + method + " on a background thread");
        }
    }
}
