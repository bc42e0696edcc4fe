/*
 * Handles the rename and delete entries of a service's popup menu. Rename builds a dialog around
 * an EditText, wires its confirm button to RenameServiceDialogListener and disables that button
 * while the text is blank. Delete asks for confirmation and then hands off to
 * DeleteServiceDialogListener. Both pass on the adapter, service and row position this listener
 * was built with.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.calnolin.cloudlibrary.model.CloudServiceInfo;

final class ServiceMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    private final Context context;
    private final CloudServiceInfo service;
    private final int position;
    private final ManagePrivateServicesActivity.ServiceAdapter adapter;

    ServiceMenuItemListener(ManagePrivateServicesActivity.ServiceAdapter adapter, Context context,
                            CloudServiceInfo service, int position) {
        this.adapter = adapter;
        this.context = context;
        this.service = service;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        ManagePrivateServicesActivity.ServiceAdapter adapter = this.adapter;
        Context context = this.context;
        CloudServiceInfo service = this.service;
        int position = this.position;

        if (item.getItemId() == R.id.rename) {
            View view = View.inflate(adapter.activity, R.layout.rename_layout, null);
            EditText editText = view.findViewById(R.id.rename);

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.rename_service)
                    .setPositiveButton(R.string.rename, new RenameServiceDialogListener(adapter, editText, service, position))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setView(view)
                    .create();

            // Added before the setText below, so it also fires for the prefilled name, at a point
            // where the dialog has not been shown.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The button only exists once the dialog has been shown
                    Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setEnabled(!TextUtils.isEmpty(editable.toString().trim()));
                    }
                }
            });

            // The watcher call from this prefill finds no button yet, so once shown the confirm
            // button starts enabled whatever the name; only later edits toggle it.
            editText.setText(service.name);

            alertDialog.show();
        } else if (item.getItemId() == R.id.delete) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.delete_service_confirmation)
                    .setPositiveButton(R.string.delete, new DeleteServiceDialogListener(adapter, service, position))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        // Reports every click as handled, including item ids other than rename and delete, which
        // do nothing.
        return true;
    }

}
