// Stand-in for androidx.media3.extractor.wav.WavExtractor: a factory target that recognises WAV by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.wav;

import androidx.media3.extractor.SignatureExtractor;

public final class WavExtractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F';
    }
}
