package cn.valvonex.dmr.player;

import androidx.media3.exoplayer.mediacodec.L;

import java.util.List;

public abstract class QuadList {
    /**
     * Puts the four arguments, in this order, into an array passed to L.a.
     */
    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return L.a(new Object[]{first, second, third, fourth});
    }
}
