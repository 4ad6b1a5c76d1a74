// Stand-in for androidx.media3.extractor.PositionHolder: the position an Extractor asks to seek to.
package androidx.media3.extractor;

public final class PositionHolder {
    public long position;
}
