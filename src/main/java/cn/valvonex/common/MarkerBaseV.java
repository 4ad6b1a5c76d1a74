/*
 * Empty abstract class: no fields, constructors or methods are declared here.
 */
package cn.valvonex.common;

public abstract class MarkerBaseV {
}
