/*
 * Shows the full-screen tutorial, HowToFragment with IS_FULL_ACTIVITY set, with the action bar
 * hidden. When an attached AgreementFragment reports code 100, it opens HomeActivity and finishes.
 */
package org.calnolin.printplugin;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.printui.AgreementFragment;
import app.printui.CallbackFragment;
import org.calnolin.printplugin.fragments.HowToFragment;

public class HowToActivity extends AppCompatActivity implements CallbackFragment.Listener {

    /**
     * The tutorial's last page is the agreement while the EULA is still to be shown; once it is
     * accepted the home screen opens.
     */
    @Override
    public final void onAttachFragment(Fragment fragment) {
        if (fragment instanceof AgreementFragment) {
            ((AgreementFragment) fragment).listener = this;
        }
    }

    @Override
    public final void onResult(int requestCode) {
        // Any other code leaves the tutorial open.
        if (requestCode == 100) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_how_to);

        final Fragment fragment = new HowToFragment();
        final Bundle args = new Bundle();
        args.putBoolean("IS_FULL_ACTIVITY", true);
        fragment.setArguments(args);

        // Replace runs on every create, so a recreated activity starts the tutorial with a fresh
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.how_to_container, fragment).commit();
    }
}
