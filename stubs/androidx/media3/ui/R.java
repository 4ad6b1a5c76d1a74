// Stand-in for androidx.media3 (ui R): the library resources the code names, pointing at the app's res/.
package androidx.media3.ui;

public final class R {
    public static final class drawable {
        /** next icon */
        public static final int c = cn.valvonex.mplayer.R.drawable.exo_styled_controls_next;
        /** previous icon */
        public static final int f = cn.valvonex.mplayer.R.drawable.exo_styled_controls_previous;
        /** rewind icon */
        public static final int g = cn.valvonex.mplayer.R.drawable.exo_styled_controls_rewind;
        /** PlayerView's play and pause icons */
        public static final int exo_styled_controls_play = cn.valvonex.mplayer.R.drawable.button_play;
        public static final int exo_styled_controls_pause = cn.valvonex.mplayer.R.drawable.button_pause;
    }

    public static final class id {
        /** the artwork image inside PlayerView */
        public static final int b = cn.valvonex.mplayer.R.id.exo_artwork;
    }
}
