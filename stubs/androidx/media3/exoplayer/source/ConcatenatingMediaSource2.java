// Stand-in for androidx.media3 (exoplayer ConcatenatingMediaSource2): several items played as one
// playlist entry.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

import java.util.ArrayList;
import java.util.List;

public final class ConcatenatingMediaSource2 implements MediaSource {
    public static final class Builder {
        private final List<MediaItem> items = new ArrayList<>();

        /** add */
        public Builder a(MediaItem mediaItem) {
            items.add(mediaItem);
            return this;
        }

        /** build */
        public ConcatenatingMediaSource2 d() {
            if (items.isEmpty()) throw new IllegalArgumentException("Must add at least one source");
            return new ConcatenatingMediaSource2(new ArrayList<>(items));
        }
    }

    private final List<MediaItem> items;

    private ConcatenatingMediaSource2(List<MediaItem> items) {
        this.items = items;
    }

    /** The entry stands for its first part. */
    @Override
    public MediaItem getMediaItem() {
        return items.get(0);
    }

    @Override
    public DataSource.Factory getDataSourceFactory() {
        // Returns null: this stub opens no media, while the library's source loads each part
        // through its child sources.
        return null;
    }
}
