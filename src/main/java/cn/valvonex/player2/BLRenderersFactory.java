/*
 * Renderer factory for ExoPlayer with two modes chosen by whether an AudioPipedOutputStream was
 * given. With a stream, decoded audio goes to an OutputStreamSink instead of the default audio
 * sink, and no video renderers are built, so only audio is produced. Without one, audio and video
 * use the default behaviour. Metadata and text always use the BL renderers, and the factory keeps
 * references to them so callers can reach them through the getters after the player has asked for
 * its renderers.
 */
package cn.valvonex.player2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

@UnstableApi
public class BLRenderersFactory extends DefaultRenderersFactory {
    /**
     * Null selects default audio and video; non-null selects stream output and no video.
     */
    private AudioPipedOutputStream outputStream;
    /**
     * Both stay null until the player calls the matching build method; each build call replaces
     * the stored renderer.
     */
    private BLMetadataRenderer metadataRenderer = null;
    private BLTextRenderer textRenderer = null;

    public BLRenderersFactory(Context context, AudioPipedOutputStream outputStream) {
        super(context);

        this.outputStream = outputStream;
    }


    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        if (outputStream == null) {
            return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
        }

        return new OutputStreamSink(outputStream);
    }

    @Override
    protected void buildMetadataRenderers(
            Context context,
            MetadataOutput output,
            Looper outputLooper,
            int extensionRendererMode,
            ArrayList<Renderer> out) {
        // Adds only this renderer and none of the defaults.
        metadataRenderer = new BLMetadataRenderer(output, outputLooper);
        out.add(metadataRenderer);
    }

    @Override
    protected void buildTextRenderers(
            Context context,
            TextOutput output,
            Looper outputLooper,
            int extensionRendererMode,
            ArrayList<Renderer> out) {
        // Adds only the offset-aware text renderer in place of the default text renderers.
        textRenderer = new BLTextRenderer(output, outputLooper);
        out.add(textRenderer);
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
        // Leaving out the list entirely in stream mode means the player has no video renderer at
        // all.
        if (outputStream == null) {
            super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
        }
    }

    /**
     * Returns null if the player has not built its renderers yet.
     */
    public BLMetadataRenderer getMetadataRenderer() {
        return metadataRenderer;
    }

    public BLTextRenderer getTextRenderer() {
        return textRenderer;
    }
}
