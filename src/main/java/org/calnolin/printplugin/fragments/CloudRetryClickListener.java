/*
 * On click, delegates to the fragment's cancelAuthentication, so a retry goes through whatever
 * that method resets.
 */
package org.calnolin.printplugin.fragments;

import android.view.View;

final class CloudRetryClickListener implements View.OnClickListener {
    private final CloudAuthFragment cloudAuthFragment;

    CloudRetryClickListener(CloudAuthFragment cloudAuthFragment) {
        this.cloudAuthFragment = cloudAuthFragment;
    }

    @Override
    public void onClick(View v) {
        cloudAuthFragment.cancelAuthentication();
    }
}
