/*
 * Starts a cloud login with the username and password captured when this listener was built. A
 * click hides the login button, shows the progress view with the redirecting message, hands the
 * credentials to the fragment's presenter and then marks the fragment as authenticating.
 */
package org.calnolin.printplugin.fragments;

import android.view.View;

import org.calnolin.printplugin.R;

import timber.log.Timber;

final class CloudLoginClickListener implements View.OnClickListener {
    private final CloudAuthFragment cloudAuthFragment;
    private final String username;
    private final String password;
    private final View loginButton;
    private final View progressView;

    /**
     * The credentials are plain strings fixed at construction, so later edits to the input fields
     * do not reach this listener; a new listener is needed for new values.
     */
    CloudLoginClickListener(CloudAuthFragment cloudAuthFragment,
                                   String username,
                                   String password,
                                   View button,
                                   View progressView) {
        this.cloudAuthFragment = cloudAuthFragment;
        this.username = username;
        this.password = password;
        this.loginButton = button;
        this.progressView = progressView;
    }

    @Override
    public void onClick(View v) {
        Timber.d("begin login %s", username);
        loginButton.setVisibility(View.GONE);
        cloudAuthFragment.progressMessage.setText(R.string.cloud_redirecting_progress);
        progressView.setVisibility(View.VISIBLE);
        cloudAuthFragment.presenter.login(username, password);
        // The flag is set only after login has been called, so anything inside login that reads it
        // still sees the earlier value.
        cloudAuthFragment.isAuthenticating = true;
    }
}
