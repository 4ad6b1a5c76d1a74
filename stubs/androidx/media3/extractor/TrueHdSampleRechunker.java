// Stand-in for androidx.media3.extractor.TrueHdSampleRechunker: joins TrueHD access units into samples of 16.
// Minified names are kept where the callers use only them; each carries a comment.
package androidx.media3.extractor;

public final class TrueHdSampleRechunker {
    private static final int SAMPLES_PER_CHUNK = 16;

    private boolean foundSyncframe;
    private int chunkSampleCount;
    private long chunkTimeUs;
    private int chunkFlags;
    private int chunkSize;
    private int chunkOffset;

    /** b: reset. */
    public void b() {
        foundSyncframe = false;
        chunkSampleCount = 0;
    }

    /** d: startSample; true once a major sync frame was seen, before it samples are dropped. */
    public void d(boolean syncframeFound) {
        if (syncframeFound) foundSyncframe = true;
    }

    /** c: sampleMetadata, collects one access unit and writes a sample every 16 of them. */
    public void c(TrackOutput trackOutput, long timeUs, int flags, int size, int offset, TrackOutput.CryptoData cryptoData) {
        if (!foundSyncframe) return;
        if (chunkSampleCount++ == 0) {
            chunkTimeUs = timeUs;
            chunkFlags = flags;
            chunkSize = 0;
        }
        chunkSize += size;
        chunkOffset = offset;
        if (chunkSampleCount >= SAMPLES_PER_CHUNK) {
            trackOutput.f(chunkTimeUs, chunkFlags, chunkSize, chunkOffset, cryptoData);
            chunkSampleCount = 0;
        }
    }
}
