package cn.valvonex.common;

import android.os.Looper;

import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs the main looper until what other threads bring about is there, for at most 20 s. */
public class Await {
    public static <T> T until(String what, Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError(what);
    }
}
