package org.calnolin.printplugin.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.d_2;

import com.google.android.material.datepicker.r_2;
import com.google.android.material.textfield.TextInputEditText;

import authcallback.AuthCallbacks;
import authcallback.AuthErrorType;

import authmodel.AuthRequest;
import authmodel.AuthResult;

import authui.BaseAuthFragment;

import service.oauth.AuthFlow;

import org.calnolin.printplugin.PluginUtils;
import org.calnolin.printplugin.PrivateCloudPrintersActivity;

import app.cloud.session.CloudRepository;

import timber.log.Timber;

/**
 * Drives the add-a-private-cloud-service form: a URL and a name, then an OAuth login through
 * AuthFlow. Every failure path below re-enables the login button and hides the progress overlay so
 * the user can retry.
 */
public class AddPrivateCloudFragment extends BaseAuthFragment implements AuthCallbacks {
    public TextInputEditText serviceUrlInput;
    public TextInputEditText serviceNameInput;

    public TextView loginButton;
    public AuthFlow presenter;
    public String serviceId;
    public View progressOverlay;

    @Override
    public View D(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        final View parent = inflater.inflate(org.calnolin.printplugin.R.layout.add_private_cloud_service_fragment, container, false);

        loginButton = parent.findViewById(org.calnolin.printplugin.R.id.login);
        serviceUrlInput = parent.findViewById(org.calnolin.printplugin.R.id.service_url);
        serviceNameInput = parent.findViewById(org.calnolin.printplugin.R.id.service_name);
        progressOverlay = parent.findViewById(org.calnolin.printplugin.R.id.progress_overlay);

        // The overlay starts hidden. Each callback below that ends the attempt hides it again.
        progressOverlay.setVisibility(View.GONE);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are checked on every edit, whichever one changed, so the button is
                // enabled only while both URL and name are non-empty.
                if (!TextUtils.isEmpty(serviceUrlInput.getText()) && !TextUtils.isEmpty(serviceNameInput.getText())) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        };

        serviceUrlInput.addTextChangedListener(watcher);
        serviceNameInput.addTextChangedListener(watcher);

        presenter = new AuthFlow(this,
                                 CloudRepository.getInstance(l()),
                                 c7.a.a());

        // The same watcher instance is shared by both inputs, so it must read both fields and not
        // the Editable it is handed.
        loginButton.setOnClickListener(new r_2(4, this));

        return parent;
    }

    @Override public void onAuthRequest(final AuthRequest request) {
        // ActivityNotFoundException means no activity can handle the auth request. The screen is
        // restored and a dialog is shown instead of failing.
        try {
            launchAuthRequest(request);

        } catch (ActivityNotFoundException ex) {
            Activity context = l();
            loginButton.setEnabled(true);
            progressOverlay.setVisibility(View.GONE);

            new d_2.a(context)
                    .b(org.calnolin.printplugin.R.string.no_browser)
                    .d(org.calnolin.printplugin.R.string.close, null)
                    .g();
        }
    }
    @Override public void onError(AuthErrorType type) {
        Timber.d("onError %s", type.name());

        Activity context = l();
        loginButton.setEnabled(true);
        progressOverlay.setVisibility(View.GONE);

        // ordinals 8 and 9 are the "name exists" and "address exists" errors
        int message;
        // Reordering AuthErrorType constants would change which message these cases pick, since
        // the switch keys on ordinal position and not on the constant.
        switch (type.ordinal()) {
            case 8: message = org.calnolin.printplugin.R.string.name_exits; break;
            case 9: message = org.calnolin.printplugin.R.string.address_exits; break;
            default: message = org.calnolin.printplugin.R.string.unknown_error;
        }

        d_2.a builder = new d_2.a(context);
        builder.b(message);
        builder.d(org.calnolin.printplugin.R.string.close, null);
        builder.g();
    }
    @Override public void onAuthFailed(BaseAuthFragment.AuthFailureType type) {
        Activity context = l();
        loginButton.setEnabled(true);
        progressOverlay.setVisibility(View.GONE);
        // Only this failure path clears the presenter's pending authorization. onError leaves it
        // untouched.
        presenter.pendingAuthorization = null;

        d_2.a builder = new d_2.a(context);
        builder.b(org.calnolin.printplugin.R.string.authentication_error)
               .d(org.calnolin.printplugin.R.string.close, null)
               .g();
    }
    @Override public void onAuthSuccess(final AuthResult result) {
        // The presenter completes the authorization before the token is cached under serviceId.
        presenter.completeAuthorization(result);

        PluginUtils.cacheToken(serviceId, result.token);

        Activity context = l();

        Intent intent = new Intent(context, PrivateCloudPrintersActivity.class);
        d0(intent);

        // The activity finishes right after the printers screen is started, so Back does not
        // return to this form.
        context.finish();
    }

}
