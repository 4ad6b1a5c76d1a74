// Stand-in for androidx.media3.extractor.mp4.FragmentedMp4Extractor: a factory target that recognises fragmented MP4 by its first bytes (see SignatureExtractor).
package androidx.media3.extractor.mp4;

import androidx.media3.extractor.SignatureExtractor;

public final class FragmentedMp4Extractor extends SignatureExtractor {
    @Override
    protected boolean matches(byte[] b) {
        return b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p' || b[4] == 'm' && b[5] == 'o' && b[6] == 'o' && b[7] == 'f';
    }
}
