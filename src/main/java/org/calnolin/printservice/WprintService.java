/*
 * Runs the print service inside the client's process. Clients bind, take the Messenger of the
 * main-thread JobHandler, and send request Messages that handleRequest dispatches by Intent action
 * to a printservice task, to Wi-Fi or BLE discovery, or to a change of service state. State shared
 * between requests lives in the service's maps: discovered printers, running discovery tasks by
 * data Uri, cached credentials, registered request handlers and pending answers. onCreate must run
 * before anything else because it builds the JobHandler and hands it to the native library.
 * onDestroy ends discovery, BLE scanning, jobs and monitors before the native exit.
 */
package org.calnolin.printservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.calnolin.common.PrintJob;
import org.calnolin.common.PrintServiceUtil;
import org.calnolin.common.PrinterStatusMonitor;
import org.calnolin.common.ServiceMessage;
import org.calnolin.common.StatusParams;
import org.calnolin.discoveryservice.Printer;
import org.calnolin.jni.PdfRender;
import org.calnolin.jni.WprintJni;
import org.calnolin.printservice.tasks.AbstractPrinterInfoTask;
import org.calnolin.printservice.tasks.CancelAllTask;
import org.calnolin.printservice.tasks.CancelJobTask;
import org.calnolin.printservice.tasks.GetFinalJobParametersTask;
import org.calnolin.printservice.tasks.GetPrinterCapabilitiesTask;
import org.calnolin.printservice.tasks.GetPrinterStatusTask;
import org.calnolin.printservice.tasks.GetSuppliesHandlingIntentTask;
import org.calnolin.printservice.tasks.LocalPrinterDiscoveryTask;
import org.calnolin.printservice.tasks.ResumeJobTask;
import org.calnolin.printservice.tasks.StartJobTask;
import org.calnolin.printservice.tasks.StartMonitoringPrinterStatusTask;
import org.calnolin.printservice.tasks.StopMonitoringPrinterStatusTask;
import org.calnolin.printservice.tasks.UpdateCachedPrinterInfoTask;

import timber.log.Timber;

/**
 * The local print service behind Wprint. Requests arrive as Messages (what 0, obj an Intent,
 * replyTo the client's Messenger) and are answered by the printservice tasks, which call the
 * native print library. Job events from the native library come back to the JobHandler and go to
 * every registered status receiver; its requests for credentials, a certificate check or a print
 * policy go to the client's handler of them, whose answers it takes back (JobHandler.ask).
 */
public class WprintService extends Service {
    /**
     * Message the native library sends with a job's WprintCallbackParams.
     */
    public static final int MSG_JOB_STATUS = 1;

    /**
     * Printers found by discovery, keyed by their uuid (PrintServiceUtil.getValidUuid), or by
     * their address when they have none.
     */
    public final Map<String, DiscoveryPrinterInfo> discoveredPrinters = new ConcurrentHashMap<>();

    /**
     * One native bridge shared by every task the service starts; initialised in onCreate and shut
     * down in onDestroy.
     */
    private final WprintJni jni = new WprintJni();
    /**
     * Copy-on-write, so onJobStatus can iterate it while a register or unregister request changes
     * it; the register case keeps duplicates out.
     */
    private final List<Messenger> statusReceivers = new CopyOnWriteArrayList<>();
    /**
     * One running discovery task per request data Uri; a plain HashMap, so each access below
     * synchronizes on the map itself.
     */
    private final Map<Uri, LocalPrinterDiscoveryTask> discoveryTasks = new HashMap<>();
    /**
     * Credentials the client gave, keyed by "authentication-hostname".
     */
    private final Map<String, String> cachedCredentials = new ConcurrentHashMap<>();
    /**
     * The clients' handlers of the native library's requests, by the action of those requests.
     */
    private final Map<String, Messenger> requestHandlers = new ConcurrentHashMap<>();
    /**
     * The clients' answers to those requests until the native library takes them, by the key the
     * request waits on: the host, the printer's local id or the policy acceptance's action.
     */
    private final Map<String, Intent> answers = new ConcurrentHashMap<>();
    /**
     * Set in onCreate on the main looper, so requests and job events sent to it are handled on the
     * main thread in arrival order.
     */
    private JobHandler jobHandler;
    private PdfRender pdfRender;
    private Messenger serviceMessenger;
    /**
     * Kept until a SET_OPTIONS request supplies a non-empty ssl value.
     */
    private String encryptionRequired = "when-available";
    /**
     * The client that started the current BLE scan, told when the scan stops; null while no scan
     * runs.
     */
    private Messenger bleDiscoveryMessenger;
    /**
     * Non-null exactly while a BLE scan is active; stopBleDiscovery uses it as its guard.
     */
    private ScanCallback bleScanCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        jobHandler = new JobHandler(Looper.getMainLooper());
        serviceMessenger = new Messenger(jobHandler);
        pdfRender = new PdfRender(this);
        // Comma-joined locale tags, e.g. "en-US,fr-FR", become the array {"en-US", "fr-FR"} given
        // to the native library.
        String[] languages = getResources().getConfiguration().getLocales().toLanguageTags().split(",");
        // The native library receives the JobHandler here, which is how its job events later reach
        // handleMessage.
        jni.callNativeInit(jobHandler, WprintJni.getApplicationVersion(), pdfRender, languages);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every one of them returns this same service and its
        // single Messenger.
        return new WprintServiceBinder();
    }

    @Override
    public void onDestroy() {
        // Each task is cancelled and the map emptied under its lock, so no start request can slip
        // a task in between.
        synchronized (discoveryTasks) {
            for (LocalPrinterDiscoveryTask task : discoveryTasks.values()) {
                task.cancel(true);
            }
            discoveryTasks.clear();
        }
        stopBleDiscovery();
        // Jobs are cancelled and the monitor map emptied while the native library still runs; only
        // then is it shut down.
        jobHandler.cancelAll();
        // The monitor map is a plain HashMap; it is cleared under the JobHandler's sync object
        // that goes with it.
        synchronized (jobHandler.getPrinterStatusMonitorSyncObject()) {
            jobHandler.getPrinterStatusMonitoryMap().clear();
        }
        // Also stops the native status monitors.
        jni.callNativeExit();
        super.onDestroy();
    }

    public JobHandler getJobHandler() {
        return jobHandler;
    }

    public PdfRender getPdfRender() {
        return pdfRender;
    }

    /**
     * "always" or "when-available", as the client last set it.
     */
    public String getEncryptionRequired() {
        return encryptionRequired;
    }

    /**
     * The discovered printer for a uuid, or for an address (host part only).
     */
    public DiscoveryPrinterInfo getPrinterInfo(String key) {
        // A null or empty key finds nothing.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // A key holding a valid uuid is looked up directly; anything else is treated as an
        // address.
        String uuid = PrintServiceUtil.getValidUuid(key);
        if (uuid != null) {
            return discoveredPrinters.get(uuid);
        }
        // Otherwise the printers are scanned, comparing the key's host part with that of each
        // printer's ipp URI authority, or its ipps URI when it has no ipp one; the first match
        // wins.
        String host = PrintServiceUtil.getIp(key);
        for (DiscoveryPrinterInfo info : discoveredPrinters.values()) {
            Uri uri = info.getUri() != null ? info.getUri() : info.getSecureUri();
            if (uri != null && host.equals(PrintServiceUtil.getIp(uri.getAuthority()))) {
                return info;
            }
        }
        return null;
    }

    /**
     * Records where a discovered printer answers: its ipp URI, or its ipps URI when it was found
     * as a secure service.
     */
    public void addPrinterInfo(Printer printer) {
        String host = printer.getInetAddress().getHostAddress();
        // Keyed like getPrinterInfo's lookups: by uuid when the printer has a valid one, else by
        // the raw host address.
        String key = PrintServiceUtil.getValidUuid(printer.getUuid());
        if (key == null) {
            key = host;
        }
        // An IPv6 literal must be bracketed inside a URI authority, e.g. fe80::1 becomes
        // [fe80::1]; the map key keeps the unbracketed form.
        if (PrintServiceUtil.isIpv6Address(host)) {
            host = "[" + host + "]";
        }
        // The ipp resource path is appended to the host before buildUri; the scheme follows
        // whether the printer was found as a secure service.
        Uri uri = AbstractPrinterInfoTask.buildUri(printer.getIppPort(), host + printer.getIppResource(),
                printer.isSecure() ? "ipps" : "ipp");
        DiscoveryPrinterInfo info = discoveredPrinters.get(key);
        // The entry is rebuilt from the previous one when present, then only the URI for this
        // scheme is set; the put below replaces the map entry as a whole.
        info = info == null ? new DiscoveryPrinterInfo(key) : new DiscoveryPrinterInfo(info);
        if (printer.isSecure()) {
            info.secureUri = uri;
        } else {
            info.uri = uri;
        }
        discoveredPrinters.put(key, info);
    }

    /**
     * Sends the intent as a what-0 Message. A null messenger is ignored and a dead receiver is
     * only logged, so one failed client never stops a loop over receivers.
     */
    private static void reply(Messenger messenger, Intent intent) {
        if (messenger == null) {
            return;
        }
        try {
            messenger.send(Message.obtain(null, 0, intent));
        } catch (RemoteException e) {
            Timber.w(e, "Cannot reply %s", intent.getAction());
        }
    }

    private void handleRequest(Message message) {
        // Only Messages carrying an Intent with an action count as requests; others are dropped
        // without a reply.
        if (!(message.obj instanceof Intent)) {
            return;
        }
        Intent intent = (Intent) message.obj;
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        ServiceMessage request = new ServiceMessage(message);
        Messenger replyTo = message.replyTo;
        Timber.d("Request %s", action);
        switch (action) {
            case "org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS":
                new GetPrinterCapabilitiesTask(request, this, jni).execute();
                break;
            case "org.androidprinting.intent.ACTION_PRINT":
                new StartJobTask(request, this, jni).execute();
                break;
            case "org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB":
                new CancelJobTask(request, this, jni).execute();
                break;
            case "org.androidprinting.intent.ACTION_CANCEL_ALL_PRINT_JOBS":
                new CancelAllTask(request, this).execute();
                break;
            case "org.androidprinting.intent.ACTION_RESUME_PRINT_JOB":
                new ResumeJobTask(request, this, jni).execute();
                break;
            case "org.androidprinting.intent.ACTION_GET_FINAL_PRINT_SETTINGS":
                new GetFinalJobParametersTask(request, this, jni).execute();
                break;
            case "org.androidprinting.intent.ACTION_GET_PRINTER_STATUS":
                new GetPrinterStatusTask(request, this, jni).execute();
                break;
            case "org.androidprinting.intent.ACTION_GET_SUPPLIES_HANDLING_INTENT":
                new GetSuppliesHandlingIntentTask(request, this, jni).execute();
                break;
            case "org.androidprinting.intent.ACTION_START_MONITORING_PRINTER_STATUS":
                new StartMonitoringPrinterStatusTask(request, this, jni).execute();
                break;
            case "org.androidprinting.intent.ACTION_STOP_MONITORING_PRINTER_STATUS":
                new StopMonitoringPrinterStatusTask(request, this).execute();
                break;
            case "org.androidprinting.intent.ACTION_UPDATE_INFO_CACHE":
                new UpdateCachedPrinterInfoTask(request, this, jni).execute();
                break;
            case "org.androidprinting.intent.ACTION_START_DEVICE_DISCOVERY":
            case "org.androidprinting.intent.ACTION_START_P2P_DEVICE_DISCOVERY": {
                LocalPrinterDiscoveryTask task = new LocalPrinterDiscoveryTask(this, request);
                LocalPrinterDiscoveryTask previous;
                // Starting discovery again for the same data Uri replaces the running task, which
                // is cancelled outside the lock; tasks for other Uris keep running.
                synchronized (discoveryTasks) {
                    previous = discoveryTasks.put(intent.getData(), task);
                }
                if (previous != null) {
                    previous.cancel(true);
                }
                task.execute();
                break;
            }
            case "org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY":
            case "org.androidprinting.intent.ACTION_STOP_P2P_DEVICE_DISCOVERY": {
                LocalPrinterDiscoveryTask task;
                synchronized (discoveryTasks) {
                    task = discoveryTasks.remove(intent.getData());
                }
                // The confirmation always carries the plain stop action, for both the normal and
                // the P2P stop request.
                Intent stopped = new Intent("org.androidprinting.intent.ACTION_STOP_DEVICE_DISCOVERY", intent.getData());
                // The client that started the task is told, and so is the requester when it is a
                // different messenger, so nobody hears it twice; with no task only the requester
                // is told.
                if (task != null) {
                    task.cancel(true);
                    reply(task.replyMessenger, stopped);
                }
                if (replyTo != null && (task == null || !replyTo.equals(task.replyMessenger))) {
                    reply(replyTo, stopped);
                }
                break;
            }
            case "org.androidprinting.intent.ACTION_START_BLE_DEVICE_DISCOVERY":
                startBleDiscovery(replyTo);
                break;
            case "org.androidprinting.intent.ACTION_STOP_BLE_DEVICE_DISCOVERY":
                stopBleDiscovery();
                break;
            case "org.androidprinting.intent.ACTION_REGISTER_STATUS_RECEIVER":
                // Registering the same messenger again changes nothing.
                if (replyTo != null && !statusReceivers.contains(replyTo)) {
                    statusReceivers.add(replyTo);
                }
                break;
            case "org.androidprinting.intent.ACTION_UNREGISTER_STATUS_RECEIVER":
                // Unregistering without a reply messenger removes every receiver.
                if (replyTo != null) {
                    statusReceivers.remove(replyTo);
                } else {
                    statusReceivers.clear();
                }
                break;
            case "org.androidprinting.intent.ACTION_RESPONSE_CREDENTIALS": {
                String hostname = intent.getStringExtra("authentication-hostname");
                String userPass = intent.getStringExtra("authentication-userpass");
                // An empty or missing userpass forgets the host's cached credentials. Either way
                // the intent is stored as the answer that the native request for that host waits
                // on.
                if (hostname != null) {
                    if (TextUtils.isEmpty(userPass)) {
                        cachedCredentials.remove(hostname);
                    } else {
                        cachedCredentials.put(hostname, userPass);
                    }
                    answers.put(hostname, intent);
                }
                break;
            }
            case "org.androidprinting.intent.ACTION_GET_CACHED_CREDENTIALS": {
                String hostname = intent.getStringExtra("authentication-hostname");
                // A missing hostname gives a null userpass without a lookup, which also keeps a
                // null key away from ConcurrentHashMap, since it rejects null keys.
                reply(replyTo, new Intent(action)
                        .putExtra("authentication-hostname", hostname)
                        .putExtra("authentication-userpass", hostname == null ? null : cachedCredentials.get(hostname)));
                break;
            }
            case "org.androidprinting.intent.ACTION_REGISTER_CREDENTIALS_HANDLER":
                // Each registration maps the register action to the action of the native requests
                // its client will receive; see setRequestHandler.
                setRequestHandler("org.androidprinting.intent.ACTION_REQUEST_CREDENTIALS", replyTo);
                break;
            case "org.androidprinting.intent.ACTION_REGISTER_VALIDATE_CERTIFICATE_HANDLER":
                setRequestHandler("org.androidprinting.intent.ACTION_VALIDATE_CERTIFICATE", replyTo);
                break;
            case "org.androidprinting.intent.ACTION_REGISTER_POLICY_HANDLER":
                setRequestHandler("org.androidprinting.intent.ACTION_POLICY_REQUIREMENT", replyTo);
                break;
            case "org.androidprinting.intent.ACTION_RESPONSE_VALIDATE_CERTIFICATE":
                // Keyed by the printer's local id; a missing id becomes the key "null" through
                // String.valueOf.
                answers.put(String.valueOf(intent.getStringExtra("printer-local-id")), intent);
                break;
            case "org.androidprinting.intent.ACTION_PRINT_SERVICE_ACCEPT_PRINT_POLICY":
                // Keyed by the action itself, so at most one policy answer is pending at a time.
                answers.put(action, intent);
                break;
            case "org.androidprinting.intent.ACTION_PRINT_SERVICE_NULL_PRINT_POLICY_LISTENER":
                jni.callNativeSetPolicyListener(intent.getBooleanExtra("policy-listener", false));
                break;
            case "org.androidprinting.intent.ACTION_PRINT_SERVICE_SET_OPTIONS": {
                // An empty or missing ssl value leaves the current setting unchanged.
                String ssl = intent.getStringExtra("ssl");
                if (!TextUtils.isEmpty(ssl)) {
                    encryptionRequired = ssl;
                }
                break;
            }
            case "org.androidprinting.intent.ACTION_NEED_PRINTING_DATA":
                jni.callNativeSetNeedPrintingData(this, intent.getBooleanExtra("need_printing_data", false));
                break;
            case "org.androidprinting.intent.ACTION_CLEAR_INFO_CACHE":
                // Clears the printer info cache held by AbstractPrinterInfoTask; discovered
                // printers stay until CLEAR_URIS_CACHE.
                AbstractPrinterInfoTask.clearCache();
                break;
            case "org.androidprinting.intent.ACTION_CLEAR_URIS_CACHE":
                discoveredPrinters.clear();
                break;
            default:
                Timber.w("Unknown request %s", action);
                // An unknown action gets a generic communication error, so a waiting client still
                // receives an answer.
                reply(replyTo, new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR")
                        .putExtra("print-error", "failed-communication-error"));
                break;
        }
    }

    /**
     * A registration without a reply messenger (the client's handler set to null) removes it.
     */
    private void setRequestHandler(String requestAction, Messenger handler) {
        if (handler == null) {
            requestHandlers.remove(requestAction);
        } else {
            requestHandlers.put(requestAction, handler);
        }
    }

    /**
     * Null when the device has no Bluetooth service, adapter or LE scanner; the scanner is also
     * null while Bluetooth is off.
     */
    private BluetoothLeScanner bleScanner() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * Scans for BLE beacons and hands every scan result to the client that started the scan.
     */
    private void startBleDiscovery(Messenger replyTo) {
        // Any running scan is stopped first, which also notifies its client, so at most one BLE
        // scan runs.
        stopBleDiscovery();
        BluetoothLeScanner scanner = bleScanner();
        // Without a scanner or a client, the request ends at once with a stop notice; reply
        // ignores a null messenger.
        if (scanner == null || replyTo == null) {
            reply(replyTo, new Intent("org.androidprinting.intent.ACTION_STOP_BLE_DEVICE_DISCOVERY"));
            return;
        }
        bleDiscoveryMessenger = replyTo;
        // Results go to the captured replyTo rather than the field, so each callback reaches the
        // client that started its own scan.
        bleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                reply(replyTo, new Intent("org.androidprinting.intent.ACTION_RETURN_BLE_DEVICE_RESOLVED")
                        .putExtra("device.discovery.device_scan_result", result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                Timber.w("BLE scan failed: %d", errorCode);
                // A failed scan ends like a normal stop, so the client receives a stop notice.
                stopBleDiscovery();
            }
        };
        try {
            // Scanning needs Bluetooth permission; without it, stopBleDiscovery resets the fields
            // set above and notifies the client.
            scanner.startScan(bleScanCallback);
        } catch (SecurityException e) {
            Timber.w(e, "No permission to scan");
            stopBleDiscovery();
        }
    }

    private void stopBleDiscovery() {
        // Nothing to do while no scan runs, so repeated stops send only one notice.
        if (bleScanCallback == null) {
            return;
        }
        BluetoothLeScanner scanner = bleScanner();
        try {
            if (scanner != null) {
                scanner.stopScan(bleScanCallback);
            }
        } catch (SecurityException e) {
            Timber.w(e, "No permission to stop the scan");
        }
        // Cleared even when stopScan could not run, so the next start begins clean.
        bleScanCallback = null;
        reply(bleDiscoveryMessenger, new Intent("org.androidprinting.intent.ACTION_STOP_BLE_DEVICE_DISCOVERY"));
        bleDiscoveryMessenger = null;
    }

    /**
     * The binder Wprint casts to; the service runs in the client's process.
     */
    public class WprintServiceBinder extends Binder {
        public WprintService getService() {
            return WprintService.this;
        }

        /**
         * The Messenger clients send requests to; it targets the JobHandler and is created once in
         * onCreate.
         */
        public Messenger getServiceMessenger() {
            return serviceMessenger;
        }
    }

    /**
     * Takes the requests and the native job events, and ignores the message each task sends when
     * it ends; keeps the jobs handed to the native library and the printer status monitors.
     */
    public class JobHandler extends Handler {
        /**
         * Jobs handed to the native library; copy-on-write, so cancelAll and findJob can iterate
         * while a done event removes a job.
         */
        private final List<PrintJob> jobs = new CopyOnWriteArrayList<>();
        private final Object printerStatusMonitorSyncObject = new Object();
        /**
         * Monitors by printer address; a plain HashMap, exposed together with its lock through the
         * getters below.
         */
        private final Map<String, PrinterStatusMonitor> printerStatusMonitors = new HashMap<>();

        public JobHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // what 0 carries a client request and MSG_JOB_STATUS a native job event; anything
            // else, such as a task's end message, is dropped.
            switch (message.what) {
                case 0:
                    handleRequest(message);
                    break;
                case MSG_JOB_STATUS:
                    if (message.obj instanceof StatusParams) {
                        onJobStatus((StatusParams) message.obj);
                    }
                    break;
                default:
                    break;
            }
        }

        private void onJobStatus(StatusParams status) {
            // Native events name the job by its native handle as a string, so only the jobId side
            // of findJob is used.
            PrintJob job = findJob(status.getJobId(), null);
            if (job == null) {
                Timber.w("Status for unknown job %s", status.getJobId());
                return;
            }
            // The status extras plus the client's job uuid, which is what receivers know the job
            // by.
            Intent intent = new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS")
                    .putExtras(status.getStatusBundle())
                    .putExtra("print-job-handle", job.getJobUUID());
            for (Messenger receiver : statusReceivers) {
                reply(receiver, intent);
            }
            // A finished job leaves the list after its status is sent, so any later event for it
            // is logged as unknown.
            if (status.isJobDone()) {
                jobs.remove(job);
                job.endJob();
            }
        }

        /**
         * Called by the native library: hands its request to the client's handler of the request's
         * action, dropping an earlier answer under key; false when no handler is registered.
         */
        public boolean ask(Intent request, String key) {
            // An older answer is dropped first, so takeAnswer cannot return a stale one; e.g. a
            // second credentials request for the same host waits for a fresh reply.
            answers.remove(key);
            Messenger handler = requestHandlers.get(request.getAction());
            reply(handler, request);
            // With no handler, reply sends nothing and false tells the caller nobody will answer.
            return handler != null;
        }

        /**
         * Called by the native library: the client's answer under key, once, or null while none
         * has come.
         */
        public Intent takeAnswer(String key) {
            // Removal makes each answer readable once; asking again returns null until a new
            // answer arrives.
            return answers.remove(key);
        }

        /**
         * Sends a cancel for every job; the lowest result, 0 when there are no jobs.
         */
        public int cancelAll() {
            // Starting at 0 means only negative cancel results show: results 0, -1, 0 give -1, and
            // positive results alone still give 0.
            int result = 0;
            for (PrintJob job : jobs) {
                // Jobs already cancelled are skipped; jobs stay in the list and leave it only
                // through their done status.
                if (!job.getIsJobCanceled()) {
                    result = Math.min(result, job.cancelJob());
                }
            }
            return result;
        }

        /**
         * The job with this native job id or this client job handle.
         */
        public PrintJob findJob(String jobId, String uuid) {
            for (PrintJob job : jobs) {
                // Either key may match, and a null argument is skipped; the native handle is
                // compared as its decimal string, e.g. handle 7 matches jobId "7".
                if ((jobId != null && jobId.equals(Integer.toString(job.getJobHandle())))
                        || (uuid != null && uuid.equals(job.getJobUUID()))) {
                    return job;
                }
            }
            return null;
        }

        public void addJobToList(PrintJob job) {
            // Each job sent to the native library must be added here, or its status events are
            // dropped as unknown.
            jobs.add(job);
        }

        public Object getPrinterStatusMonitorSyncObject() {
            return printerStatusMonitorSyncObject;
        }

        public Map<String, PrinterStatusMonitor> getPrinterStatusMonitoryMap() {
            return printerStatusMonitors;
        }

        /**
         * Replaces any monitor already stored for the address.
         */
        public void setPrinterStatusMonitorMap(String address, PrinterStatusMonitor monitor) {
            printerStatusMonitors.put(address, monitor);
        }
    }
}
