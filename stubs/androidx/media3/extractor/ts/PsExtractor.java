// Stand-in for androidx.media3.extractor.ts.PsExtractor: a factory target that recognises MPEG program stream by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.ts;

import androidx.media3.extractor.SignatureExtractor;

public final class PsExtractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return b[0] == 0 && b[1] == 0 && b[2] == 1 && (b[3] & 0xFF) == 0xBA;
    }
}
