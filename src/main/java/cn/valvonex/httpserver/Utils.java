/*
 * Declares an empty public class with no fields or methods.
 */
package cn.valvonex.httpserver;

public class Utils {
}
