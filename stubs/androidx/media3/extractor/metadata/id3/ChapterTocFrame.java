// Stand-in for androidx.media3.extractor.metadata.id3.ChapterTocFrame: a table of contents of chapters.
package androidx.media3.extractor.metadata.id3;

public final class ChapterTocFrame extends Id3Frame {
    public final String elementId;
    private final Id3Frame[] subFrames;

    /**
     * Unlike media3, keeps no root, ordered or child-id fields.
     */
    public ChapterTocFrame(String elementId, Id3Frame[] subFrames) {
        super("CTOC");
        this.elementId = elementId;
        this.subFrames = subFrames;
    }

    public int getSubFrameCount() {
        return subFrames.length;
    }

    public Id3Frame getSubFrame(int index) {
        return subFrames[index];
    }
}
