// Stand-in for androidx.media3.common.audio.AudioProcessor: the format of PCM audio that processors handle.
package androidx.media3.common.audio;

import androidx.media3.common.Format;
import androidx.media3.common.util.Util;

public interface AudioProcessor {

    /** PCM audio format. */
    final class AudioFormat {
        /** a: sampleRate. */
        public final int a;
        /** b: channelCount. */
        public final int b;
        /** c: encoding. */
        public final int c;
        /** d: bytesPerFrame. */
        public final int d;

        public AudioFormat(Format format) {
            this(format.v4, format.u4, format.w4);
        }

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.a = sampleRate;
            this.b = channelCount;
            this.c = encoding;
            this.d = Util.N0(encoding) ? Util.q0(encoding, channelCount) : -1;
        }
    }
}
