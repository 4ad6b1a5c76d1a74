// Stand-in for androidx.media3.common.MediaItem: the fields and builders this project uses.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MediaItem {
    public static final MediaItem EMPTY = new Builder().build();

    public final String mediaId;
    /** d: localConfiguration (null without a uri). */
    public final LocalConfiguration d;
    public final LiveConfiguration liveConfiguration;
    public final MediaMetadata mediaMetadata;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration, LiveConfiguration liveConfiguration,
            MediaMetadata mediaMetadata, ClippingConfiguration clippingConfiguration) {
        this.mediaId = mediaId;
        this.d = localConfiguration;
        this.liveConfiguration = liveConfiguration;
        this.mediaMetadata = mediaMetadata;
        this.clippingConfiguration = clippingConfiguration;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    /** m: toBundle. */
    public Bundle m() {
        Bundle b = new Bundle();
        b.putString("mediaId", mediaId);
        if (d != null) {
            b.putParcelable("uri", d.c);
            b.putString("mimeType", d.mimeType);
        }
        b.putBundle("mediaMetadata", mediaMetadata.toBundle());
        ClippingConfiguration cc = clippingConfiguration;
        b.putLongArray("clipping", new long[] {cc.c, cc.x, cc.T ? 1 : 0, cc.X ? 1 : 0, cc.Y ? 1 : 0});
        return b;
    }

    /** f: fromBundle, the inverse of m(). */
    public static MediaItem f(Bundle b) {
        Builder builder = new Builder().setMediaId(b.getString("mediaId", ""));
        Uri uri = b.getParcelable("uri");
        if (uri != null) builder.setUri(uri).h(b.getString("mimeType"));
        Bundle metadata = b.getBundle("mediaMetadata");
        if (metadata != null) builder.setMediaMetadata(MediaMetadata.fromBundle(metadata));
        long[] c = b.getLongArray("clipping");
        if (c != null && c.length == 5) {
            builder.setClippingConfiguration(new ClippingConfiguration.Builder().m(c[0]).i(c[1]).n(c[2] != 0)
                    .j(c[3] != 0).k(c[4] != 0).f());
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MediaItem)) return false;
        MediaItem o = (MediaItem) obj;
        // Ignores liveConfiguration, unlike media3, which compares it too, so items that differ
        // only there are equal here.
        return mediaId.equals(o.mediaId) && Objects.equals(d, o.d)
                && clippingConfiguration.equals(o.clippingConfiguration) && mediaMetadata.equals(o.mediaMetadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaId, d, clippingConfiguration, mediaMetadata);
    }

    public static final class Builder {
        private String mediaId;
        private Uri uri;
        private String mimeType;
        private List<?> subtitleConfigurations = new ArrayList<>();
        private LiveConfiguration liveConfiguration;
        private MediaMetadata mediaMetadata;
        private ClippingConfiguration clippingConfiguration = ClippingConfiguration.UNSET;

        public Builder() {
        }

        private Builder(MediaItem item) {
            mediaId = item.mediaId;
            if (item.d != null) {
                uri = item.d.c;
                mimeType = item.d.mimeType;
                subtitleConfigurations = item.d.subtitleConfigurations;
            }
            liveConfiguration = item.liveConfiguration;
            mediaMetadata = item.mediaMetadata;
            clippingConfiguration = item.clippingConfiguration;
        }

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setUri(String uri) {
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        /** h: setMimeType. */
        public Builder h(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** k: setSubtitleConfigurations. */
        public Builder k(List<?> subtitleConfigurations) {
            this.subtitleConfigurations = subtitleConfigurations != null ? subtitleConfigurations : new ArrayList<>();
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public Builder setClippingConfiguration(ClippingConfiguration clippingConfiguration) {
            this.clippingConfiguration = clippingConfiguration;
            return this;
        }

        public MediaItem build() {
            LocalConfiguration local = uri == null ? null : new LocalConfiguration(uri, mimeType, subtitleConfigurations);
            // An item built without a live configuration keeps null here, unlike media3, whose
            // liveConfiguration is never null and defaults to an unset value.
            return new MediaItem(mediaId != null ? mediaId : "", local, liveConfiguration,
                    mediaMetadata != null ? mediaMetadata : MediaMetadata.EMPTY, clippingConfiguration);
        }
    }

    /** Where the media is found. */
    public static final class LocalConfiguration {
        /** c: uri. */
        public final Uri c;
        public final String mimeType;
        public final List<?> subtitleConfigurations;

        LocalConfiguration(Uri uri, String mimeType, List<?> subtitleConfigurations) {
            this.c = uri;
            this.mimeType = mimeType;
            this.subtitleConfigurations = subtitleConfigurations;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares only uri and mime type, unlike media3, which also compares the subtitle
            // configurations among other fields. SubtitleConfiguration here has no equals either.
            return obj instanceof LocalConfiguration && c.equals(((LocalConfiguration) obj).c)
                    && Objects.equals(mimeType, ((LocalConfiguration) obj).mimeType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(c, mimeType);
        }
    }

    /** A side-loaded subtitle track of the item. */
    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final int selectionFlags;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            mimeType = b.mimeType;
            selectionFlags = b.selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private int selectionFlags;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setSelectionFlags(int selectionFlags) {
                this.selectionFlags = selectionFlags;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }

    /** Live playback settings; only its presence is read. */
    public static final class LiveConfiguration {
    }

    /** The part of the media to play. */
    public static final class ClippingConfiguration {
        static final ClippingConfiguration UNSET = new Builder().f();

        /** c: startPositionMs. */
        public final long c;
        /** d: startPositionUs. */
        public final long d;
        /** x: endPositionMs (C.TIME_END_OF_SOURCE for the end). */
        public final long x;
        /** y: endPositionUs (C.TIME_END_OF_SOURCE for the end). */
        public final long y;
        /** T: relativeToLiveWindow. */
        public final boolean T;
        /** X: relativeToDefaultPosition. */
        public final boolean X;
        /** Y: startsAtKeyFrame. */
        public final boolean Y;

        private ClippingConfiguration(Builder b) {
            c = b.startPositionMs;
            d = b.startPositionMs * 1000;
            x = b.endPositionMs;
            y = b.endPositionMs == C.TIME_END_OF_SOURCE ? C.TIME_END_OF_SOURCE : b.endPositionMs * 1000;
            T = b.relativeToLiveWindow;
            X = b.relativeToDefaultPosition;
            Y = b.startsAtKeyFrame;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ClippingConfiguration)) return false;
            ClippingConfiguration o = (ClippingConfiguration) obj;
            return c == o.c && x == o.x && T == o.T && X == o.X && Y == o.Y;
        }

        @Override
        public int hashCode() {
            return Objects.hash(c, x, T, X, Y);
        }

        public static final class Builder {
            private long startPositionMs;
            private long endPositionMs = C.TIME_END_OF_SOURCE;
            private boolean relativeToLiveWindow;
            private boolean relativeToDefaultPosition;
            private boolean startsAtKeyFrame;

            /** m: setStartPositionMs. */
            public Builder m(long startPositionMs) {
                this.startPositionMs = startPositionMs;
                return this;
            }

            /** i: setEndPositionMs. */
            public Builder i(long endPositionMs) {
                this.endPositionMs = endPositionMs;
                return this;
            }

            /** n: setRelativeToLiveWindow. */
            public Builder n(boolean value) {
                this.relativeToLiveWindow = value;
                return this;
            }

            /** j: setRelativeToDefaultPosition. */
            public Builder j(boolean value) {
                this.relativeToDefaultPosition = value;
                return this;
            }

            /** k: setStartsAtKeyFrame. */
            public Builder k(boolean value) {
                this.startsAtKeyFrame = value;
                return this;
            }

            /** f: build. */
            public ClippingConfiguration f() {
                return new ClippingConfiguration(this);
            }
        }
    }
}
