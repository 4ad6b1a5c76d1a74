// Stand-in for androidx.media3 (exoplayer RenderersFactory): builds the renderers of a player.
package androidx.media3.exoplayer;

import android.os.Handler;

import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public interface RenderersFactory {
    Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener,
            TextOutput textRendererOutput, MetadataOutput metadataRendererOutput);
}
