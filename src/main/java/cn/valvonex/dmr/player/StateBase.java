/*
 * An abstract class with no members, usable only as a base type.
 */
package cn.valvonex.dmr.player;

public abstract class StateBase {
}
