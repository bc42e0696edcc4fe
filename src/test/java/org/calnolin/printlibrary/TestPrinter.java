package org.calnolin.printlibrary;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A real IPP Everywhere printer for the tests: Debian's ippeveprinter on a free port of this
 * machine, two-sided, accepting PDF, keeping what it prints in its spool folder and serving
 * English media strings. ippeveprinter needs avahi-daemon running, but the printer announces
 * itself over DNS-SD only when asked ("-r", "_print"): avahi answers a discovery anywhere on the
 * machine, so announced printers would be found by other tests and builds (DnsSdResponder answers
 * for one printer instead). Other options replace the two-sided PDF ones (e.g. "-c", "/bin/true"
 * prints at once instead of taking seconds a job, "-a" file.conf sets attributes). Its log (log())
 * names the attributes of each request.
 */
public final class TestPrinter implements AutoCloseable {
    public final String name;
    public final int port;
    public final File spool;
    /**
     * Where the printer keeps its TLS key and certificate.
     */
    public final File keys;
    private final File folder;
    private final Process process;

    public TestPrinter() throws IOException, InterruptedException {
        this("-2", "-f", "application/pdf,image/pwg-raster");
    }

    /** A printer whose attributes come from these ippeveprinter configuration lines. */
    public static TestPrinter withAttributes(String... attributes) throws IOException, InterruptedException {
        File conf = File.createTempFile("printer", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("ATTR mimeMediaType document-format-supported application/pdf\n"
                + String.join("\n", attributes) + "\n").getBytes(StandardCharsets.UTF_8));
        return new TestPrinter("-a", conf.getPath(), "-c", "/bin/true");
    }

    public TestPrinter(String... options) throws IOException, InterruptedException {
        this(freePort(), options);
    }

    /** A printer on this port: the same printer when one ran there before, with a new TLS key. */
    public TestPrinter(int port, String... options) throws IOException, InterruptedException {
        this.port = port;
        name = "Calnolin Test " + port;
        folder = Files.createTempDirectory("ippeveprinter").toFile();
        spool = new File(folder, "spool");
        keys = new File(folder, "keys");
        File strings = new File(folder, "en.strings");
        if (!spool.mkdir() || !keys.mkdir()) {
            throw new IOException("Cannot make folders in " + folder);
        }
        Files.write(strings.toPath(), ("\"media-type.stationery\" = \"Plain Paper\";\n"
                + "\"media.na_letter_8.5x11in\" = \"US Letter\";\n").getBytes(StandardCharsets.UTF_8));
        List<String> command = new ArrayList<>(Arrays.asList("ippeveprinter", "-vv", "-p", Integer.toString(port), "-r", "off"));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-k", "-l", "Lab", "-d", spool.getPath(), "-K", keys.getPath(),
                "-S", strings.getPath(), name));
        process = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(new File(folder, "log")).start();
        long deadline = System.currentTimeMillis() + 20000;
        while (!answers()) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                close();
                throw new IOException("ippeveprinter did not start (is avahi-daemon running?): " + log());
            }
            Thread.sleep(100);
        }
        try {
            makeTlsCredentials();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * ippeveprinter makes its TLS key and certificate (in keys) at its first TLS connection, in
     * that connection's thread: first connections that come together can each write them, leaving
     * a key that does not match the certificate, and every TLS connection after fails. One
     * connection here, before the printer is handed out, makes them once.
     */
    private void makeTlsCredentials() throws IOException {
        X509TrustManager any = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{any}, null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
                socket.setSoTimeout(20000);
                socket.startHandshake();
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The address the tests hand to the code: this machine, at the printer's port.
     */
    public String address() {
        return "127.0.0.1:" + port;
    }

    /**
     * The address a printer on the network is reached at: this machine's first IPv4 address that
     * is not loopback, at the printer's port. Over loopback libcups (the native stand-in) sends
     * "Host: localhost", and the printer then names itself "localhost" in its URIs, where a
     * printer on the network names its address.
     */
    public String networkAddress() throws SocketException {
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (network.isUp() && !network.isLoopback()) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress() + ":" + port;
                    }
                }
            }
        }
        throw new IllegalStateException("This machine has no network address besides loopback");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** What the printer logged: each request with its attributes, and how it answered. */
    public String log() {
        try {
            return new String(Files.readAllBytes(new File(folder, "log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The documents the printer has received.
     */
    public File[] printed() {
        File[] files = spool.listFiles((dir, file) -> file.endsWith(".pdf"));
        return files == null ? new File[0] : files;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
