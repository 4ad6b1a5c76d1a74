// Stand-in for androidx.media3.extractor.ts.Ac4Extractor: a factory target that recognises AC-4 by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.ts;

import androidx.media3.extractor.SignatureExtractor;

public final class Ac4Extractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return (b[0] & 0xFF) == 0xAC && ((b[1] & 0xFF) == 0x40 || (b[1] & 0xFF) == 0x41);
    }
}
