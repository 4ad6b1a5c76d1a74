// Stand-in for androidx.media3.common.util.ListenerSet: listeners with queued events that are sent on flush.
package androidx.media3.common.util;

import android.os.Looper;

import androidx.media3.common.FlagSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerSet<T> {

    /** An event sent to one listener. */
    public interface Event<T> {
        void invoke(T listener);
    }

    /** Called for each listener after a flush that sent it events, with the flags of those events. */
    public interface IterationFinishedEvent<T> {
        void invoke(T listener, FlagSet eventFlags);
    }

    private final IterationFinishedEvent<T> iterationFinishedEvent;
    private final CopyOnWriteArraySet<T> listeners = new CopyOnWriteArraySet<>();
    private final ArrayDeque<Runnable> queuedEvents = new ArrayDeque<>();
    private final List<Integer> queuedFlags = new ArrayList<>();
    private boolean released;

    public ListenerSet(Looper looper, Clock clock, IterationFinishedEvent<T> iterationFinishedEvent) {
        this.iterationFinishedEvent = iterationFinishedEvent;
    }

    /** c: add. */
    public void c(T listener) {
        if (!released && listener != null) listeners.add(listener);
    }

    /** j: remove. */
    public void j(T listener) {
        listeners.remove(listener);
    }

    /** h: queueEvent (eventFlag -1 sends without a flag). */
    public void h(int eventFlag, Event<T> event) {
        if (released) return;
        List<T> targets = new ArrayList<>(listeners);
        queuedEvents.add(() -> {
            for (T listener : targets) event.invoke(listener);
        });
        if (eventFlag != -1) queuedFlags.add(eventFlag);
    }

    /** f: flushEvents, sends the queued events in order, then the iteration-finished event. */
    public void f() {
        if (queuedEvents.isEmpty()) return;
        while (!queuedEvents.isEmpty()) queuedEvents.poll().run();
        FlagSet.Builder flags = new FlagSet.Builder();
        for (int flag : queuedFlags) flags.add(flag);
        queuedFlags.clear();
        FlagSet flagSet = flags.build();
        if (flagSet.size() > 0) {
            for (T listener : listeners) iterationFinishedEvent.invoke(listener, flagSet);
        }
    }

    /** i: release, drops all listeners and pending events. */
    public void i() {
        released = true;
        listeners.clear();
        queuedEvents.clear();
        queuedFlags.clear();
    }
}
