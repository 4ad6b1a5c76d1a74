/*
 * Declares an empty abstract class with no fields or methods of its own.
 */
package cn.valvonex.common;

public abstract class CommonBaseC {}
