/*
 * Declares two notifications, one for when a controller becomes available and one for when it
 * becomes unavailable.
 */
package cn.valvonex.dmr.player;

public interface DlnaCPControllerAvailabilityListener {
    void onAvailable();

    void onUnavailable();
}
