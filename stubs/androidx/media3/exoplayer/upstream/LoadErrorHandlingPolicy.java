// Stand-in for androidx.media3 (exoplayer LoadErrorHandlingPolicy): handed on by media source factories.
package androidx.media3.exoplayer.upstream;

public interface LoadErrorHandlingPolicy {
}
