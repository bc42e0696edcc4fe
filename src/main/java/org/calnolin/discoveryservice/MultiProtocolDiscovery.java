/*
 * Discovers IPP and IPPS printers with hand-built mDNS queries on one named network interface.
 * createSocket gives a multicast socket on an ephemeral port tied to that interface,
 * createQueryPackets builds one PTR question per service type addressed to the mDNS group,
 * parseResponse turns one received datagram into Printers, and releaseSocket closes the socket.
 * Records decodes a single DNS message into maps keyed by lowercase owner name, and parseResponse
 * joins them: PTR gives the instance, SRV gives its host and port, A or AAAA records give the
 * host's addresses and TXT gives its keys. The reported set persists across parseResponse calls on
 * the same object, so repeated answers come back marked as duplicates.
 */
package org.calnolin.discoveryservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.calnolin.discoveryservice.parsers.AggregatedPacketException;
import org.calnolin.printservice.WprintService;

/**
 * One-shot multicast DNS (RFC 6762, DNS-SD RFC 6763) on one network interface: PTR queries for
 * the IPP services are sent from an ephemeral port, so responders answer by unicast to that socket
 * with the whole service (PTR, SRV, TXT and address records) in one packet.
 */
public class MultiProtocolDiscovery {
    /**
     * The IPv4 mDNS group and port.
     */
    private static final String MDNS_ADDRESS = "224.0.0.251";
    private static final int MDNS_PORT = 5353;
    /**
     * Written without a trailing dot, so they compare equal to names from Records.name(), which
     * joins labels with dots and adds no root dot.
     */
    private static final String IPP_SERVICE = "_ipp._tcp.local";
    private static final String IPPS_SERVICE = "_ipps._tcp.local";
    /**
     * DNS record type codes; only these five are read from responses.
     */
    private static final int TYPE_A = 1;
    private static final int TYPE_PTR = 12;
    private static final int TYPE_TXT = 16;
    private static final int TYPE_AAAA = 28;
    private static final int TYPE_SRV = 33;

    private final String interfaceName;
    /**
     * Services already reported by this discovery, as "service|instance|address".
     */
    private final Set<String> reported = new HashSet<>();

    public MultiProtocolDiscovery(WprintService service, String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * A MulticastSocket made without a port binds an ephemeral one; when the interface name is not
     * found the system picks the outgoing interface.
     */
    public DatagramSocket createSocket() throws IOException {
        MulticastSocket socket = new MulticastSocket();
        NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
        if (networkInterface != null) {
            socket.setNetworkInterface(networkInterface);
        }
        // mDNS packets are sent with the maximum TTL of 255.
        socket.setTimeToLive(255);
        return socket;
    }

    public void releaseSocket(DatagramSocket socket) {
        socket.close();
    }

    /**
     * A PTR query for _ipp._tcp, and one for _ipps._tcp when ssl is set.
     */
    public DatagramPacket[] createQueryPackets(boolean ssl) throws UnknownHostException {
        // A literal IPv4 address is parsed directly, without any name lookup.
        InetAddress group = InetAddress.getByName(MDNS_ADDRESS);
        List<DatagramPacket> packets = new ArrayList<>();
        // Both service types are queried only when ssl is set; otherwise only _ipp._tcp is.
        for (String service : ssl ? new String[]{IPP_SERVICE, IPPS_SERVICE} : new String[]{IPP_SERVICE}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // id 0, flags 0 (standard query), one question, no records
            out.write(new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
            // Each label is written as a length byte followed by its bytes, so "_ipp._tcp.local"
            // becomes 4 "_ipp", 4 "_tcp", 5 "local".
            for (String label : service.split("\\.")) {
                byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
            // The zero-length root label ends the name.
            out.write(0);
            // QTYPE 12 (PTR) and QCLASS 1 (IN), each as two big-endian bytes.
            out.write(new byte[]{0, TYPE_PTR, 0, 1}, 0, 4);
            byte[] data = out.toByteArray();
            packets.add(new DatagramPacket(data, data.length, group, MDNS_PORT));
        }
        return packets.toArray(new DatagramPacket[0]);
    }

    /**
     * The IPP printers a response describes, or null when it names none. A printer that is
     * pointed to but whose service or address records are not in this packet throws.
     */
    public Printer[] parseResponse(DatagramPacket packet) throws AggregatedPacketException {
        Records records;
        try {
            // Records throws IndexOutOfBoundsException on a short or truncated message, and this
            // method turns that into null.
            records = new Records(packet.getData(), packet.getOffset(), packet.getLength());
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        // The QR bit is clear in a query, for example one sent by another host, so a query yields
        // no printers.
        if (!records.response) {
            return null;
        }
        List<Printer> printers = new ArrayList<>();
        // Both service types are looked up whatever the query asked for.
        for (String service : new String[]{IPP_SERVICE, IPPS_SERVICE}) {
            List<String> instances = records.pointers.get(service);
            if (instances == null) {
                continue;
            }
            for (String instance : instances) {
                // Records keys are lowercase, while the instance read from the PTR data keeps its
                // case for the display name.
                Object[] srv = records.services.get(instance.toLowerCase(Locale.US));
                // srv[0] is the target host, already lowercased, so it matches the keys of the
                // address map.
                List<InetAddress> addresses = srv == null ? null : records.addresses.get(srv[0]);
                if (addresses == null || addresses.isEmpty()) {
                    // The exception replaces the whole result, including printers already built
                    // from this packet.
                    throw new AggregatedPacketException("No service or address record for " + instance);
                }
                InetAddress address = addresses.get(0);
                // The first IPv4 address wins; without one, the first address listed is used.
                for (InetAddress candidate : addresses) {
                    if (candidate instanceof Inet4Address) {
                        address = candidate;
                        break;
                    }
                }
                Map<String, String> txt = records.texts.get(instance.toLowerCase(Locale.US));
                if (txt == null) {
                    // Not reported (nor marked so) until an answer brings its TXT record.
                    continue;
                }
                // Strips the dot and service type, so "Office._ipp._tcp.local" with the
                // 15-character service leaves "Office".
                String name = instance.substring(0, instance.length() - service.length() - 1);
                // srv[1] holds the port as an Integer; secure is set only for the _ipps service.
                Printer printer = new Printer(address, (Integer) srv[1], IPPS_SERVICE.equals(service),
                        name, "local", txt);
                // The key uses the lowercase instance, so answers that differ only in case count
                // as the same printer; duplicates are still returned.
                printer.setDuplicate(!reported.add(service + "|" + instance.toLowerCase(Locale.US) + "|" + address.getHostAddress()));
                printers.add(printer);
            }
        }
        // An empty result is returned as null rather than as an empty array.
        return printers.isEmpty() ? null : printers.toArray(new Printer[0]);
    }

    /**
     * The records of one DNS message, keyed by owner names in lower case.
     */
    private static final class Records {
        /**
         * Service type to instance names, in the order the PTR records appear.
         */
        final Map<String, List<String>> pointers = new HashMap<>();
        /**
         * instance to {target host, port}
         */
        final Map<String, Object[]> services = new HashMap<>();
        /**
         * Instance to its TXT keys and values; a later TXT record for the same instance replaces
         * an earlier one.
         */
        final Map<String, Map<String, String>> texts = new HashMap<>();
        /**
         * Host name to all its A and AAAA addresses in record order.
         */
        final Map<String, List<InetAddress>> addresses = new HashMap<>();
        /**
         * The QR bit of the header.
         */
        final boolean response;
        private final byte[] data;
        /**
         * The message start, which compression offsets are counted from.
         */
        private final int start;
        /**
         * Exclusive end of the message; u8 refuses to read at or past it.
         */
        private final int end;
        /**
         * Read cursor that name() advances.
         */
        private int position;

        Records(byte[] data, int offset, int length) {
            this.data = data;
            this.start = offset;
            this.end = offset + length;
            position = offset;
            // A DNS header is 12 bytes; anything shorter is rejected before it is read.
            if (length < 12) {
                throw new IndexOutOfBoundsException("short packet");
            }
            // The top bit of the third header byte is QR.
            response = (u8(offset + 2) & 0x80) != 0;
            // QDCOUNT at offset 4; answer, authority and additional counts follow at 6, 8 and 10.
            int questions = u16(offset + 4);
            // Answer, authority and additional records are all read the same way, so records in
            // any section count.
            int records = u16(offset + 6) + u16(offset + 8) + u16(offset + 10);
            position = offset + 12;
            for (int i = 0; i < questions; i++) {
                name();
                // Skips QTYPE and QCLASS after each question name.
                position += 4;
            }
            for (int i = 0; i < records; i++) {
                String owner = name().toLowerCase(Locale.US);
                // After the owner name come type (2 bytes), class (2), TTL (4) and data length
                // (2), which puts the length at +8 and the data at +10; class and TTL are not
                // read.
                int type = u16(position);
                int rdLength = u16(position + 8);
                int rdStart = position + 10;
                // Rejects a record whose data runs past the message before any type-specific
                // reading.
                if (rdStart + rdLength > end) {
                    throw new IndexOutOfBoundsException("record past the end");
                }
                position = rdStart;
                switch (type) {
                    case TYPE_PTR:
                        pointers.computeIfAbsent(owner, k -> new ArrayList<>()).add(name());
                        break;
                    case TYPE_SRV:
                        // SRV data is priority (2), weight (2), port (2) and the target name, so
                        // the port sits at +4 and the name at +6; priority and weight are ignored.
                        int port = u16(rdStart + 4);
                        position = rdStart + 6;
                        services.put(owner, new Object[]{name().toLowerCase(Locale.US), port});
                        break;
                    case TYPE_TXT:
                        texts.put(owner, text(rdStart, rdStart + rdLength));
                        break;
                    case TYPE_A:
                    case TYPE_AAAA:
                        try {
                            // getByAddress accepts 4 or 16 bytes; any other length throws and the
                            // record is skipped.
                            byte[] raw = new byte[rdLength];
                            System.arraycopy(data, rdStart, raw, 0, rdLength);
                            addresses.computeIfAbsent(owner, k -> new ArrayList<>()).add(InetAddress.getByAddress(raw));
                        } catch (UnknownHostException e) {
                            // not an address of 4 or 16 bytes
                        }
                        break;
                    default:
                        break;
                }
                // Moving to the end of the data keeps the cursor right whatever the case read,
                // including unknown types.
                position = rdStart + rdLength;
            }
        }

        private int u8(int at) {
            if (at >= end) {
                throw new IndexOutOfBoundsException("past the end");
            }
            return data[at] & 0xff;
        }

        /**
         * Big-endian, as in all DNS fields.
         */
        private int u16(int at) {
            return (u8(at) << 8) | u8(at + 1);
        }

        /**
         * Reads a name at position, following compression pointers, and moves past it.
         */
        private String name() {
            StringBuilder name = new StringBuilder();
            int at = position;
            int next = -1;
            int jumps = 0;
            while (true) {
                int length = u8(at);
                // A length byte with the top two bits set starts a two-byte pointer whose other 14
                // bits are an offset from the message start; 0xC0 0x0C points at offset 12, the
                // first question name.
                if ((length & 0xc0) == 0xc0) {
                    if (next < 0) {
                        // The cursor resumes after the first pointer, not after the name it points
                        // to.
                        next = at + 2;
                    }
                    // More than 32 jumps is treated as a pointer loop and fails the whole message.
                    if (++jumps > 32) {
                        throw new IndexOutOfBoundsException("name loop");
                    }
                    at = start + (((length & 0x3f) << 8) | u8(at + 1));
                    continue;
                }
                if (length == 0) {
                    at++;
                    break;
                }
                if (name.length() > 0) {
                    name.append('.');
                }
                // Checks that the last byte of the label lies inside the message before the String
                // reads it.
                u8(at + length);
                name.append(new String(data, at + 1, length, StandardCharsets.UTF_8));
                at += length + 1;
            }
            position = next >= 0 ? next : at;
            return name.toString();
        }

        private Map<String, String> text(int from, int to) {
            Map<String, String> values = new HashMap<>();
            int at = from;
            while (at < to) {
                int length = u8(at);
                // An entry that runs past the record data stops parsing, and the entries read so
                // far are kept.
                if (at + 1 + length > to) {
                    break;
                }
                String entry = new String(data, at + 1, length, StandardCharsets.UTF_8);
                int equals = entry.indexOf('=');
                // An entry with no '=' or with an empty key is skipped; an entry of length 12
                // reading "rp=ipp/print" gives key "rp" and value "ipp/print", and a repeated key
                // keeps its last value.
                if (equals > 0) {
                    values.put(entry.substring(0, equals).toLowerCase(Locale.US), entry.substring(equals + 1));
                }
                at += length + 1;
            }
            return values;
        }
    }
}
