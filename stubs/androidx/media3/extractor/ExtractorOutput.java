// Stand-in for androidx.media3.extractor.ExtractorOutput: receives the tracks an Extractor finds.
package androidx.media3.extractor;

public interface ExtractorOutput {
    TrackOutput track(int id, int type);

    void endTracks();
}
