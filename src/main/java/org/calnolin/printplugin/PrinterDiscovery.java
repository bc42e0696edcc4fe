/*
 * Keeps a list of network printers by repeatedly reading the ARP table and pinging each listed IP.
 * ArpScanTask does the reading and pinging on a pool thread and publishes each reachable IP, plus
 * one scan-state flag, to the main thread. There, an IP that is not yet known is passed to the
 * core library for printer info, and supported printers are added to the list and reported to the
 * listener. When a scan ends, entries whose IP was not reachable are removed, and the next scan is
 * queued 5 seconds later through the main-thread handler. A Wi-Fi broadcast receiver, registered
 * in the constructor, stops and clears discovery when Wi-Fi turns on and restarts it when Wi-Fi
 * turns off.
 */
package org.calnolin.printplugin;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printlibrary.PrinterConnectionInfo;

import timber.log.Timber;

/**
 * The class uses a couple of tricks to detect newly connected and lost printers.
 * During discovery an ARP list is scanned for nodes responding on ping,
 * each potential node is firstly checked to be an ipp printer before
 * considered a printer.
 */

public final class PrinterDiscovery
{
    /**
     * Callbacks are invoked from the main thread, either through AsyncTask progress and
     * post-execute or through runnables posted to the handler; the printer-info reply path depends
     * on the core library.
     */
    public interface DiscoveryListener
    {
        void onPrinterFound(PrinterEntry2 entry);

        void onPrinterRemoved(PrinterEntry2 entry);

        void onScanStateChanged(boolean isScanning);
    }

    /**
     * Holds the entries already reported through onPrinterFound; findPrinterByAddress searches it
     * linearly, and removePrinter is the only place that removes from it.
     */
    final List<PrinterEntry2> printers;
    final CalnolinCore core;
    final Handler handler;
    final CalnolinPrintService printService;
    /**
     * May be null, so every notification checks it first; the Wi-Fi-off restart also only happens
     * while a listener is set.
     */
    DiscoveryListener listener;
    /**
     * Set by the first line that holds a valid IP, or at the end of a scan that found none, so
     * that at most one scan-state flag is published. Only startDiscovery resets it, so the
     * periodic rescans that follow the first scan publish no state.
     */
    boolean scanStarted;
    /**
     * Latest scan task, which stopDiscovery cancels.
     */
    ArpScanTask arpTask;
    BroadcastReceiver wifiReceiver = new WifiStateReceiver();

    public PrinterDiscovery(CalnolinPrintService printService)
    {
        this.printService = printService;
        this.core = printService.core;
        // Bound to the service's main looper, so scanRunnable and the deferred removals run on the
        // main thread, the same thread as the AsyncTask callbacks.
        this.handler = new Handler(this.printService.getMainLooper());
        this.printers = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.printService.registerReceiver(wifiReceiver, filter);
    }

    /**
     * Returns the first entry whose full address or IP equals the argument, or null when none
     * matches, so a bare IP from the ARP table finds an entry stored with a path.
     */
    public final PrinterEntry2 findPrinterByAddress(final String address)
    {
        PrinterEntry2 result = null;

        for (PrinterEntry2 entry : printers)
        {
            // Matches the printer's full address or its IP
            if (TextUtils.equals(entry.address, address)
                || TextUtils.equals(PrintServiceUtil.getIp(entry.address), address))
            {
                result = entry;
                break;
            }
        }

        return result;
    }

    final void startDiscovery()
    {
        // Cleared so that the next scan publishes its state again.
        scanStarted = false;
        WifiManager wifiManager = (WifiManager) printService.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled())
        {
            // Wi-Fi is on: no scan, only drop the scanned printers
            removeAllPrinters();
        }
        else
        {
            // Start the ARP scan from the main thread's queue
            handler.post(scanRunnable);
        }
    }

    final void stopDiscovery()
    {
        if (arpTask != null)
        {
            // Passing true interrupts the worker, and the read loop checks isCancelled() before
            // each line. A cancelled AsyncTask does not run onPostExecute, so a cancelled scan
            // does not queue another one.
            arpTask.cancel(true);
        }

        // Drops any pending scan post, including the delayed rescan queued by onPostExecute.
        handler.removeCallbacks(scanRunnable);
    }

    /**
     * Does nothing when no entry matches; otherwise it removes the entry and notifies the listener
     * once.
     */
    final void removePrinter(final String address)
    {
        PrinterEntry2 entry = findPrinterByAddress(address);

        if (entry != null)
        {
            printers.remove(entry);

            if (listener != null)
            {
                listener.onPrinterRemoved(entry);
            }
        }
    }

    final void removeAllPrinters()
    {
        // Iterate over a copy, removePrinter() modifies the list
        for (PrinterEntry2 entry : new ArrayList<>(printers))
        {
            removePrinter(entry.address);
        }
    }

    /**
     * Creates a new task on each run because an AsyncTask instance can execute only once; the
     * thread-pool executor keeps the long ping loop from waiting behind other AsyncTasks on the
     * serial executor.
     */
    final Runnable scanRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            arpTask = new ArpScanTask();
            arpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Scans ARP list and pings all possible printers found there.
     */
    @SuppressLint("StaticFieldLeak")
    final class ArpScanTask extends AsyncTask<Object, Object, Object>
    {
        private List<String> scanArpTable()
        {
            List<String> addresses = new ArrayList<>();

            try (BufferedReader reader = new BufferedReader(new FileReader(new File("proc/net/arp"))))
            {
                String line;

                while (!isCancelled() && (line = reader.readLine()) != null)
                {
                    String[] entries = line.split("\\s+");
                    String address = (entries.length > 4) ? entries[0] : "";

                    if (Patterns.IP_ADDRESS.matcher(address).matches())
                    {
                        if (!scanStarted)
                        {
                            scanStarted = true;
                            publishProgress(true);    // Report that the scan is running
                        }

                        try
                        {
                            InetAddress inetAddress = InetAddress.getByName(address);

                            // Hosts are pinged one after another with a 3-second timeout each, so
                            // ten unreachable entries add about 30 seconds to a scan. An
                            // IOException from the ping other than UnknownHostException reaches
                            // the outer catch and ends the whole read.
                            if (inetAddress.isReachable(3_000))
                            {
                                // Published before the scan finishes, so printer lookup for this
                                // IP can start on the main thread while the remaining rows are
                                // still being pinged.
                                publishProgress(address);
                                addresses.add(address);
                            }
                        }
                        catch (UnknownHostException e)
                        {
                            Timber.d(e, "Could not reach %s", address);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                Timber.w(e, "Failed to load ARP list");
            }

            // Reached with scanStarted still false only when no line held a valid IP or the file
            // could not be read, and then false is reported once.
            if (!scanStarted)
            {
                scanStarted = true;
                publishProgress(false);    // Report that nothing was scanned
            }

            return addresses;
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return scanArpTable();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result)
        {
            List<String> addresses = (List<String>)result;

            // Check for lost devices by comparing discovered devices to the current results
            for (final PrinterEntry2 entry : printers)
            {
                boolean isRemoved = true;

                for (String address : addresses)
                {
                    String printerIp = PrintServiceUtil.getIp(entry.address);

                    if (TextUtils.equals(printerIp, address))
                    {
                        isRemoved = false;
                        break;
                    }
                }

                if (isRemoved)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removePrinter(entry.address);
                        }
                    });
                }
            }

            // The next scan is queued only after this one ends, so scans started this way never
            // overlap.
            handler.postDelayed(scanRunnable, 5_000);
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            // The value is either a reachable IP as a String from the ping loop, or a Boolean
            // scan-state flag.
            Object item = values[0];

            if (item instanceof String)
            {
                // Printer was found
                final String address = (String) item;

                // An IP that already matches an entry, by full address or by IP, is not queried
                // again on later scans.
                if (findPrinterByAddress(address) == null)
                {
                    // New device found, determine if it's a printer
                    PrinterConnectionInfo printerConnectionProperties = new PrinterConnectionInfo(
                        PrintServiceUtil2.resolveLocalPrinterId(address), null, null, null);
                    PrinterDiscovery discovery = PrinterDiscovery.this;
                    discovery.core.requestPrinterInfo(printerConnectionProperties, new CalnolinDiscovery.PrinterInfoListener()
                    {
                        @Override
                        public void onPrinterInfoAvailable(CalnolinPrinterInfo info, CalnolinJobOptions options)
                        {
                            // An unsupported printer is ignored: no entry is added and nothing is
                            // removed.
                            if (info.isSupported())
                            {
                                String printerAddress = info.getAddress();
                                String modelName = info.getModelName();

                                // Add the path to the ip address when not provided
                                if (TextUtils.isEmpty(PrintServiceUtil.getPath(printerAddress)))
                                {
                                    printerAddress += "/ipp/print";
                                }

                                // Checked again because the reply comes later and uses the
                                // printer-reported address, which may differ from the ARP IP that
                                // passed the first check.
                                if (findPrinterByAddress(printerAddress) == null)
                                {
                                    PrinterEntry2 printerEntry = new PrinterEntry2(printerAddress, modelName, 4);
                                    printers.add(printerEntry);

                                    if (listener != null)
                                    {
                                        listener.onPrinterFound(printerEntry);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onPrinterInfoUnavailable()
                        {
                            // Removes the entry whose IP equals this address.
                            removePrinter(address);
                        }
                    });
                }
            }
            else if (item instanceof Boolean)
            {
                // Scan state changed
                if (listener != null)
                {
                    // True means the first valid ARP row was seen; false means the scan found no
                    // valid row.
                    listener.onScanStateChanged((Boolean) item);
                }
            }
        }
    }

    private final class WifiStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Timber.d("onReceive() %s", action);

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
            {
                // -1 is the fallback when the extra is missing, and it matches neither branch
                // below, so nothing happens.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

                if (state == WifiManager.WIFI_STATE_ENABLED)
                {
                    // Wi-Fi got turned on, stop scanning and remove the scanned printers
                    stopDiscovery();
                    // Stopping first cancels the scan and its pending posts, so no queued rescan
                    // runs while the list is being cleared; each removal is reported to the
                    // listener.
                    removeAllPrinters();
                }
                else if (state == WifiManager.WIFI_STATE_DISABLED
                    && PrinterDiscovery.this.listener != null)
                {
                    // Wi-Fi got turned off, restart discovery
                    stopDiscovery();
                    // startDiscovery resets scanStarted and, with Wi-Fi now off, posts a new scan.
                    startDiscovery();
                }
            }
        }
    }
}
