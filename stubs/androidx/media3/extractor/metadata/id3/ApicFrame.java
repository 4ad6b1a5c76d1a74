// Stand-in for androidx.media3.extractor.metadata.id3.ApicFrame: an attached picture.
package androidx.media3.extractor.metadata.id3;

import androidx.media3.common.MediaMetadata;

/**
 * Holds an attached picture, but frames with equal fields are not equal here, unlike media3.
 */
public final class ApicFrame extends Id3Frame {
    public final String mimeType;
    public final String description;
    public final int pictureType;
    public final byte[] pictureData;

    public ApicFrame(String mimeType, String description, int pictureType, byte[] pictureData) {
        super("APIC");
        this.mimeType = mimeType;
        this.description = description;
        this.pictureType = pictureType;
        this.pictureData = pictureData;
    }

    /** The picture becomes the player's artwork. */
    @Override
    public void populateMediaMetadata(MediaMetadata.Builder builder) {
        builder.P(pictureData, pictureType);
    }
}
