// Stand-in for androidx.lifecycle.Observer (Google's repository is not reachable).
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
