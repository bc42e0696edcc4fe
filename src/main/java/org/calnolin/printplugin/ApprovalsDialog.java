/*
 * Shows a non-cancelable dialog where the user accepts or declines a EULA through a radio group,
 * and reports the choice to an ApprovalListener. Links in the two prompt texts become clickable
 * spans that dismiss the dialog and open either print settings or a legal notice. When the EULA is
 * required, OK stays disabled until an option is checked. Declining then goes through a warning
 * dialog, and the callback runs only when that warning is dismissed. The constructor shows the
 * dialog at once, and close() dismisses it.
 */
package org.calnolin.printplugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Displays the EULA options for the application.
 */
class ApprovalsDialog {
  private static final String LOG_TAG = ApprovalsDialog.class.getSimpleName();
  /**
   * A link whose href equals this value opens print settings; any other href is passed to
   * LegalNoticeActivity.
   */
  private static final String SETTINGS_URL = "settings";
  private final AlertDialog mDialog;
  private final RadioGroup mEula;
  private final ApprovalListener mListener;
  private final Context mContext;

  interface ApprovalListener {
    /**
     * Callback called when approvals dialog is dismissed.
     *
     * @param accepted true if the EULA was accepted.
     */
    void onComplete(boolean accepted);
  }

  ApprovalsDialog(Context context, boolean requireEula, ApprovalListener listener) {
    Log.d(LOG_TAG, "ApprovalsDialog()");

    mListener = listener;
    mContext = context;

    View layout = LayoutInflater.from(context).inflate(R.layout.calnolin_approval_dialog, null);

    TextView eulaPrompt = (TextView) layout.findViewById(R.id.eula_prompt);
    htmlize(eulaPrompt);

    TextView analyticsPrompt = (TextView) layout.findViewById(R.id.analytics_prompt);
    htmlize(analyticsPrompt);
    mEula = (RadioGroup) layout.findViewById(R.id.eula_group);

    mDialog = new AlertDialog.Builder(context)
        .setView(layout)
        .setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only the eula_accept button counts as acceptance; with nothing checked,
            // getCheckedRadioButtonId returns -1, so accept is false.
            boolean accept = mEula.getCheckedRadioButtonId() == R.id.eula_accept;
            mDialog.dismiss();
            final boolean accepted = accept;
            Runnable run = new Runnable() {
              @Override
              public void run() {
                mListener.onComplete(accepted);
              }
            };

            // A declined required EULA delays the false result until the warning dialog is
            // dismissed; otherwise the listener is called right away.
            if (requireEula && !accept) {
              showEulaWarning(run);
            } else {
              run.run();
            }
          }
        })
        .setCancelable(false)
        .create();
    mDialog.setCanceledOnTouchOutside(false);
    // AlertDialog creates its buttons only when shown, so getButton below would return null if
    // called before show().
    mDialog.show();

    if (requireEula) {
      layout.findViewById(R.id.approval_eula).setVisibility(View.VISIBLE);
      // Any check change enables OK, so either choice, accept or decline, allows the user to
      // confirm.
      mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      mEula.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
      });
    } else {
      layout.findViewById(R.id.approval_eula).setVisibility(View.GONE);
    }
  }

  private void htmlize(TextView view) {
    // The view's text is parsed as HTML, so anchors in the layout text become URLSpans.
    CharSequence text = Html.fromHtml(view.getText().toString());
    SpannableStringBuilder buffer = new SpannableStringBuilder(text);

    URLSpan[] spans = buffer.getSpans(0, text.length(), URLSpan.class);
    for (URLSpan span : spans) {
      ClickableSpan cs = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
          // Dismissing here does not call the ApprovalListener, because the OK button is the
          // dialog's only route to onComplete.
          mDialog.dismiss();

          String url = span.getURL();
          if (url.equals(SETTINGS_URL)) {
            ActivityAndroidPrintSettings.launch(mContext);
          } else {
            LegalNoticeActivity.start(mContext, url);
          }
        }
      };

      // The ClickableSpan takes the URLSpan's exact range and flags. Removing the URLSpan stops
      // the default handling that would open the href as a URL.
      buffer.setSpan(cs, buffer.getSpanStart(span), buffer.getSpanEnd(span),
          buffer.getSpanFlags(span));
      buffer.removeSpan(span);
    }

    view.setText(buffer);
    // Without LinkMovementMethod the TextView would not forward touches to the clickable spans.
    view.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void showEulaWarning(final Runnable onDismiss) {
    AlertDialog hh;
    hh = new AlertDialog.Builder(mContext)
        .setTitle(R.string.calnolin_warning)
        .setMessage(mContext.getString(R.string.calnolin_eula_warning,
            mContext.getString(R.string.calnolin_app_name)))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            mDialog.dismiss();

          }
        })
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            // This is the only place the deferred callback runs, reporting accepted as false once
            // the warning closes.
            onDismiss.run();
          }
        })
        .setCancelable(false)
        .create();
    hh.setCanceledOnTouchOutside(false);
    hh.show();
  }

  /**
   * Dismisses the approval dialog without notifying the listener.
   */
  public void close() {
    mDialog.dismiss();
  }
}
