/*
 * An abstract class with no members, so it adds nothing to subclasses.
 */
package cn.valvonex.common.utility;

public abstract class UtilityBase {
}
