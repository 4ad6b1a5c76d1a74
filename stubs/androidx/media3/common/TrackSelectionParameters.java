// Stand-in for androidx.media3.common.TrackSelectionParameters: only the default value is used.
package androidx.media3.common;

public class TrackSelectionParameters {
    /** y4: DEFAULT_WITHOUT_CONTEXT. */
    public static final TrackSelectionParameters y4 = new TrackSelectionParameters();

    protected TrackSelectionParameters() {
    }
}
