package org.calnolin.printlibrary;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A real IPP Everywhere printer for the tests: Debian's ippeveprinter on a free port of this
 * machine, two-sided, accepting PDF, keeping what it prints in its spool folder and serving
 * English media strings. It announces itself over DNS-SD, so avahi-daemon must run.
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
        this(null);
    }

    /**
     * A printer that states the attributes of the given ippeveprinter attributes file (ATTR
     * lines) instead of its own two-sided PDF ones; null gives the two-sided PDF printer. The
     * options are further ippeveprinter options, e.g. -A: print jobs need a user name and password.
     */
    public TestPrinter(File attributes, String... options) throws IOException, InterruptedException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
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
        List<String> command = new ArrayList<>(Arrays.asList("ippeveprinter", "-p", Integer.toString(port)));
        command.addAll(attributes == null ? Arrays.asList("-2", "-f", "application/pdf,image/pwg-raster")
                : Arrays.asList("-a", attributes.getPath()));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-k", "-l", "Lab", "-d", spool.getPath(), "-K", keys.getPath(),
                "-S", strings.getPath(), name));
        process = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(new File(folder, "log")).start();
        long deadline = System.currentTimeMillis() + 20000;
        while (!answers()) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                close();
                throw new IOException("ippeveprinter did not start (is avahi-daemon running?): "
                        + new String(Files.readAllBytes(new File(folder, "log").toPath()), StandardCharsets.UTF_8));
            }
            Thread.sleep(100);
        }
    }

    /**
     * The address the tests hand to the code: this machine, at the printer's port.
     */
    public String address() {
        return "127.0.0.1:" + port;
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
