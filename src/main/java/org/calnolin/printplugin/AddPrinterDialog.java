/*
 * Lets the user add a printer by typing a name and an address, then checks that address before
 * saving it. The OK handler resolves a non-literal host in the background. connectPrinter then
 * either registers a printer the bound service already knows, or sends a capability request
 * through the service's core using a freshly generated id. registerPrinter rejects opted-out,
 * already-stored or port-mismatched printers; otherwise it saves a record, logs an event and
 * dismisses. connectPrinter does nothing until the service field is set, and validateInput keeps
 * the OK button in line with the inputs and any address error.
 */
package org.calnolin.printplugin;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Adapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import network.HostResolveCallable;

import org.calnolin.common.CoroutinesAsyncTask;
import org.calnolin.common.PrintServiceUtil;
import org.calnolin.printlibrary.CalnolinCore;
import org.calnolin.printlibrary.CalnolinDiscovery;
import org.calnolin.printlibrary.PrinterConnectionInfo;
import org.calnolin.printlibrary.PrinterIds;

import timber.log.Timber;

import app.ui2.PrinterInfoHandler;
import app.ui2.PrinterRecord;
import app.ui2.ServiceBindCallback;
import app.ui2.StoredPrinterStore;

/**
 * Dialog to add a printer by its address
 */
public final class AddPrinterDialog extends DialogFragment {

	public String wifiOffMessage;
	public AlertDialog dialog;

	public ProgressBar progressBar;
	public TextInputEditText addressInput;
	public TextInputEditText nameInput;
	public TextInputLayout addressLayout;
	public TextView errorText;
	public CalnolinPrintService.PrintServiceBinding serviceBinding;
	public StoredPrinterStore printerStore;
	public CalnolinPrintService service;
	/**
	 * Id generated for the printer whose info request is in flight; each request overwrites it.
	 */
	public PrinterId pendingPrinterId;

	/**
	 * Does nothing unless the service is set and the fragment is attached. port is -1 or a value
	 * from PrintServiceUtil.getPort, and -1 is the only value that lets an already-known printer
	 * be registered directly.
	 */
	public final void connectPrinter(String printerName, String printerAddress, int port) {
		PrinterId serviceInitPrinterId = null;

		if (service != null && isAdded()) {
			// Matches on the whole address string or on the IP that PrintServiceUtil.getIp
			// extracts from each side, so the same host typed without a path still finds a known
			// printer.
			for (PrinterInfo info : service.printerInfos.values()) {
				List<String> addresses = CalnolinDiscovery.getAllAddressPaths(info.getId());

				if (addresses == null) continue;
				for (String addr : addresses) {
					if (addr.equals(printerAddress) ||
							PrintServiceUtil.getIp(addr).equals(PrintServiceUtil.getIp(printerAddress))) {
						// With an explicit port the match is ignored and the loop goes on, so
						// control falls through to a fresh info request that carries that port.
						if (port == -1) {
							registerPrinter(info.getId(), printerName, addr, -1);
							resetButtonState();
							return;
						}
					}
				}
			}

			// generate a printerId before requesting PrinterInfo
			pendingPrinterId = service.generatePrinterId(printerAddress);
			serviceInitPrinterId = pendingPrinterId;
			// The id is recorded as manual before the info request is sent, in the print dialog's
			// discovery session when one is open.
			if (service.discoverySession instanceof CalnolinDiscoverySession) {
				((CalnolinDiscoverySession) service.discoverySession).manualPrinterIds.add(serviceInitPrinterId);
			}

			String address = null;
			CalnolinCore core = service.core;

			// When the core is null, address stays null and is passed that way into
			// PrinterConnectionInfo.
			if (core != null && printerAddress != null) {
				Adapter adapter = CalnolinDiscovery.getDiscoveredPrinters();

				// Host matching runs only when discovery has found at least one printer; otherwise
				// the typed address is used unchanged.
				if (adapter != null && adapter.getCount() != 0) {
					// check IPv4 resolve
					PrinterIds.Type printerType = PrinterIds.getType(printerAddress);

					// Only a local-network address with no path is matched, so an address that
					// already names a path keeps it.
					if ((PrintServiceUtil.getPath(printerAddress) == null) && (printerType == PrinterIds.Type.LOCAL_NETWORK)) {
						String host = printerAddress;

						// A host name is resolved on a one-thread executor, and get blocks the
						// calling thread for at most 3000 ms. On timeout or any failure, host
						// keeps the typed text, and shutdownNow in finally stops the worker either
						// way.
						if (!PrintServiceUtil.isValidIpv4OrIpv6Address(printerAddress)) {
							ExecutorService es = Executors.newSingleThreadExecutor();
							try {
								InetAddress[] value = new InetAddress[1];
								value[0] = null;
								host = (String) es.submit(new HostResolveCallable(value, 1, printerAddress))
										.get(3000, TimeUnit.MILLISECONDS);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								es.shutdownNow();
							}
						}

						// match the host against the discovered printers
						for (int i = 0; i < adapter.getCount(); i++) {
							// The first discovered printer whose IP equals host wins, and its full
							// core address replaces the typed one.
							PrinterInfo info = (PrinterInfo) adapter.getItem(i);
							String discoveredAddress = core.getAddress(info.getId());
							String discoveredHost = PrintServiceUtil.getIp(discoveredAddress);

							if (discoveredHost.equals(host)) {
								address = discoveredAddress;
								break;
							}
						}
					}
				}

				if (null == address) {
					address = printerAddress;
				}
			}
			// request capabilities
			PrinterId serviceInitPrinterId1 = pendingPrinterId;
			PrinterConnectionInfo connectionInfo = new PrinterConnectionInfo(
					address,
					port,
					serviceInitPrinterId1,
					null,
					null
			);

			// The core reports the printer info to this handler later, so the result path
			// continues outside this method.
			PrinterInfoHandler printerInfoHandler = new PrinterInfoHandler(
					this, /*parent*/
					printerName, /*printerName*/
					port /*port*/
			);
			service.core.requestPrinterInfo(connectionInfo, printerInfoHandler);
		}
	}

	/**
	 * Both the service and its core are dereferenced here, so both must be set.
	 */
	public final void registerPrinter(
			PrinterId printerId,
			String printerName,
			String printerUri,
			int port
	) {
		boolean wfdsOptedOut = false;
		// pendingCount is raised while discovery is used and lowered after, and release runs only
		// when the value before lowering was at most 1. Example: 0 becomes 1, the check sees 1 and
		// releases, leaving 0; if another user held it at 1, it becomes 2, discovery is kept and
		// the count returns to 1.
		service.pendingCount++;

		if (service.discovery == null) {
			service.discovery = new CalnolinDiscovery(service.core);
		}

		if (service.discovery.getOptedOutPrinters().contains(printerId.getLocalId())) {
			wfdsOptedOut = true;
		}
		// release
		if (service.discovery != null) {
			if (service.pendingCount-- <= 1) {
				service.discovery.release();
			}
		}

		if (wfdsOptedOut) {
			// showError then runs validateInput, which sees the address error and leaves OK
			// disabled until the address is edited.
			showError(getString(R.string.calnolin_print_wfds_unsupported_printer), true);
		} else {
			// Lookup and save both use type 2, so the duplicate check covers records of the same
			// kind this method writes.
			Object existingPrinter = printerStore.findPrinter(
					2, printerId.getLocalId());
			if (existingPrinter != null) {
				showError(getString(R.string.calnolin_printer_in_list), false);
			} else {
				// An explicit port that differs from the URI's fails here: port 9100 with a URI
				// whose port getPort reads as 631 shows the recommend-default-port error and
				// returns without saving.
				if (port != -1 && port != PrintServiceUtil.getPort(printerUri)) {
					showError(getString(R.string.calnolin_add_printer_recommend_default_port,
							Integer.valueOf(port)), true);

					return;
				}
				// save
				PrinterRecord record = new PrinterRecord(
						printerId.getLocalId(),
						printerUri,
						2,
						printerName
				);

				printerStore.savePrinter(record);
				// logging
				final Analytics analytics = Analytics.getInstance(getActivity());

				analytics.logEvent(null, "printer_added");

				// Dismisses only after the record is saved and the event logged.
				AddPrinterDialog.this.dismiss();
			}
		}
	}

	/**
	 * Undoes the busy state set by the OK handler.
	 */
	public final void resetButtonState() {
		progressBar.setVisibility(View.GONE);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}

	/**
	 * true puts the message on the address field, which blocks OK through validateInput. false
	 * puts it in the general error text, where a link whose URL equals the wifi-off string opens
	 * the print settings screen.
	 */
	public final void showError(String error, boolean showOnAddressField) {
		if (showOnAddressField) {
			addressLayout.setError(error);
			addressLayout.setErrorEnabled(true);
		} else {
			errorText.setText(error);

			PrintServiceUtils.LinkClickListener clickListener =
					new PrintServiceUtils.LinkClickListener() {
						@Override
						public void onUrlClicked(String url) {
							if (wifiOffMessage.equals(url)) {
								getActivity().startActivity(new Intent(getActivity(), ActivityAndroidPrintSettings.class));
							}
						}
					};

			PrintServiceUtils.setupClickableLinks(errorText, clickListener);
		}

		validateInput();
	}

	/**
	 * OK is enabled only when name and address are both non-empty and the address field shows no
	 * error; for example, a filled name with an empty address disables it.
	 */
	public final void validateInput() {
		String address = addressInput.getText().toString();
		String name = nameInput.getText().toString();
		boolean enabled = true;

		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address) || !TextUtils.isEmpty(addressLayout.getError())) {
			enabled = false;
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
	}

	public AddPrinterDialog() {
		super();
	}

	/**
	 * Opens the dialog over the given screen.
	 */
	public static void showDialog(Activity activity) {
		new AddPrinterDialog().show(activity.getFragmentManager(), "AddPrinterDialog");
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		View rootView = getActivity().getLayoutInflater().inflate(R.layout.calnolin_dialog_layout, null);

		// The binding is opened here and closed in onDestroy.
		serviceBinding = new CalnolinPrintService.PrintServiceBinding(getActivity());
		serviceBinding.connect(
				new ServiceBindCallback(0, /*parent*/ this)
		);
		printerStore = new StoredPrinterStore(getActivity());
		// Kept for comparison against clicked link URLs in showError.
		wifiOffMessage = getActivity().getResources().getString(R.string.wifi_off);
		nameInput = (TextInputEditText) rootView.findViewById(R.id.txt_name);
		addressInput = (TextInputEditText) rootView.findViewById(R.id.txt_address);
		addressLayout = (TextInputLayout) rootView.findViewById(R.id.address_layout);
		errorText = (TextView) rootView.findViewById(R.id.textView_error);
		// The hint shows only while the address field has focus.
		addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					addressInput.setHint(getString(R.string.calnolin_address_hint));
				} else {
					addressInput.setHint("");
				}
			}
		});
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		// build dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = getString(R.string.add_wifi_printer);
		builder.setTitle(title);
		builder.setView(rootView);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, null);
		// getButton has no button to return until the dialog is shown, so show() comes first.
		// Replacing the positive listener afterwards keeps the dialog open on OK, so it closes
		// only through registerPrinter's dismiss or through cancel.
		dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						errorText.setText("");

						final String printerAddress = addressInput.getText().toString();
						// -2 marks a port that cannot be used; any other value goes on to
						// connectPrinter.
						final int port = PrintServiceUtil.getPort(printerAddress);
						final String printerName = nameInput.getText().toString();

						if (port == -2) {
							showError(getString(R.string.calnolin_add_printer_invalid_port), true);
						} else {
							// Busy state: progress is shown and OK stays disabled until
							// resetButtonState or validateInput runs.
							progressBar.setVisibility(View.VISIBLE);
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

							String host = PrintServiceUtil.getIp(printerAddress);

							// A literal IP goes straight to connectPrinter. A host name is
							// resolved first, and then the resolved IP, not the typed text, is
							// passed on, with the port kept separately.
							if (PrintServiceUtil.isValidIpv4OrIpv6Address(host)) {
								connectPrinter(printerName, printerAddress, port);
							} else {
								// resolve the host name first
								HostResolveTask task = new HostResolveTask(
										new HostResolveTask.ResolveCallback() {
											@Override
											public void onHostResolved(String hostAddress) {
												// The result arrives after a background lookup, so a
												// detached fragment ignores it.
												if (isAdded()) {
													if (hostAddress == null) {
														resetButtonState();
														showError(getString(R.string.calnolin_add_printer_failed_host), false);
													} else {
														connectPrinter(printerName, hostAddress, port);
													}
												}
											}
										}
								);

								task.execute(PrintServiceUtil.getIp(printerAddress));
							}
						}
					}
				}
		);
		// Sets the first OK state before the watchers are added, so an empty form starts with OK
		// disabled.
		validateInput();
		nameInput.addTextChangedListener(new InputWatcher());
		addressInput.addTextChangedListener(new ErrorClearingWatcher(this));
		return dialog;
	}

	@Override
	public final void onDestroy() {
		if (serviceBinding != null) {
			serviceBinding.close();
		}

		super.onDestroy();
	}

	/**
	 * Non-static, so each watcher needs an enclosing dialog; only afterTextChanged does any work.
	 */
	public class InputWatcher implements TextWatcher {
		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			validateInput();
		}
	}

	/**
	 * Resolves a host name and reports the resulting address
	 */
	public static final class HostResolveTask extends CoroutinesAsyncTask<String, Void, String> {
		/**
		 * Callback for host resolving
		 */
		public interface ResolveCallback {
			void onHostResolved(String hostAddress);
		}

		public final ResolveCallback callback;

		public HostResolveTask(ResolveCallback callback) {
			this.callback = callback;
		}

		/**
		 * Returns the textual IP for params[0] from InetAddress.getByName, or null when the name
		 * cannot be resolved; a literal IP comes back without a lookup.
		 */
		@Override
		public final String doInBackground(String... params) {
			String host = null;

			// resolve the host name
			synchronized (this) {
				try {
					InetAddress address = InetAddress.getByName(params[0]);

					host = address.getHostAddress();
				} catch (UnknownHostException e) {
					Timber.d(e, "Could not obtain address from hostname %s", params[0]);
				}
			}

			return host;
		}

		/**
		 * Passes null through as well, so the callback can report the failure.
		 */
		@Override
		public final void onPostExecute(String hostAddress) {
			callback.onHostResolved(hostAddress);
		}
	}
}
