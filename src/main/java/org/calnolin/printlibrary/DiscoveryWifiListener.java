/*
 * Starts wprint discovery on the held CalnolinDiscovery as soon as it is told that Wi-Fi has
 * become available.
 */
package org.calnolin.printlibrary;

public final class DiscoveryWifiListener implements WifiConnectionInformation.WifiAvailabilityListener {
    public final CalnolinDiscovery discovery;

    public DiscoveryWifiListener(final CalnolinDiscovery discovery) {
        this.discovery = discovery;
    }



    @Override
    final public void onWifiAvailable() {
        discovery.startWprintDiscovery();
    }
}
