/*
 * Shows a confirmation message with OK and Cancel. On OK, it removes from a PrinterStore the
 * printers that getPrintersOfType(3) returns and persists true, and Cancel changes nothing.
 */
package org.calnolin.printplugin.customview;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import org.calnolin.printplugin.PrinterStore;
import org.calnolin.printplugin.R;

public class UnhidePrintersDialogPreference extends DialogPreference implements DialogInterface.OnClickListener {

	private PrinterStore printerVisibility;

	public UnhidePrintersDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogTitle(null);
		setDialogMessage(R.string.calnolin_preference_message__show_printers);
		// The store is created once per preference and reused each time the dialog closes.
		printerVisibility = new PrinterStore(context);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			printerVisibility.removePrinters(printerVisibility.getPrintersOfType(3));
			persistBoolean(positiveResult);
		}
	}
}
