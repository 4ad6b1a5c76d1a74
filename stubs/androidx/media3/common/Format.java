// Stand-in for androidx.media3.common.Format: the track format fields this project sets and reads.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.common;

import java.util.Objects;

public final class Format {
    public final String id;
    public final String label;
    public final String language;
    public final int selectionFlags;
    /** Z: bitrate (Format.NO_VALUE when unknown). */
    public final int Z;
    public final int peakBitrate;
    public final Metadata metadata;
    /** h4: sampleMimeType. */
    public final String h4;
    /** u4: channelCount. */
    public final int u4;
    /** v4: sampleRate. */
    public final int v4;
    /** w4: pcmEncoding. */
    public final int w4;

    public static final int NO_VALUE = -1;

    private Format(Builder b) {
        id = b.id;
        label = b.label;
        // Stores the language tag as given, unlike media3, which normalizes it; "en_US" stays as
        // is here but becomes "en-us" there.
        language = b.language;
        selectionFlags = b.selectionFlags;
        // Takes only the average bitrate, unlike media3, whose bitrate is the peak bitrate when
        // set and the average otherwise. With average 128000 and peak 192000, Z is 128000 here but
        // the bitrate is 192000 there.
        Z = b.averageBitrate;
        peakBitrate = b.peakBitrate;
        metadata = b.metadata;
        h4 = b.sampleMimeType;
        u4 = b.channelCount;
        v4 = b.sampleRate;
        w4 = b.pcmEncoding;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Format)) return false;
        Format o = (Format) obj;
        return Objects.equals(id, o.id) && Objects.equals(label, o.label) && Objects.equals(language, o.language)
                && selectionFlags == o.selectionFlags && Z == o.Z && peakBitrate == o.peakBitrate && Objects.equals(metadata, o.metadata)
                && Objects.equals(h4, o.h4) && u4 == o.u4 && v4 == o.v4 && w4 == o.w4;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, label, language, selectionFlags, Z, peakBitrate, h4, u4, v4, w4);
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + h4 + ", " + language + ", [" + u4 + ", " + v4 + ", " + w4 + "])";
    }

    public static final class Builder {
        private String id;
        private String label;
        private String language;
        private int selectionFlags;
        private int averageBitrate = NO_VALUE;
        private int peakBitrate = NO_VALUE;
        private Metadata metadata;
        private String sampleMimeType;
        private int channelCount = NO_VALUE;
        private int sampleRate = NO_VALUE;
        private int pcmEncoding = NO_VALUE;

        /** W: setId. */
        public Builder W(String id) {
            this.id = id;
            return this;
        }

        /** Y: setLabel. */
        public Builder Y(String label) {
            this.label = label;
            return this;
        }

        /** Z: setLanguage. */
        public Builder Z(String language) {
            this.language = language;
            return this;
        }

        /** P: setSelectionFlags. */
        public Builder P(int selectionFlags) {
            this.selectionFlags = selectionFlags;
            return this;
        }

        /** J: setAverageBitrate. */
        public Builder J(int averageBitrate) {
            this.averageBitrate = averageBitrate;
            return this;
        }

        /** d0: setPeakBitrate. */
        public Builder d0(int peakBitrate) {
            this.peakBitrate = peakBitrate;
            return this;
        }

        public Builder setMetadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        /** i0: setSampleMimeType. */
        public Builder i0(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        /** K: setChannelCount. */
        public Builder K(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        /** j0: setSampleRate. */
        public Builder j0(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        /** c0: setPcmEncoding. */
        public Builder c0(int pcmEncoding) {
            this.pcmEncoding = pcmEncoding;
            return this;
        }

        /** H: build. */
        public Format H() {
            return new Format(this);
        }
    }
}
