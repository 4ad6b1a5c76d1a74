// Stand-in for androidx.media3.common.text.CueGroup: the subtitle cues shown at a time (none are built here).
package androidx.media3.common.text;

public final class CueGroup {
    public static final CueGroup EMPTY_TIME_ZERO = new CueGroup(0);

    public final long presentationTimeUs;

    public CueGroup(long presentationTimeUs) {
        this.presentationTimeUs = presentationTimeUs;
    }
}
