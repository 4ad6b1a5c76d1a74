// Stand-in for androidx.media3.extractor.metadata.id3.Id3Frame: an ID3 frame with its id.
package androidx.media3.extractor.metadata.id3;

import androidx.media3.common.Metadata;

public abstract class Id3Frame implements Metadata.Entry {
    public final String id;

    protected Id3Frame(String id) {
        this.id = id;
    }
}
