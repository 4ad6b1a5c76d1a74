// Stand-in for androidx.media3 (exoplayer DefaultRenderersFactory): builds the renderers through the
// protected build* methods that subclasses override. Audio goes to the sink of buildAudioSink; video is
// not decoded, so no video renderer is built by default.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.metadata.MetadataRenderer;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    /** The audio renderer: it holds the sink that the player writes PCM to. */
    static final class AudioRenderer implements Renderer {
        final AudioSink sink;

        AudioRenderer(AudioSink sink) {
            this.sink = sink;
        }

        /**
         * Renders nothing in this stub; the library's audio renderer decodes its input and writes
         * it to the sink here, while this player writes to the sink itself.
         */
        @Override
        public void render(long positionUs, long elapsedRealtimeUs) {
        }
    }

    private final Context context;
    private int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public final DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener,
            TextOutput textRendererOutput, MetadataOutput metadataRendererOutput) {
        ArrayList<Renderer> out = new ArrayList<>();
        buildVideoRenderers(context, extensionRendererMode, MediaCodecSelector.DEFAULT, false, eventHandler,
                videoRendererEventListener, 5000, out);
        // Unlike the library, which passes the sink to an overridable buildAudioRenderers, this
        // stub wraps it in its own renderer directly and adds no camera-motion, image or other
        // renderers.
        AudioSink sink = buildAudioSink(context, false, false);
        if (sink != null) out.add(new AudioRenderer(sink));
        buildTextRenderers(context, textRendererOutput, eventHandler.getLooper(), extensionRendererMode, out);
        buildMetadataRenderers(context, metadataRendererOutput, eventHandler.getLooper(), extensionRendererMode, out);
        return out.toArray(new Renderer[0]);
    }

    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
    }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink();
    }

    protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode,
            ArrayList<Renderer> out) {
        out.add(new TextRenderer(output, outputLooper));
    }

    protected void buildMetadataRenderers(Context context, MetadataOutput output, Looper outputLooper,
            int extensionRendererMode, ArrayList<Renderer> out) {
        out.add(new MetadataRenderer(output, outputLooper));
    }
}
