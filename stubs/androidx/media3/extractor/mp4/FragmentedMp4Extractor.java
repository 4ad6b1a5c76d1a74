// Stand-in for androidx.media3.extractor.mp4.FragmentedMp4Extractor: a factory target. fragmented MP4 demuxing is not rebuilt: sniff checks the
// stream's signature, read ends the input.
package androidx.media3.extractor.mp4;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;

import java.io.IOException;

public final class FragmentedMp4Extractor implements Extractor {
    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] b = new byte[8];
        input.peekFully(b, 0, b.length);
        return b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p' || b[4] == 'm' && b[5] == 'o' && b[6] == 'o' && b[7] == 'f';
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
