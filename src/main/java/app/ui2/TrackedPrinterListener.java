/*
 * Receives printer info results for one tracked printer and records the printer in the discovery
 * session's maps when PreferredServiceCheck rates it above zero. It removes the printer from the
 * session when its info becomes unavailable.
 */
package app.ui2;

import android.print.PrinterId;

import java.util.Collections;

import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.CalnolinJobOptions;
import org.calnolin.printlibrary.CalnolinPrinterInfo;
import org.calnolin.printplugin.CalnolinDiscoverySession;

import preferred.PreferredServiceCheck;
import timber.log.Timber;

// 跟踪打印机监听器
public final class TrackedPrinterListener implements CalnolinDiscovery.PrinterInfoListener
{
	public final CalnolinDiscoverySession session;
	public final PrinterId printerId;

	public TrackedPrinterListener(CalnolinDiscoverySession session, PrinterId printerId)
	{
		this.session = session;
		this.printerId = printerId;
	}

	@Override
	public void onPrinterInfoAvailable(CalnolinPrinterInfo printerInfo, CalnolinJobOptions model)
	{
		int rank = PreferredServiceCheck.getState(session.appComponent, printerInfo);

		// 如果比较完后rank大于0
		if (rank > 0)
		{
			Timber.d("Tracked Printer id %s", printerId);
			// 如果上报的打印机列不包含
			if (!session.unusedPrinterMap.keySet().contains(printerId))
			{
				//存储打印机并标记未使用
				session.unusedPrinterMap.put(printerId, false);
				// Only printers not yet in unusedPrinterMap are added, marked false there and
				// given their rank in pendingPrinterMap; a repeat report changes neither map, so
				// the first rank is kept.
				session.pendingPrinterMap.put(printerId, rank);
			}
		}
	}

	@Override
	public void onPrinterInfoUnavailable()
	{
		// Removal goes through the session with a one-element list holding this listener's printer
		// id.
		session.removePrinters(Collections.singletonList(printerId));
	}
}
