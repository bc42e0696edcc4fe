/*
 * Shows a screen that hosts AddPrivateCloudFragment in its container, with an up arrow that simply
 * closes the screen.
 */
package org.calnolin.printplugin;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import org.calnolin.printplugin.fragments.AddPrivateCloudFragment;

/**
 * The add-a-private-cloud-service screen. It hosts AddPrivateCloudFragment, which signs in to the
 * service and then opens its printers, finishing this screen.
 */
public class AddPrivateCloudServiceActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_private_cloud_service);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a recreation the fragment manager restores the fragment already added, so a new one
        // is placed only on first creation; otherwise a second one would replace the restored one
        // and lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.add_private_cloud_container, new AddPrivateCloudFragment()).commit();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
