/*
 * Clears the general error text and the address field error on each address edit, then runs
 * InputWatcher's validation so OK reflects the cleared state.
 */
package org.calnolin.printplugin;

import android.text.Editable;

public final class ErrorClearingWatcher extends AddPrinterDialog.InputWatcher {

    public final AddPrinterDialog fragment;

    public ErrorClearingWatcher(AddPrinterDialog fragment) {
        // InputWatcher is an inner class, so this qualified super call supplies the dialog as its
        // enclosing instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        fragment.errorText.setText("");

        fragment.addressLayout.setError(null);
        fragment.addressLayout.setErrorEnabled(false);

        super.afterTextChanged(s);
    }
}
