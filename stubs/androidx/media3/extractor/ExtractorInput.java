// Stand-in for androidx.media3.extractor.ExtractorInput: the input an Extractor reads and peeks.
package androidx.media3.extractor;

import androidx.media3.common.DataReader;

import java.io.IOException;

public interface ExtractorInput extends DataReader {
    void peekFully(byte[] target, int offset, int length) throws IOException;
}
