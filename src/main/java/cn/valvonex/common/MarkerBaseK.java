/*
 * Empty abstract class that declares no fields, methods or constructors.
 */
package cn.valvonex.common;

public abstract class MarkerBaseK {
}
