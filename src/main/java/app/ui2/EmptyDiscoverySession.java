/*
 * Provides a printer discovery session whose every callback does nothing, giving the print
 * framework a valid session that never reports, validates or tracks a printer.
 */
package app.ui2;

import android.print.PrinterId;
import android.printservice.PrinterDiscoverySession;

import java.util.List;

/**
 * 空的打印机发现会话对象
 */
public final class EmptyDiscoverySession extends PrinterDiscoverySession
{
    /**
     * Discovery requests are accepted and ignored, so no printer is ever added through this
     * session.
     */
    @Override
    public void onStartPrinterDiscovery(List<PrinterId> printerId)
    {
        // NO OP
    }

    @Override
    public void onStopPrinterDiscovery()
    {
        // NO OP
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds)
    {
        // NO OP
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId)
    {
        // NO OP
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId)
    {
        // NO OP
    }

    @Override
    public void onDestroy()
    {
        // NO OP
    }
}
