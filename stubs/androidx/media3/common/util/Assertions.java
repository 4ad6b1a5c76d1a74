// Stand-in for androidx.media3.common.util.Assertions: argument, state and null checks.
package androidx.media3.common.util;

public final class Assertions {
    private Assertions() {
    }

    /** a: checkArgument. */
    public static void a(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    /** i: checkState. */
    public static void i(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    /** k: checkNotNull. */
    public static <T> T k(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }
}
