// Stand-in for androidx.media3.container.Mp4TimestampData: MP4 creation and modification times (seconds since 1904).
package androidx.media3.container;

import androidx.media3.common.Metadata;

/**
 * Media3's class also overrides equals and hashCode on its fields; without them here, two entries
 * holding the same times are unequal unless they are the same object.
 */
public final class Mp4TimestampData implements Metadata.Entry {
    public final long creationTimestampSeconds;
    public final long modificationTimestampSeconds;
    public final long timescale;

    public Mp4TimestampData(long creationTimestampSeconds, long modificationTimestampSeconds, long timescale) {
        this.creationTimestampSeconds = creationTimestampSeconds;
        this.modificationTimestampSeconds = modificationTimestampSeconds;
        this.timescale = timescale;
    }
}
