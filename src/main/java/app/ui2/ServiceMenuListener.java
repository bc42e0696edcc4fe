/*
 * Handles the popup menu for one private service row. Rename opens a dialog pre-filled with the
 * service name, and its positive button passes the edit field to EditServiceClickListener. Delete
 * opens a confirmation whose positive button goes to DeleteServiceClickListener. Both listeners
 * receive the adapter, the service and the index given to this constructor.
 */
package app.ui2;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.PopupMenu;

import auth.AuthResult;

import org.calnolin.printplugin.ConfirmButtonWatcher;
import org.calnolin.printplugin.ManagePrivateServicesActivity;
import org.calnolin.printplugin.R;

public final class ServiceMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final Context context;
    public final ManagePrivateServicesActivity.ServicesAdapter host;
    public final AuthResult service;
    public final int index;

    /**
     * context arrives as a ManagePrivateServicesActivity but is stored as a Context, which is all
     * the dialog builders use.
     */
    public ServiceMenuListener(ManagePrivateServicesActivity.ServicesAdapter host, ManagePrivateServicesActivity context,
                        AuthResult service, int index) {
        this.host = host;
        this.context = context;
        this.service = service;
        this.index = index;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {

        // Handles item selections
        ManagePrivateServicesActivity.ServicesAdapter p = host;

        switch (item.getItemId()) {
            case R.id.rename:
                View dialogLayout = View.inflate(p.activity, R.layout.rename_layout, null);
                final EditText editText = dialogLayout.findViewById(R.id.rename);

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.rename_service);
                builder.setPositiveButton(R.string.rename, new EditServiceClickListener(p, editText, service, index));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setView(dialogLayout);

                final AlertDialog dialog = builder.create();

                // The watcher is attached before setText so that the pre-filled name already
                // passes through it.
                editText.addTextChangedListener(new ConfirmButtonWatcher(dialog, editText));
                editText.setText(service.name);

                dialog.show();
                return true;
            case R.id.delete:
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(context);
                deleteBuilder.setMessage(R.string.delete_service_confirmation);
                deleteBuilder.setPositiveButton(R.string.delete, new DeleteServiceClickListener(p, service, index));
                deleteBuilder.setNegativeButton(android.R.string.cancel, null);
                deleteBuilder.show();
                return true;
        }
        // Any other item id is reported as not handled.
        return false;
    }
}
