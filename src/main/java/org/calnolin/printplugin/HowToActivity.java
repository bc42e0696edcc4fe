package org.calnolin.printplugin;

import android.os.Bundle;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;

import base.ClickTarget;
import app.printui.HowToFragment;

/**
 * Full-screen host for HowToFragment, which receives IS_FULL_ACTIVITY as true in its arguments.
 */
public class HowToActivity extends ClickTarget {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().q();

        setContentView(R.layout.activity_how_to);

        final Fragment fragment = new HowToFragment();
        final Bundle args = new Bundle();
        args.putBoolean("IS_FULL_ACTIVITY", true);
        fragment.b0(args);

        final BackStackRecord ft = new BackStackRecord(getSupportFragmentManager());
        ft.d(R.id.how_to_container, fragment);
        ft.f();
    }
}
