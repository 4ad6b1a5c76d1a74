// Stand-in for androidx.media3 (exoplayer AudioCapabilities): the default capabilities, which take PCM
// only, so no encoded format can be passed through.
package androidx.media3.exoplayer.audio;

import android.util.Pair;

import androidx.media3.common.Format;

public final class AudioCapabilities {
    /** DEFAULT_AUDIO_CAPABILITIES */
    public static final AudioCapabilities c = new AudioCapabilities();

    /** getEncodingAndChannelConfigForPassthrough: null when the format cannot be passed through. */
    public Pair<Integer, Integer> f(Format format) {
        return null;
    }
}
