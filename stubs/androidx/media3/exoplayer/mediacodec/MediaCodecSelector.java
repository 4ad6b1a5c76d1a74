// Stand-in for androidx.media3 (exoplayer MediaCodecSelector): the stand-in player decodes nothing through codecs.
package androidx.media3.exoplayer.mediacodec;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {};
}
