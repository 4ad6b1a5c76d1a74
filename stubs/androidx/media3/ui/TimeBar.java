// Stand-in for androidx.media3 (ui TimeBar): a seek bar that reports scrubs to its listeners. The names
// are the minified ones its callers use.
package androidx.media3.ui;

public interface TimeBar {
    /** addListener */
    void a(OnScrubListener listener);

    void setPosition(long position);

    void setDuration(long duration);

    interface OnScrubListener {
        /** onScrubStart */
        void r(TimeBar timeBar, long position);

        /** onScrubMove */
        void G(TimeBar timeBar, long position);

        /** onScrubStop */
        void K(TimeBar timeBar, long position, boolean canceled);
    }
}
