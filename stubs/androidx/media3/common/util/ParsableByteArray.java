// Stand-in for androidx.media3 (ParsableByteArray): only what this project calls.
package androidx.media3.common.util;

public final class ParsableByteArray {
}
