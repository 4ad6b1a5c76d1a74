// Stand-in for androidx.media3.extractor.ts.TsExtractor: a factory target that recognises MPEG transport stream by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.ts;

import androidx.media3.extractor.SignatureExtractor;

public final class TsExtractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return b[0] == 0x47;
    }
}
