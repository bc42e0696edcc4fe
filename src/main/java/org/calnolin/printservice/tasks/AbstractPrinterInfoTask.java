/*
 * Resolves printer capabilities for an address by trying candidate IPP and IPPS URIs through the
 * native library, and caches the resulting PrinterInfo in a static LRU cache shared by all tasks.
 * getPrinterInfo is the entry point: it reuses a cached entry unless a refresh is requested.
 * Otherwise it tries bundle or discovery URIs, or, lacking those, a fixed sequence of schemes,
 * ports and paths through sendCapabilityRequest2. Every attempt goes through requestCapabilities2,
 * which reads the mutable uri field, so each step sets uri first, and createPrinterInfo stores
 * whatever uri holds when it runs. When the service requires encryption ("always"), plain ipp
 * results are upgraded to the printer's secure URI or re-queried.
 */
package org.calnolin.printservice.tasks;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.common.PrinterInfo;
import org.calnolin.common.ServiceMessage;
import org.calnolin.jni.WprintJni;
import org.calnolin.jni.WprintJobParams;
import org.calnolin.jni.WprintPrinterCapabilities;
import org.calnolin.printlibrary.CertificateStore;
import org.calnolin.printservice.DiscoveryPrinterInfo;
import org.calnolin.printservice.WprintService;

import timber.log.Timber;

public abstract class AbstractPrinterInfoTask extends AbstractMessageTask {
    /**
     * URI of the current capability attempt; requestCapabilities2 and createPrinterInfo both read
     * it, so it must be set before either is called, and each retry overwrites it.
     */
    public Uri uri;
    /**
     * Static, so shared across tasks; keyed by the capabilities cache key or address, holding at
     * most 25 entries with the least recently used evicted first.
     */
    public static final LruCache<String, PrinterInfo> printerInfoCache = new LruCache<String, PrinterInfo>(25);
    /**
     * Paths appended in turn to an address that has no path of its own, used only when no
     * candidate URIs are known.
     */
    public static final List<String> ippPaths = Arrays.asList("/ipp/print", "/ipp/printer");
    public final WprintJni jni;

    public AbstractPrinterInfoTask(ServiceMessage msg, WprintService service, WprintJni jni) {
        super(msg, service);
        this.jni = jni;
    }
    public static void clearCache() {
        Timber.d("clearing printer info cache");
        printerInfoCache.evictAll();
    }

    public static Uri buildUri(int port, String addr, String scheme) {
        return new Uri.Builder().scheme(scheme).encodedAuthority(PrintServiceUtil.getIp(addr) + ':' + port).path(PrintServiceUtil.getPath(addr)).build();
    }

    public static Uri withDefaultPort(final Uri uri) {
        int port = PrintServiceUtil.getPort(uri.getAuthority());
        if (port == -1) {
            return new Uri.Builder().scheme(uri.getScheme()).encodedAuthority(
                    PrintServiceUtil.getIp(uri.getAuthority()) + ':' + 631).path(uri.getPath()).build();
        }
        return uri;
    }

    /**
     * Re-reads print-job-handle from the intent's current extras instead of using the extras
     * field.
     */
    public String findJobUuid() {
        if (intent == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        return extras != null ? extras.getString("print-job-handle") : null;
    }

    public PrinterInfo getCachedPrinterInfo(String printerId) {
        PrinterInfo cachedPrinterInfo = printerInfoCache.get(printerId);
        return cachedPrinterInfo;
    }

    public WprintJni getJni() {
        return jni;
    }


    /**
     * Never returns null: failures come back as a PrinterInfo built from an error string such as
     * printer-address-error, printer-capability-error, port-error or printer-new-capability-error,
     * and createPrinterInfo may add job-param-error.
     */
    public PrinterInfo getPrinterInfo(String addr, Bundle bundle) {
        Timber.d("getPrinterInfo() entered, address: %s", addr);

        // Cache key for printer capabilities, falls back to the address
        final String cacheKey;
        // Without a bundle, or without capabilities-cache-key in it, the address itself is the
        // cache key.
        if (bundle == null) {
            cacheKey = addr;
        } else {
            cacheKey = bundle.getString("capabilities-cache-key", addr);
        }

        // Also bails out when the service or its job handler is gone, since getJobHandler returns
        // null in both cases.
        if (TextUtils.isEmpty(addr) ||
                TextUtils.isEmpty(cacheKey) ||
                getJobHandler() == null) {
            Timber.d("getPrinterInfo() returning null as all is empty");
            return new PrinterInfo("printer-address-error");
        }

        PrinterInfo printInfo = null;
        WprintPrinterCapabilities printerCaps = null;

        // With refresh-capabilities set, the cache is skipped, so printInfo stays null and a fresh
        // query follows.
        boolean refreshCapabilities = bundle != null && bundle.getBoolean("refresh-capabilities");

        if (!refreshCapabilities) {
            printInfo = printerInfoCache.get(cacheKey);
            if (printInfo != null) {
                Timber.d("Cache for cacheKey : %s is saved printerInfo uri :  %s", cacheKey, printInfo.getUri());
                Timber.d("Initial uris from cached capabilities are ippUri = %s and ippsUri = %s",
                        printInfo.getPrinterCaps().getPrinterUri(),
                        printInfo.getPrinterCaps().getSecurePrinterUri());
            }
        }

        String authToken = bundle == null ? null : bundle.getString("authentication-token", null);
        // Used when the service is gone; otherwise the service's setting decides whether plain ipp
        // is acceptable.
        String securityOption = "when-available";
        WprintService wprintService = getService();
        if (wprintService != null) {
            securityOption = wprintService.getEncryptionRequired();
        }
        Timber.d("getPrinterInfo() : Global SSL settings: %s, Port: %d", securityOption, printInfo != null ? printInfo.getPortNum() : -1);

        // && binds tighter than ||, so this queries again when nothing is cached, or when
        // encryption is "always" but the cached entry uses plain ipp.
        if (printInfo == null || securityOption.equals("always") && printInfo.getUriScheme().equals("ipp")) {
            Timber.d("getPrinterInfo() : printer info null or SECURITY_SSL_ALWAYS with non ssl uri");
            List<Uri> possibleUris = null;
            int port = -1;
            if (bundle != null) {
                // URIs passed in the bundle take priority over discovery; a port of -1 means no
                // particular port was requested.
                possibleUris = bundle.getParcelableArrayList("printer-uris");
                port = bundle.getInt("printer-port-number", -1);
                Timber.d("getPrinterInfo() : from bundleData, port : %d", port);
            }

            if (possibleUris == null && wprintService != null) {
                DiscoveryPrinterInfo discoveryInfo = wprintService.getPrinterInfo(cacheKey);
                if (discoveryInfo == null) {
                    Timber.d("getDiscoveryInfo() address: %s", addr);
                    int index = addr.indexOf('/');
                    String addrKey = index > 0 ? addr.substring(0, index) : addr;
                    wprintService = getService();
                    if (wprintService != null) {
                        discoveryInfo = wprintService.getPrinterInfo(addrKey);
                    }
                }
                if (discoveryInfo != null) {
                    possibleUris = discoveryInfo.getUriCheckList();
                    // Keeps only the first discovered URI whose port matches. If none matches,
                    // possibleUris ends up null, and the path-based fallback below runs instead.
                    if (port != -1) {
                        List<Uri> checkList = possibleUris;
                        possibleUris = null;
                        for (Uri possUri : checkList) {
                            if (PrintServiceUtil.getPort(possUri.getAuthority()) == port) {
                                possibleUris = new ArrayList<Uri>();
                                possibleUris.add(possUri);
                                break;
                            }
                        }
                    }
                }
            }
            if (possibleUris != null) {
                for (Uri possUri : possibleUris) {
                    Timber.d("getPrinterInfo() : Discovered uri: %s", possUri);
                }
                Pair<Integer, WprintPrinterCapabilities> capResults;
                for (Uri possUri : possibleUris) {
                    Timber.d("getPrinterInfo() : requesting capabilities with uri: %s", possUri);
                    uri = possUri; // capabilities are queried on uri in requestCapabilities2
                    capResults = requestCapabilities2(authToken);
                    printerCaps = capResults.second;

                    // Stops at the first success, or at status 4 or -3, which this loop treats as
                    // final rather than moving to the next URI.
                    if (printerCaps != null || capResults.first == 4 ||
                            capResults.first == -3) {
                        break;
                    }
                }
            } else {
                Timber.d("getPrinterInfo() : No discovery uris found, fetch capabilities with possible paths");
                String path = PrintServiceUtil.getPath(addr);
                // Without a path, addr + "/ipp/print" is tried first, then addr + "/ipp/printer",
                // stopping at the first success.
                if (path == null) {
                    for (String ipp : ippPaths) {
                        printerCaps = sendCapabilityRequest2(port, addr + ipp, authToken);
                        if (printerCaps != null) {
                            break;
                        }
                    }
                } else {
                    Timber.d("getPrinterInfo() : try capabilities for manual printers when path provided %s", path);
                    printerCaps = sendCapabilityRequest2(port, addr, authToken);
                }
            }

            if (printerCaps != null) {
                // uri still holds the attempt that succeeded, so this checks the scheme of the
                // winning URI.
                if (uri.getScheme().equals("ipp")) {
                    // Mark we can check Secure Port
                    Uri securePrinterUri = printerCaps.getSecurePrinterUri();

                    if (securePrinterUri != null) {
                        securePrinterUri = withDefaultPort(securePrinterUri);
                        final Uri originalUri = uri; // save current uri
                        // When the secure URI shares the plain URI's port, it is adopted without a
                        // probe. Otherwise its port is probed, and if unreachable the capabilities
                        // are marked as not SSL-capable with an empty secure URI.
                        if (PrintServiceUtil.getPort(securePrinterUri.getAuthority()) ==
                                PrintServiceUtil.getPort(originalUri.getAuthority())) {
                            uri = securePrinterUri;
                        } else if (PrintServiceUtil.isDeviceOnline(addr,
                                new int[]{PrintServiceUtil.getPort(securePrinterUri.getAuthority()), 0}) ==
                                PrintServiceUtil.getPort(securePrinterUri.getAuthority())) {
                            uri = securePrinterUri;
                        } else {
                            printerCaps.setCanSsl(false);
                            printerCaps.setSecurePrinterUri("");
                        }
                    }
                    Timber.d("getPrinterInfo() : check if mUri = %s is upgraded to secure uri = %s", uri, securePrinterUri);
                }
                // Capabilities fetched over ipp may be cached here under the upgraded secure uri.
                return  createPrinterInfo(cacheKey, printerCaps);
            } else {
                printInfo = new PrinterInfo("printer-capability-error");
            }
        } else if (securityOption.equals("always")) {
            Timber.d("getPrinterInfo() : enter with cached printer info ssl uri and SECURITY_SSL_ALWAYS");
            if (PrintServiceUtil.isDeviceOnline(addr, new int[]{printInfo.getPortNum(), 0}) == -1) {
                Timber.d("Port error found, hence making printerInfo as null");
                printInfo = new PrinterInfo("port-error");
            } else {
                Uri ippUri = printInfo.getPrinterCaps().getPrinterUri();
                Uri ipUri2 = printInfo.getUri();
                if (ippUri != null && ipUri2 != null) {
                    // A printer URI without a port counts as 631.
                    int port = PrintServiceUtil.getPort(ippUri.getAuthority()) != -1 ?
                            PrintServiceUtil.getPort(ippUri.getAuthority()) : 631;
                    Uri secureUri = withDefaultPort(ipUri2);
                    // Re-queries only when the secure URI uses the same port as the plain one;
                    // otherwise the cached entry is returned unchanged.
                    if (port == PrintServiceUtil.getPort(secureUri.getAuthority())) {
                        uri = secureUri; // capabilities are queried on uri in requestCapabilities2
                        Timber.d("fetchInfoIfSamePort(), requestCapabilities with mUri is %s", secureUri);
                        Pair<Integer, WprintPrinterCapabilities> capResults = requestCapabilities2(authToken);
                        printerCaps = capResults.second;
                        if (printerCaps != null) {
                            printInfo =  createPrinterInfo(cacheKey, printerCaps);
                        } else {
                            Timber.d("new printerCaps is null with ipps uri, so making printerInfo as null");
                            printInfo = new PrinterInfo("printer-new-capability-error");
                        }
                    }
                }
            }
        }
        return printInfo;
    }

    /**
     * Returns null only when uri is null. Otherwise it returns a pair of status and capabilities,
     * with capabilities null unless status is 0. Status stays -1 when the port probe fails, so -1
     * here means the port did not answer.
     */
    public final Pair<Integer, WprintPrinterCapabilities> requestCapabilities2(String authToken) {
        Timber.d("requestCapabilities(), with uri: %s", uri);
        if (uri == null) {
            return null;
        }

        WprintPrinterCapabilities capabilities = null;
        int status = -1;
        // Probe list holding the uri's port followed by 0; a result of -1 is treated as
        // unreachable, and no native call is made.
        int[] table = new int[]{PrintServiceUtil.getPort(uri.getAuthority()), 0};
        int port = PrintServiceUtil.isDeviceOnline(PrintServiceUtil.getIp(uri.getAuthority()), table);
        Timber.d("requestCapabilities(), port : %d", port);

        if (port != -1) {
            capabilities = new WprintPrinterCapabilities();
            // The local id comes from the intent's current extras, while
            // include-media-col-database is read from the extras field.
            Bundle data = intent.getExtras();
            String localId = null;
            if (data != null) {
                localId = data.getString("printer-local-id");
            }
            boolean includeMediaColDatabase = extras.getBoolean("include-media-col-database");
            Timber.d("includeMediaColDatabase: %s", includeMediaColDatabase);

            // Send request
            status = jni.callNativeGetCapabilities(localId, PrintServiceUtil.getIp(uri.getAuthority()),
                    PrintServiceUtil.getPort(uri.getAuthority()),
                    uri.getPath(), uri.getScheme(),
                    authToken, Locale.getDefault().getLanguage(), capabilities, includeMediaColDatabase);
            Timber.d("requestCapabilities(), value of status is : %d", status);
            if (status == 0) { // Check on success
                return (Pair.create(status, capabilities));
            }
        }
        return Pair.create(status, null);
    }

    /**
     * Tries up to five URIs in order: ipp on port, ipp on 631, ipps on port, ipps on 443 and ipps
     * on 631. The ipp steps are skipped when encryption is "always", and the port steps when port
     * is negative. Each later step runs only while no capabilities were found and the last status
     * was not 4. For example, port -1 under "when-available" tries ipp:631, then ipps:443, then
     * ipps:631.
     */
    public final WprintPrinterCapabilities sendCapabilityRequest2(int port, String addr, String authToken) {
        WprintPrinterCapabilities printerCaps = null;
        Pair<Integer, WprintPrinterCapabilities> res = null;
        String securityOption = "when-available";
        WprintService wprintService = getService();
        if (wprintService != null) {
            securityOption = wprintService.getEncryptionRequired();
        }
        if (!securityOption.equals("always")) {
            if (port >= 0) {
                uri = buildUri(port, addr, "ipp");   // capabilities are queried on uri in requestCapabilities2
                Timber.d("sendCapabilityRequest() : requesting capabilities with manual uri: %s", uri);
                res = requestCapabilities2(authToken);
                printerCaps = res.second;
            }
            if (res == null || printerCaps == null &&
                    res.first != 4) {
                uri = buildUri(631, addr, "ipp");    // capabilities are queried on uri in requestCapabilities2
                Timber.d("sendCapabilityRequest() : printerCaps null, now requesting capabilities with manual uri: %s", uri);
                res = requestCapabilities2(authToken);
                printerCaps = res.second;
            }
        }

        if (port >= 0 && (res == null || printerCaps == null &&
                res.first != 4)) {
            uri = buildUri(port, addr, "ipps");   // capabilities are queried on uri in requestCapabilities2
            Timber.d("sendCapabilityRequest() : requesting capabilities with manual ipps uri: %s", uri);
            res = requestCapabilities2(authToken);
            printerCaps = res.second;
        }
        if (res == null || printerCaps == null &&
                res.first != 4) {
            uri = buildUri(443, addr, "ipps");   // capabilities are queried on uri in requestCapabilities2
            Timber.d("sendCapabilityRequest() : printerCaps null, now requesting capabilities with manual uri: %s", uri);
            res = requestCapabilities2(authToken);
            printerCaps = res.second;
        }
        // res is non-null here because the previous step runs whenever res was still null.
        if (printerCaps == null && res.first != 4) {
            uri = buildUri(631, addr, "ipps"); // capabilities are queried on uri in requestCapabilities2
            Timber.d("sendCapabilityRequest() : printerCaps null again, now requesting capabilities with manual uri: %s", uri);
            res = requestCapabilities2(authToken);
            printerCaps = res.second;
        }
        return printerCaps;
    }

    /**
     * Fetches default job parameters for the current uri, so it must follow the successful request
     * that set uri. On status 0 it attaches the certificate stored for printerId and caches the
     * PrinterInfo under printerId. Otherwise it returns an uncached job-param-error entry.
     */
    public final PrinterInfo createPrinterInfo(String printerId, WprintPrinterCapabilities pCaps) {
        WprintJobParams jobParams = new WprintJobParams();
        String ip = PrintServiceUtil.getIp(uri.getAuthority());
        int port = PrintServiceUtil.getPort(uri.getAuthority());
        int status = jni.callNativeGetDefaultJobParameters(ip, port, jobParams, pCaps);
        PrinterInfo printInfo;

        if (status == 0) {
            CertificateStore certificateStore = new CertificateStore(getService());
            pCaps.setCertificate(certificateStore.get(printerId));
            printInfo = new PrinterInfo(uri, pCaps, jobParams, null);
            printerInfoCache.put(printerId, printInfo);
            Timber.d("Caching Capabilities key=%s, mUri=%s", printerId, uri.toString());
        } else {
            printInfo = new PrinterInfo("job-param-error");
        }
        return printInfo;
    }
}
