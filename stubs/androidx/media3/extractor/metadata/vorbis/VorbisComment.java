// Stand-in for androidx.media3.extractor.metadata.vorbis.VorbisComment: a key=value comment.
package androidx.media3.extractor.metadata.vorbis;

import androidx.media3.common.Metadata;

/**
 * Unlike media3, fills no media metadata.
 */
public final class VorbisComment implements Metadata.Entry {
    public final String key;
    public final String value;

    public VorbisComment(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
