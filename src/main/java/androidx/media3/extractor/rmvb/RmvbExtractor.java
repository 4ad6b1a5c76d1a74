/*
 * Recognises RealMedia input from its first four bytes. On init it declares one video track with
 * id 0, ends track registration and passes the same output to a MediaContainerDemuxer. Each read
 * call is forwarded to that demuxer, and its int result decides whether extraction goes on or
 * stops.
 */
package androidx.media3.extractor.rmvb;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;
import java.util.Arrays;

/**
 * Extractor for RMVB (RealMedia) containers.
 */
public final class RmvbExtractor implements Extractor {

    /**
     * A static factory that gives out new RmvbExtractor instances through getExtractors.
     */
    public static final ExtractorsFactory FACTORY = new RmvbExtractorsFactory();

    private final String tag = RmvbExtractor.class.getSimpleName();

    private ExtractorOutput output;
    private TrackOutput trackOutput;
    private final ParsableByteArray parsableBuffer = new ParsableByteArray();

    private MediaContainerDemuxer demuxer = new MediaContainerDemuxer();

    public static Extractor[] getExtractors() {
        return new Extractor[]{new RmvbExtractor()};
    }

    @Override
    public void seek(long position, long timeUs) {

    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
        // Track id 0 is the only track this class declares, and endTracks then tells the output
        // that no more tracks follow.
        this.trackOutput = output.track(0, C.TRACK_TYPE_VIDEO);
        this.output.endTracks();

        demuxer.init(output);
    }

    @Override
    public Extractor getUnderlyingImplementation() {
        return Extractor.super.getUnderlyingImplementation();
    }

    /**
     * Checks whether the input starts with the ".RMF" signature.
     */
    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] sample = new byte[4];
        // peekFully does not advance the read position, so sniffing leaves the input unconsumed
        // for read; input shorter than four bytes makes it throw EOFException rather than return
        // false.
        input.peekFully(sample, 0, sample.length);
        return Arrays.equals(sample, new byte[]{0x2E, 0x52, 0x4D, 0x46});
    }

    /**
     * Lets the demuxer consume the input; any non-zero demuxer result ends the input.
     */
    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        int res = demuxer.read(input);
        return (res == 0) ? RESULT_CONTINUE : RESULT_END_OF_INPUT;
    }

    @Override
    public void release() {
    }
}
