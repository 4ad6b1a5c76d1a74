// Stand-in for androidx.media3.extractor.metadata.id3.TextInformationFrame: a text frame (title, artist, ...).
package androidx.media3.extractor.metadata.id3;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class TextInformationFrame extends Id3Frame {
    public final String description;
    /** The first value. */
    public final String value;
    public final ImmutableList<String> values;

    public TextInformationFrame(String id, String description, List<String> values) {
        super(id);
        this.description = description;
        this.values = ImmutableList.copyOf(values);
        // Empty values give null here; media3 rejects an empty list.
        this.value = this.values.isEmpty() ? null : this.values.get(0);
    }
}
