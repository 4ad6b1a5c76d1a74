// Stand-in for androidx.media3.extractor.ts.AdtsExtractor: a factory target that recognises ADTS AAC by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.ts;

import androidx.media3.extractor.SignatureExtractor;

public final class AdtsExtractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return (b[0] & 0xFF) == 0xFF && (b[1] & 0xF6) == 0xF0 || (b[0] == 'I' && b[1] == 'D' && b[2] == '3');
    }
}
