package org.calnolin.printplugin.fragments;

import android.view.View;

final class AddPrivateCloudClickListener implements View.OnClickListener {
    private final AddPrivateCloudFragment fragment;

    AddPrivateCloudClickListener(AddPrivateCloudFragment addPrivateCloudFragment) {
        this.fragment = addPrivateCloudFragment;
    }

    @Override
    public void onClick(View v) {
        // Every callback that ends the attempt enables the button and hides the overlay again.
        fragment.loginButton.setEnabled(false);
        fragment.progressOverlay.setVisibility(View.VISIBLE);
        // The URL input is stored as serviceId and passed as the second login argument, after
        // the name input.
        fragment.serviceId = fragment.serviceUrlInput.getText().toString();
        fragment.presenter.login(fragment.serviceNameInput.getText().toString(), fragment.serviceId);
    }
}
