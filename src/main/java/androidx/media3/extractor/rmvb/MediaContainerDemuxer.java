/*
 * RmvbExtractor drives this demuxing step: init receives the same ExtractorOutput, and read
 * returns an int status for each pass over the input.
 */
package androidx.media3.extractor.rmvb;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;

class MediaContainerDemuxer {
    public void init(ExtractorOutput extractorOutput) {
    }

    public int read(ExtractorInput extractorInput) {
        return 0;
    }
}
