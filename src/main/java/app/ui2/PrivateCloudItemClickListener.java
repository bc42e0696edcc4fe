/*
 * Switches the private-cloud printer screen to another account when an entry in its account list
 * is clicked. The clicked item's text is compared with the selected account's name. If they
 * differ, the accounts map is searched for the first AuthResult with that name, and its key is
 * passed to selectAccount.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import java.util.Iterator;
import java.util.Map;

import org.calnolin.printplugin.PrivateCloudPrintersActivity;

import auth.AuthResult;

public final class PrivateCloudItemClickListener implements AdapterView.OnItemClickListener {
    public final PrivateCloudPrintersActivity activity;

    public PrivateCloudItemClickListener(PrivateCloudPrintersActivity privateCloudPrintersActivity) {
        this.activity = privateCloudPrintersActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        PrivateCloudPrintersActivity privateCloudPrintersActivity = this.activity;
        String item = privateCloudPrintersActivity.accountAdapter.getItem(position);
        // Clicking the account that is already selected does nothing, and if no account has the
        // clicked name, nothing is selected. When two accounts share a name, the map's iteration
        // order decides which key is chosen.
        if (!item.equals(privateCloudPrintersActivity.selectedAccount.name)) {
            // Select the account whose name matches the clicked item
            Iterator iterator = privateCloudPrintersActivity.accounts.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (((AuthResult) entry.getValue()).name.equals(item)) {
                    privateCloudPrintersActivity.selectAccount((String) entry.getKey());
                    return;
                }
            }
        }
    }
}
