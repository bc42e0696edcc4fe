/*
 * Finds IPP printers, and IPPS printers when asked, on the local network through a JmDNS instance
 * bound to the first IPv4 address of a multicast interface. start creates that instance and adds
 * one listener per service type; each added service triggers a resolve request, and each resolved
 * service becomes a Printer passed to the consumer. Both listeners share the reported set, which
 * marks a printer as a duplicate when the same type, name and address was reported before, also
 * across stop and start. stop closes the instance and clears the field, so start must come first
 * for it to do anything.
 */
package org.calnolin.discoveryservice;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.calnolin.printservice.WprintService;
import org.calnolin.util.NetworkUtils;

import timber.log.Timber;

/**
 * DNS-SD discovery of IPP printers through JmDNS, which joins records that arrive in separate
 * packets.
 */
public class JmdnsDiscovery {
    private JmDNS jmdns;
    private final Set<String> reported = new HashSet<>();

    public void start(WprintService service, boolean ssl, Consumer<Printer> consumer) {
        try {
            // On failure no listener is added and the consumer never hears from this discovery.
            jmdns = JmDNS.create(localAddress());
        } catch (IOException e) {
            Timber.w(e, "Cannot start JmDNS");
            return;
        }
        listen("_ipp._tcp.local.", false, consumer);
        if (ssl) {
            listen("_ipps._tcp.local.", true, consumer);
        }
    }

    /**
     * The first IPv4 address of a multicast interface, or null for JmDNS's own choice.
     */
    private static InetAddress localAddress() throws IOException {
        for (String name : NetworkUtils.getMulticastInterfaces()) {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            // An interface listed a moment before can be gone by now, so a null lookup counts as
            // having no addresses.
            Enumeration<InetAddress> addresses = networkInterface == null
                    ? Collections.emptyEnumeration() : networkInterface.getInetAddresses();
            for (InetAddress address : Collections.list(addresses)) {
                if (address instanceof Inet4Address) {
                    return address;
                }
            }
        }
        return null;
    }

    private void listen(String type, boolean secure, Consumer<Printer> consumer) {
        jmdns.addServiceListener(type, new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                // Asks JmDNS to fetch the SRV, TXT and address records; serviceResolved runs once
                // they have arrived.
                event.getDNS().requestServiceInfo(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                ServiceInfo info = event.getInfo();
                // IPv4 addresses win; IPv6 ones are used only when the service has no IPv4
                // address.
                InetAddress[] addresses = info.getInet4Addresses().length > 0
                        ? info.getInet4Addresses() : info.getInet6Addresses();
                // A service without any address cannot be reached, so it is not reported.
                if (addresses.length == 0) {
                    return;
                }
                Map<String, String> txt = new HashMap<>();
                for (String key : Collections.list(info.getPropertyNames())) {
                    String value = info.getPropertyString(key);
                    // Keys are lowercased because the Printer getters look up lowercase keys such
                    // as "rp"; a key with no value is stored as "".
                    txt.put(key.toLowerCase(Locale.US), value == null ? "" : value);
                }
                String domain = info.getDomain();
                Printer printer = new Printer(addresses[0], info.getPort(), secure, info.getName(),
                        domain.endsWith(".") ? domain.substring(0, domain.length() - 1) : domain, txt);
                // Both listeners' callbacks update the same set, so changes are made under its
                // lock.
                synchronized (reported) {
                    // add returns false when the key "type|name|address" is already in the set,
                    // which marks this printer as a duplicate.
                    printer.setDuplicate(!reported.add(type + "|" + info.getName() + "|"
                            + addresses[0].getHostAddress()));
                }
                consumer.accept(printer);
            }
        });
    }

    public void stop() {
        if (jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException e) {
                Timber.w(e, "Cannot stop JmDNS");
            }
            // Cleared so that a second stop does nothing.
            jmdns = null;
        }
    }
}
