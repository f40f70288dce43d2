/*
 * Reports whether the device has a network interface other than loopback that is up. If the
 * interfaces cannot be listed, that counts as none.
 */
package com.velvevia.laguradja.offlinelengkap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True while a network interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // When no interfaces exist, the enumeration can be null, and the method then returns
            // false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                if (nif.isUp() && !nif.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // The interfaces could not be listed: count that as no network.
        }
        return false;
    }
}
