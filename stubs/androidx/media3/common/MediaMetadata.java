// Stand-in for androidx.media3.common.MediaMetadata: the fields this project reads and sets.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Objects;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new Builder().build();

    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    /** c: displayTitle. */
    public final CharSequence c;
    /** genre, set by Builder.Z. */
    public final CharSequence genre;
    public final byte[] artworkData;
    public final Integer artworkDataType;
    public final Uri artworkUri;
    public final Integer trackNumber;
    /** o4: totalTrackCount. */
    public final Integer o4;
    /** r4: discNumber. */
    public final Integer r4;
    /** C4: mediaType. */
    public final Integer C4;
    public final Bundle extras;

    private MediaMetadata(Builder b) {
        title = b.title;
        artist = b.artist;
        albumTitle = b.albumTitle;
        c = b.displayTitle;
        genre = b.genre;
        artworkData = b.artworkData;
        artworkDataType = b.artworkDataType;
        artworkUri = b.artworkUri;
        trackNumber = b.trackNumber;
        o4 = b.totalTrackCount;
        r4 = b.discNumber;
        C4 = b.mediaType;
        extras = b.extras;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MediaMetadata)) return false;
        MediaMetadata o = (MediaMetadata) obj;
        // Compares text fields by their toString values, so a String and a StringBuilder with the
        // same text are equal here. Media3 instead compares the CharSequence objects themselves
        // with equals, which makes them unequal.
        return Objects.equals(str(title), str(o.title)) && Objects.equals(str(artist), str(o.artist))
                && Objects.equals(str(albumTitle), str(o.albumTitle)) && Objects.equals(str(c), str(o.c))
                && Objects.equals(str(genre), str(o.genre)) && Arrays.equals(artworkData, o.artworkData)
                && Objects.equals(artworkDataType, o.artworkDataType) && Objects.equals(artworkUri, o.artworkUri)
                && Objects.equals(trackNumber, o.trackNumber) && Objects.equals(o4, o.o4)
                && Objects.equals(r4, o.r4) && Objects.equals(C4, o.C4) && ((extras == null) == (o.extras == null));
    }

    @Override
    public int hashCode() {
        return Objects.hash(str(title), str(artist), str(albumTitle), str(c), str(genre), Arrays.hashCode(artworkData),
                artworkUri, trackNumber, o4, r4, C4);
    }

    private static String str(CharSequence s) {
        return s == null ? null : s.toString();
    }

    Bundle toBundle() {
        Bundle b = new Bundle();
        b.putCharSequence("title", title);
        b.putCharSequence("artist", artist);
        b.putCharSequence("albumTitle", albumTitle);
        b.putCharSequence("displayTitle", c);
        b.putCharSequence("genre", genre);
        b.putByteArray("artworkData", artworkData);
        if (artworkDataType != null) b.putInt("artworkDataType", artworkDataType);
        if (artworkUri != null) b.putParcelable("artworkUri", artworkUri);
        if (trackNumber != null) b.putInt("trackNumber", trackNumber);
        if (o4 != null) b.putInt("totalTrackCount", o4);
        if (r4 != null) b.putInt("discNumber", r4);
        if (C4 != null) b.putInt("mediaType", C4);
        if (extras != null) b.putBundle("extras", extras);
        return b;
    }

    static MediaMetadata fromBundle(Bundle b) {
        Builder m = new Builder().setTitle(b.getCharSequence("title")).setArtist(b.getCharSequence("artist"))
                .setAlbumTitle(b.getCharSequence("albumTitle")).m0(b.getCharSequence("displayTitle"))
                .Z(b.getCharSequence("genre")).setArtworkUri(b.getParcelable("artworkUri"))
                .setExtras(b.getBundle("extras"));
        m.artworkData = b.getByteArray("artworkData");
        m.artworkDataType = b.containsKey("artworkDataType") ? b.getInt("artworkDataType") : null;
        m.trackNumber = b.containsKey("trackNumber") ? b.getInt("trackNumber") : null;
        m.totalTrackCount = b.containsKey("totalTrackCount") ? b.getInt("totalTrackCount") : null;
        m.discNumber = b.containsKey("discNumber") ? b.getInt("discNumber") : null;
        m.mediaType = b.containsKey("mediaType") ? b.getInt("mediaType") : null;
        return m.build();
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence albumTitle;
        private CharSequence displayTitle;
        private CharSequence genre;
        private byte[] artworkData;
        private Integer artworkDataType;
        private Uri artworkUri;
        private Integer trackNumber;
        private Integer totalTrackCount;
        private Integer discNumber;
        private Integer mediaType;
        private Bundle extras;

        public Builder() {
        }

        private Builder(MediaMetadata m) {
            title = m.title;
            artist = m.artist;
            albumTitle = m.albumTitle;
            displayTitle = m.c;
            genre = m.genre;
            artworkData = m.artworkData;
            artworkDataType = m.artworkDataType;
            artworkUri = m.artworkUri;
            trackNumber = m.trackNumber;
            totalTrackCount = m.o4;
            discNumber = m.r4;
            mediaType = m.C4;
            extras = m.extras;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(CharSequence artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbumTitle(CharSequence albumTitle) {
            this.albumTitle = albumTitle;
            return this;
        }

        /** m0: setDisplayTitle. */
        public Builder m0(CharSequence displayTitle) {
            this.displayTitle = displayTitle;
            return this;
        }

        /** Z: setGenre. */
        public Builder Z(CharSequence genre) {
            this.genre = genre;
            return this;
        }

        /** P: setArtworkData(data, pictureType). */
        public Builder P(byte[] artworkData, Integer artworkDataType) {
            this.artworkData = artworkData == null ? null : artworkData.clone();
            this.artworkDataType = artworkDataType;
            return this;
        }

        public Builder setArtworkUri(Uri artworkUri) {
            this.artworkUri = artworkUri;
            return this;
        }

        public Builder setTrackNumber(Integer trackNumber) {
            this.trackNumber = trackNumber;
            return this;
        }

        /** e0: setTotalTrackCount. */
        public Builder e0(Integer totalTrackCount) {
            this.totalTrackCount = totalTrackCount;
            return this;
        }

        /** j0: setDiscNumber. */
        public Builder j0(Integer discNumber) {
            this.discNumber = discNumber;
            return this;
        }

        /** c0: setMediaType. */
        public Builder c0(Integer mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
