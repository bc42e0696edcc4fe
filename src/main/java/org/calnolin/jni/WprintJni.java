/*
 * Java bridge to a native print library, where each callNative method forwards to a native method
 * and returns its result unchanged. Several wrappers first reduce a host or URI argument with
 * PrintServiceUtil.getIp, and the status calls also take the path with getPath.
 * callNativeMonitorStatusSetup returns a long, and the monitor start and stop wrappers take a long
 * nativePrinter argument of the same type. Job calls take integer job ids, and printer status
 * comes back as a WprintCallbackParams. Static helpers report a fixed application version string
 * and the device SDK level.
 */
package org.calnolin.jni;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.common.PrinterStatusMonitor;
import org.calnolin.printservice.WprintService;

public class WprintJni
{
    /**
     * Receives the job handler, PDF renderer and language tags; callNativeInit passes its int
     * result back unchanged.
     */
    public native int nativeInit(WprintService.JobHandler jobHandler, String appVersion, PdfRender pdfRender, String[] languageTags);

    public native int nativeGetDefaultIppPort();

    public native int nativeExit();

    public native void nativeSetSourceInfo(String sourceAppName, String sourceAppVersion, String sourceAppDescription);

    public native int nativeSetTimeouts(int timeout, int connectionTimeout, int pingCount);

    /**
     * Private, so callers reach it only through callNativeGetCapabilities, which first runs the
     * address through PrintServiceUtil.getIp.
     */
    private native int nativeGetCapabilities(String printerUri, String ip, int port, String path, String proxyAddress, String username, String password, WprintPrinterCapabilities capabilities, boolean probingMode);

    public native int nativeGetPdfPageCount(String pathname);

    /**
     * Both job-parameter queries are private; their wrappers normalize the address and hand over
     * the params and capabilities objects as they are.
     */
    private native int nativeGetDefaultJobParameters(String ip, int port, WprintJobParams jobParameters, WprintPrinterCapabilities printerCapabilities);

    private native int nativeGetFinalJobParameters(String ip, int port, WprintJobParams jobParameters, WprintPrinterCapabilities printerCapabilities);

    /**
     * Cancel and resume are private; callNativeCancelJob and callNativeResumeJob pass the job id
     * straight through as pid.
     */
    private native int nativeCancelJob(int pid);

    private native int nativeResumeJob(int pid);

    /**
     * Monitor start and stop are private and take a long handle, the same type
     * nativeMonitorStatusSetup returns.
     */
    private native void nativeMonitorStatusStart(long nativePrinter, PrinterStatusMonitor monitor);

    private native void nativeMonitorStatusStop(long nativePrinter);

    public native void nativeSetNeedPrintingData(boolean needData, String cacheDir);

    public native void nativeSetPolicyListener(boolean isRestrictedInstance);

    public native int nativeShouldLoadPdfLibs();


    /**
     * These natives are public although each has a wrapper; calling nativeMonitorStatusSetup,
     * nativeStartJob or nativeGetPrinterStatus directly skips the getIp and getPath handling their
     * wrappers apply.
     */
    public native int nativeEndJob(int pid);
    public native long nativeMonitorStatusSetup(String ip, int port, String path, String username, String password, String privateKeyJson);
    public native WprintStartJobResult nativeStartJob(String ip, int port, String path, String username, WprintJobParams jobParameters, WprintPrinterCapabilities printerCapabilities, String[] certificates, String certAuthId, int request_timeout, int acceptedCertificatesCount);
    public native WprintCallbackParams nativeGetPrinterStatus(String ip, int port, String path, String username, String password);
    public native String nativeGetStringsUriForLanguage(String manufacturer, String modelName, String modelVersion, int browseProtocol, String primaryLanguageTag, String serialNumber, String printerUrn);

    /**
     * Returns a fixed literal, not a value read from the installed package.
     */
    public static String getApplicationVersion()
    {
        return "2.19.7";
    }

    /**
     * Pure pass-through; the other wrappers that change no argument behave the same way.
     */
    public int callNativeInit(WprintService.JobHandler jobHandler, String appVersion, PdfRender pdfRender, String[] languageTags)
    {
        return nativeInit(jobHandler, appVersion, pdfRender, languageTags);
    }

    public int callNativeGetDefaultIppPort()
    {
        return nativeGetDefaultIppPort();
    }

    public int callNativeExit()
    {
        return nativeExit();
    }

    public void callNativeSetSourceInfo(String sourceAppName, String sourceAppVersion, String sourceAppDescription)
    {
        nativeSetSourceInfo(sourceAppName, sourceAppVersion, sourceAppDescription);
    }

    public int callNativeSetTimeouts(int ippTimeout, int connectionTimeout, int pingCount)
    {
        return nativeSetTimeouts(ippTimeout, connectionTimeout, pingCount);
    }

    /**
     * Only the address is changed, by PrintServiceUtil.getIp; every other argument is handed to
     * the native method in the order written.
     */
    public int callNativeGetCapabilities(
            String printerUri,
            String ip,
            int ippPort,
            String proxy,
            String proxyUsername,
            String proxyPassword,
            String certificate,
            WprintPrinterCapabilities capabilities,
            boolean probingMode)
    {
        ip = PrintServiceUtil.getIp(ip);
        return nativeGetCapabilities(
                printerUri,
                ip,
                ippPort,
                proxy,
                proxyUsername,
                proxyPassword,
                certificate,
                capabilities,
                probingMode);
    }

    public int callNativeGetPdfPageCount(String pathname)
    {
        return nativeGetPdfPageCount(pathname);
    }

    /**
     * Default and final parameter queries have the same shape: address normalized, port passed as
     * is, params and cap handed over as the same objects.
     */
    public int callNativeGetDefaultJobParameters(String ip, int port, WprintJobParams params, WprintPrinterCapabilities cap)
    {
        return nativeGetDefaultJobParameters(PrintServiceUtil.getIp(ip), port, params, cap);
    }

    public int callNativeGetFinalJobParameters(String ip, int port, WprintJobParams params, WprintPrinterCapabilities cap)
    {
        return nativeGetFinalJobParameters(PrintServiceUtil.getIp(ip), port, params, cap);
    }

    public int callNativeCancelJob(int jobId)
    {
        return nativeCancelJob(jobId);
    }

    public int callNativeResumeJob(int jobId)
    {
        return nativeResumeJob(jobId);
    }

    public void callNativeSetPolicyListener(boolean isRestrictedInstance)
    {
        nativeSetPolicyListener(isRestrictedInstance);
    }

    public int callNativeShouldLoadPdfLibs()
    {
        return nativeShouldLoadPdfLibs();
    }

    /**
     * The cache folder is "Calnolin" under the app's external files directory. mkdir creates only
     * that last level. Its result is not checked, so the path is passed on whether or not the
     * folder now exists.
     */
    public void callNativeSetNeedPrintingData(Context appContext, boolean setEnabled)
    {
        File wprintCacheFolder = new File(appContext.getExternalFilesDir(null) + "/Calnolin");
        String cachePath = wprintCacheFolder.getPath();
        if (wprintCacheFolder.exists() == false)
        {
            wprintCacheFolder.mkdir();
        }
        // setEnabled goes across together with the path, so the path is sent even when the flag is
        // false.
        nativeSetNeedPrintingData(setEnabled, cachePath);
    }

    /**
     * Returns the native long handle; the monitor start and stop wrappers take a long of the same
     * kind.
     */
    public long callNativeMonitorStatusSetup(String uri, int ippPort, String shortUri, String proxyUri, String username, String password)
    {
        // Both the address and the path are taken from the full uri
        return nativeMonitorStatusSetup(PrintServiceUtil.getIp(uri), ippPort, PrintServiceUtil.getPath(uri), proxyUri, username, password);
    }

    public void callNativeMonitorStatusStart(long nativePrinter, PrinterStatusMonitor monitor)
    {
        nativeMonitorStatusStart(nativePrinter, monitor);
    }

    public void callNativeMonitorStatusStop(long nativePrinter)
    {
        nativeMonitorStatusStop(nativePrinter);
    }

    /**
     * Forwards the job id unchanged; unlike cancel and resume, the native method behind it is
     * public.
     */
    public int callNativeEndJob(int id)
    {
        return nativeEndJob(id);
    }    public static int getApiVersion()
    {
        // Reports the device's Android API level, for example 33 on Android 13.
        return Build.VERSION.SDK_INT;
    }    public WprintStartJobResult callNativeStartJob(String ip, int port, String path, String parentPath, WprintJobParams jobParameters, WprintPrinterCapabilities printerCapabilities, String[] certificates, String certAuthId, int request_timeout, int acceptedCertificatesCount)
    {
        // Only the address is normalized; path, certificates, timeout and count go through
        // unchanged.
        return nativeStartJob(PrintServiceUtil.getIp(ip), port, path, parentPath, jobParameters, printerCapabilities, certificates, certAuthId, request_timeout, acceptedCertificatesCount);
    }



    /**
     * Takes host and path from one URI and returns the native status object, whose
     * fillInStatusBundle turns it into a Bundle.
     */
    public WprintCallbackParams callNativeGetPrinterStatus(String ip, int port, String path, String username, String password)
    {
        // Both the address and the path are taken from the first argument
        return nativeGetPrinterStatus(PrintServiceUtil.getIp(ip), port, PrintServiceUtil.getPath(ip), username, password);
    }

    /**
     * Printer identity and the language tag go across unchanged, and the native string comes back
     * as is.
     */
    public String callNativeGetStringsUriForLanguage(String manufacturer, String modelName, String modelVersion, int browseProtocol, String primaryLanguageTag, String serialNumber, String printerUrn)
    {
        return nativeGetStringsUriForLanguage(manufacturer, modelName, modelVersion, browseProtocol, primaryLanguageTag, serialNumber, printerUrn);
    }
}
