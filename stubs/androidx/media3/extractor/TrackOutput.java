// Stand-in for androidx.media3.extractor.TrackOutput: receives one track's format, sample bytes and sample metadata.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.extractor;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;

public interface TrackOutput {

    /** Encryption data of a sample (none is used by this project). */
    final class CryptoData {
    }

    /** c: format. */
    void c(Format format);

    /** b: sampleData(data, length), consumes length bytes of data. */
    void b(ParsableByteArray data, int length);

    /** f: sampleMetadata(timeUs, flags, size, offset, cryptoData); the sample is the last size bytes before offset. */
    void f(long timeUs, int flags, int size, int offset, CryptoData cryptoData);
}
