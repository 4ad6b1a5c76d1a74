// Stand-in for androidx.media3.extractor.mp3.Mp3Extractor: a factory target that recognises MP3 by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.mp3;

import androidx.media3.extractor.SignatureExtractor;

public final class Mp3Extractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return (b[0] == 'I' && b[1] == 'D' && b[2] == '3') || ((b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0);
    }
}
