/*
 * Empty abstract base class with no members.
 */
package cn.valvonex.common.activity;

public abstract class ActivityBase {
}
