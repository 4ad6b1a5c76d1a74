// Stand-in for androidx.media3 (ParsableBitArray): only what this project calls.
package androidx.media3.common.util;

public final class ParsableBitArray {
}
