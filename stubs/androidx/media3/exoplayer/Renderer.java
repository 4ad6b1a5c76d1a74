// Stand-in for androidx.media3 (exoplayer Renderer): a component the player hands positions to.
package androidx.media3.exoplayer;

public interface Renderer {
    /** Renders what is due at the given position (microseconds). */
    void render(long positionUs, long elapsedRealtimeUs);
}
