// Stand-in for androidx.media3 (exoplayer MetadataRenderer): the stand-in player extracts no metadata
// from streams; subclasses hand metadata to the output themselves.
package androidx.media3.exoplayer.metadata;

import android.os.Looper;

import androidx.media3.exoplayer.Renderer;

public class MetadataRenderer implements Renderer {
    public MetadataRenderer(MetadataOutput output, Looper outputLooper) {
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
    }
}
