/*
 * Holds one process-wide static map of string keys to values.
 */
package cn.valvonex.common.entity;

import java.util.HashMap;
import java.util.Map;

public class HttpProxy
{
    public static Map<String, String> cache = new HashMap<String, String>(20);
}
