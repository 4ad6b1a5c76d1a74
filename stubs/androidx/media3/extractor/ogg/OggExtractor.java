// Stand-in for androidx.media3.extractor.ogg.OggExtractor: a factory target that recognises Ogg by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.ogg;

import androidx.media3.extractor.SignatureExtractor;

public final class OggExtractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S';
    }
}
