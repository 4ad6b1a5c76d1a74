// Stand-in for androidx.media3.common.Metadata: a list of metadata entries.
package androidx.media3.common;

import java.util.Arrays;

public final class Metadata {
    /** One metadata entry (ID3 frame, Vorbis comment, ...). */
    public interface Entry {
        /** Puts what this entry says into the player's media metadata (title, artist, artwork, ...). */
        default void populateMediaMetadata(MediaMetadata.Builder builder) {
        }
    }

    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Metadata && Arrays.equals(entries, ((Metadata) obj).entries);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(entries);
    }
}
