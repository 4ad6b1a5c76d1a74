// Stand-in for androidx.media3.extractor.ts.Ac3Extractor: a factory target that recognises AC-3 by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.ts;

import androidx.media3.extractor.SignatureExtractor;

public final class Ac3Extractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return (b[0] & 0xFF) == 0x0B && (b[1] & 0xFF) == 0x77;
    }
}
