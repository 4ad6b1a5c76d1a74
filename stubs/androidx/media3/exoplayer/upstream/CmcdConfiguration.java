// Stand-in for androidx.media3 (exoplayer CmcdConfiguration): handed on by media source factories.
package androidx.media3.exoplayer.upstream;

public final class CmcdConfiguration {
    public interface Factory {
    }
}
