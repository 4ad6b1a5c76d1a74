// Stand-in for androidx.media3.extractor.flac.FlacExtractor: a factory target. FLAC demuxing is not rebuilt: sniff checks the
// stream's signature, read ends the input.
package androidx.media3.extractor.flac;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;

import java.io.IOException;

public final class FlacExtractor implements Extractor {
    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] b = new byte[8];
        input.peekFully(b, 0, b.length);
        return b[0] == 'f' && b[1] == 'L' && b[2] == 'a' && b[3] == 'C' || (b[0] == 'I' && b[1] == 'D' && b[2] == '3');
    }

    @Override
    public void init(ExtractorOutput output) {
        output.endTracks();
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        return RESULT_END_OF_INPUT;
    }

    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void release() {
    }
}
