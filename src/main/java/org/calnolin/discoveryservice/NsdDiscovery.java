/*
 * Finds IPP printers on the local network by DNS-SD and passes each one to a consumer as a
 * Printer. start opens a discovery for ipp services and, if asked, a second one for ipps. Each
 * service found is resolved, its TXT record is copied into a lower-case map, and the Printer is
 * marked duplicate when that type, name and address were already reported. stop ends every
 * discovery that start registered.
 */
package org.calnolin.discoveryservice;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.calnolin.printservice.WprintService;

import timber.log.Timber;

/**
 * DNS-SD discovery of IPP printers through the platform's NsdManager.
 */
public class NsdDiscovery {
    private final NsdManager nsdManager;
    private final List<NsdManager.DiscoveryListener> listeners = new ArrayList<>();
    private final Set<String> reported = new HashSet<>();

    public NsdDiscovery(WprintService service) {
        nsdManager = (NsdManager) service.getSystemService(Context.NSD_SERVICE);
    }

    public void start(boolean ssl, Consumer<Printer> consumer) {
        // Without the NSD system service nothing is registered, which also leaves stop with no
        // listeners to end.
        if (nsdManager == null) {
            return;
        }
        discover("_ipp._tcp", false, consumer);
        if (ssl) {
            discover("_ipps._tcp", true, consumer);
        }
    }

    private void discover(String type, boolean secure, Consumer<Printer> consumer) {
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                        Timber.d("Cannot resolve %s: %d", info.getServiceName(), errorCode);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        // A resolved service without a host has no address to print to, so it is
                        // dropped without a report.
                        if (info.getHost() == null) {
                            return;
                        }
                        Map<String, String> txt = new HashMap<>();
                        for (Map.Entry<String, byte[]> entry : info.getAttributes().entrySet()) {
                            // Keys are lower-cased so Printer can look them up by fixed lower-case
                            // names; a key with no value maps to the empty string.
                            txt.put(entry.getKey().toLowerCase(Locale.US), entry.getValue() == null ? ""
                                    : new String(entry.getValue(), StandardCharsets.UTF_8));
                        }
                        Printer printer = new Printer(info.getHost(), info.getPort(), secure,
                                info.getServiceName(), "local", txt);
                        synchronized (reported) {
                            // The set is shared by the resolve callbacks of both discoveries. add
                            // returns false when the key is already present, so the first report
                            // of a service is not a duplicate and every later one is.
                            printer.setDuplicate(!reported.add(type + "|" + info.getServiceName()
                                    + "|" + info.getHost().getHostAddress()));
                        }
                        consumer.accept(printer);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Timber.w("NSD discovery of %s failed: %d", serviceType, errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
        listeners.add(listener);
        nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
    }

    public void stop() {
        for (NsdManager.DiscoveryListener listener : listeners) {
            try {
                // The exception is caught per listener, so one that is not registered does not
                // keep the rest from being stopped.
                nsdManager.stopServiceDiscovery(listener);
            } catch (IllegalArgumentException e) {
                // not running
            }
        }
        // Clearing afterwards means a later start registers fresh listeners and no listener is
        // stopped twice.
        listeners.clear();
    }
}
