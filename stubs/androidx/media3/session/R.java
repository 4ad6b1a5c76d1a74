// Stand-in for androidx.media3 (session R): the library resources the code names, pointing at the app's res/.
package androidx.media3.session;

public final class R {
    public static final class string {
        /** label of the pause button */
        public static final int c = cn.valvonex.mplayer.R.string.media3_pause_description;
        /** label of the play button */
        public static final int d = cn.valvonex.mplayer.R.string.media3_play_description;
    }
}
