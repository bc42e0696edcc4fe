package org.calnolin.printplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.directoffice.service.IDirectOfficeService;
import com.directoffice.service.IRenderCallback;
import com.directoffice.service.RenderedFile;

import timber.log.Timber;

/**
 * Activity used to render non-PDF documents for printing using an external service
 */
public class OfficeTiffRenderingActivity extends Activity {
	public OfficeTiffRenderingActivity() {
	}

	private LinearLayout progressLayout;
	// DirectOffice service binder
	private IDirectOfficeService directOfficeService = null;
	// The source file that will be used for rendering
	private Uri documentUri;
	// The source file URI string that will be used for rendering
	private String documentUriString;
	// Is the service bound
	private boolean serviceBound;
	// The rendering output parameters
	private RenderedFile renderedFile;
	// Used for event logging
	private Analytics eventTracker;
	// Is the store request 26591454 pending with the package receiver registered
	private boolean installPending;

	/**
	 * Closes the activity started for result with request code 26591454 once the DirectOffice
	 * package appears. It is unregistered in onActivityResult, or in onDestroy if still registered.
	 */
	BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// check if the DirectOffice package was installed
			String installedPackageName = intent.getData()
					.getEncodedSchemeSpecificPart();
			if (installedPackageName
					.equalsIgnoreCase(getString(R.string.directoffice_package_name))) {
				finishActivity(26591454);
			}
		}
	};

	// Callback used to retrieve information about the rendering process
	private IRenderCallback.Stub renderCallback = new IRenderCallback.Stub() {
		@Override
		public final void onRenderComplete(int renderResult) {
			Timber.d("DirectOfficeService Callback result = %s", renderResult);
			try {
				// The service is released before the result is reported. A RemoteException here is
				// logged and the result is still delivered.
				OfficeTiffRenderingActivity.this.directOfficeService.release();
			} catch (RemoteException e) {
				eventTracker.logEventWithParam("share_to_print",
						"RendereringResult", "RenderingError");
				Timber.e("DirectOfficeServiceCallBack RemoteException");
			}

			// Service result 0 (success) becomes -1 (Activity.RESULT_OK), which makes
			// finishWithResult attach the rendered file. Anything else finishes with 0.
			int docRenderResult = Activity.RESULT_CANCELED;
			if (renderResult == 0) {
				docRenderResult = Activity.RESULT_OK;
				eventTracker.logEventWithParam("share_to_print", "RendereringResult",
						"RenderingSuccess");
			} else
				eventTracker.logEventWithParam("share_to_print",
						"RendereringResult", "RenderingError");
			OfficeTiffRenderingActivity.this.finishWithResult(docRenderResult);
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The progress view stays visible while rendering runs.
			progressLayout.setVisibility(View.VISIBLE);

			Timber.d("DirectOffice Service binded");
			directOfficeService = IDirectOfficeService.Stub.asInterface(binder);

			try {
				// finishWithResult(RESULT_OK) reads the uri and mimeType of this return value when the
				// callback completes.
				renderedFile = OfficeTiffRenderingActivity.this.directOfficeService
						.render(documentUriString, renderCallback);
			} catch (RemoteException e) {
				Timber.e(e, "Unable to render the file %s", documentUriString);
				eventTracker.logEventWithParam("share_to_print",
						"RendereringResult", "RenderingError");
				OfficeTiffRenderingActivity.this.finishWithResult(Activity.RESULT_CANCELED);

			}

		}

		public final void onServiceDisconnected(ComponentName name) {
			progressLayout.setVisibility(View.GONE);
			directOfficeService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_bar);
		progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		TextView progressText = (TextView) findViewById(R.id.progress_text);
		progressText.setText(R.string.calnolin_print_document_progress);
		// Stop the dialog from closing on touch outside of it
		setFinishOnTouchOutside(false);
		// The launching intent must carry a data URI, or the toString call throws.
		documentUri = getIntent().getData();
		documentUriString = documentUri.toString();

		// If the package is installed, binding starts at once. Otherwise an install prompt is
		// shown.
		if (isPackageInstalled(this,
				getString(R.string.directoffice_package_name)))
			bindDirectOfficeService();
		else {

			String dialogTitle = getString(R.string.calnolin_office_renderer_install,
					getString(R.string.directoffice_name));
			// Dialog Message
			String addFeatureMessage = getString(
					R.string.calnolin_office_add_renderer_message,
					getString(R.string.calnolin_app_name),
					getString(R.string.directoffice_name));
			String legalMessage = getString(
					R.string.calnolin_office_renderer_legal_message,
					getString(R.string.qualcomm_name),
					getString(R.string.directoffice_name),
					getString(R.string.calnolin_alliance_name));
			// Dialog positive button message
			String positiveButtonMessage = getString(
					R.string.calnolin_office_renderer_to_install,
					getString(R.string.google_play_name));
			new AlertDialog.Builder(this)
					.setTitle(dialogTitle)
					// Includes two sections of information text. The second
					// one is the renderer's legal message.
					.setMessage(addFeatureMessage + "\n" + legalMessage)
					.setCancelable(true)
					.setPositiveButton(positiveButtonMessage,
							(dialog, which) -> installRenderer())
					.setNegativeButton(R.string.calnolin_office_renderer_cancel,
							(dialog, which) -> onRendererInstallRejected())
					.setOnCancelListener(dialog -> onRendererInstallRejected())
					.show();
		}
		// Used by onResume and the service callbacks, which all run after onCreate returns.
		this.eventTracker = Analytics.getInstance(getApplication());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume while the store request is pending. If the package is still
		// missing, it logs and closes the request 26591454 activity.
		if (installPending && !isPackageInstalled(this,
				getString(R.string.directoffice_package_name))) {
			this.eventTracker.logEventWithParam("share_to_print",
					"RendererInstallationResult",
					"GooglePlayStoreCancelOrError");
			this.finishActivity(26591454);
		}
	}

	/**
	 * Opens the renderer's store page (request 26591454) and watches for its package being added.
	 */
	final void installRenderer() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
		try {
			startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ getString(R.string.directoffice_package_name))), 26591454);
			installPending = true;
		} catch (ActivityNotFoundException e) {
			Timber.w(e, "No store app to install the renderer");
			unregisterReceiver(packageReceiver);
			onRendererInstallRejected();
		}
	}

	final void onRendererInstallRejected() {
		this.eventTracker.logEventWithParam("share_to_print",
				"RendererInstallationResult",
				"RejectedRendererInstallation");
		finishWithResult(Activity.RESULT_CANCELED);
	}

	// Bind with the DirectOfficeService
	private void bindDirectOfficeService() {
		// Read access to the document is granted to the DirectOffice package before binding, so
		// the service can open the URI it is given.
		getApplicationContext().grantUriPermission(
				getString(R.string.directoffice_package_name), this.documentUri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION);
		bindService(
				new Intent().setComponent(new ComponentName(
						getString(R.string.directoffice_package_name),
						getString(R.string.directoffice_package_activity_name))),
				serviceConnection, Context.BIND_AUTO_CREATE);
		// onDestroy unbinds when this flag is set.
		serviceBound = true;
	}

	/**
	 * Request and result codes are ignored. The outcome depends only on whether the package is
	 * installed now.
	 */
	@Override
	/**
	 * Called by the Android OS when another activity returns.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// unregister the callback, and then check if the package was installed
		unregisterReceiver(packageReceiver);
		installPending = false;

		if (isPackageInstalled(this,
				getString(R.string.directoffice_package_name))) {
			Timber.d("%s was installed",
					getString(R.string.directoffice_package_name));
			eventTracker.logEventWithParam("share_to_print",
					"RendererInstallationResult",
					"RendererInstallationSuccess");
			bindDirectOfficeService();
		} else {
			eventTracker.logEventWithParam("share_to_print",
					"RendererInstallationResult",
					"GooglePlayStoreCancelOrError");
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	private static boolean isPackageInstalled(Context context,
			String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException localNameNotFoundException) {
		}
		return false;
	}

	private void finishWithResult(int result) {
		// Only RESULT_OK returns an intent with the rendered file's URI and MIME type. renderedFile must
		// be set by then.
		if (result == Activity.RESULT_OK) {
			Intent returnData = new Intent();
			returnData.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			returnData.setDataAndType(Uri.parse(renderedFile.uri),
					renderedFile.mimeType);
			setResult(result, returnData);
		} else
			setResult(result);
		// From API 21 the task is also removed from recents.
		if (Build.VERSION.SDK_INT >= 21) {
			finishAndRemoveTask();
			return;
		}
		finish();
	}

	// Unbind from the DirectOfficeService
	private void unbindDirectOfficeService() {
		// unbindService throws IllegalArgumentException when not bound. It is logged, and the flag
		// is cleared either way.
		try {
			unbindService(this.serviceConnection);
		} catch (IllegalArgumentException iae) {
			Timber.e(iae, "Unable to unbind DirectOfficeService");
		}
		this.serviceBound = false;
	}

	@Override
	public void onDestroy() {
		if (this.serviceBound)
			unbindDirectOfficeService();
		if (installPending)
			unregisterReceiver(packageReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Cancels any rendering in progress and unbinds, then reports result 0 and continues with
		// the default back handling.
		if (this.directOfficeService != null)
			try {
				this.directOfficeService.cancel();
				unbindDirectOfficeService();
			} catch (RemoteException re) {
				Timber.e("DirectOfficeService cancel error");
				finishWithResult(Activity.RESULT_CANCELED);
			}
		eventTracker.logEventWithParam("share_to_print",
				"RendereringResult", "RenderingCancel");
		finishWithResult(Activity.RESULT_CANCELED);

		super.onBackPressed();
	}
}
