/*
 * A class with no members, state or behavior.
 */
package cn.valvonex.common.utility;

public class ExternalStorage {
}
