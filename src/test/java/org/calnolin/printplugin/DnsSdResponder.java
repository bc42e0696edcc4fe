package org.calnolin.printplugin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.calnolin.printlibrary.TestPrinter;

/**
 * A network printer's own DNS-SD answers (RFC 6762, 6763) on one network interface, for a test
 * printer that does not announce itself through avahi ("-r off"): to the legacy unicast query for
 * _ipp._tcp.local that a discovery on this machine sends there from a port of its own, the IPP
 * service's PTR, SRV, TXT (rp, ty, note, pdl, UUID, as ippeveprinter announces them) and address
 * records. Each query
 * gets first an answer without the TXT record, then the full one, as from a responder whose TXT
 * record comes late.
 */
public final class DnsSdResponder implements AutoCloseable {
    private static final byte[] SERVICE = name("_ipp._tcp.local");
    private final MulticastSocket socket;
    private final NetworkInterface network;
    private final byte[] instance;
    private final byte[] host;
    private final byte[] address;
    private final int port;
    private final UUID uuid = UUID.randomUUID();

    /** Answers for the test printer under its name, at its address on this machine's network. */
    public DnsSdResponder(TestPrinter printer) throws IOException {
        this(printer.name, InetAddress.getByName(printer.networkAddress().split(":")[0]), printer.port);
    }

    /** Answers for the printer under this name, at this address and port, on the address's network. */
    public DnsSdResponder(String name, InetAddress address, int port) throws IOException {
        instance = name(name + "._ipp._tcp.local");
        host = name("printer-" + port + ".local");
        this.address = address.getAddress();
        this.port = port;
        socket = new MulticastSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(5353));
        network = NetworkInterface.getByInetAddress(address);
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName("224.0.0.251"), 5353), network);
        Thread thread = new Thread(this::answer, "DNS-SD " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void answer() {
        byte[] buffer = new byte[9000];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                // Queries from this machine on the printer's network, as a discovery there sends them.
                if (query.getPort() != 5353 && network.equals(NetworkInterface.getByInetAddress(query.getAddress()))
                        && query.getLength() >= 12 + SERVICE.length && (buffer[2] & 0x80) == 0
                        && Arrays.equals(Arrays.copyOfRange(buffer, 12, 12 + SERVICE.length), SERVICE)) {
                    for (boolean withTxt : new boolean[]{false, true}) {
                        byte[] response = response(buffer[0], buffer[1], withTxt);
                        socket.send(new DatagramPacket(response, response.length, query.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private byte[] response(byte id0, byte id1, boolean withTxt) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{id0, id1, (byte) 0x84, 0, 0, 1, 0, withTxt ? (byte) 4 : 3, 0, 0, 0, 0});
        out.write(SERVICE);
        out.writeInt(12 << 16 | 1);
        record(out, SERVICE, 12, instance);
        ByteArrayOutputStream srv = new ByteArrayOutputStream();
        new DataOutputStream(srv).writeInt(0);
        new DataOutputStream(srv).writeShort(port);
        srv.write(host);
        record(out, instance, 33, srv.toByteArray());
        if (withTxt) {
            ByteArrayOutputStream txt = new ByteArrayOutputStream();
            for (String entry : new String[]{"rp=ipp/print", "ty=Test Printer", "note=Lab",
                    "pdl=application/pdf", "UUID=" + uuid}) {
                txt.write(entry.length());
                txt.write(entry.getBytes(StandardCharsets.UTF_8));
            }
            record(out, instance, 16, txt.toByteArray());
        }
        record(out, host, 1, address);
        return bytes.toByteArray();
    }

    private static void record(DataOutputStream out, byte[] owner, int type, byte[] data) throws IOException {
        out.write(owner);
        out.writeShort(type);
        out.writeShort(1);
        out.writeInt(120);
        out.writeShort(data.length);
        out.write(data);
    }

    private static byte[] name(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            byte[] text = label.getBytes(StandardCharsets.UTF_8);
            bytes.write(text.length);
            bytes.write(text, 0, text.length);
        }
        bytes.write(0);
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}
