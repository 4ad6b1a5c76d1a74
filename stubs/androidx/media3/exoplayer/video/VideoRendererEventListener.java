// Stand-in for androidx.media3 (exoplayer VideoRendererEventListener): handed to video renderers.
package androidx.media3.exoplayer.video;

public interface VideoRendererEventListener {
}
