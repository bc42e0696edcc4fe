/*
 * Coordinates printing for an Android PrintService. It owns one shared Wprint plus a wake lock and
 * a Wi-Fi lock, keeps the active print and test jobs in maps keyed by job id, and routes the
 * intents Wprint delivers back to those jobs through its inner handler classes. Jobs enter through
 * queuePrintJob or printTestJob, which take the wake lock and store the job before any Wprint
 * request. JobStatusHandler then finds each job by its returned handle and completes, resubmits or
 * fails it. The credentials, policy and certificate listeners each install a handler on Wprint
 * when set and detach it when cleared, and close() releases the locks, detaches those handlers and
 * clears most of the service's files directory in the background.
 */
package org.calnolin.printlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.calnolin.common.CoroutinesAsyncTask;
import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printservice.Wprint;
import org.calnolin.util.SafeCloseable;

import timber.log.Timber;

public final class CalnolinCore implements SafeCloseable {

    /**
     * Fixed at 1 by the static block below; the deprecated constructor drops its renderer
     * argument, and getRendererUsed returns a literal 1 rather than reading this field.
     */
    public static final int DEFAULT_RENDERER;

    static {
        DEFAULT_RENDERER = 1;
    }

    /**
     * Shared Wprint used for job submission, status registration and the credential, policy and
     * certificate handlers; getJobOptions and each status tracker create their own separate Wprint
     * instead.
     */
    public final Wprint wprint;
    public final PrintService printService;
    /**
     * Maps a printer's local id to the hostname named in its last credentials request, so
     * setPrinterCredentials replies to that exact host; the entry is removed when it is used.
     */
    public final HashMap<String, String> credentialHostnames = new HashMap<>();
    public final CertificateStore certificateStore;
    public final JobStatusHandler jobStatusHandler;
    /**
     * Non-null only while a certificate listener is set; setValidateCertificateListener creates
     * and closes it.
     */
    public CalnolinCore.ValidateCertificateHandler validateCertificateHandler;
    public CalnolinCore.PolicyResponseHandler policyResponseHandler;
    public CalnolinCore.CertificateChangeListener certificateChangeListener;
    public CalnolinCore.TrackOptedOutListener trackOptedOutListener;
    public BleManager bleManager;
    // jobId -> CalnolinPrintJob
    public final HashMap<String, CalnolinPrintJob> printJobs = new HashMap<>();
    // jobId -> CalnolinTestJob
    public final HashMap testJobs = new HashMap<>();
    /**
     * Passed to callers only through getDefaultJobOptions, which wraps it in a new
     * CalnolinJobOptions, so changing defaults goes through setDefaultJobOptions.
     */
    public CalnolinJobOptions defaultJobOptions;
    /**
     * Every method in this class checks this for null before use, and close() closes and clears
     * it.
     */
    public P2pManager p2pManager;
    public PrinterAuthenticationListener printerAuthenticationListener;
    public CredentialsRequestHandler credentialsRequestHandler;
    public boolean mediaOrientationDefault = true;
    /**
     * Filled from the latest capabilities reply in getJobOptions; getAdditionalMediaSizes returns
     * this same list object, so holders see later replacements.
     */
    public final ArrayList<String> additionalMediaSizes = new ArrayList<>();
    /**
     * Per-printer-name lists of selected extra media; setSelectedAdditionalMediaSizes replaces the
     * whole map and may set it to null, which getSelectedAdditionalMedia tolerates.
     */
    public HashMap<String, ArrayList<String>> selectedAdditionalMedia = new HashMap<>();
    public int selectedPdl;
    /**
     * Acquired without a timeout for each queued print or test job; close() releases it repeatedly
     * until no hold remains.
     */
    public final PowerManager.WakeLock wakeLock;
    public final WifiManager wifiManager;
    /**
     * Taken in the constructor and released in close(), which then nulls it so a second close()
     * skips the release.
     */
    public WifiManager.WifiLock wifiLock;
    /**
     * Translates the numeric SSL-required option into the string Wprint takes; only the value 1
     * has an entry here, and setDefaultJobOptions supplies a fallback for every other value.
     */
    public static final SparseArray<String> sslRequiredValues = new SparseArray<String>() {
        {
            put(1, "always");
        }
    };

    /**
     * defaultrenderer ignored
     */
    @Deprecated
    public CalnolinCore(PrintService printService, int defaultrenderer) {
        // Delegates with the renderer argument dropped, so the value passed has no effect.
        this(printService);
    }

    /**
     * Builds the per-service helpers and then acquires a Wi-Fi lock that stays held until close(),
     * so every instance needs a matching close() call.
     */
    public CalnolinCore(PrintService printService) {
        this.printService = printService;
        certificateStore = new CertificateStore(printService);
        defaultJobOptions = new CalnolinJobOptions(printService);
        wprint = new Wprint(printService);
        // Must come after wprint is assigned, because the JobStatusHandler constructor registers
        // itself on CalnolinCore.this.wprint.
        jobStatusHandler = new JobStatusHandler();
        wakeLock = ((PowerManager) printService.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                printService.getPackageName() + "/ServiceAndroidPrint");
        wifiManager = (WifiManager) printService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(printService.getPackageName() + "/CalnolinDiscovery");
        wifiLock.acquire();
    }

    public void setPdlSelection(int pdlSelection) {
        selectedPdl = pdlSelection;
    }

    public void setDefaultJobOptions(CalnolinJobOptions jobOptions) {
        Timber.d("Setting default job options to %s", jobOptions);
        defaultJobOptions = jobOptions;
        // Example: getSslRequired() returning 1 maps to "always"; 0 or any other number is absent
        // from the table and maps to "when-available", and only the string reaches Wprint.
        String sslRequired = sslRequiredValues.get(jobOptions.getSslRequired(), "when-available");
        wprint.setDefaultJobOptions(sslRequired);
    }

    public CalnolinJobOptions getDefaultJobOptions() {
        // Returns a new CalnolinJobOptions built from the stored defaults rather than the stored
        // object itself.
        return new CalnolinJobOptions(defaultJobOptions);
    }

    /**
     * Teardown order matters: the optional handlers detach by calling setters on wprint, so they
     * are cleared before wprint.close(), and the file cleanup and wake lock release come last.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public void close() {
        Timber.d("close()");
        if (null != wifiLock) {
            wifiLock.release();
            wifiLock = null;
        }
        jobStatusHandler.close();
        wprint.unregisterStatusReceiver();
        wprint.clearPrinterInfoCache();
        setPrinterAuthenticationListener(null);
        setPrintPolicyListener(null);
        setValidateCertificateListener(null);
        if (null != p2pManager) {
            p2pManager.close();
            p2pManager = null;
        }
        wprint.close();
        // Runs the file deletion on a background task so close() does not wait on disk work; the
        // anonymous task holds a reference to this instance, which the StaticFieldLeak suppression
        // covers.
        new CoroutinesAsyncTask<File, Void, Void>() {
            private void deleteFile(File targetFile) {
                if (targetFile == null) {
                    return;
                }
                // Any entry whose name contains "splitcompat" or "tmp" is skipped together with
                // its whole subtree; for example a directory named "tmp_render" survives
                // untouched.
                if (!targetFile.getName().contains("splitcompat") && !targetFile.getName().contains("tmp")) {
                    if (targetFile.isDirectory()) {
                        File[] files = targetFile.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                // Children named exactly "manualprinters" are kept, so a directory
                                // holding one is not empty and its own delete below fails, leaving
                                // it in place.
                                if (!TextUtils.equals(file.getName(), "manualprinters")) {
                                    deleteFile(file);
                                }
                            }
                        }
                        // The root files directory is emptied but never deleted itself.
                        if (!printService.getFilesDir().equals(targetFile)) {
                            targetFile.delete();
                        }
                    } else {
                        targetFile.delete();
                    }
                }
            }

            @Override
            public Void doInBackground(File... params) {
                if (params != null) {
                    for (File targetFile : params) {
                        deleteFile(targetFile);
                    }
                }
                return null;
            }
        }.execute(printService.getFilesDir());
        // Wake locks are reference-counted by default, so one release is needed per outstanding
        // acquire; looping on isHeld() drops every hold taken by queued jobs.
        while (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public ArrayList<String> getAdditionalMediaSizes() {
        return additionalMediaSizes;
    }

    public void setNeedPrintingData(boolean needPrintingData) {
        wprint.needPrintingData(needPrintingData);
    }

    /**
     * Resolves the address used to reach a printer: a matching live Wi-Fi Direct connection wins,
     * then the first discovered URI whose host is IPv4, then the last IPv6 URI seen, and finally
     * the printer's local id. Example: URIs [an IPv6 URI, an IPv4 URI] return the IPv4 one
     * although it comes second.
     */
    public String getAddress(PrinterId printerId) {
        P2pManager.ConnectedDevice device = findConnectedDevice(printerId);
        if (device != null) {
            return device.address;
        }
        // look up address in our uuid address map
        List<String> addresses = CalnolinDiscovery.uuidAddressMap.get(printerId);
        String possibleIpv6Address = null;
        if (addresses != null && addresses.size() != 0) {
            for (String uri : addresses) {
                String ip = PrintServiceUtil.getIp(uri);
                if (PrintServiceUtil.isIpv4Address(ip)) {
                    // An empty URI that still passed the IPv4 test falls back to the local id
                    // instead of being returned.
                    return TextUtils.isEmpty(uri) ? printerId.getLocalId() : uri;
                }
                if (PrintServiceUtil.isIpv6Address(ip)) {
                    // Keeps overwriting, so with several IPv6 URIs the last one is kept, and an
                    // IPv4 URI later in the list still takes precedence.
                    possibleIpv6Address = uri;
                }
            }
        }
        return TextUtils.isEmpty(possibleIpv6Address) ? printerId.getLocalId() : possibleIpv6Address;
    }

    public void setCertificateChangeListener(CalnolinCore.CertificateChangeListener certificateChangeListener) {
        this.certificateChangeListener = certificateChangeListener;
    }

    /**
     * Ignored while no P2pManager exists; the flag set here is what releaseP2pConnection passes to
     * disconnect.
     */
    public void setDisconnectP2pAfterUse(boolean disconnectP2pAfterUse) {
        if (p2pManager == null) {
            return;
        }
        p2pManager.disconnectAfterUse = disconnectP2pAfterUse;
    }

    /**
     * Starts a Wi-Fi Direct connection to the device with the given address and returns the chosen
     * WPS method. It returns -1 when there is no manager, no channel, or no device with that
     * address; the missing device case is also reported to the manager's connection listener with
     * code 5 and clears selectedDevice.
     */
    public int initiateP2pConnection(String address, boolean disconnectEndPrintJob) {
        P2pManager manager = this.p2pManager;
        int result = -1;
        if (manager != null) {
            // KEYPAD is the starting value, so the keypad branch below only logs and keeps it.
            int wpsSetup = WpsInfo.KEYPAD;
            Timber.d("connect(address = %s, disconnecteAfterUse = %s)", address, disconnectEndPrintJob);
            if (manager.channel != null) {
                WifiP2pDevice device = manager.findDevice(address);
                manager.selectedDevice = device;
                if (device == null) {
                    manager.connectionListener.onFailure(null, 5);
                } else {
                    manager.disconnectAfterUse = disconnectEndPrintJob;
                    // Preference order is push-button, then keypad, then display; a device
                    // advertising none of them still gets push-button. Example: a device
                    // supporting only keypad and display yields KEYPAD.
                    if (device.wpsPbcSupported()) {
                        Timber.d("WpsInfo.PBC is selected for %s", manager.selectedDevice);
                        wpsSetup = WpsInfo.PBC;
                    } else if (manager.selectedDevice.wpsKeypadSupported()) {
                        Timber.d("WpsInfo.KEYPAD is selected for %s", manager.selectedDevice);
                    } else if (manager.selectedDevice.wpsDisplaySupported()) {
                        Timber.d("WpsInfo.DISPLAY is selected for %s", manager.selectedDevice);
                        wpsSetup = WpsInfo.DISPLAY;
                    } else {
                        Timber.e("No WPS configuration is supported. WpsInfo.PBC is selected for %s", manager.selectedDevice);
                        wpsSetup = WpsInfo.PBC;
                    }
                    manager.wpsMethod = wpsSetup;
                    // selectedDevice and wpsMethod are both stored on the manager before the
                    // connect receiver is registered.
                    manager.registerConnectReceiver();
                    result = manager.wpsMethod;
                }
            }
        }
        return result;
    }

    /**
     * Disconnects only when a device was selected, using the manager's disconnectOnCancel flag,
     * then refreshes the device list once and turns off automatic change notification on the
     * adapter.
     */
    public void cancelP2pConnection() {
        if (p2pManager == null) {
            return;
        }
        if (p2pManager.selectedDevice != null) {
            p2pManager.disconnect(p2pManager.disconnectOnCancel);
        }
        DeviceAdapter<WifiP2pDevice> deviceAdapter = p2pManager.deviceAdapter;
        deviceAdapter.notifyDataSetChanged();
        deviceAdapter.setNotifyOnChange(false);
    }

    public boolean isSslSupported(String ipAddress) {
        return wprint.isSslSupported(ipAddress);
    }

    public BleManager getBleManager() {
        return this.bleManager;
    }

    public void setTrackOptedOutListener(CalnolinCore.TrackOptedOutListener trackOptedOutListener) {
        this.trackOptedOutListener = trackOptedOutListener;
    }

    /**
     * Null detaches and drops the handler; a non-null listener creates a handler only when none
     * exists, so a second non-null call leaves the first listener in place.
     */
    public final void setValidateCertificateListener(TrackingHandler.TrackingListener listener) {
        if (listener == null) {
            if (validateCertificateHandler != null) {
                validateCertificateHandler.close();
                validateCertificateHandler = null;
            }
        } else if (validateCertificateHandler == null) {
            validateCertificateHandler = new ValidateCertificateHandler(listener);
        }
    }

    public void setValidateCertificateResponse(String certificate, int result) {
        wprint.setValidateCertificateResponse(certificate, result);
    }

    /**
     * A non-null listener replaces the stored one and reuses an existing handler; null clears the
     * listener and closes the handler only when a handler exists.
     */
    public void setPrinterAuthenticationListener(PrinterAuthenticationListener printerAuthenticationListener) {
        if (printerAuthenticationListener == null) {
            if (credentialsRequestHandler != null) {
                this.printerAuthenticationListener = null;
                credentialsRequestHandler.close();
                credentialsRequestHandler = null;
            }
        } else {
            if (credentialsRequestHandler == null) {
                credentialsRequestHandler = new CredentialsRequestHandler();
            }
            this.printerAuthenticationListener = printerAuthenticationListener;
        }
    }

    /**
     * Answers a pending credentials request. The hostname recorded by CredentialsRequestHandler
     * for this printer is consumed if present, else getAddress resolves one. Then each job for
     * this printer in state 2 without confirmed authentication is either ended with
     * "canceled-authentication-rejected" when the credentials are empty, or given the credentials
     * and resubmitted.
     */
    public void setPrinterCredentials(PrinterId printerId, Credentials credentials) {
        String address;
        String uuid = printerId.getLocalId();
        if (credentialHostnames.containsKey(uuid)) {
            address = credentialHostnames.remove(uuid);
        } else {
            address = getAddress(printerId);
        }
        String authenticationUserPass = credentials.toString();
        wprint.sendCredentialsResponse(authenticationUserPass, address);

        // Iterates a snapshot of the jobs, so the loop is unaffected if handleResult or
        // validateAndSubmit add or remove entries in printJobs.
        ArrayList<CalnolinPrintJob> calnolinPrintJobs = new ArrayList(this.printJobs.values());
        Iterator iterator = calnolinPrintJobs.iterator();

        while (iterator.hasNext()) {
            CalnolinPrintJob calnolinPrintJob = (CalnolinPrintJob) iterator.next();
            // Jobs outside state 2 or already confirmed are left alone, so credentials arriving a
            // second time do not resubmit a job again.
            if (calnolinPrintJob.printerId.equals(printerId) && calnolinPrintJob.state == 2 && !calnolinPrintJob.authenticationConfirmed) {
                if (credentials.isEmpty()) {
                    CalnolinJobResult result = (new CalnolinJobResult.Builder("canceled-authentication-rejected", calnolinPrintJob.jobId)).build();
                    calnolinPrintJob.handleResult(result);
                } else {
                    calnolinPrintJob.authenticationUserPass = credentials.toString();
                    calnolinPrintJob.authenticationConfirmed = true;
                    calnolinPrintJob.validateAndSubmit();
                }
            }
        }

    }

    /**
     * Only sends the cancel request through Wprint; testJobs is not changed here.
     */
    public void cancelTestJob(CalnolinTestJob testJob) {
        Timber.d("Cancel test job with id %s", testJob.jobId);
        this.wprint.cancelPrintJobRequest(testJob.jobId, null);
    }

    public void setMediaOrientationDefault(boolean isLandscape) {
        this.mediaOrientationDefault = isLandscape;
    }

    public boolean getMediaOrientationDefault() {
        return mediaOrientationDefault;
    }

    @SuppressLint("WakelockTimeout")
    public void printTestJob(CalnolinTestJob testJob) {
        this.wakeLock.acquire();
        this.testJobs.put(testJob.jobId, testJob);
        testJob.submitPrint();
    }

    @Deprecated
    public int getRendererUsed() {
        return 1;
    }

    /**
     * Picks a failure code in priority order: a caller message other than the generic
     * "failed-connection-error", then Wi-Fi disabled, then a Wi-Fi Direct printer, then no Wi-Fi
     * network connection, else the generic code. Example: null message, Wi-Fi on, a network
     * printer and Wi-Fi connected give "failed-connection-error".
     */
    public String getConnectionFailureMessage(PrinterId printerId, String errorMessage) {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.printService.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiDirect = PrinterIds.getType(printerId) == PrinterIds.Type.WIFI_DIRECT;
        String connectionMessage = "failed-connection-error";
        if (errorMessage != null && !errorMessage.equals(connectionMessage)) {
            connectionMessage = errorMessage;
        } else if (!this.wifiManager.isWifiEnabled()) {
            connectionMessage = "failed-wifi-off";
        } else if (isWifiDirect) {
            connectionMessage = "failed-wifi-direct-connection-lost";
        } else if (!wifiInfo.isConnected()) {
            connectionMessage = "failed-not-connected-network";
        }

        return connectionMessage;
    }

    /**
     * Cancels by the job's state number, and every branch marks the job state 8. State 1 first
     * calls queue2 with the document's page count, then cancels; states 2 and 9 cancel; state 3
     * only changes the state; any other unfinished state sends a cancel request. Unknown job ids
     * and finished jobs are left untouched.
     */
    public void cancelPrintJob(PrintJob printJob) {
        CalnolinPrintJob calnolinPrintJob = this.printJobs.get(printJob.getId().toString());
        if (calnolinPrintJob != null) {
            Timber.d("requestCancel() state=%s", calnolinPrintJob.state);
            switch (calnolinPrintJob.state) {
                case 1:
                    int pageCount = calnolinPrintJob.printJob.getDocument().getInfo().getPageCount();
                    calnolinPrintJob.queue2(pageCount);
                    calnolinPrintJob.state = 8;
                    calnolinPrintJob.cancel();
                    break;
                case 2:
                case 9:
                    calnolinPrintJob.state = 8;
                    calnolinPrintJob.cancel();
                    break;
                case 3:
                    calnolinPrintJob.state = 8;
                    break;
                default:
                    if (!calnolinPrintJob.isFinished()) {
                        calnolinPrintJob.state = 8;
                        calnolinPrintJob.sendCancelRequest(false);
                    }
            }
        }

    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to it show through
     * getSelectedAdditionalMedia.
     */
    public void setSelectedAdditionalMediaSizes(HashMap<String, ArrayList<String>> additionalMediaSizes) {
        this.selectedAdditionalMedia = additionalMediaSizes;
    }

    /**
     * Returns null for a null name, a null map or a printer name with no entry.
     */
    public ArrayList<String> getSelectedAdditionalMedia(String printerName) {
        return printerName != null && selectedAdditionalMedia != null ? this.selectedAdditionalMedia.get(printerName) : null;
    }

    public int getSelectedPdl() {
        return selectedPdl;
    }

    public CertificateStore getCertificateStore() {
        return certificateStore;
    }

    /**
     * Asks a separate Wprint for the printer's capabilities. On success it builds options from the
     * defaults, the job and document info and the reply extras, replaces the additional media
     * sizes, and hands the options to the listener; on failure the listener is not called. Either
     * way the separate Wprint closes itself, and the returned handle lets the caller close it
     * earlier.
     */
    public SafeCloseable getJobOptions(PrintJobInfo printJobInfo, PrintDocumentInfo documentInfo,
            PrinterConnectionInfo connectionInfo, OnOptionsListener listener) {
        Wprint capabilitiesWprint = new Wprint(this.printService);
        capabilitiesWprint.getPrinterCapabilities(connectionInfo, new Wprint.OnResponseListener() {
            @Override
            public boolean onResponse(Intent intent) {
                CalnolinJobOptions options = new CalnolinJobOptions(CalnolinCore.this.getDefaultJobOptions(), printJobInfo,
                        documentInfo, intent.getExtras(), CalnolinCore.this.printService);
                // Overwrites the shared additionalMediaSizes list; a reply without this key yields
                // null, which clears the list.
                CalnolinCore.this.setAdditionalMediaSizes(intent.getExtras().getStringArrayList("additional-media-size-name"));
                listener.onOptions(options);
                capabilitiesWprint.close();
                return true;
            }

            @Override
            public void onFailure(Intent intent) {
                Timber.w("Failed to get printer capabilities");
                capabilitiesWprint.close();
            }
        });
        return capabilitiesWprint;
    }

    /**
     * Same as the four-argument form with no capabilities response listener.
     */
    public PrinterStatusTracker startPrinterStatusTracker(PrinterConnectionInfo info, String userName, PrinterStatusListener listener) {
        return startPrinterStatusTracker(info, userName, listener, null);
    }

    public void requestPrinterInfo(PrinterConnectionInfo printer, PrintJob printJob, CalnolinDiscovery.PrinterInfoListener listener) {
        CalnolinDiscovery.requestPrinterCapabilities(this, printer, printJob, listener);
    }

    /**
     * Same as the three-argument form with no print job passed to discovery.
     */
    public void requestPrinterInfo(PrinterConnectionInfo printer, CalnolinDiscovery.PrinterInfoListener listener) {
        CalnolinDiscovery.requestPrinterCapabilities(this, printer, null, listener);
    }

    /**
     * Creates a tracker with its own Wprint that monitors the printer and relays replies through a
     * Messenger: capabilities replies refresh the cached printer info, status replies reach the
     * listener with their blocked reasons, and error replies report the status as unavailable.
     * Monitoring continues until the caller calls stop() on the returned tracker.
     */
    public PrinterStatusTracker startPrinterStatusTracker(PrinterConnectionInfo info, String userName, PrinterStatusListener listener, Wprint.OnResponseListener responseListener) {
        PrinterStatusTracker tracker = new PrinterStatusTracker(info, userName, listener, responseListener);
        // The tracker constructor leaves wprint null, so this block runs for every new tracker.
        if (tracker.wprint == null) {
            tracker.wprint = new Wprint(this.printService);
            Bundle extras = new Bundle();
            extras.putString("printer-address", info.getAddress());
            extras.putString("capabilities-cache-key", info.getPrinterId().getLocalId());
            extras.putString("job-originating-user-name", tracker.userName);
            extras.putString("authentication-token", info.getAccessToken());
            extras.putParcelableArrayList("printer-uris", info.getUris());
            // The no-argument Handler binds to the calling thread's Looper, so this method must be
            // called on a thread that has one, and every status callback runs on that thread.
            tracker.messenger = new Messenger(new Handler() {
                public void handleMessage(Message msg) {
                    // Messages arriving after stop() has cleared the tracker's wprint are dropped.
                    if (tracker.wprint == null) {
                        return;
                    }

                    if (msg != null) {
                        Object obj = msg.obj;
                        if (obj instanceof Intent) {
                            Intent intent = (Intent) obj;
                            if (TextUtils.equals(intent.getAction(), "org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_CAPS")) {
                                CalnolinCore.this.updateCachedPrinterInfo(intent, tracker.info, tracker.responseListener);
                            } else if (TextUtils.equals(intent.getAction(), "org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS")) {
                                String statusStr = intent.getStringExtra("printer-status");
                                String[] blockedInfo = intent.getStringArrayExtra("print-job-blocked-info");
                                // A missing or empty array becomes an empty list, so the listener
                                // never receives null reasons.
                                List<String> blockedReasons = blockedInfo != null && blockedInfo.length != 0 ? Arrays.asList(blockedInfo) : Collections.emptyList();
                                tracker.listener.onPrinterStatusAvailable(statusStr, blockedReasons);
                            } else if (TextUtils.equals(intent.getAction(), "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR")) {
                                tracker.listener.onPrinterStatusUnavailable();
                            }
                        }
                    }

                }
            });
            tracker.wprint.startMonitoringPrinterStatus(extras, tracker.messenger);
        }
        return tracker;
    }

    /**
     * Built from the service alone, without the stored defaults that getDefaultJobOptions uses.
     */
    public CalnolinJobOptions getInitialJobOptions() {
        return new CalnolinJobOptions(printService);
    }

    /**
     * Replaces the contents in place rather than the list object, so holders of the list from
     * getAdditionalMediaSizes see the update; null or empty input leaves it empty.
     */
    public void setAdditionalMediaSizes(List<String> mediaSizes) {
        if (this.additionalMediaSizes.size() != 0) {
            this.additionalMediaSizes.clear();
        }

        if (mediaSizes != null && mediaSizes.size() > 0) {
            this.additionalMediaSizes.addAll(mediaSizes);
        }
    }

    public P2pManager getP2pManager() {
        return p2pManager;
    }

    /**
     * Returns the printer id of the first Wi-Fi Direct job met in printJobs, or null; with several
     * such jobs the HashMap's order decides which one.
     */
    public PrinterId getP2pDeviceWithPrinterId() {
        PrinterId printerId = null;
        Collection<CalnolinPrintJob> jobs = this.printJobs.values();
        Iterator iterator = jobs.iterator();

        while (iterator.hasNext()) {
            CalnolinPrintJob job = (CalnolinPrintJob) iterator.next();
            PrinterId jobPrinterId = job.printerId;
            if (PrinterIds.getType(jobPrinterId) == PrinterIds.Type.WIFI_DIRECT) {
                printerId = jobPrinterId;
                break;
            }
        }

        return printerId;
    }

    /**
     * Same search as getP2pDeviceWithPrinterId but classifies by the local id string and returns
     * it; releaseP2pConnection reads null as no remaining job using a Wi-Fi Direct printer.
     */
    public String getP2pDeviceWithJob() {
        String localId = null;
        Collection<CalnolinPrintJob> printJobs = this.printJobs.values();
        Iterator iterator = printJobs.iterator();

        while (iterator.hasNext()) {
            CalnolinPrintJob job = (CalnolinPrintJob) iterator.next();
            PrinterId printerId = job.printerId;
            String jobLocalId = printerId.getLocalId();
            if (PrinterIds.getType(jobLocalId) == PrinterIds.Type.WIFI_DIRECT) {
                localId = jobLocalId;
                break;
            }
        }

        return localId;
    }

    // Disconnects the Wi-Fi Direct printer once no queued job uses it any more
    public final void releaseP2pConnection(PrintJob printJob) {
        PrinterId printerId = printJob.getInfo().getPrinterId();
        // JobStatusHandler removes a failed job from printJobs before calling this, since the
        // job's own entry would otherwise keep getP2pDeviceWithJob non-null and prevent the
        // disconnect.
        if (PrinterIds.getType(printerId) == PrinterIds.Type.WIFI_DIRECT && getP2pDeviceWithJob() == null) {
            if (p2pManager != null) {
                String localId = printerId.getLocalId();
                P2pManager.ConnectedDevice connectedDevice = p2pManager.connectedDevice;
                // Disconnects only when the currently connected device is the one this job printed
                // to.
                if (connectedDevice != null && connectedDevice.localId.equals(localId)) {
                    Timber.d("releaseConnection(%s)", localId);
                    p2pManager.disconnect(p2pManager.disconnectAfterUse);
                }
            }
        }
    }

    public CalnolinPrintJob getCalnolinPrintJob(String uuid) {
        return this.printJobs.get(uuid);
    }

    public void acceptPrintPolicy() {
        wprint.acceptPolicy();
    }

    /**
     * Returns the manager's connected device only when the printer is Wi-Fi Direct and its local
     * id matches; no manager, no connection or a different printer all yield null.
     */
    public final P2pManager.ConnectedDevice findConnectedDevice(PrinterId printerId) {
        if (p2pManager != null && p2pManager.connectedDevice != null) {
            String printerLocalId = printerId.getLocalId();
            PrinterIds.Type type = PrinterIds.getType(printerLocalId);
            if (type == PrinterIds.Type.WIFI_DIRECT && this.p2pManager.connectedDevice.localId.equals(printerLocalId)) {
                return this.p2pManager.connectedDevice;
            }
        }

        return null;
    }

    /**
     * Unlike the other listener setters, this always tells Wprint whether a policy response is
     * needed: true whenever a listener is given, false after clearing. A second non-null call
     * reuses the handler and so keeps the first listener.
     */
    public void setPrintPolicyListener(PrintPolicyListener listener) {
        boolean needResponse = false;
        if (listener == null) {
            // stop
            if (policyResponseHandler != null) {
                policyResponseHandler.close();
                policyResponseHandler = null;
            }
        } else {
            // start
            if (policyResponseHandler == null) {
                policyResponseHandler = new PolicyResponseHandler(listener);
            }
            needResponse = true;
        }
        wprint.setPolicyListener(needResponse);
    }

    @SuppressLint("WakelockTimeout")
    public void queuePrintJob(CalnolinPrintJob calnolinPrintJob) {
        Timber.i("queuePrintJob() putting job id in mPrintJobs map");
        wakeLock.acquire();
        printJobs.put(calnolinPrintJob.jobId, calnolinPrintJob);
        calnolinPrintJob.submitFiles(new String[]{"waiting"});
        Wprint wprint = calnolinPrintJob.core.wprint;
        CalnolinPrintJobCapabilitiesListener capabilitiesListener = new CalnolinPrintJobCapabilitiesListener(calnolinPrintJob);
        wprint.getPrinterCapabilities(calnolinPrintJob.connectionInfo, capabilitiesListener);
    }

    /**
     * With no certificate in the extras the job fails with the done-result reason; otherwise the
     * raw certificate bytes go to job.sendData.
     */
    public static void handleCertificateResult(AbstractCalnolinJob job, Bundle extras) {
        byte[] certificate = extras.getByteArray("printer-certificate");
        String localReason = extras.getString("print-job-done-result");
        if (certificate == null) {
            Timber.d("Null certificate detected.");
            job.handleError((new CalnolinJobResult.Builder(localReason, job.jobId)).build());
        } else {
            Timber.d("Certificate change detected.");
            job.sendData(certificate);
        }

    }

    /**
     * Installed as Wprint's credentials handler from construction until close(). On a credentials
     * request it maps the hostname to a PrinterId, marks the first matching job as waiting for
     * confirmation, records the hostname for setPrinterCredentials, and asks the listener with the
     * auth type reduced to "basic", "digest" or "none".
     */
    public class CredentialsRequestHandler implements Wprint.OnResponseListener, AutoCloseable {
        public CredentialsRequestHandler() {
            CalnolinCore.this.wprint.setCredentialsHandler(this);
        }

        public void close() {
            CalnolinCore.this.wprint.setCredentialsHandler(null);
        }

        public boolean onResponse(Intent intent) {
            if (!"org.androidprinting.intent.ACTION_REQUEST_CREDENTIALS".equals(intent.getAction())) {
                return false;
            }

            // Requests arriving while no authentication listener is set are ignored.
            if (null == CalnolinCore.this.printerAuthenticationListener) {
                return false;
            }

            String address = intent.getStringExtra("authentication-hostname");
            String userPass = intent.getStringExtra("authentication-userpass");
            String authType = intent.getStringExtra("authentication-type");

            PrinterId printerId;
            // A hostname equal to the connected Wi-Fi Direct device's address maps to that
            // device's local id; otherwise discovery's uuid for the address is used, falling back
            // to the address itself.
            if (CalnolinCore.this.p2pManager != null && null != CalnolinCore.this.p2pManager.connectedDevice && address.equals(CalnolinCore.this.p2pManager.connectedDevice.address)) {
                printerId = CalnolinCore.this.printService.generatePrinterId(CalnolinCore.this.p2pManager.connectedDevice.localId);
            } else {
                String uuid = CalnolinDiscovery.getUuid(address);
                printerId = CalnolinCore.this.printService.generatePrinterId(uuid == null ? address : uuid);
            }

            Collection<CalnolinPrintJob> calnolinPrintJobs = CalnolinCore.this.printJobs.values();
            Iterator<CalnolinPrintJob> iterator = calnolinPrintJobs.iterator();
            // Only the first job for this printer is marked, even when several are queued for it.
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                CalnolinPrintJob job = iterator.next();
                if (job.printerId.equals(printerId)) {
                    job.submitFiles(new String[]{"waiting-for-authentication-confirmation"});
                    break;
                }
            }

            // Keyed by local id so setPrinterCredentials replies to the exact hostname in the
            // request, even where getAddress would choose a different URI.
            CalnolinCore.this.credentialHostnames.put(printerId.getLocalId(), address);
            // The type comparison ignores case; a null or unrecognized type is passed on as
            // "none".
            if (null != authType && authType.equalsIgnoreCase("basic")) {
                CalnolinCore.this.printerAuthenticationListener.onAuthenticationRequest(printerId, "basic", new Credentials(userPass));
            } else if (null != authType && authType.equalsIgnoreCase("digest")) {
                CalnolinCore.this.printerAuthenticationListener.onAuthenticationRequest(printerId, "digest", new Credentials(userPass));
            } else {
                CalnolinCore.this.printerAuthenticationListener.onAuthenticationRequest(printerId, "none", new Credentials(userPass));
            }

            return false;
        }

        public void onFailure(Intent extras) {
            Timber.w("Failed to register credential handler");
        }
    }

    /**
     * Receives each job status intent from the shared Wprint and dispatches by job handle, looking
     * in printJobs first and then testJobs. A certificate seen in a status is stored for the
     * printer if none is stored yet. Completion resubmits without duplex, reports success, passes
     * cancellations and certificate problems to the job, or removes the job, releases Wi-Fi Direct
     * and reports an error; blocked statuses update the job's status strings.
     */
    public class JobStatusHandler implements Wprint.OnResponseListener, AutoCloseable {
        public JobStatusHandler() {
            CalnolinCore.this.wprint.registerStatusReceiver(this);
        }

        public void close() {
            // Unregisters through wprint.remove; CalnolinCore.close() also calls
            // unregisterStatusReceiver right after.
            CalnolinCore.this.wprint.remove(this);
        }

        public boolean onResponse(Intent intent) {
            if (!"org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS".equals(intent.getAction())) {
                return false;
            }

            Bundle extras = intent.getExtras();
            if (null != extras) {
                String jobId = extras.getString("print-job-handle");
                if (TextUtils.isEmpty(jobId)) {
                    return false;
                }

                // Print and test jobs share one handle space; a print job is chosen if both maps
                // hold the same id.
                AbstractCalnolinJob job = CalnolinCore.this.printJobs.get(jobId);
                if (job == null) {
                    job = (AbstractCalnolinJob) CalnolinCore.this.testJobs.get(jobId);
                }

                if (null != job) {
                    String result = extras.getString("print-job-status");
                    if (TextUtils.isEmpty(result)) {
                        return false;
                    }

                    String[] blockedInfo = extras.getStringArray("print-job-blocked-info");
                    byte[] certificate = extras.getByteArray("printer-certificate");
                    PrinterId printerId = job.printerId;
                    String localId = printerId.getLocalId();
                    // Only the first certificate per local id is stored; later ones leave the
                    // stored entry unchanged.
                    if (null != certificate && !TextUtils.isEmpty(localId)) {
                        CertificateStore certificateStore = CalnolinCore.this.certificateStore;
                        if (null == certificateStore.get(localId)) {
                            Timber.d("Recording new certificate");
                            certificateStore.put(localId, certificate);
                        }
                    }

                    switch (result) {
                        case "print-job-complete":
                            String localReason = extras.getString("print-job-done-result");
                            // Any done-result outside this list counts as success, including a
                            // missing one; for example "job-success" goes to handleStatus, while
                            // "job-failed" takes the failure path below.
                            boolean failed = "failed-job-corrupt".equals(localReason) ||
                                    "job-failed".equals(localReason) ||
                                    "job-cancelled".equals(localReason) ||
                                    "job-authentication-canceled".equals(localReason) ||
                                    "client-error-account-info-needed".equals(localReason) ||
                                    "client-error-account-closed".equals(localReason) ||
                                    "client-error-account-limit-reached".equals(localReason) ||
                                    "client-error-account-authorization-failed".equals(localReason) ||
                                    "bad-certificate".equals(localReason);
                            // Checked before the failure test. A print job drops duplex, takes
                            // over the reported timing figures and goes through validateAndSubmit
                            // again while staying in printJobs; a test job gets no callback at
                            // all.
                            if ("job-sides-unsupported".equals(localReason)) {
                                // resubmit the job without duplex
                                if (job instanceof CalnolinPrintJob) {
                                    CalnolinPrintJob calnolinPrintJob = (CalnolinPrintJob) job;
                                    long validateJobElapsedTime = extras.getLong("validate-job-elapsed-time");
                                    long pdfRenderedElapsedTime = extras.getLong("pdf-rendered-elapsed-time");
                                    long dataDeliveryElapsedTime = extras.getLong("data-delivery-elapsed-time");
                                    calnolinPrintJob.duplexSupported = false;
                                    calnolinPrintJob.validateJobElapsedTime = validateJobElapsedTime;
                                    calnolinPrintJob.pdfRenderedElapsedTime = pdfRenderedElapsedTime;
                                    calnolinPrintJob.dataDeliveryElapsedTime = dataDeliveryElapsedTime;
                                    calnolinPrintJob.validateAndSubmit();
                                }
                                break;
                            }

                            CalnolinJobResult.Builder builder = (new CalnolinJobResult.Builder(localReason, jobId));
                            boolean isPrintJob = job instanceof CalnolinPrintJob;
                            if (isPrintJob) {
                                // Printed pages are counted only for print jobs; test jobs leave
                                // the builder's page count unset.
                                builder.setPrintedPageCount(getPagesPrinted((CalnolinPrintJob) job, extras));
                            }
                            updateTimeStats(extras, builder);
                            if (!failed) {
                                job.handleStatus(builder.build());
                                break;
                            }

                            // Reads the same key as localReason, so on this path it holds one of
                            // the failure reasons listed above.
                            String doneResult = extras.getString("print-job-done-result");
                            String[] doneBlockedInfo = extras.getStringArray("print-job-blocked-info");
                            if (TextUtils.isEmpty(doneResult)) {
                                break;
                            }
                            // Certificate problems and cancellations leave the job in its map;
                            // every other failure removes it before reporting.
                            switch (doneResult) {
                                case "bad-certificate":
                                    CalnolinCore.handleCertificateResult(job, extras);
                                    break;
                                case "job-authentication-canceled":
                                case "job-cancelled":
                                    job.handleResult(builder.build());
                                    break;
                                default:
                                    String failedJobId = job.jobId;
                                    if (isPrintJob) {
                                        CalnolinPrintJob calnolinPrintJob = (CalnolinPrintJob) job;
                                        CalnolinCore.this.printJobs.remove(failedJobId);
                                        // Removal happens first so this job no longer counts as
                                        // using the Wi-Fi Direct printer when releaseP2pConnection
                                        // checks.
                                        CalnolinCore.this.releaseP2pConnection(calnolinPrintJob.printJob);
                                    } else {
                                        CalnolinCore.this.testJobs.remove(failedJobId);
                                    }
                                    // The first blocked reason, when present, refines the error:
                                    // "device-offline" becomes a connection failure code,
                                    // "bad-certificate" goes to the certificate path, anything
                                    // else is used as the code. Example: done-result "job-failed"
                                    // with blocked ["device-offline"] and Wi-Fi turned off gives
                                    // "failed-wifi-off".
                                    if (doneBlockedInfo != null && doneBlockedInfo.length > 0) {
                                        String blockedMessage = doneBlockedInfo[0];
                                        if ("device-offline".equals(blockedMessage)) {
                                            job.handleError(new CalnolinJobResult.Builder(
                                                    CalnolinCore.this.getConnectionFailureMessage(printerId, null), failedJobId).build());
                                        } else if ("bad-certificate".equals(blockedMessage)) {
                                            CalnolinCore.handleCertificateResult(job, extras);
                                        } else {
                                            job.handleError(new CalnolinJobResult.Builder(blockedMessage, failedJobId).build());
                                        }
                                    } else {
                                        job.handleError(builder.build());
                                    }
                            }
                            break;
                        case "print-job-blocked":
                            // For a blocked job the blocked-info array becomes the job's status
                            // strings, in the same way the "waiting" markers are set elsewhere.
                            job.submitFiles(blockedInfo);
                            break;
                        case "print-job-running":
                            job.cancel2();
                            break;
                    }
                }
            }

            return false;
        }

        public void onFailure(Intent extras) {
            Timber.e("Failed to register for job status updates");
        }

        /**
         * Estimates printed pages. If the printer accepts PDF and the document is not a photo, the
         * count is all or nothing: totalPages times copies on "job-success", else 0. Otherwise it
         * is derived from the last reported copy and page numbers. Missing capabilities or a zero
         * copy or page number give 0.
         */
        private int getPagesPrinted(CalnolinPrintJob job, Bundle extras) {
            Timber.i("getPagesPrinted() start");
            String doneResult = extras.getString("print-job-done-result");
            PrintJob printJob = job.printJob;
            PrintDocumentInfo documentInfo = printJob.getDocument().getInfo();
            int totalPages = job.pageCount;
            int copies = printJob.getInfo().getCopies();
            int copyNum = extras.getInt("copy-num");
            int pageNum = extras.getInt("page-num");
            Bundle capabilities = job.getCapabilities();
            int contentType = documentInfo.getContentType();
            PrintAttributes attributes = printJob.getInfo().getAttributes();
            // A job without attributes counts as simplex.
            boolean simplex = (attributes != null ? attributes.getDuplexMode() : PrintAttributes.DUPLEX_MODE_NONE)
                    == PrintAttributes.DUPLEX_MODE_NONE;
            int pagesPrinted = 0;
            // Worked example of the page formula with totalPages 5, copyNum 2, pageNum 2: with a
            // face-down tray or duplex it gives 1*5+2 = 7; without a face-down tray and simplex it
            // gives 1*5+(5-2+1) = 9.
            if (capabilities != null) {
                // The capabilities bundle must carry a "mime-types" list, since the result of
                // getStringArrayList is used without a null check.
                if (capabilities.getStringArrayList("mime-types").contains("application/pdf")
                        && contentType != PrintDocumentInfo.CONTENT_TYPE_PHOTO) {
                    if ("job-success".equals(doneResult)) {
                        pagesPrinted = totalPages * copies;
                    }
                } else if (copyNum > 0 && pageNum > 0) {
                    // without a face-down tray, simplex pages are reported in reverse order
                    pagesPrinted = (copyNum - 1) * totalPages
                            + (!capabilities.getBoolean("has-facedown-tray") && simplex ? totalPages - pageNum + 1 : pageNum);
                    Timber.d("getPagesPrinted() copyNum=%d, pageNum=%d, actual=%d", copyNum, pageNum, pagesPrinted);
                }
            }
            return pagesPrinted;
        }

        /**
         * Missing timing keys read as 0 from the Bundle.
         */
        private void updateTimeStats(Bundle extras, CalnolinJobResult.Builder builder) {
            builder.setValidateJobElapsedTime(extras.getLong("validate-job-elapsed-time"));
            builder.setPdfRenderedElapsedTime(extras.getLong("pdf-rendered-elapsed-time"));
            builder.setDataDeliveryElapsedTime(extras.getLong("data-delivery-elapsed-time"));
        }
    }


    /**
     * Installed as Wprint's policy handler until close(). On a policy requirement it looks up the
     * job by "client_job-id", marks it waiting for policy confirmation and passes the parameters,
     * printer id and job label to the listener. If the job is unknown, the listener is still
     * called, with an empty name and a null printer id.
     */
    public class PolicyResponseHandler implements Wprint.OnResponseListener, AutoCloseable {
        public final PrintPolicyListener listener;

        public PolicyResponseHandler(PrintPolicyListener listener) {
            this.listener = listener;
            CalnolinCore.this.wprint.setPolicyHandler(this);
        }

        public void close() {
            CalnolinCore.this.wprint.setPolicyHandler(null);
        }

        public boolean onResponse(Intent intent) {
            if ("org.androidprinting.intent.ACTION_POLICY_REQUIREMENT".equals(intent.getAction())) {
                Bundle params = intent.getBundleExtra("policy-params");
                String jobName = "";
                PrinterId printerId = null;
                if (params != null && params.containsKey("client_job-id")) {
                    String jobId = params.getString("client_job-id");
                    CalnolinPrintJob job = CalnolinCore.this.printJobs.get(jobId);
                    if (job != null) {
                        PrintJob printJob = job.printJob;
                        jobName = printJob.getInfo().getLabel();
                        printerId = printJob.getInfo().getPrinterId();
                        job.submitFiles(new String[]{"waiting-for-print-policy-confirmation"});
                    }
                }

                this.listener.onPolicyRequirement(params, printerId, jobName);
            }

            return false;
        }

        public void onFailure(Intent extras) {
            Timber.w("Failed to register policy handler");
        }
    }


    /**
     * Installed as Wprint's certificate validation handler until close(); each validation request
     * passes its raw certificate bytes and printer local id straight to the listener.
     */
    public class ValidateCertificateHandler implements Wprint.OnResponseListener, AutoCloseable {
        public final TrackingHandler.TrackingListener listener;

        public ValidateCertificateHandler(TrackingHandler.TrackingListener listener) {
            this.listener = listener;
            CalnolinCore.this.wprint.setValidateCertificateHandler(this);
        }

        public void close() {
            CalnolinCore.this.wprint.setValidateCertificateHandler(null);
        }

        public boolean onResponse(Intent intent) {
            if ("org.androidprinting.intent.ACTION_VALIDATE_CERTIFICATE".equals(intent.getAction())) {
                byte[] certificate = intent.getByteArrayExtra("printer-certificate");
                String localId = intent.getStringExtra("printer-local-id");
                this.listener.onValidateCertificate(certificate, localId);
            }

            return false;
        }

        public void onFailure(Intent extras) {
            Timber.w("Failed to register certificate handler");
        }
    }

    /**
     * Handle for one status monitoring session; startPrinterStatusTracker fills in wprint and
     * messenger, and a null wprint marks the session as stopped.
     */
    public final class PrinterStatusTracker {
        public final PrinterStatusListener listener;
        public Wprint wprint;
        public Messenger messenger;
        public String userName;
        public final PrinterConnectionInfo info;
        public final Wprint.OnResponseListener responseListener;

        public PrinterStatusTracker(PrinterConnectionInfo info, String userName, PrinterStatusListener listener, Wprint.OnResponseListener responseListener) {
            this.listener = listener;
            this.userName = userName;
            this.info = info;
            this.responseListener = responseListener;
        }

        /**
         * Repeated calls do nothing, since the first one clears wprint. Monitoring is stopped with
         * the same messenger used at start before the tracker's Wprint is closed.
         */
        public void stop() {
            if (this.wprint == null) {
                return;
            }

            this.wprint.stopMonitoringPrinterStatus(this.info.getAddress(), this.messenger);
            this.wprint.close();
            this.wprint = null;
            this.userName = null;
        }
    }

    /**
     * Copies six media and tray fields from a capabilities reply into a new bundle under the same
     * keys, adds the printer address and, when a PrinterId exists, its local id as cache key, then
     * has the shared Wprint update its cache. Keys absent from the intent are stored as null.
     */
    public final void updateCachedPrinterInfo(Intent intent, PrinterConnectionInfo printer, Wprint.OnResponseListener listener) {
        int[] mediaSizeReady = intent.getIntArrayExtra("media-size-name");
        int[] resolution = intent.getIntArrayExtra("ready-media-sizes");
        int[] pageSizes = intent.getIntArrayExtra("media-size-input-tray");
        String defaultMediaSize = intent.getStringExtra("media-default");
        String[] trays = intent.getStringArrayExtra("input-tray");
        String[] mediaSizeReadyType = intent.getStringArrayExtra("media-type-input-tray");
        Bundle extras = new Bundle();
        extras.putIntArray("media-size-name", mediaSizeReady);
        extras.putIntArray("ready-media-sizes", resolution);
        extras.putIntArray("media-size-input-tray", pageSizes);
        extras.putString("media-default", defaultMediaSize);
        extras.putStringArray("input-tray", trays);
        extras.putStringArray("media-type-input-tray", mediaSizeReadyType);
        extras.putString("printer-address", printer.getAddress());
        PrinterId printerId = printer.getPrinterId();
        if (null != printerId) {
            extras.putString("capabilities-cache-key", printerId.getLocalId());
        }
        wprint.updateCachedPrinterInfo(extras, listener);
    }

    // to simplify callback.  throws illegal argument exception if you don't have a response listener
    private void callback(Intent response, String methodCalled) {
        // Expects the listener object in the response extras under "CalnolinPrintJobListener" and
        // passes the same intent to its onResponse; the response must therefore carry non-null
        // extras.
        if (response == null)  {
            throw new IllegalArgumentException(String.format("null callback response called from: %s", methodCalled));
        }
        if (response.getExtras().containsKey("CalnolinPrintJobListener") == false ||
                response.getExtras().get("CalnolinPrintJobListener") == null) {
            throw new IllegalArgumentException(String.format("unexpected callback without a listener. callback "
                            + "response called from: %s", methodCalled));
            }

        Wprint.OnResponseListener listener = (Wprint.OnResponseListener) response.getExtras().get("CalnolinPrintJobListener");
        listener.onResponse(response);
    }

    public interface CertificateChangeListener {
        void onChange(String printerId, String address, byte[] certificate);
    }

    /**
     * Called on the thread that started the tracker; blockedReasons is never null and is empty
     * when the printer reports none.
     */
    public interface PrinterStatusListener {
        void onPrinterStatusAvailable(String status, List<String> blockedReasons);

        void onPrinterStatusUnavailable();
    }

    public interface TrackOptedOutListener {
        void onTrackOptedOut(PrinterId printerId);
    }

    /**
     * Called only when a capabilities reply succeeds in getJobOptions.
     */
    public interface OnOptionsListener {
        void onOptions(CalnolinJobOptions options);
    }
}
