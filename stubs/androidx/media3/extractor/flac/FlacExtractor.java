// Stand-in for androidx.media3.extractor.flac.FlacExtractor: a factory target that recognises FLAC by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.flac;

import androidx.media3.extractor.SignatureExtractor;

public final class FlacExtractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return b[0] == 'f' && b[1] == 'L' && b[2] == 'a' && b[3] == 'C' || (b[0] == 'I' && b[1] == 'D' && b[2] == '3');
    }
}
