// Stand-in for androidx.media3.extractor.ts.ElementaryStreamReader: reads one elementary stream out of PES payloads.
// Minified names as the implementing readers use them; each carries a comment.
package androidx.media3.extractor.ts;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;

public interface ElementaryStreamReader {
    /** c: seek, forgets any partial data. */
    void c();

    /** e: createTracks. */
    void e(ExtractorOutput extractorOutput, TsPayloadReader.TrackIdGenerator idGenerator);

    /** f: packetStarted(pesTimeUs, flags). */
    void f(long pesTimeUs, int flags);

    /** a: consume(data). */
    void a(ParsableByteArray data);

    /** d: packetFinished(isEndOfInput). */
    void d(boolean isEndOfInput);
}
