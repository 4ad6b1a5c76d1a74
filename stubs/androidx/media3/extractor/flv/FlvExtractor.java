// Stand-in for androidx.media3.extractor.flv.FlvExtractor: a factory target that recognises FLV by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.flv;

import androidx.media3.extractor.SignatureExtractor;

public final class FlvExtractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return b[0] == 'F' && b[1] == 'L' && b[2] == 'V';
    }
}
