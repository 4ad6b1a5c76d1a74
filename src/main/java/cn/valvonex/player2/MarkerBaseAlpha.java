/*
 * An empty abstract class with no members; it cannot be instantiated.
 */
package cn.valvonex.player2;

public abstract class MarkerBaseAlpha {
}
