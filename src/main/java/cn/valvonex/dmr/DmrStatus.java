/*
 * Plain mutable holder for a status line, detail text and an active flag, defaulting to empty
 * strings and false.
 */
package cn.valvonex.dmr;

public class DmrStatus {
    public String statusText = "";
    public String detail = "";
    public boolean active = false;
}
