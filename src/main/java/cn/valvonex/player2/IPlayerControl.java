/*
 * Declares an interface with no methods; implementing it adds nothing.
 */
package cn.valvonex.player2;

public interface IPlayerControl {
}
