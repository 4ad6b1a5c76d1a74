package cn.valvonex.dmr.player;

import java.util.List;

public abstract class TripleList {
    /**
     * Puts the three arguments, in this order, into an unmodifiable list (List.of).
     */
    public static List listOf(Object first, Object second, Object third) {
        return List.of(first, second, third);
    }
}
