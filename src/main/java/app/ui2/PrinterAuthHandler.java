/*
 * Answers printer authentication requests from the core library by choosing between saved
 * credentials, a user prompt and empty credentials. For basic or digest auth it first retries
 * credentials saved under the printer's local id. It prompts only when the printer is tracked,
 * used by an active job, or shares an IP with a pending printer, through a dialog in hostActivity
 * or else a notification that opens CredentialsActivity; otherwise it answers with empty
 * credentials. The printer and failed credentials are kept in fields so showAuthDialog can run
 * later from that activity. Accepted credentials are optionally saved and always passed to the
 * core.
 */
package app.ui2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.Credentials;
import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.PrinterAuthenticationListener;
import org.calnolin.printplugin.CredentialsActivity;
import org.calnolin.printplugin.CalnolinPrintService;
import org.calnolin.printplugin.PrintServiceUtils;
import org.calnolin.printplugin.R;

import timber.log.Timber;

public final class PrinterAuthHandler implements PrinterAuthenticationListener
{
	public final CredentialStore credentialStore;
	public final CalnolinPrintService service;
	public final CalnolinCore core;

	/**
	 * Compared by IP in isPrinterInUse; a printer sharing an IP with any entry counts as in use.
	 */
	public final ArrayList<PrinterId> pendingPrinters;

	/**
	 * The dialog last shown, if any; a new prompt dismisses it and clears this before showing
	 * anything new.
	 */
	public CredentialsDialog authDialog;

	// for tracking what authentication request came in
	public PrinterId pendingPrinterId;
	/**
	 * Together with pendingPrinterId, lets onPrinterCapabilitiesDiscovered ignore a capabilities
	 * error that repeats the last authentication request.
	 */
	public String authType;
	// activity to show the auth dialog in; when null a notification is posted instead
	public Activity hostActivity;
	// printer and credentials for the auth dialog
	public PrinterInfo printerInfo;
	public Credentials credentials;

	public PrinterAuthHandler(CalnolinPrintService service)
	{
		this.service = service;
		this.core = service.core;
		this.credentialStore = new CredentialStore(service);
		this.pendingPrinters = new ArrayList<>();
		new Handler(Looper.getMainLooper());
	}

	// returns the printer's name to use for the auth dialog
	public String getPrinterName()
	{
		// When the info name equals the local id, a saved printer record found by that address
		// supplies the name instead; printerInfo must be set before this is called.
		String printerName = printerInfo.getName();
		String localId = printerInfo.getId().getLocalId();

		if (printerName.equals(localId))
		{
			PrinterRecord savedPrinter = new StoredPrinterStore(service)
				.findPrinterByAddress(localId);
			if (savedPrinter != null)
				printerName = savedPrinter.name;
		}
		return printerName;
	}

	/**
	 * Checks to see if the specified printer is actively in use
	 *
	 * @param printerId Printer to check usage against
	 * @return True if a printer is actively in use
	 * 看printerId是不是当前正在使用的打印ID
	 */
	public boolean isPrinterInUse(PrinterId printerId)
	{
		// A non-network printer is mapped back to the alias key whose stored value is its local
		// id, so a session tracking the alias still counts as using it; with no match the id is
		// used as is.
		PrinterAliasStore aliasStore = service.printerIdResolver;
		PrinterId translatedId = null;
		if (!PrinterAliasStore.isNetworkPrinter(printerId))
		{
			// 查找以这个LocalId为值的别名
			for (Map.Entry<String, String> alias : aliasStore.getAliases().entrySet())
			{
				if (printerId.getLocalId().equals(alias.getValue()))
				{
					translatedId = aliasStore.service.generatePrinterId(alias.getKey());
					break;
				}
			}
		}
		else
		{
			translatedId = printerId;
		}
		translatedId = (translatedId == null) ? printerId : translatedId;

		// 如果这些服务在跟踪这个打印机 返回true
		PrinterDiscoverySession discoverySession = service.discoverySession;
		// A null session counts as not tracking, leaving active jobs and pending printers to
		// decide.
		boolean isTrackedBySession = discoverySession != null
				&& discoverySession.getTrackedPrinters().contains(translatedId);

		boolean isPrinterInUse = isTrackedBySession;

		if (!isPrinterInUse)
		{
			// 正在执行的任务
			List<PrintJob> activePrintJobs = service.getActivePrintJobs();
			boolean isInActiveJob = false;
			for (PrintJob printJob : activePrintJobs)
			{
				// Jobs are matched against the untranslated printerId, unlike the session check
				// above.
				if (printJob.getInfo().getPrinterId().equals(printerId))
				{
					isInActiveJob = true;
					break;
				}
			}

			// 把当前被使用(有活动任务)此时也是被使用的
			isPrinterInUse = isInActiveJob;

			if (! isPrinterInUse)
			{
				// 等待授权的打印机
				String checkIP = PrintServiceUtil.getIp(printerId.getLocalId());
				// 在等待状态的ip
				for (PrinterId pendingPrinterId : pendingPrinters)
				{
					String ip = PrintServiceUtil.getIp(pendingPrinterId.getLocalId());

					if (ip.equals(checkIP))
					{
						isPrinterInUse = true;
						break;
					}
				}
			}
		}
		return isPrinterInUse;
	}

	@Override
	public void onAuthenticationRequest(PrinterId printerId, String authType, Credentials failedCredentials)
	{
		//直接区分类型 只考虑basic 和 digest
		Credentials cachedCreds = credentialStore.getCredentials(printerId);
		Timber.d("onAuthenticationRequest for %s authType=%s", printerId, authType);

		// if cached credentials failed, clear them
		if (cachedCreds.equals(failedCredentials))
			credentialStore.prefs.edit().remove(printerId.getLocalId()).apply();

		pendingPrinterId = printerId;
		this.authType = authType;

		// digest以及basic的情况
		if (authType.equals("digest") || authType.equals("basic"))
		{
			// 有保存的登录信息 且还没有尝试过
			if (!cachedCreds.isEmpty() && failedCredentials.isEmpty())
			{
				core.setPrinterCredentials(printerId, cachedCreds);
			}
			// 打印机正在使用时 要求用户输入登录信息
			else if (isPrinterInUse(printerId))
			{
				PrinterInfo printerInfo = service.getPrinterInfo(printerId);
				// Without known info, a minimal idle PrinterInfo named by the local id is built,
				// which in turn makes getPrinterName look for a saved printer record.
				if (printerInfo == null)
					printerInfo = new PrinterInfo
						.Builder(printerId, printerId.getLocalId(), PrinterInfo.STATUS_IDLE)
						.build();
				if (! failedCredentials.isEmpty())
				{
					Toast.makeText(service, R.string.calnolin_credentials_not_accepted, Toast.LENGTH_SHORT).show();
				}
				// 关闭认证弹框
				if (authDialog != null)
				{
					if (authDialog.dialog != null && authDialog.dialog.isShowing())
						authDialog.dialog.dismiss();
					authDialog = null;
				}
				// Kept for showAuthDialog, which may run later from CredentialsActivity; the
				// failed credentials prefill its user name.
				this.printerInfo = printerInfo; // retain for credentials dialog
				this.credentials = failedCredentials;
				// With no activity to host a dialog, the user is reached through a notification
				// instead.
				if (hostActivity == null)
					showAuthNotification("org.calnolin.printplugin.AUTHENTICATE_REQUEST", authType);
				else
					showAuthDialog(hostActivity);
			}
			else {
				// Printers not in use get empty credentials rather than a prompt.
				core.setPrinterCredentials(printerId, Credentials.EMPTY);
			}
		}
		else {
			// Other auth types are answered without prompting, using the requesting user from the
			// default job options and an empty password.
			core.setPrinterCredentials(printerId, new Credentials(core.getDefaultJobOptions().getRequestingUser(), ""));
		}
	}

	@Override
	public void onPrinterCapabilitiesDiscovered(PrinterInfo printerInfo, String error)
	{
		Timber.d("onPrinterCapabilitiesDiscovered for %s authType=%s", printerInfo.getId(), error);

		PrinterId printerId = printerInfo.getId();
		// 已经有等待的打印
		boolean isPendingCall = pendingPrinterId != null
				&& error != null
				&& pendingPrinterId.equals(printerId)
				&& TextUtils.equals(authType, error);

		// A capabilities error that repeats the auth type just handled for the same printer is
		// left to the pending authentication request.
		if (isPendingCall)
			return;

		boolean isPrinterInUse = isPrinterInUse(printerId);

		if (isPrinterInUse)
		{
			if ("digest".equals(error) || "basic".equals(error))
			{
				// Unlike onAuthenticationRequest, this path never opens a dialog directly: saved
				// credentials are sent, else a notification is posted.
				Credentials credentials = credentialStore.getCredentials(printerId);
				// 如果有登录过
				if (!credentials.isEmpty())
				{
					service.core.setPrinterCredentials(printerId, credentials);
				}
				// 如果一开始没有登录过
				else {
					if (authDialog != null)
					{
						if (authDialog.dialog != null && authDialog.dialog.isShowing())
							authDialog.dialog.dismiss();
						authDialog = null;
					}
					// Only printerInfo is refreshed here, for the notification title and a later
					// dialog.
					this.printerInfo = printerInfo;
					showAuthNotification("org.calnolin.printplugin.CAPABILITIES_DISCOVERED", error);
				}
			}
		}
	}

	public void showAuthNotification(String action, String authType)
	{
		Intent intent = new Intent(service, CredentialsActivity.class);
		// The action tells apart the two callers, and the auth type travels as an extra.
		intent.setAction(action);
		intent.putExtra("EXTRA_AUTH_TYPE", authType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PrintServiceUtils.createPendingActivity(service, 0, intent);

		NotificationParams params = new NotificationParams();
		params.id = 1003;
		params.title = service.getString(R.string.printer_requires_authentication, getPrinterName());
		params.text = service.getString(R.string.tap_to_enter_credentials);
		params.channelId = "channel_id_printing";
		params.contentIntent = pendingIntent;

		NotificationHelper.showNotification(service, new NotificationParams(params));
	}

	public void showAuthDialog(Activity context)
	{
		// capture printerId so it cannot disappear without accepting/rejecting credentials
		final PrinterId printerId = printerInfo.getId();
		final String title = getPrinterName();
		// The host is finished only when it is CredentialsActivity, so a dialog shown over another
		// activity leaves that activity open.
		authDialog = new CredentialsDialog(context, printerInfo, credentials, title, new CredentialsDialog.CredentialsListener()
		{
			@Override
			public void onAccepted(Credentials newCredentials, boolean rememberMe)
			{
				PrinterAuthHandler.saveCredentials(PrinterAuthHandler.this, printerId, newCredentials, rememberMe);
				if (context instanceof CredentialsActivity)
					context.finish();
			}

			@Override
			public void onRejected()
			{
				// Rejecting still answers the core, with empty credentials.
				core.setPrinterCredentials(printerId, Credentials.EMPTY);
				if (context instanceof CredentialsActivity)
					context.finish();
			}
		});
	}

	// 保存或移除登录信息
	//perference key:printer local id value:credentials
	public static void saveCredentials(PrinterAuthHandler handler, PrinterId printerId, Credentials credentials, boolean rememberMe)
	{
		CredentialStore store = handler.credentialStore;
		// With rememberMe the credentials' toString form is stored under the local id, the same
		// key CredentialStore reads back through the Credentials(String) constructor; otherwise
		// any saved entry is removed.
		if (rememberMe)
		{
			String credentialsString = credentials.toString();
			store.prefs.edit().putString(printerId.getLocalId(), credentialsString).apply();
		}
		else
			store.prefs.edit().remove(printerId.getLocalId()).apply();
		// The core gets the new credentials whether or not they were remembered.
		handler.service.core.setPrinterCredentials(printerId, credentials);
	}
}
