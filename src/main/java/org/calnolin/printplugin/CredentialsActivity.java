/*
 * Opens a CalnolinPrintService.PrintServiceBinding on create, handing it a ServiceBindCallback
 * built with 1 and this activity, and closes that binding on destroy.
 */
package org.calnolin.printplugin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui2.ServiceBindCallback;

public class CredentialsActivity extends AppCompatActivity {


    public CalnolinPrintService.PrintServiceBinding serviceBinder;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceBinder = new CalnolinPrintService.PrintServiceBinding(this);
        serviceBinder.connect(new ServiceBindCallback(1, this));
    }

    @Override
    public final void onDestroy() {
        // Closed before super.onDestroy, while the activity is still valid.
        serviceBinder.close();
        super.onDestroy();
    }
}
