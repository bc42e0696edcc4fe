/*
 * Finds network printers over multicast and reports each usable one to the requesting client as a
 * resolved-device intent. doInBackground picks the interfaces: either one named in the extras, or
 * the multicast interfaces found while Wi-Fi or a hotspot is on. It runs the first interface on
 * its own thread and the rest on a cached pool. Each startDiscovery call reads the method from the
 * extras and feeds found printers to printerFound, through a raw socket loop, NSD or JmDNS. A
 * printer whose PDL list names no required type is first checked by a capabilities task, whose
 * reply CapabilitiesHandler handles on the main looper.
 */
package org.calnolin.printservice.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.common.ServiceMessage;
import org.calnolin.discoveryservice.JmdnsDiscovery;
import org.calnolin.discoveryservice.MultiProtocolDiscovery;
import org.calnolin.discoveryservice.NsdDiscovery;
import org.calnolin.discoveryservice.Printer;
import org.calnolin.discoveryservice.parsers.AggregatedPacketException;
import org.calnolin.jni.WprintJni;
import org.calnolin.printservice.WprintService;
import org.calnolin.util.NetworkUtils;

import timber.log.Timber;

/**
 * Every discovery loop below polls the base task's isCancelled, so work on all threads ends only
 * after the task is cancelled or its threads are interrupted.
 */
@SuppressLint("StaticFieldLeak")
public class LocalPrinterDiscoveryTask extends AbstractMessageTask {
    /**
     * Perform discovery using the custom MDNS implementation.
     */
    private static final int DISCOVERY_CUSTOM_MDNS = 2;

    /**
     * Perform discovery using the default implementation.
     */
    private static final int DISCOVERY_DEFAULT = 1;

    /**
     * Perform discovery using the OS NSD methods.
     */
    private static final int DISCOVERY_NSD = 3;

    /**
     * Perform discovery using JmDNS.
     */
    private static final int DISCOVERY_JMDNS = 4;

    /**
     * Maximum multicast response packet length.
     */
    private static final int PACKET_BUFFER_SIZE = 4096;

    /**
     * Matched as substrings of a printer's PDL string in printerFound; one match is enough to
     * report the printer without asking for its capabilities.
     */
    public static final List<String> REQUIRED_PDLS = new ArrayList<String>() {{
        add("application/PCLm");
        add("image/pwg-raster");
        add("application/pdf");
    }};

    /**
     * Sets the size of the receive buffer each startDiscovery call allocates. A reply longer than
     * 4096 bytes is truncated by receive.
     */
    public final byte[] packetBuffer = new byte[PACKET_BUFFER_SIZE];

    /**
     * Target of every resolved and unsupported reply; it may be null, so each send checks it
     * first.
     */
    public final Messenger replyMessenger;

    /**
     * One native bridge shared by every capabilities task this discovery starts.
     */
    public final WprintJni wprintJni = new WprintJni();

    /**
     * A cached pool, so each extra multicast interface gets its own blocking discovery thread;
     * doInBackground polls and cancels the futures.
     */
    public final ExecutorService executor;

    public final WprintService service;

    /**
     * Rewritten from the extras at the start of each startDiscovery call, so the pool threads and
     * the calling thread all store the same value.
     */
    public int discoveryMethod;

    public LocalPrinterDiscoveryTask(WprintService service, ServiceMessage message) {
        super(message, service);
        this.service = service;
        replyMessenger = message.getMessenger();
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public Intent doInBackground(Void... voids) {
        try {
            // An interface named in the extras skips Wi-Fi and hotspot detection; discovery runs
            // on this thread alone and blocks until the task is cancelled.
            if (extras != null) {
                String multicastInterfaceName = extras.getString("multicast-network-ifc");
                if (multicastInterfaceName != null) {
                    startDiscovery(multicastInterfaceName);
                    return new Intent("org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY");
                }
            }

            WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);

            String multicastInterfaceName = null;
            List<Future<?>> discoveryTasks = null;
            if (wifiManager.isWifiEnabled()) {
                List<String> multicastInterfaces = NetworkUtils.getMulticastInterfaces();
                // An empty interface list gets one retry after 2 s before discovery is given up
                // for this run.
                if (multicastInterfaces.isEmpty()) {
                    Thread.sleep(2000);
                    multicastInterfaces = NetworkUtils.getMulticastInterfaces();
                }

                if (!multicastInterfaces.isEmpty()) {
                    // The first interface is taken off the list and run on this thread after the
                    // rest are submitted, so this call blocks here until cancellation while the
                    // pool works the others.
                    multicastInterfaceName = multicastInterfaces.remove(0);
                    discoveryTasks = submitDiscoveryTasks(multicastInterfaces);
                    startDiscovery(multicastInterfaceName);
                }
            } else {
                // With Wi-Fi off, discovery runs only when the device is acting as a hotspot,
                // again with one 2 s retry.
                boolean hotspotEnabled = NetworkUtils.isHotspotEnabled(wifiManager);
                if (!hotspotEnabled) {
                    Thread.sleep(2000);
                    hotspotEnabled = NetworkUtils.isHotspotEnabled(wifiManager);
                }

                if (hotspotEnabled) {
                    List<String> multicastInterfaces = NetworkUtils.getMulticastInterfaces();

                    if (!multicastInterfaces.isEmpty()) {
                        multicastInterfaceName = multicastInterfaces.remove(0);
                    }
                    // Submitted even when the list is empty, which yields an empty future list and
                    // skips the wait loop below.
                    discoveryTasks = submitDiscoveryTasks(multicastInterfaces);

                    if (multicastInterfaceName != null) {
                        startDiscovery(multicastInterfaceName);
                    }
                }
            }
            // Reached after this thread's own discovery returns. It spins over the pool futures,
            // cancelling each with interruption once the task is cancelled and dropping finished
            // ones, so the method returns only after every pool thread has stopped.
            while (discoveryTasks != null && !discoveryTasks.isEmpty()) {
                Iterator<Future<?>> it = discoveryTasks.iterator();
                while (it.hasNext()) {
                    Future<?> task = it.next();
                    if (isCancelled()) {
                        task.cancel(true);
                    }
                    if (task.isDone()) {
                        it.remove();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interrupting one of the 2 s waits ends discovery early; the stop intent is still
            // returned.
            Timber.w(e, "receiveResponsePackets interrupted");
        } catch (NullPointerException e) {
            // A NullPointerException on this thread is only logged, and the stop intent is
            // returned as usual.
            Timber.w(e, "Network Multicast Interfaces Exception");
        }
        return new Intent("org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY");
    }

    /**
     * Starts one pool task per interface name and returns their futures in list order; each runs
     * discovery until cancellation, so its future finishes only then.
     */
    public final ArrayList<Future<?>> submitDiscoveryTasks(List<String> tempMulticastInterfaces) {
        final ArrayList<Future<?>> discoveryTasks = new ArrayList<>();
        for (String multicastInterfaceName : tempMulticastInterfaces) {
            Future<?> discoveryTask = executor.submit(() -> startDiscovery(multicastInterfaceName));
            discoveryTasks.add(discoveryTask);
        }
        return discoveryTasks;
    }

    /**
     * Runs one interface's discovery on the calling thread and returns only once cancellation, an
     * interrupt, a failed socket creation or a switch to JmDNS has ended it. It reads extras
     * without a null check.
     */
    public final void startDiscovery(String multicastInterfaceName) {
        discoveryMethod = extras.getInt("device.discovery.method", DISCOVERY_DEFAULT);

        // A fresh LocalDiscovery per call keeps each interface's protocol parser separate across
        // threads.
        LocalDiscovery localDiscovery = new LocalDiscovery();

        String discoverString;
        if (discoveryMethod == DISCOVERY_DEFAULT) {
            discoverString = "DISCOVERY_DEFAULT";
        } else if (discoveryMethod == DISCOVERY_JMDNS) {
            discoverString = "DISCOVERY_JMDNS";
        } else if (discoveryMethod == DISCOVERY_NSD) {
            discoverString = "DISCOVERY_NSD";
        } else {
            // Any value other than 1 to 4 is logged under this label but matches no branch below,
            // so the call then returns at once.
            discoverString = "DISCOVERY_CUSTOM_MDNS";
        }
        Timber.d("startDiscovery : Current Discovery method: %s", discoverString);

        if (discoveryMethod == DISCOVERY_DEFAULT || discoveryMethod == DISCOVERY_CUSTOM_MDNS) {
            // Gets its own buffer of packetBuffer's length, so threads on different interfaces
            // never receive into shared memory.
            DatagramPacket responsePacket = new DatagramPacket(new byte[packetBuffer.length], packetBuffer.length);

            // Long.MIN_VALUE makes the first pass always open a socket.
            long socketExpiration = Long.MIN_VALUE;
            DatagramSocket socket = null;

            localDiscovery.multiProtocolDiscovery = new MultiProtocolDiscovery(service, multicastInterfaceName);

            while (!localDiscovery.isCancelled()) {
                try {
                    long currentTime = System.currentTimeMillis();

                    // A socket is replaced once it is 2 s old, missing or closed, and creating one
                    // also sends the queries, so queries repeat on each renewal. For example, a
                    // socket opened at t=0 expires at 2000, but a receive started at 1500 may
                    // block until 5500 before this check runs again.
                    if (currentTime > socketExpiration || socket == null || socket.isClosed()) {
                        if (socket != null) {
                            localDiscovery.multiProtocolDiscovery.releaseSocket(socket);
                        }

                        // Null when the protocol layer threw while creating the socket; a failure
                        // while sending queries still returns the open socket.
                        socket = localDiscovery.createSocket();

                        if (socket == null) {
                            break;
                        }

                        socketExpiration = currentTime + 2000;

                        // Receives give up after 4 s, so the cancel flag and the socket age are
                        // rechecked even when no printer answers.
                        socket.setSoTimeout(4000);
                    }

                    socket.receive(responsePacket);
                    if (!localDiscovery.isCancelled()) {
                        localDiscovery.handleResponsePacket(responsePacket);
                        // receive shrinks the packet length to the last datagram's size; restoring
                        // it keeps the next reply from being cut short.
                        responsePacket.setLength(packetBuffer.length);
                    }
                } catch (SocketTimeoutException e) {
                    //noop
                } catch (AggregatedPacketException e) {
                    // Default mode hands over to JmDNS on this thread, which blocks until
                    // cancellation; custom MDNS mode simply stops, and either way the socket loop
                    // ends.
                    if (discoveryMethod == DISCOVERY_DEFAULT) {
                        Timber.d("Detected aggregated packets, switching to JMDNS discovery");
                        localDiscovery.startJmdnsDiscovery();
                    }
                    break;
                } catch (IOException e) {
                    // Other I/O errors are logged, and the loop retries with the same socket
                    // unless it has expired or closed.
                    Timber.w(e, "Exception during discovery");
                }
            }

            // Releases the last socket whether the loop ended by cancellation or by a break.
            if (socket != null) {
                localDiscovery.multiProtocolDiscovery.releaseSocket(socket);
            }
        } else if (discoveryMethod == DISCOVERY_NSD) {
            NsdDiscovery nsdDiscovery = new NsdDiscovery(service);
            // Services found by OS NSD discovery go straight to printerFound; the SSL flag from
            // the extras is passed through.
            nsdDiscovery.start(extras.getBoolean("device.discovery.ssl_setting", false), localDiscovery::printerFound);

            // Sleeps in 10 s steps only to notice cancellation; an interrupt from a cancelled
            // future ends the wait at once.
            while (!localDiscovery.isCancelled()) {
                try {
                    Thread.sleep(10000);

                    Timber.d("Nsd Discovery thread wait for %s ms is over", 10000);
                } catch (InterruptedException e) {
                    // Stop discovery once interrupted
                    break;
                }
            }

            // Stopped on both exits of the wait, cancellation and interruption.
            nsdDiscovery.stop();
        } else if (discoveryMethod == DISCOVERY_JMDNS) {
            // Blocks in startJmdnsDiscovery until cancelled or interrupted.
            localDiscovery.startJmdnsDiscovery();
        }
    }

    /**
     * Receives the capabilities reply for one printer on the service's main looper. It keeps only
     * a weak reference to the discovery, so a reply arriving after the discovery is gone is
     * dropped.
     */
    public static class CapabilitiesHandler extends Handler {
        public final WeakReference<LocalDiscovery> discoveryRef;

        public final Printer printer;

        public CapabilitiesHandler(WprintService service, LocalDiscovery discovery, Printer printer) {
            super(service.getMainLooper());
            this.printer = printer;
            discoveryRef = new WeakReference<>(discovery);
        }

        @Override
        public void handleMessage(Message msg) {
            LocalDiscovery discovery = discoveryRef.get();
            // Replies after cancellation are ignored, so nothing is reported once discovery stops.
            if (discovery == null || discovery.isCancelled()) {
                return;
            }
            if (!(msg.obj instanceof Intent)) {
                return;
            }
            Intent intent = (Intent) msg.obj;
            Boolean isSupported = intent.getBooleanExtra("is-supported", false);
            String errorString = intent.getStringExtra("printer-name");

            // A supported printer with a valid IPv4 or IPv6 literal is reported as resolved. Any
            // other reply that carries a printer-name extra sends an unsupported notice with no
            // printer details, and all remaining replies are dropped.
            if (isSupported && PrintServiceUtil.isValidIpv4OrIpv6Address(
                    printer.getInetAddress().getHostAddress())) {
                discovery.sendPrinterResolved(printer);
            } else if (errorString != null) {
                Intent resultIntent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINTER_UNSUPPORTED");
                // Reached through outerTask because this static handler has no enclosing task.
                Messenger replyMessenger = discovery.outerTask.replyMessenger;

                if (replyMessenger != null) {
                    try {
                        replyMessenger.send(
                                Message.obtain(null, 0, resultIntent));
                    } catch (RemoteException e) {
                        Timber.w(e, "Couldn't reply");
                    }
                }
            }
        }
    }

    /**
     * Per-call discovery state; as an inner class it reads the task's extras, service and
     * cancellation flag.
     */
    public class LocalDiscovery {
        public MultiProtocolDiscovery multiProtocolDiscovery;

        /**
         * Gives the static CapabilitiesHandler a path back to replyMessenger.
         */
        final LocalPrinterDiscoveryTask outerTask = LocalPrinterDiscoveryTask.this;

        /**
         * Opens a socket, allows address reuse and sends the query packets, so every new socket
         * starts a fresh round of queries.
         */
        public final DatagramSocket createSocket() {
            DatagramSocket socket = null;
            try {
                socket = multiProtocolDiscovery.createSocket();
                socket.setReuseAddress(true);
                sendQueryPackets(socket);
            } catch (UnknownHostException e) {
                Timber.i(e, "Could not resolve hostname during discovery.");
            } catch (IOException e) {
                Timber.w(e, "IO error occurred during printer discovery.");
            }
            return socket;
        }

        /**
         * Records the printer with the service whenever it has an IPP resource, even if it is a
         * duplicate, but only a non-duplicate is announced to the client.
         */
        public final void sendPrinterResolved(Printer printer) {
            String resourceName = printer.getIppResource();
            if (resourceName != null) {
                service.addPrinterInfo(printer);
            }
            if (printer.isDuplicate()) {
                return;
            }
            Intent returnIntent = new Intent("org.androidprinting.intent.ACTION_RETURN_DEVICE_RESOLVED")
                    .putExtra("device.discovery.device_ipp_port", printer.getIppPort())
                    .putExtra("device.discovery.device_ipp_resource", resourceName)
                    .putExtra("device.discovery.device_manufacturer", printer.getManufacturer());

            String hostAddress = printer.getInetAddress().getHostAddress();
            // IPv6 literals are bracketed so they can stand as a URI host; for example, fe80::1
            // becomes [fe80::1].
            if (PrintServiceUtil.isIpv6Address(hostAddress)) {
                hostAddress = "[" + hostAddress + "]";
            }
            returnIntent.putExtra("device.discovery.device_address", hostAddress);

            // Optional fields are added only when non-empty, so the client sees a missing key
            // rather than an empty string.
            String model = printer.getModel();
            if (!TextUtils.isEmpty(model)) {
                returnIntent.putExtra("device.discovery.device_name", model);
            }

            String bonjourServiceName = printer.getBonjourName();
            if (!TextUtils.isEmpty(bonjourServiceName)) {
                returnIntent.putExtra("device.discovery.device_bonjour_name", bonjourServiceName);
            }

            String bonjourDomainName = printer.getBonjourDomainName();
            if (!TextUtils.isEmpty(bonjourDomainName)) {
                returnIntent.putExtra("device.discovery.device_bonjour_domain_name", bonjourDomainName);
            }

            String location = printer.getLocation();
            if (!TextUtils.isEmpty(location)) {
                returnIntent.putExtra("device.discovery.device_location", location);
            }

            String calnolinCertVersion = printer.getCalnolinCertificateVersion();
            if (!TextUtils.isEmpty(calnolinCertVersion)) {
                returnIntent.putExtra("device.discovery.device_calnolin_certificate_version", calnolinCertVersion);
            }

            String uuid = printer.getUuid();
            if (!TextUtils.isEmpty(uuid)) {
                returnIntent.putExtra("device.discovery.device_uuid", uuid);
            }

            String printWfds = printer.getPrintWfds();
            if(!TextUtils.isEmpty(printWfds)) {
                returnIntent.putExtra("device.discovery.device_print_wfds", printWfds);
            }

            if (replyMessenger != null) {
                try {
                    replyMessenger.send(Message.obtain(null, 0, returnIntent));
                } catch (RemoteException e) {
                    Timber.w(e, "Couldn't reply");
                }
            }
        }

        /**
         * parseResponse may return null for a packet with nothing to report; an
         * AggregatedPacketException is passed up so startDiscovery can switch methods.
         */
        public final void handleResponsePacket(DatagramPacket responsePacket) throws AggregatedPacketException {
            Printer[] printers = multiProtocolDiscovery.parseResponse(responsePacket);
            if (printers == null) {
                return;
            }

            for (Printer printer : printers) {
                printerFound(printer);
            }
        }

        /**
         * Runs JmDNS with the SSL flag from the extras and blocks in 10 s sleeps until the task is
         * cancelled or the thread is interrupted, then stops it.
         */
        public final void startJmdnsDiscovery() {
            JmdnsDiscovery jmdnsDiscovery = new JmdnsDiscovery();
            boolean isSsl = extras.getBoolean("device.discovery.ssl_setting", false);
            jmdnsDiscovery.start(service, isSsl, this::printerFound);

            while (!isCancelled()) {
                try {
                    Thread.sleep(10000);

                    Timber.d("Jmdns Discovery thread wait for %s ms is over",
                            10000);
                } catch (InterruptedException e) {
                    // Stop discovery once interrupted
                    break;
                }
            }

            jmdnsDiscovery.stop();
        }

        /**
         * Sends out DNS service query packets to be answered by devices.
         */
        public final void sendQueryPackets(DatagramSocket socket) throws IOException {
            // The SSL flag selects which query packets the protocol layer builds; each one is sent
            // once per socket.
            boolean isSsl = extras.getBoolean("device.discovery.ssl_setting", false);
            DatagramPacket[] queryPackets = multiProtocolDiscovery.createQueryPackets(isSsl);

            for (DatagramPacket packet : queryPackets) {
                socket.send(packet);
            }
        }

        public boolean isCancelled() {
            return LocalPrinterDiscoveryTask.this.isCancelled();
        }

        /**
         * Shared sink for all three discovery paths. Printers without a valid literal address are
         * dropped. A PDL list naming any required type is resolved directly; for example,
         * "image/jpeg,application/pdf" contains "application/pdf". Otherwise a capabilities query
         * decides.
         */
        public void printerFound(Printer printer) {
            if (!PrintServiceUtil.isValidIpv4OrIpv6Address(printer.getInetAddress().getHostAddress())) {
                return;
            }

            String pdls = printer.getPdls();
            if (!TextUtils.isEmpty(pdls)) {
                for (String requiredPdl : REQUIRED_PDLS) {
                    if (pdls.contains(requiredPdl)) {
                        sendPrinterResolved(printer);
                        return;
                    }
                }
            }

            Timber.d("Printer %s missing required PDL in %s", printer.getBonjourName(), pdls);

            String printerUri = printer.getInetAddress().getHostAddress();
            String ippResource = printer.getIppResource();
            if (ippResource != null) {
                printerUri = printerUri + ippResource;
            }

            Intent requestIntent = new Intent()
                    .putExtra("printer-address", printerUri)
                    .putExtra("printer-port-number", printer.getIppPort());

            Message requestMessage = Message.obtain(null,
                    0, requestIntent);
            // The capabilities task replies through this messenger, so the verdict arrives later
            // on the main looper rather than within this call.
            requestMessage.replyTo = new Messenger(
                    new CapabilitiesHandler(service, this, printer));

            GetPrinterCapabilitiesTask task = new GetPrinterCapabilitiesTask(
                    new ServiceMessage(requestMessage), service, wprintJni);
            task.execute();
        }
    }
}
