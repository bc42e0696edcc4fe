/*
 * Takes a document, text or link that another app shares or opens, turns it into a local work file
 * or a WebView page, and hands it to the Android print framework. onCreate refuses URIs into
 * private app data and then calls processIfAllowed. That method waits for EULA acceptance,
 * resolves the MIME type and picks a path: download a PDF link, show a web page or escaped text in
 * a WebView, copy the content into a work file under files/tmp, or first install and run the
 * on-demand DirectOfficeService module. PDF work files are counted by PageCountTask, which then
 * starts PrintJobTask; images go to LoadBitmapTask. The two PrintDocumentAdapter subclasses save
 * the chosen attributes, delete the work file and end the task when printing finishes, and most
 * failures end in finishError.
 */
package org.calnolin.printplugin;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calnolin.common.CoroutinesAsyncTask;
import org.calnolin.jni.PdfRender;
import org.calnolin.jni.SizeD;
import org.calnolin.printlibrary.FilePassThrough;
import org.calnolin.printlibrary.PageRangeUtil;
import org.calnolin.util.ServiceBinding;

import timber.log.Timber;

import app.ui2.ShareCancelListener;
import app.ui2.DialogButtonListener;
import app.ui2.DialogClickHandler2;
import app.ui2.ShareInstallCallbacks;
import app.ui2.PrintAttributesPrefs;

/**
 * Acts as the FileDownloadTask listener for shared PDF links, the click listener for the print
 * button shown over a loaded web page, and the ExpandHost that UrlExpandTask reports back to.
 * Nearly all state sits in public fields that the inner tasks and adapters read and write
 * directly, so the order in which the steps set them matters.
 */
public class ShareToPrintActivity extends AppCompatActivity implements FileDownloadTask.DownloadListener,
		View.OnClickListener, UrlExpandTask.ExpandHost {
	/**
	 * Set in processIfAllowed to files/tmp, and created there if missing; createWorkFile and the
	 * PDF download branch place every work file inside it.
	 */
	public File mTmpDir;
	/**
	 * The local copy of the document. PageCountTask, loadBitmap, textFileToString and
	 * DocumentPrintAdapter.onWrite read it, and each adapter's onFinish deletes it.
	 */
	public File mWorkFile;
	public DirectOfficeClient mOfficeRender;
	/**
	 * Job name given to PrintManager.print and PrintDocumentInfo: the work file name, the host of
	 * a shared URL, or the text-document string for plain text.
	 */
	public String mDocumentName;
	/**
	 * Static, so it is shared across activity instances; PrintJobTask and textOrWebPagePrint set
	 * it from the PrintJob that PrintManager.print returns, and DocumentPrintAdapter.onWrite puts
	 * it into the pass-through broadcast.
	 */
	public static PrintJobId printJobId = null;
	/**
	 * Built with Uri.parse from the work file's absolute path, so it is a path-only Uri with no
	 * scheme; startDirectOfficeService needs it non-null, and the pass-through broadcast sends it
	 * as a string.
	 */
	public Uri sharedUri;
	public FirebaseCrashlytics mCrashlytics;
	public static final Pattern URL_PATTERN = Pattern.compile(
			"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)" + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Starts as the intent's resolved type and can be replaced by a mapping from mExtension;
	 * together with mExtension it decides every isPdfFile, isOfficeFile, isTiffFile and
	 * isImageFile test.
	 */
	public String mDocMimeType;
	/**
	 * Taken from the shared URL or the display name; the type checks accept a match on either this
	 * or mDocMimeType, so a file named x.pdf counts as PDF even under a generic MIME type.
	 */
	public String mExtension;
	/**
	 * The app-wide default preferences; print attributes are stored apart from them, in the
	 * activity-private getPreferences(0).
	 */
	public SharedPreferences mPreferences = null;
	public FloatingActionButton mPdfButton;
	public WebView mWebView;
	/**
	 * The attributes from the latest onLayout call of either adapter, saved back to activity
	 * preferences in onFinish.
	 */
	public PrintAttributes mPrintAttributes;
	public PageCountTask mPageCountTask;
	public RenderTask mRenderTask;
	public PdfRender mPdfRender;
	public PrintJobTask mPrintTask;
	public LinearLayout mProgressLayout;
	public TextView mProgressText;
	/**
	 * Holds, depending on the path, the shared text, the trimmed URL that is loaded, or the
	 * escaped HTML built by textFileToString.
	 */
	public String mTextString;
	public String mOrientationPreference;
	/**
	 * buildPrintAttributes and PrintJobTask treat a preference equal to element 1 of this array as
	 * portrait and any other value as landscape.
	 */
	public String[] mOrientationPrefsValues;
	/**
	 * Filled in only when the print service binding in onCreate reports back, which happens after
	 * processIfAllowed has started, so it is false until then.
	 */
	public boolean mIsOrientationDefault;
	public Analytics mAnalytics;
	public SplitInstallManager mSplitInstallManager;
	public LoadBitmapTask mLoadBitmapTask;
	/**
	 * Page count reported to the print framework by DocumentPrintAdapter.onLayout; PageCountTask
	 * sets it, and a value of 0 ends the job with a reading error.
	 */
	public int mTotalPages = 0;
	/**
	 * Set by onReceivedError; the next onPageFinished then finishes with a loading error instead
	 * of showing the page.
	 */
	public boolean mUrlLoadFailed = false;
	/**
	 * Size of page 1 of the work file, read only when the page count is positive; PrintJobTask
	 * compares its width and height to choose portrait or landscape media.
	 */
	public SizeD mSizeD;
	/**
	 * Replaced in onCreate with the resources' display metrics and passed to LoadBitmapTask.
	 */
	public DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	/**
	 * Cancelled by finishError, onDestroy and the INSTALLING and INSTALLED install states;
	 * otherwise it ends the task two minutes after starting.
	 */
	public DownloadTimeoutTask mDownloadTimeoutTask;

	@SuppressLint("StaticFieldLeak")
	public final class RenderTask extends CoroutinesAsyncTask {
		@Override
		public final Object doInBackground(Object[] params) {
			DirectOfficeClient officeRender = mOfficeRender;
			if (officeRender == null) {
				return null;
			}
			String mInputFile = officeRender.sourceUri;
			// When the service is not connected nothing is rendered; startDirectOfficeService
			// avoids that by queueing the task in pendingTasks until the connection exists.
			if (officeRender.service != null) {
				try {
					FirebaseCrashlytics.getInstance().log("render mInputFilePatht = " + mInputFile);
					Timber.d("render mInputFilePatht = %s", mInputFile);
					officeRender.service.render(mInputFile, officeRender.callback);
				} catch (RemoteException e) {
					FirebaseCrashlytics.getInstance().log("Unable to render the file = " + mInputFile);
					Timber.e(e, "Unable to render the file %s", mInputFile);
					officeRender.analytics.logEventWithParam("do_rendering", "result", "Error");
				}
			}
			return null;
		}
	}

	@SuppressLint("StaticFieldLeak")
	public final class PageCountTask extends CoroutinesAsyncTask {
		@Override
		public final Object doInBackground(Object[] params) {
			int totalPages = 0;
			PdfRender pdfRender = mPdfRender;
			if (pdfRender != null && mWorkFile != null) {
				// init comes before both queries and deinit after them, so the renderer is opened
				// only for this count.
				pdfRender.init();
				totalPages = mPdfRender.getPageCountFromFilename(mWorkFile.getAbsolutePath());
				if (totalPages > 0) {
					// Pages are numbered from 1 here; a zero or negative count skips the size read
					// and leaves mSizeD as it was.
					mSizeD = mPdfRender.getPageAttributesFromFilename(mWorkFile.getAbsolutePath(), 1);
				}
				mPdfRender.deinit();
			}
			return totalPages;
		}

		@Override
		public final void onPostExecute(Object result) {
			final int totalPages = (Integer) result;
			// Unbinding and clearing mPdfRender happen once; onCancelled takes the same cleanup
			// path, and a null field means the result is ignored.
			if (mPdfRender != null) {
				mTotalPages = totalPages;
				mCrashlytics.log("totalPages =" + mTotalPages);
				Timber.d("value of total pages %d", mTotalPages);
				mPdfRender.unBindService();
				mPdfRender = null;
				// Only a positive page count starts printing; a PDF the renderer cannot read
				// reports 0 and ends with the reading error.
				if (mTotalPages > 0) {
					mCrashlytics.log("print()");
					mPrintTask = new PrintJobTask();
					mPrintTask.execute();
				} else {
					finishError(getString(R.string.calnolin_document_reading_error));
				}
			}
		}

		@Override
		public final void onCancelled(Object result) {
			if (mPdfRender != null) {
				mPdfRender.unBindService();
				mPdfRender = null;
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	public final class PrintJobTask extends CoroutinesAsyncTask {
		@Override
		public final void onPreExecute() {
			mProgressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public final void onPostExecute(Object result) {
			mProgressLayout.setVisibility(View.GONE);
		}

		@Override
		public final Object doInBackground(Object[] params) {
			mCrashlytics.log("printManagerPrint()");
			// Skips all work once the activity is finishing, for example after finishError from an
			// earlier step.
			if (!isFinishing()) {
				// printDocument sends TIFF files here; when mDocMimeType is image/tiff this test
				// is true and the file goes through loadBitmap instead of PrintManager.
				if (isImageFile()) {
					mCrashlytics.log("printManagerPrint(): isImageFile(): true");
					loadBitmap();
				} else {
					mCrashlytics.log("printManagerPrint(): isImageFile(): false");
					PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
					PrintAttributes attributesInfo = PrintAttributesPrefs.loadPrintAttributes(
							getPreferences(0), ShareToPrintActivity.this);

					// With saved attributes and a known page size, the stored media size is
					// rewritten before printing. If the orientation default is on, media follows
					// the page shape, so an 842 by 595 page gives landscape; if it is off, a
					// preference equal to element 1 gives portrait and anything else landscape,
					// whatever the page shape.
					if (attributesInfo != null && mSizeD != null) {
						mCrashlytics.log("mSizeD width = " + mSizeD.getWidth() + " && mSizeD height = " + mSizeD.getHeight());

						if (mSizeD.getWidth() > mSizeD.getHeight()) {
							mCrashlytics.log("mSizeD.getWidth() > mSizeD.getHeight()");
							if (mIsOrientationDefault) {
								PrintAttributesPrefs.saveMediaSize(ShareToPrintActivity.this, getPreferences(0),
										attributesInfo.getMediaSize().asLandscape());
							} else {
								if (TextUtils.equals(mOrientationPrefsValues[1],
										mOrientationPreference)) {
									PrintAttributesPrefs.saveMediaSize(ShareToPrintActivity.this, getPreferences(0),
											attributesInfo.getMediaSize().asPortrait());
								} else {
									PrintAttributesPrefs.saveMediaSize(ShareToPrintActivity.this, getPreferences(0),
											attributesInfo.getMediaSize().asLandscape());
								}
							}
						} else {
							mCrashlytics.log("mSizeD.getWidth() <= mSizeD.getHeight()");
							if (mIsOrientationDefault) {
								PrintAttributesPrefs.saveMediaSize(ShareToPrintActivity.this, getPreferences(0),
										attributesInfo.getMediaSize().asPortrait());
							} else {
								if (TextUtils.equals(mOrientationPrefsValues[1],
										mOrientationPreference)) {
									PrintAttributesPrefs.saveMediaSize(ShareToPrintActivity.this, getPreferences(0),
											attributesInfo.getMediaSize().asPortrait());
								} else {
									PrintAttributesPrefs.saveMediaSize(ShareToPrintActivity.this, getPreferences(0),
											attributesInfo.getMediaSize().asLandscape());
								}
							}
						}
					} else {
						// With no saved attributes or no page size, the default orientation case
						// reloads the stored attributes, which can still be null, and the other
						// case builds them from the color and orientation preferences.
						if (mIsOrientationDefault) {
							attributesInfo = PrintAttributesPrefs.loadPrintAttributes(getPreferences(0), ShareToPrintActivity.this);
						} else {
							attributesInfo = buildPrintAttributes();
						}
					}

					try {
						// The job id is kept statically so that onWrite can attach it to the
						// pass-through broadcast for office files.
						PrintJob printJob = printManager.print(mDocumentName, new DocumentPrintAdapter(), attributesInfo);
						ShareToPrintActivity.printJobId = printJob == null ? null : printJob.getId();
					} catch (IllegalStateException e) {
						mCrashlytics.log("Caught IllegalStateException");
						Timber.e(e, "Caught IllegalStateException");
					} catch (ActivityNotFoundException e) {
						mCrashlytics.log("Caught ActivityNotFoundException");
						Timber.e(e, "Caught ActivityNotFoundException");
					}
				}
			}
			return null;
		}
	}

	/**
	 * Shows the message, logs it to analytics, stops the download timeout and ends the task. The
	 * toast is posted through runOnUiThread, so callers on any thread can use it; finishing does
	 * not stop the caller's code, so callers must return right after.
	 */
	public final void finishError(String error) {
		mCrashlytics.log("finishError() error = " + error);
		runOnUiThread(() -> Toast.makeText(ShareToPrintActivity.this, error, Toast.LENGTH_LONG).show());
		if (mAnalytics != null) {
			mAnalytics.logEventWithParam("share_error", "error", error);
		}

		if (mDownloadTimeoutTask != null) {
			mDownloadTimeoutTask.cancel(true);
		}

		finishAndRemoveTask();
	}

	/**
	 * Replaces the work file with the full content of the URI. It returns nothing, so after a
	 * failure callers can only see it through isFinishing(), which finishError has made true.
	 */
	public final void copyToWorkFile(Uri documentUri, File workFile) {
		try {
			// An old file of the same name is deleted first, so stale bytes never survive a
			// shorter new copy.
			if (workFile.exists()) {
				workFile.delete();
			}
			// The nested try-with-resources closes both streams even when the copy fails partway.
			try (InputStream inputStream = getContentResolver().openInputStream(documentUri)) {
				try (OutputStream outputStream = new FileOutputStream(workFile)) {
					StreamUtils.copy(inputStream, outputStream);
				}
			} catch (IOException | SecurityException e) {
				mCrashlytics.log("Could not save work file");
				Timber.e(e, "Could not save work file");
				finishError(getString(R.string.calnolin_document_reading_error));
				return;
			}
		} catch (IllegalStateException e) {
			mCrashlytics.log("Could not read the document");
			finishError(getString(R.string.calnolin_document_reading_error));
			return;
		}
	}

	@SuppressLint("DefaultLocale")
	public final void printDocument() {
		Timber.d("(printDocument) mWorkFile= %s", mWorkFile);
		mCrashlytics.log("(printDocument) mWorkFile= " + mWorkFile);
		if (isPdfFile() || isOfficeFile() || isTiffFile()) {
			if (isPdfFile() || isOfficeFile()) {
				mCrashlytics.log("isPdfFile() || isOfficeFile() = true");
				mPageCountTask = new PageCountTask();
				// Needs mPdfRender to be non-null; PageCountTask clears it when it finishes or is
				// cancelled, so this path can run only once for each PdfRender.
				mPdfRender.whenBound(mPageCountTask);
				return;
			}
			mCrashlytics.log("isTiffFile() = true");
			mCrashlytics.log("print()");
			mPrintTask = new PrintJobTask();
			mPrintTask.execute();
			return;
		} else {
			mCrashlytics.log("Error: Unsupported document format");
			finishError(getString(R.string.calnolin_unsupported_document_type));
			return;
		}
	}

	/**
	 * Continues a shared PDF link once FileDownloadTask has saved it to the work file.
	 */
	@Override
	public final void onDownloadFinished(String status) {
		mCrashlytics.log("onDownloadFinished() status = " + status);
		mProgressLayout.setVisibility(View.GONE);
		// Only the exact status "OK" counts as success; any other value, null included, ends with
		// the download error.
		if ("OK".equals(status)) {
			printDocument();
		} else {
			finishError(getString(R.string.calnolin_web_downloading_error));
		}
	}

	/**
	 * Main dispatch for the incoming intent. It runs from onCreate and runs again from
	 * onActivityResult after the EULA is accepted, so it rebuilds every field it uses each time it
	 * runs.
	 */
	public final void processIfAllowed() {
		mCrashlytics.log("enter processIfAllowed");
		Timber.d("processIfAllowed");
		// Without EULA acceptance it starts EulaActivity with request code 100 and returns;
		// onActivityResult either cancels the job or calls this method again.
		if (!((CalnolinApplication) getApplication()).isEulaAccepted()) {
			mCrashlytics.log("Missing EULA acceptance, requesting");
			Timber.d("Missing EULA acceptance, requesting");
			startActivityForResult(new Intent(this, EulaActivity.class), 100);
			return;
		} else {
			// The referrer is resolved in this order: getReferrer(), the EXTRA_REFERRER extra,
			// EXTRA_REFERRER_NAME, the host of the content URI, and finally "unknown". For
			// ACTION_SEND with none of the first three and a content URI with host h, the logged
			// source is "share, h".
			if (mAnalytics != null) {
				final Uri contentUri = getContentUri();
				String referer;
				if (getReferrer() != null) {
					referer = getReferrer().toString();
				} else {
					Bundle extras = getIntent().getExtras();
					Object extraReferrer;
					// referer is assigned inside the condition, so a non-empty EXTRA_REFERRER
					// value is kept and only an empty or missing one falls through to the name
					// extra.
					if (extras == null || (extraReferrer = extras.get(Intent.EXTRA_REFERRER)) == null
							|| TextUtils.isEmpty(referer = extraReferrer.toString())) {
						referer = getIntent().getStringExtra(Intent.EXTRA_REFERRER_NAME);
						if (TextUtils.isEmpty(referer)) {
							if (contentUri != null && !TextUtils.isEmpty(contentUri.getHost())) {
								referer = contentUri.getHost();
							} else {
								referer = "unknown";
							}
						}
					}
				}
				final String action = getIntent().getAction();
				if (Intent.ACTION_SEND.equals(action)) {
					referer = "share, " + referer;
				} else if (Intent.ACTION_VIEW.equals(action)) {
					referer = "open, " + referer;
				}

				Timber.d("processIfAllowed() referrer=%s", referer);
				mCrashlytics.log("processIfAllowed() referrer = " + referer);
				Bundle bundle = new Bundle();
				bundle.putString("intent_source", referer);
				mAnalytics.logEvent(bundle, "share_print_source");
			}
			mCrashlytics.log("processAction");
			// resolveType uses the intent's explicit type or the type of its data URI; null means
			// nothing can be chosen and the job ends as unsupported.
			mDocMimeType = getIntent().resolveType(this);
			if (mDocMimeType == null) {
				finishError(getString(R.string.calnolin_unsupported_document_type));
			} else {
				mCrashlytics.log("(processAction) mDocMimeType = " + mDocMimeType);
				Timber.i("(processAction) mDocMimeType %s", mDocMimeType);
				mTmpDir = new File(getFilesDir(), "tmp");
				if (!mTmpDir.exists())
					mTmpDir.mkdir();
				// Both orientation values are read here, so buildPrintAttributes and PrintJobTask
				// rely on this method having run first.
				mOrientationPreference = mPreferences.getString(
						getString(R.string.calnolin_preference_key__orientation), null);
				mOrientationPrefsValues = getResources().getStringArray(
						R.array.calnolin_orientationPrefsValues);
				// Shared text is tried as a URL with a file extension first; only an extension
				// that maps to PDF leads to a download, and everything else is handled as text or
				// a web page.
				if (mDocMimeType.startsWith("text/")) {
					mCrashlytics.log("mDocMimeType start with text/");
					mTextString = getIntent().getStringExtra(Intent.EXTRA_TEXT);
					mCrashlytics.log("mTextString = " + mTextString);
					mExtension = MimeTypeMap.getFileExtensionFromUrl(mTextString);
					if (!mExtension.isEmpty()) {
						mCrashlytics.log("mExtension = " + mExtension);
						// The mapped type can be null for an unknown extension; isPdfFile can
						// still be true through mExtension.
						mDocMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mExtension);
						if (isPdfFile()) {
							mCrashlytics.log("isPdfFile() = true");
							String url_pdf = mTextString;
							// guessFileName derives a file name from the URL, and separators are
							// replaced so the name cannot reach outside mTmpDir: "a/b.pdf" becomes
							// "a_b.pdf".
							String filename = URLUtil.guessFileName(url_pdf, null, null);
							mExtension = MimeTypeMap.getFileExtensionFromUrl(filename);
							mWorkFile = new File(mTmpDir, filename.replace(File.separator, "_"));
							mCrashlytics.log("mWorkFile =" + mWorkFile);
							FileDownloadTask storedPrinter = new FileDownloadTask(
									this);
							mProgressText.setText(R.string.calnolin_process_downloading);
							mProgressLayout.setVisibility(View.VISIBLE);
							mDocumentName = mWorkFile.getName();
							// The download runs with the URL and target path as parameters; its
							// result comes back through onDownloadFinished, which calls
							// printDocument.
							storedPrinter.execute(url_pdf,
									mWorkFile.getAbsolutePath());
						} else {
							mCrashlytics.log("isPdfFile() = false");
							handleTextOrUrl(mTextString);
						}
					} else {
						handleTextOrUrl(mTextString);
					}
				} else {
					Uri fileUri = getContentUri();
					Timber.i("File Uri = %s", fileUri);
					mCrashlytics.log("File Uri = " + fileUri);
					if (fileUri == null) {
						finishError(getString(R.string.calnolin_document_reading_error));
					} else {
						// The work file is created and filled before the MIME fallback below,
						// since that fallback reads the work file's name.
						mWorkFile = createWorkFile(fileUri);
						copyToWorkFile(fileUri, mWorkFile);
						if (TextUtils.isEmpty(mDocMimeType) ||
								mDocMimeType.equals("*/*")) {
							mDocMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(
									mWorkFile.getName()));
						}
						mCrashlytics.log("mDocMimeType = " + mDocMimeType);
						if (mWorkFile != null) {
							mDocumentName = mWorkFile.getName();
							try {
								sharedUri = Uri.parse(mWorkFile.getAbsolutePath());
							} catch (IllegalArgumentException e) {
								Timber.e("The selected file %s can't be shared!", mWorkFile);
								mCrashlytics.log("The selected file " + mWorkFile + " can't be shared!");
								finishError(getString(R.string.calnolin_document_reading_error));
								mCrashlytics.log("exit processIfAllowed");
								return;
							}
							mCrashlytics.log("Input File : " + mWorkFile);
							Timber.d("Input File %s", mWorkFile);
							// Office and TIFF files need Play services to report 0, its success
							// code; otherwise they are rejected as unsupported.
							if (isOfficeFile() || isTiffFile()) {
								if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext(),
										GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0) {
									mCrashlytics.log("called isGooglePlayServicesAvailable()");
									startDirectOffice();
								} else {
									mCrashlytics.log("Unsupported Document Format");
									finishError(getString(R.string.calnolin_unsupported_document_type));
								}
							} else if (isImageFile()) {
								mCrashlytics.log("isImageFile() = true");
								if (!isFinishing()) {
									loadBitmap();
								}
							} else {
								mCrashlytics.log("Calling printDocument()");
								printDocument();
							}
						}
					}
				}
			}
			mCrashlytics.log("exit processIfAllowed");
		}
	}

	/**
	 * Returns EXTRA_STREAM for ACTION_SEND, the data URI for ACTION_VIEW, and null for any other
	 * action. It logs through mCrashlytics, so onCreate sets that field before calling it.
	 */
	public final Uri getContentUri() {
		Uri contentUri = null;
		final String action = getIntent().getAction();
		mCrashlytics.log("getContentUri Intent action = " + action);
		Timber.d("getContentUri Intent action = %s", action);
		if (Intent.ACTION_SEND.equals(action)) {
			contentUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		} else if (Intent.ACTION_VIEW.equals(action)) {
			contentUri = getIntent().getData();
		}
		return contentUri;
	}

	/**
	 * Installs the client for the shared-link page. It drives the loading indicator and the print
	 * button and turns load errors into finishError, which it reaches through mUrlLoadFailed.
	 */
	public final void setupWebViewClient() {
		final LinearLayout loadingContainer = (LinearLayout) this
				.findViewById(R.id.loading_progress_container);

		mCrashlytics.log("Web or Text print " + mDocumentName);
		Timber.d("Web or Text print %s", mDocumentName);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This older overload decodes the URL before parsing, so both overloads pass a Uri
				// to handleUrl.
				return handleUrl(Uri.parse(Uri.decode(url)));
			}

			@Override
			public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(request.getUrl());
			}

			private boolean handleUrl(Uri uri) {
				final String url = uri.toString();
				Timber.i("url: %s", url);
				mCrashlytics.log("url: " + url);

				// Handle http(s) scheme normally.
				if (uri.getScheme().startsWith("http")) {
					return false;
				}

				// For an "intent:" URL, its browser_fallback_url is loaded if it is a network URL.
				// Otherwise the original shared text is expanded again. Returning true keeps the WebView
				// from loading the intent URL.
				if (url.startsWith("intent:")) {
					try {
						final String fallbackUrl = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
								.getStringExtra("browser_fallback_url");
						if (fallbackUrl == null || !URLUtil.isNetworkUrl(fallbackUrl)) {
							UrlExpandTask expandTask = new UrlExpandTask(ShareToPrintActivity.this);
							expandTask.execute(mTextString);
						} else {
							mWebView.loadUrl(fallbackUrl);
							setupWebViewClient();
						}
						return true;
					} catch (URISyntaxException use) {
						// An intent URL that cannot be parsed ends the job with the loading error.
						finishError(getString(R.string.calnolin_url_loading_error));
						return false;
					}
				}
				// Schemes other than http and intent are left for the WebView to load itself.
				return false;
			}

			@Override
			public final void onPageFinished(WebView view, String url) {
				mCrashlytics.log("onPageFinished()");
				// The error flag is checked before anything is shown, so a failed load never
				// reveals the WebView's error page or the print button.
				if (mUrlLoadFailed) {
					mCrashlytics.log("Unable to load share url");
					finishError(getString(R.string.calnolin_url_loading_error));
					return;
				}
				if (mWebView != null) {
					mWebView.setVisibility(View.VISIBLE);

				}
				if (loadingContainer != null) {
					final int loadingContainerVisibility = loadingContainer.getVisibility();
					if (loadingContainerVisibility == View.VISIBLE) {
						loadingContainer.setVisibility(View.GONE);
					}
				}
				if (mPdfButton != null) {
					final int pdfButtonVisibility = mPdfButton.getVisibility();
					if (pdfButtonVisibility == View.GONE) {
						mPdfButton.show();
					}
				}
				// Animates scrollY from the content height back to 0 over 1.5 seconds, so the page
				// scrolls up to its top once loaded.
				ObjectAnimator animator = ObjectAnimator.ofInt(mWebView, "scrollY", mWebView
						.getContentHeight(), 0);
				animator.setDuration(1500L);
				animator.start();
			}

			@Override
			public final void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				int loadingContainerVisibility;
				mCrashlytics.log("onPageStarted()");
				mWebView.setVisibility(View.INVISIBLE);
				if (loadingContainer != null) {
					loadingContainerVisibility = loadingContainer.getVisibility();
					if (loadingContainerVisibility == View.GONE) {
						loadingContainer.setVisibility(View.VISIBLE);
					}
				}
				if (mPdfButton != null) {
					loadingContainerVisibility = mPdfButton.getVisibility();
					if (loadingContainerVisibility == View.VISIBLE) {
						mPdfButton.hide();
					}
				}
			}

			@Override
			public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mCrashlytics.log("onReceivedError() errorCode : + error.getErrorCode() + error " +
						"description : " + description);
				// Only the flag is set here; finishing happens in the onPageFinished call that
				// follows.
				mUrlLoadFailed = true;
			}

			@Override
			public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				mCrashlytics.log("onReceivedError() errorCode : + error.getErrorCode() + error description : " + error.getDescription());
				// The newer overload forwards to the older one, so either callback sets the
				// failure flag.
				onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			}
		});
	}

	/**
	 * Reads the work file as text in a guessed charset and stores it in mTextString as HTML, with
	 * each line escaped and followed by "<br />".
	 */
	private void textFileToString() {
		mCrashlytics.log("textFileToString() mWorkFile: " + mWorkFile);
		StringBuilder textBuilder = new StringBuilder();
		Scanner scan = null;

		// Guess the charset from the first bytes of the file
		File file = mWorkFile;
		// The charset guess uses at most the first 1024 bytes: a 300-byte file gives headerSize
		// 300, and an empty file leaves header null.
		int headerSize = 1024;
		if (file.length() < 1024) {
			headerSize = (int) file.length();
		}
		byte[] header = null;
		if (headerSize > 0) {
			header = new byte[headerSize];
			try (FileInputStream headerStream = new FileInputStream(file)) {
				headerStream.read(header);
			} catch (IOException e) {
			}
		}
		String charsetName = null;
		// Charset lookup order is the common charsets first, then the list for the current
		// language, then PrintServiceUtils.defaultCharsetName.
		for (String charset : PrintServiceUtils.unicodeCharsets) {
			if (PrintServiceUtils.isValidEncoding(charset, header)) {
				charsetName = charset;
				break;
			}
		}
		if (charsetName == null) {
			String language = Locale.getDefault().getLanguage();
			// Chinese needs a region-specific list: country CN selects "zh-rCN", and any other
			// Chinese locale, such as zh_TW, selects "zh-rHK".
			if (language.equalsIgnoreCase("zh")) {
				if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
					language = "zh-rCN";
				} else {
					language = "zh-rHK";
				}
			}
			if (PrintServiceUtils.charsetsByLanguage.containsKey(language)) {
				for (String charset : (List<String>) PrintServiceUtils.charsetsByLanguage.get(language)) {
					if (PrintServiceUtils.isValidEncoding(charset, header)) {
						charsetName = charset;
						break;
					}
				}
			}
			if (charsetName == null) {
				charsetName = PrintServiceUtils.defaultCharsetName;
			}
		}

		try {
			InputStream inputStream = new FileInputStream(mWorkFile);
			Throwable throwable = null;
			try {
				// Scanner decodes the stream with the chosen charset; hasNextLine and nextLine
				// split on any line ending, and each line is escaped before it is appended.
				scan = new Scanner(new BufferedInputStream(inputStream), charsetName);
				while (scan.hasNextLine()) {
					textBuilder.append(Html.escapeHtml(scan.nextLine()));
					textBuilder.append("<br />");
				}
			} catch (Throwable readError) {
				throwable = readError;
				throw readError;
			} finally {
				if (inputStream != null) {
					if (throwable != null) {
						try {
							inputStream.close();
						} catch (Throwable closeError) {
							throwable.addSuppressed(closeError);
						}
					} else {
						inputStream.close();
					}
				}
			}
		} catch (IOException | NoSuchElementException | IllegalStateException e) {
			mCrashlytics.log("Text file to String error");
			Timber.e(e, "Text file to String error");
			finishError(getString(R.string.calnolin_document_reading_error));
		} finally {
			if (scan != null) {
				scan.close();
			}
		}
		mTextString = textBuilder.toString();
	}

	private String findHttpString(String resultStr) {
		mCrashlytics.log("findHttpString()  resultStr: " + resultStr);
		String url = null;
		Matcher matcher = URL_PATTERN.matcher(resultStr);
		if (matcher != null && matcher.find()) {
			url = resultStr.substring(matcher.start(1), matcher.end());
			mCrashlytics.log("http resultStr " + url);
			Timber.i("http resultStr %s", url);
		}
		return url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public final void handleTextOrUrl(String sharedText) {
		String checkText = null;
		mCrashlytics.log("handleTextOrUrl() sharedText: " + sharedText);
		if (sharedText != null)
			checkText = findHttpString(sharedText);
		if (checkText != null) {
			if (!URLUtil.isNetworkUrl(checkText.trim())) {
				finishError(getString(R.string.calnolin_unsupported_document_type));
			} else {
				// The layout switches to the web view; the print button stays hidden until
				// onPageFinished shows it.
				setContentView(R.layout.calnolin_webview);
				mWebView = findViewById(R.id.webPageView);
				mPdfButton = findViewById(R.id.printButton);
				mPdfButton.setOnClickListener(this);
				mPdfButton.hide();
				mTextString = checkText.trim();
				mWebView.loadUrl(mTextString);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setUseWideViewPort(true);
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setSupportZoom(true);

				mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				setupWebViewClient();
				try {
					// The job name becomes the host of the loaded URL; a malformed URL only logs
					// and leaves mDocumentName unchanged.
					URL tempUrl = new URL(mWebView.getUrl());
					mDocumentName = tempUrl.getHost();
				} catch (MalformedURLException malformed) {
					mCrashlytics.log("MalformedURLException!");
					Timber.e("MalformedURLException!");
				}
			}
		} else if (sharedText != null) {
			// The WebView is never attached to the layout; it exists only to render the text for
			// printing.
			mWebView = new WebView(this);
			StringBuilder stringBuilder = new StringBuilder();
			// Any of \r\n, \n\r, \r or \n ends a line, so "a\r\nb" becomes "a<br />b<br />".
			for (String line : sharedText.split("(\r\n|\n\r|\r|\n)")) {
				stringBuilder.append(Html.escapeHtml(line));
				stringBuilder.append("<br />");
			}
			mWebView.loadDataWithBaseURL(null, stringBuilder.toString(), "text/html", "UTF-8", null);
			mDocumentName = getString(R.string.calnolin_text_document);
			printWhenLoaded();
		} else {
			// With no shared text, the content URI is copied to a work file and read as text; with
			// no URI either, the job ends as unsupported.
			Uri contentUri = getContentUri();
			if (contentUri != null) {
				mWebView = new WebView(this);
				mCrashlytics.log("processTextFile() uri: " + contentUri);
				mWorkFile = createWorkFile(contentUri);
				copyToWorkFile(contentUri, mWorkFile);
				textFileToString();
				if (!isFinishing()) {
					mWebView.loadDataWithBaseURL(null, mTextString, "text/html", "UTF-8", null);
					mDocumentName = mWorkFile.getName();
				}
				printWhenLoaded();
			} else {
				finishError(getString(R.string.calnolin_unsupported_document_type));
			}
		}
	}

	/**
	 * Prints once the WebView has loaded the text; an adapter made before that can print blank
	 * pages.
	 */
	private void printWhenLoaded() {
		// Replacing the client makes each finished load call textOrWebPagePrint.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public final void onPageFinished(WebView view, String url) {
				textOrWebPagePrint();
			}
		});
	}

	/**
	 * Sends the current mWebView to PrintManager through WebPrintDocumentAdapter, which takes the
	 * WebView's print adapter when it is constructed, so mWebView must be set before this call.
	 */
	public final void textOrWebPagePrint() {
		mCrashlytics.log("textOrWebPagePrint()");
		PrintDocumentAdapter adapter = new ShareToPrintActivity.WebPrintDocumentAdapter();
		if (!isFinishing()) {
			PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
			PrintAttributes attributesInfo = PrintAttributesPrefs.loadPrintAttributes(
					getPreferences(0), this);
			// With no saved attributes, orientation and color come from preferences through
			// buildPrintAttributes.
			if (attributesInfo == null) {
				attributesInfo = buildPrintAttributes();
			}
			try {
				PrintJob printJob = printManager.print(mDocumentName, adapter, attributesInfo);
				printJobId = printJob == null ? null : printJob.getId();
			} catch (IllegalStateException e) {
				mCrashlytics.log("Caught IllegalStateException");
				Timber.e(e, "Caught IllegalStateException");
			}
		}
	}

	/**
	 * Builds, but does not create, a file in mTmpDir named after the document, and sets mExtension
	 * as a side effect. For content URIs the display name comes from OpenableColumns; otherwise,
	 * or on any failure, it is the URI's last path segment.
	 */
	public final File createWorkFile(Uri uri) {
		final ContentResolver resolver = getContentResolver();
		String displayName = null;

		if (resolver != null && "content".equals(uri.getScheme())) {
			String[] columns = {
					OpenableColumns.DISPLAY_NAME
			};
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(uri, columns, null, null, null);
				if (cursor == null) {
					mCrashlytics.log("getContentName(): cursor is null");
					Timber.w("getContentName(): cursor is null");
				} else {
					// Only the first row's single requested column is read; an exception from an
					// empty cursor is caught below, and the last path segment is used instead.
					cursor.moveToFirst();
					displayName = cursor.getString(0);
				}
			} catch (Exception e) {
				mCrashlytics.log("getContentName() failed");
				Timber.w(e, "getContentName() failed");
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		if (displayName == null) {
			displayName = uri.getLastPathSegment();
		}

		mExtension = MimeTypeMap.getFileExtensionFromUrl(displayName);

		// When MimeTypeMap finds no extension, the text after the last dot is used unless there is
		// no dot or the dot comes first: "a.b.pdf" gives "pdf", while ".hidden" gives "".
		if (TextUtils.isEmpty(mExtension)) {
			if (displayName != null && displayName.lastIndexOf(".") != -1 && displayName.lastIndexOf(".") != 0) {
				mExtension = displayName.substring(displayName.lastIndexOf(".") + 1);
			} else {
				mExtension = "";
			}
		}
		// Without any extension, an image type gets the name "unknown.tif", whose "tif" extension
		// makes isTiffFile true; any other type is named "unknown".
		if (TextUtils.isEmpty(mExtension)) {
			if (mDocMimeType != null && mDocMimeType.startsWith("image/")) {
				displayName = "unknown" + ".tif";
				mExtension = MimeTypeMap.getFileExtensionFromUrl(displayName);
			} else {
				displayName = "unknown";
			}
		}
		// Separators in the display name are replaced with "_" so the file stays directly inside
		// mTmpDir.
		File workFile = new File(mTmpDir, displayName.replace(File.separator, "_"));

		return workFile;
	}

	/**
	 * Requests the DirectOfficeService module from the split install manager; progress and
	 * completion then arrive through mListener while the activity is resumed. A failure to start
	 * goes to ShareInstallCallbacks.
	 */
	public final void installDirectOfficeOnDemand() {
		mCrashlytics.log("installDirectOfficeOnDemand ...");
		Timber.d("installDirectOfficeOnDemand ...");
		SplitInstallRequest.Builder builder = SplitInstallRequest.newBuilder();
		builder.addModule("DirectOfficeService");
		SplitInstallRequest request = builder.build();
		mSplitInstallManager.startInstall(request)
				.addOnSuccessListener(sessionId -> mCrashlytics.log("startInstall() sessionId = " + sessionId))
				.addOnFailureListener(new ShareInstallCallbacks(this));

		// The timeout starts only while the downloaded flag is false; the INSTALLING state sets
		// that flag, so later installs run without a time limit.
		if (!mPreferences.getBoolean(getString(R.string.calnolin_preference_key__office_renderer_downloaded),
				false)) {
			mCrashlytics.log("setDownloadTimeOut()");
			mDownloadTimeoutTask = new DownloadTimeoutTask();
			mDownloadTimeoutTask.execute();
		}
	}

	@SuppressLint("StaticFieldLeak")
	public final class DownloadTimeoutTask extends CoroutinesAsyncTask {
		@Override
		public final Object doInBackground(Object[] params) {
			try {
				Thread.sleep(120000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		public final void onPostExecute(Object result) {
			mCrashlytics.log("Download Timeout");
			String message = getString(R.string.calnolin_office_renderer_download_timed_out);
			mProgressLayout.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			finishAndRemoveTask();
		}
	}

	/**
	 * Builds attributes from preferences alone. Element 1 of the orientation values gives
	 * UNKNOWN_PORTRAIT and anything else UNKNOWN_LANDSCAPE; a color preference equal to element 0
	 * or 2 gives color, and any other value, null included, gives monochrome.
	 */
	public final PrintAttributes buildPrintAttributes() {
		final boolean isPortrait;
		final String colorPreference = mPreferences.getString(
				getString(R.string.calnolin_preference_key__color), null);
		final String[] mColorPrefsValues = getResources().getStringArray(R.array.calnolin_colorPrefsValues);
		// mOrientationPrefsValues is loaded in processIfAllowed, so this method needs that step to
		// have run.
		isPortrait = TextUtils.equals(mOrientationPrefsValues[1], mOrientationPreference);
		final PrintAttributes attributes;
		if (isPortrait) {
			attributes = new PrintAttributes.Builder()
					.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT)
					.setColorMode(
							TextUtils.equals(mColorPrefsValues[0], colorPreference)
									|| TextUtils.equals(mColorPrefsValues[2], colorPreference)
									? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME)
					.build();
		} else {
			attributes = new PrintAttributes.Builder()
					.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE)
					.setColorMode(
							TextUtils.equals(mColorPrefsValues[0], colorPreference)
									|| TextUtils.equals(mColorPrefsValues[2], colorPreference)
									? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME)
					.build();
		}

		return attributes;
	}

	public final void loadBitmap() {
		mCrashlytics.log("loadBitmap()");
		mLoadBitmapTask = new LoadBitmapTask(this, mDocumentName,
				mDisplayMetrics, new ShareInstallCallbacks(this));
		Uri uri = Uri.fromFile(mWorkFile);
		mLoadBitmapTask.execute(uri);
	}

	/**
	 * True for the image/tiff type or a TIF or TIFF extension in any letter case.
	 */
	public final boolean isTiffFile() {
		return TextUtils.equals(mDocMimeType, "image/tiff")
				|| (!TextUtils.isEmpty(mExtension)
				&& (mExtension.equalsIgnoreCase("TIF") || mExtension.equalsIgnoreCase("TIFF")));
	}

	public final boolean isPdfFile() {
		return TextUtils.equals(mDocMimeType, "application/pdf")
				|| (!TextUtils.isEmpty(mExtension) && (mExtension.equalsIgnoreCase("PDF")));
	}

	/**
	 * True for any of the six Word, PowerPoint and Excel MIME types or for any of their six
	 * extensions, compared ignoring case.
	 */
	public final boolean isOfficeFile() {
		return TextUtils.equals(mDocMimeType, "application/msword")
				|| TextUtils.equals(mDocMimeType, "application/vnd.ms-powerpoint")
				|| TextUtils.equals(mDocMimeType, "application/vnd.ms-excel")
				|| TextUtils.equals(mDocMimeType,
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document")
				|| TextUtils.equals(mDocMimeType,
				"application/vnd.openxmlformats-officedocument.presentationml.presentation")
				|| TextUtils.equals(mDocMimeType,
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
				|| (!TextUtils.isEmpty(mExtension) && (mExtension.equalsIgnoreCase("PPT")
				|| mExtension.equalsIgnoreCase("PPTX") || mExtension.equalsIgnoreCase("DOC")
				|| mExtension.equalsIgnoreCase("DOCX") || mExtension.equalsIgnoreCase("XLS")
				|| mExtension.equalsIgnoreCase("XLSX")));
	}

	/**
	 * Depends on the MIME type only; an extension alone never makes a file an image.
	 */
	private boolean isImageFile() {
		return mDocMimeType != null && mDocMimeType.startsWith("image/");
	}

	/**
	 * Sends the work file to the printer byte for byte as a single document, with the page count
	 * from mTotalPages. After writing an office file it also broadcasts the file's location to
	 * FilePassThrough.
	 */
	public final class DocumentPrintAdapter extends PrintDocumentAdapter {
		@Override
		public final void onFinish() {
			mCrashlytics.log("onFinish()");
			if (mAnalytics != null) {
				mAnalytics.logEvent(null, "share_success");
			}
			// The attributes from the last onLayout are saved to the activity preferences, so the
			// next job starts with them.
			if (mPrintAttributes != null) {
				org.calnolin.printplugin.PrintAttributesPrefs.savePrintAttributes(ShareToPrintActivity.this, getPreferences(0), mPrintAttributes);
			}
			// finishAndRemoveTask only schedules the close, so the work file is still deleted and
			// super.onFinish still runs afterwards.
			finishAndRemoveTask();
			if (mWorkFile != null) {
				mWorkFile.delete();
			}
			super.onFinish();
		}

		@Override
		public final void onLayout(PrintAttributes oldPrintAttributes, PrintAttributes newPrintAttributes, CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback layoutResultCallback, Bundle extras) {
			// A null signal or callback returns without answering the framework.
			if (cancellationSignal == null || layoutResultCallback == null)
				return;
			if (cancellationSignal.isCanceled()) {
				layoutResultCallback.onLayoutCancelled();
				return;
			} else {
				mCrashlytics.log("Total page count is =" + mTotalPages);
				Timber.d("Total page count is %d", mTotalPages);
				mPrintAttributes = newPrintAttributes;
				// The second argument is the layout-changed flag: office files always report a
				// changed layout, PDFs and TIFFs report none.
				layoutResultCallback.onLayoutFinished(
						new PrintDocumentInfo.Builder(mDocumentName)
								.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
								.setPageCount(mTotalPages)
								.build(),
						isOfficeFile());
			}
		}

		@Override
		public final void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback writeResultCallback) {
			if (writeResultCallback == null)
				return;

			// The whole file is copied whatever pageRanges asks for, and the result is reported as
			// ALL_PAGES.
			try (InputStream inputStream = new FileInputStream(mWorkFile);
				 OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
				StreamUtils.copy(inputStream, outputStream);
			} catch (IOException e) {
				mCrashlytics.log("onWrite failed");
				Timber.e(e, "onWrite failed");
				writeResultCallback.onWriteFailed(null);
				return;
			}
			writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
			// Office files are also broadcast to FilePassThrough with the path-only sharedUri, the
			// MIME type, the job id and the requested ranges as a string. Read permission on that
			// URI is granted to the plugin package first, and nothing is sent when the work file
			// is gone or sharedUri is null.
			if (isOfficeFile()) {
				mCrashlytics.log("sendFilePassThroughString()");
				final String CALNOLIN_FILE_PASS_THROUGH_ACTION = "org.calnolin.printplugin.FILE_PASS_THROUGH";
				final String CALNOLIN_FILE_PASS_THROUGH_FILE_URI = "org.calnolin.printplugin.FILE_URI";
				final String CALNOLIN_FILE_PASS_THROUGH_FILE_MIME = "org.calnolin.printplugin.FILE_MIME";
				final String CALNOLIN_FILE_PASS_THROUGH_FILE_JOB_ID = "org.calnolin.printplugin.FILE_JOB_ID";
				final String CALNOLIN_FILE_PASS_THROUGH_FILE_PAGE_RANGE = "org.calnolin.printplugin.PAGE_RANGE";
				Intent intent = new Intent(getApplicationContext(), FilePassThrough.class);
				intent.setAction(CALNOLIN_FILE_PASS_THROUGH_ACTION);
				String calnolinPrintPluginPackage = "org.calnolin.printplugin";
				if (sharedUri != null && mWorkFile.exists()) {
					intent.putExtra(CALNOLIN_FILE_PASS_THROUGH_FILE_URI, sharedUri.toString());
					mCrashlytics.log("Passthrough file uri is " + sharedUri.toString());
					Timber.d("Passthrough file uri is %s", sharedUri.toString());
					intent.putExtra(CALNOLIN_FILE_PASS_THROUGH_FILE_MIME, mDocMimeType);
					intent.putExtra(CALNOLIN_FILE_PASS_THROUGH_FILE_JOB_ID, printJobId.toString());
					intent.putExtra(CALNOLIN_FILE_PASS_THROUGH_FILE_PAGE_RANGE,
							PageRangeUtil.pageRangesToString(pageRanges));
					getApplicationContext().grantUriPermission(calnolinPrintPluginPackage, sharedUri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Wraps the WebView's own print adapter, recording the attributes and cleaning up around it.
	 * The delegate is created when the object is constructed, from whatever mWebView holds then.
	 */
	private class WebPrintDocumentAdapter extends PrintDocumentAdapter {
		final PrintDocumentAdapter delegate = ShareToPrintActivity.this.mWebView.createPrintDocumentAdapter();

		@Override
		public void onFinish() {
			// The delegate finishes first, then the WebView is destroyed and cleared before the
			// attributes are saved and the work file deleted.
			if (delegate != null) {
				delegate.onFinish();
			}
			if (mWebView != null) {
				mWebView.destroy();
				mWebView = null;
			}
			if (mPrintAttributes != null) {
				org.calnolin.printplugin.PrintAttributesPrefs.savePrintAttributes(ShareToPrintActivity.this, getPreferences(0), mPrintAttributes);
			}
			if (mWorkFile != null) {
				mWorkFile.delete();
			}
			if (mAnalytics != null) {
				mAnalytics.logEvent(null, "share_success");
			}
			finishAndRemoveTask();
		}

		@Override
		public void onLayout(PrintAttributes oldPrintAttributes, PrintAttributes newPrintAttributes,
							 CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback layoutResultCallback,
							 Bundle extras) {
			// The new attributes are recorded before delegating, so onFinish saves the last ones
			// used.
			ShareToPrintActivity.this.mPrintAttributes = newPrintAttributes;
			if (delegate != null) {
				delegate.onLayout(oldPrintAttributes, newPrintAttributes, cancellationSignal, layoutResultCallback, extras);
			}
		}

		@Override
		public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
							CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback writeResultCallback) {
			if (delegate != null) {
				// The delegate is always asked for all pages, whatever the framework requested.
				delegate.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, cancellationSignal,
						writeResultCallback);
			}
		}
	}

	/**
	 * Chooses among three states of the office module: installed, so the service starts;
	 * downloaded before, so the install is started again; or never downloaded, so the user is
	 * asked in a dialog whose buttons and cancel go to DialogButtonListener, DialogClickHandler2
	 * and ShareCancelListener.
	 */
	private void startDirectOffice() {
		mCrashlytics.log("startDirectOffice()");
		if (mSplitInstallManager != null && mSplitInstallManager.getInstalledModules().contains("DirectOfficeService")) {
			mCrashlytics.log("DirectOffice is installed");
			Timber.d("DirectOffice is installed");
			startDirectOfficeService();
		} else if (mPreferences.getBoolean(getString(R.string.calnolin_preference_key__office_renderer_downloaded),
				false)) {
			mCrashlytics.log("DirectOffice is downloaded");
			Timber.d("DirectOffice is downloaded");
			installDirectOfficeOnDemand();
		} else {
			mCrashlytics.log("DirectOffice is not downloaded");
			Timber.d("DirectOffice is not downloaded");
			mCrashlytics.log("showOfficeRendererDownloadDialog()");
			String message = getString(R.string.calnolin_office_add_renderer_message);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.calnolin_office_renderer_enable),
					new DialogButtonListener(1, this));
			builder.setNegativeButton(R.string.calnolin_cancel, new DialogClickHandler2(0, this));
			builder.setOnCancelListener(new ShareCancelListener(this));
			builder.show();
		}
	}

	/**
	 * Logs the declined install and ends the job with a message that names the module; it calls
	 * mAnalytics without a null check, so mAnalytics must already be set.
	 */
	public final void cancelInstallation() {
		mCrashlytics.log("cancelInstallation()");
		mAnalytics.logEventWithParam("do_installation", "result", "Decline");
		finishError(getString(R.string.calnolin_office_renderer_not_installed,
				getString(R.string.directoffice_name)));
	}

	/**
	 * Creates the office client for sharedUri and starts rendering, or queues the render task
	 * until the service connects. It does nothing while finishing and ends with a reading error
	 * when sharedUri is null.
	 */
	public final void startDirectOfficeService() {
		mCrashlytics.log("startDirectOfficeService() ");

		if (isFinishing()) {
			return;
		}
		if (sharedUri == null) {
			mCrashlytics.log("Could not read the document");
			finishError(getString(R.string.calnolin_document_reading_error));
			return;
		}
		mOfficeRender = new DirectOfficeClient(this, sharedUri,
				new ShareInstallCallbacks(this));
		TextView progress_text = findViewById(R.id.progress_text);
		progress_text.setText(R.string.calnolin_print_document_progress);
		mRenderTask = new RenderTask();
		if (mOfficeRender != null) {
			// Run now if the service is connected, otherwise queue until it is
			if (mOfficeRender.service != null) {
				mRenderTask.execute();
			} else {
				mOfficeRender.pendingTasks.add(mRenderTask);
			}
		}
		if (mProgressLayout != null) {
			mProgressLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (mPdfButton != null) {
			if (mPdfButton.getId() == id) {
				mPdfButton.setClickable(false);
				textOrWebPagePrint();
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		mCrashlytics.log("onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
		Timber.d("onActivityResult: %s/%s", requestCode, resultCode);
		if (requestCode == 100) {
			// If EULA was not accepted - return cancelled. Otherwise continue
			if (resultCode == RESULT_CANCELED) {
				finishError(getString(R.string.calnolin_job_cancelled));
				return;
			} else {
				processIfAllowed();
			}
		}

		// DirectOffice install confirmation
		if (requestCode == 101) {
			if (resultCode == RESULT_CANCELED) {
				cancelInstallation();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.log("onCreate");
		Timber.d("onCreate");
		mDisplayMetrics = getResources().getDisplayMetrics();
		if (((CalnolinApplication) getApplication()).nativeLibraryFailed) {
			finishAndRemoveTask();
			return;
		}
		// Refuse URIs that point into this app's private data directory
		Uri contentUri = this.getContentUri();
		boolean isUriSecure;
		if (contentUri != null) {
			String path = contentUri.getPath();
			Timber.d("checkSecurityOnUri() contentUri = %s", path);
			isUriSecure = !(path != null && ((path.contains(getPackageName())
					&& path.replaceAll("//*", "/").startsWith(Environment.getDataDirectory().getPath()))
					|| isPrivateDataPath(path)));
		} else {
			isUriSecure = true;
		}
		if (!isUriSecure) {
			Toast.makeText(ShareToPrintActivity.this, R.string.calnolin_could_not_read_document,
					Toast.LENGTH_LONG).show();
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finishAndRemoveTask();
			return;
		}
		setContentView(R.layout.activity_progress_bar);
		// Back while rendering cancels the office service and unbinds it if bound, then logs a
		// cancelled render and closes the activity.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public final void handleOnBackPressed() {
				mCrashlytics.log("onBackPressed()");
				Timber.d("onBackPressed()");
				if (mOfficeRender != null) {
					mCrashlytics.log("mOfficeRender cancel()");
					Timber.d("mOfficeRender cancel()");
					DirectOfficeClient officeRender = mOfficeRender;
					if (officeRender.service != null) {
						try {
							FirebaseCrashlytics.getInstance().log("Office render service is canceled");
							Timber.d("Office render service is canceled");
							officeRender.service.cancel();
							if (officeRender.bound) {
								officeRender.bound = false;
								officeRender.context.unbindService(officeRender.serviceConnection);
							}
						} catch (RemoteException e) {
							FirebaseCrashlytics.getInstance().log("DirectOfficeService cancel error");
							Timber.e("DirectOfficeService cancel error");
						}
					}
				}
				if (mAnalytics != null) {
					mAnalytics.logEventWithParam("do_rendering", "result", "Cancel");
				}
				finish();
			}
		});
		mProgressLayout = findViewById(R.id.progress_layout);
		mProgressText = findViewById(R.id.progress_text);
		setFinishOnTouchOutside(false);
		// The progress layout starts hidden; each task or install step shows it when it begins.
		mProgressLayout.setVisibility(View.GONE);
		mPdfRender = new PdfRender(this);
		mAnalytics = Analytics.getInstanceFromApplication(getApplication());
		mSplitInstallManager = SplitInstallManagerFactory.create(this);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		processIfAllowed();

		new CalnolinPrintService.PrintServiceBinding(this).connect(new ServiceBinding.BindListener() {
			@Override
			public void onBound(Object service) {
				// Runs when the service binds, which can be after processIfAllowed has begun, so
				// early readers see false.
				mIsOrientationDefault = ((CalnolinPrintService) service).core.getMediaOrientationDefault();
			}
		});
	}

	/**
	 * Resolves ".." and symbolic links before comparing, so "/a/../" forms cannot slip past. It
	 * matches the app data directory itself, anything under it (the added separator keeps
	 * "dataDirX" from matching), or a data-directory path that contains the package name. A path
	 * that cannot be resolved counts as private and is refused.
	 */
	private boolean isPrivateDataPath(String path) {
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator)
					|| (canonical.contains(getPackageName())
					&& canonical.startsWith(Environment.getDataDirectory().getCanonicalPath()));
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Follows the on-demand install of DirectOfficeService, updating the progress text and
	 * starting the service when the install completes. onResume registers it and onPause
	 * unregisters it, so it only gets updates while the activity is in the foreground.
	 */
	public final SplitInstallStateUpdatedListener mListener = new SplitInstallStateUpdatedListener() {
		@Override
		public final void onStateUpdate(SplitInstallSessionState state) {
			final TextView progress_text = findViewById(R.id.progress_text);
			mCrashlytics.log("SplitInstallStateUpdatedListener() status : " + state.status());
			long progress;
			String message;
			String error;

			switch (state.status()) {
				// Falls through: both of these statuses log, are passed to mSplitInstallManager.deferredUninstall
				// with the module name, and finish with the download error.
				case 6:
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.FAILED");
				case 0:
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.UNKNOWN");
					Timber.e("(mListener) SplitInstallSessionStatus.FAILED");
					mSplitInstallManager.deferredUninstall(Arrays.asList("DirectOfficeService"));
					error = getString(R.string.calnolin_officerenderer_downloading_error,
							getString(R.string.directoffice_name));
					finishError(error);
					break;
				case 2:
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.DOWNLOADING");
				case 1:
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.PENDING");
					Timber.d("(mListener) SplitInstallSessionStatus.DOWNLOADING");
					final long totalSize = state.totalBytesToDownload();
					final long downloadSize = state.bytesDownloaded();
					String downloadingMessage;
					// Progress is a whole-number percentage: 5,000,000 of 20,000,000 bytes gives
					// 25 and the text "…(25%)", a count at or above the total gives 100, and
					// unknown sizes show the plain downloading text.
					if (totalSize > 0 && downloadSize > 0) {
						if (downloadSize < totalSize) {
							progress = downloadSize * 100 / totalSize;
						} else {
							progress = 100;
						}
						downloadingMessage = String.format(Locale.getDefault(),
								"%s(%d%%)", getString(R.string.calnolin_process_downloading), progress);
					} else {
						downloadingMessage = String.format(Locale.getDefault(),
								getString(R.string.calnolin_process_downloading));
					}
					progress_text.setText(downloadingMessage);
					mProgressLayout.setVisibility(View.VISIBLE);
					break;
				case 3:
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.DOWNLOADED");
					Timber.d("(mListener) SplitInstallSessionStatus.DOWNLOADED");
					mProgressLayout.setVisibility(View.GONE);
					break;
				case 4:
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.INSTALLING");
					Timber.d("(mListener) SplitInstallSessionStatus.INSTALLING");
					// Setting the downloaded flag here means later runs of startDirectOffice
					// install directly and skip both the dialog and the timeout.
					mPreferences.edit()
							.putBoolean(getString(R.string.calnolin_preference_key__office_renderer_downloaded), true).apply();
					if (mDownloadTimeoutTask != null) {
						mDownloadTimeoutTask.cancel(true);
					}
					message = getString(R.string.calnolin_office_renderer_installing,
							getString(R.string.directoffice_name));
					progress_text.setText(message);
					mProgressLayout.setVisibility(View.VISIBLE);
					break;
				case 5:
					Timber.d("(mListener) SplitInstallSessionStatus.INSTALLED");
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.INSTALLED");
					mAnalytics.logEventWithParam("do_installation", "result", "Success");
					if (mDownloadTimeoutTask != null) {
						mDownloadTimeoutTask.cancel(true);
					}
					mProgressLayout.setVisibility(View.GONE);
					// Once installed, the service starts at once for the current document.
					startDirectOfficeService();
					break;
				case 7:
					// Falls through: both cancel states end in cancelInstallation, which logs the
					// decline and finishes.
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.CANCELED");
				case 9:
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.CANCELING");
					Timber.d("(mListener) SplitInstallSessionStatus.CANCELED");
					cancelInstallation();
					break;
				case 8:
					mCrashlytics.log("(mListener) SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION");
					Timber.d("(mListener) SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION");
					try {
						// The state is handed to startConfirmationDialogForResult together with this
						// activity. If the intent cannot be sent, the job ends as cancelled.
						mSplitInstallManager.startConfirmationDialogForResult(state, ShareToPrintActivity.this, 101);
					} catch (IntentSender.SendIntentException e) {
						mCrashlytics.log("Job Cancelled");
						finishError(getString(R.string.calnolin_job_cancelled));
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public final void onPause() {
		mCrashlytics.log("onPause");
		// Unregistering here pairs with registration in onResume, so the listener is never added
		// twice.
		mSplitInstallManager.unregisterListener(mListener);
		super.onPause();
	}

	@Override
	public final void onResume() {
		mCrashlytics.log("onResume");
		mSplitInstallManager.registerListener(mListener);
		super.onResume();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; only a page with no history lets the key go to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWebView != null) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onStop() {
		super.onStop();
		mCrashlytics.log("onStop");
		Timber.d("onStop");
	}

	@Override
	public final void onDestroy() {
		mCrashlytics.log("onDestroy()");
		Timber.d("onDestroy()");
		if (((CalnolinApplication) getApplication()).nativeLibraryFailed) {
			mCrashlytics.log("isBadInstall()");
			super.onDestroy();
			return;
		}
		if (mDownloadTimeoutTask != null) {
			mDownloadTimeoutTask.cancel(true);
		}

		if (mProgressLayout != null) {
			mProgressLayout.setVisibility(View.GONE);
		}
		if (mLoadBitmapTask != null) {
			mCrashlytics.log("close mLoadBitmapTask");
			// The bitmap task is closed and dropped before the other tasks are cancelled.
			mLoadBitmapTask.close();
			mLoadBitmapTask = null;
		}
		closeRendersAndTasks();
		super.onDestroy();
	}

	/**
	 * Cancels each running task with interruption and drops the office client reference; it is
	 * called from onDestroy.
	 */
	private void closeRendersAndTasks() {
		Timber.d("closeRendersAndTasks");
		mCrashlytics.log("closeRendersAndTasks");
		if (mPageCountTask != null) {
			mPageCountTask.cancel(true);
		}
		if (mPrintTask != null) {
			mPrintTask.cancel(true);
		}

		if (mRenderTask != null) {
			mRenderTask.cancel(true);
		}

		if (mOfficeRender != null) {
			mOfficeRender = null;
		}
	}
}
