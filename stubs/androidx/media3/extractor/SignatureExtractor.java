// Stand-in base (no media3 class) of the built-in extractor stand-ins in stubs/: each is a factory target that
// recognises its stream by its first bytes. Demuxing is not rebuilt: init declares no tracks, read ends the input.
package androidx.media3.extractor;

import java.io.IOException;

public abstract class SignatureExtractor implements Extractor {
    /** Whether the stream's first eight bytes b start this format. */
    protected abstract boolean matches(byte[] b);

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] b = new byte[8];
        input.peekFully(b, 0, b.length);
        return matches(b);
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
