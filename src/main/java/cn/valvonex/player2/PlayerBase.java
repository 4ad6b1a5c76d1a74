/*
 * An abstract base type with no members; it only serves as a shared supertype.
 */
package cn.valvonex.player2;

public abstract class PlayerBase {
}
