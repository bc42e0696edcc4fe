package org.calnolin.util;

import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Network interface helpers for discovery.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Names of the interfaces that are up, not loopback and support multicast. The list is a new,
     * mutable one.
     */
    public static List<String> getMulticastInterfaces() {
        ArrayList<String> names = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.supportsMulticast()) {
                    names.add(networkInterface.getName());
                }
            }
        } catch (SocketException | NullPointerException e) {
            Timber.w(e, "Cannot list network interfaces");
        }
        return names;
    }

    /**
     * WifiManager tells the hotspot state only through a hidden method; false when it cannot be
     * asked.
     */
    public static boolean isHotspotEnabled(WifiManager wifiManager) {
        if (wifiManager == null) {
            return false;
        }
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return Boolean.TRUE.equals(method.invoke(wifiManager));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
