package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.calnolin.printplugin.ActivityAndroidPrintSettings;
import org.calnolin.printplugin.CalnolinPrinterInfoActivity;
import org.calnolin.printplugin.R;

/**
 * Dialog click handler that works on the given target and data object, chosen by type.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
  /**
   * Type 0 expects an ActivityAndroidPrintSettings target and an EditText payload. Every other
   * type expects a CalnolinPrinterInfoActivity and a byte[] or null.
   */
  public final int type;
  public final Activity target;
  public final Object payload;

  /**
   * Construct a Dialog button OnClickListener.
   * @param target of the click event.
   * @param payload data used for additional work.
   * @param type which click handler to use
   */
  public DialogClickHandler(Activity target, Object payload, int type) {
    this.type = type;
    this.target = target;
    this.payload = payload;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void onClick(DialogInterface dialogInterface, int value) {
    switch(type) {
      case 0:
        ActivityAndroidPrintSettings activity = (ActivityAndroidPrintSettings) target;
        EditText editText = (EditText)payload;
        // Empty input leaves the stored preference unchanged. (The list refresh of the
        // expandable-list settings screen is left out: that screen is not in the tree.)
        if (!TextUtils.isEmpty(editText.getText().toString())) {
          String jobOriginatingUser = editText.getText().toString();
          PreferenceManager.getDefaultSharedPreferences(activity).edit()
              .putString(activity.getString(R.string.calnolin_preference_key__job_originating_user), jobOriginatingUser)
              .apply();
        }

        break;
      default:
        CalnolinPrinterInfoActivity calnolinPrinterInfoActivity = (CalnolinPrinterInfoActivity) target;
        byte[] jobPassword = (byte[])payload;
        NonEncryptedPrintersStore nonEncripted = new NonEncryptedPrintersStore(calnolinPrinterInfoActivity);
        // A password removes the printer from the non-encrypted store. A null password adds it.
        if (jobPassword != null) {
          nonEncripted.removePrinter(calnolinPrinterInfoActivity.printerId.getLocalId());
        }
        else {
          nonEncripted.addPrinter(calnolinPrinterInfoActivity.printerId.getLocalId());
        }

        // The job is restarted with the same password, which may be null.
        calnolinPrinterInfoActivity.testJob.restart(jobPassword);
        dialogInterface.dismiss();
    }

  }
}
