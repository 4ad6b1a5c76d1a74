// Stand-in for androidx.media3.extractor.metadata.id3.ChapterFrame: a chapter with its start time and sub-frames.
package androidx.media3.extractor.metadata.id3;

public final class ChapterFrame extends Id3Frame {
    public final String chapterId;
    /** x: startTimeMs. */
    public final int x;
    public final int endTimeMs;
    private final Id3Frame[] subFrames;

    /**
     * Unlike media3, takes no start and end byte offsets.
     */
    public ChapterFrame(String chapterId, int startTimeMs, int endTimeMs, Id3Frame[] subFrames) {
        super("CHAP");
        this.chapterId = chapterId;
        this.x = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.subFrames = subFrames;
    }

    public int getSubFrameCount() {
        return subFrames.length;
    }

    public Id3Frame getSubFrame(int index) {
        return subFrames[index];
    }
}
