package cn.valvonex.dmr.player;

import java.util.List;

public abstract class QuadList {
    /**
     * Puts the four arguments, in this order, into an unmodifiable list (List.of).
     */
    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return List.of(first, second, third, fourth);
    }
}
