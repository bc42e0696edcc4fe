/*
 * Lets the user add a private cloud print service by entering a URL and a name, then runs the
 * sign-in through an AuthFlow presenter that reports back through the AuthCallbacks methods here.
 * A shared text watcher keeps the login button enabled only while both fields hold text, and the
 * click is handed to AddPrivateCloudClickListener with this fragment. Each failure callback
 * re-enables the button, hides the progress overlay and shows a dialog. Success completes
 * authorization, caches the client secret under serviceId, opens PrivateCloudPrintersActivity and
 * finishes the host activity.
 */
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import authcallback.AuthCallbacks;
import authcallback.AuthErrorType;

import auth.token.AuthRequest;
import auth.token.AuthResult;

import authui.BaseAuthFragment;

import service.oauth.AuthFlow;

import org.calnolin.printplugin.CloudPrinterConnection;
import org.calnolin.printplugin.PrivateCloudPrintersActivity;

import app.cloud.session.CloudRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class AddPrivateCloudFragment extends BaseAuthFragment implements AuthCallbacks {
    public TextInputEditText serviceUrlInput;
    public TextInputEditText serviceNameInput;

    public TextView loginButton;
    public AuthFlow presenter;
    public String serviceId;
    public View progressOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        final View parent = inflater.inflate(org.calnolin.printplugin.R.layout.add_private_cloud_service_fragment, container, false);

        loginButton = parent.findViewById(org.calnolin.printplugin.R.id.login);
        serviceUrlInput = parent.findViewById(org.calnolin.printplugin.R.id.service_url);
        serviceNameInput = parent.findViewById(org.calnolin.printplugin.R.id.service_name);
        progressOverlay = parent.findViewById(org.calnolin.printplugin.R.id.progress_overlay);

        progressOverlay.setVisibility(View.GONE);

        // One watcher serves both fields, so an edit in either rechecks both; it fires only after
        // an edit, so until the first keystroke the button keeps the state the layout gives it.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // TextUtils.isEmpty is true only for null or zero length, so a field holding just
                // spaces counts as filled; a URL with an empty name disables the button.
                if (!TextUtils.isEmpty(serviceUrlInput.getText()) && !TextUtils.isEmpty(serviceNameInput.getText())) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        };

        serviceUrlInput.addTextChangedListener(watcher);
        serviceNameInput.addTextChangedListener(watcher);

        // Results are observed on the Android main thread, which the view changes made in the
        // callbacks require; a new presenter replaces the old one each time the view is recreated.
        presenter = new AuthFlow(this,
                                 CloudRepository.getInstance(getActivity()),
                                 AndroidSchedulers.mainThread());

        loginButton.setOnClickListener(new AddPrivateCloudClickListener(this));

        return parent;
    }

    @Override public void onAuthRequest(final AuthRequest request) {
        try {
            launchAuthRequest(request);

        } catch (ActivityNotFoundException ex) {
            Activity context = getActivity();
            // No activity could take the request, so the form is reset for another try before the
            // dialog explains why.
            loginButton.setEnabled(true);
            progressOverlay.setVisibility(View.GONE);

            new AlertDialog.Builder(context)
                    .setMessage(org.calnolin.printplugin.R.string.no_browser)
                    .setPositiveButton(org.calnolin.printplugin.R.string.close, null)
                    .show();
        }
    }
    @Override public void onError(AuthErrorType type) {
        Timber.d("onError %s", type.name());

        Activity context = getActivity();
        loginButton.setEnabled(true);
        progressOverlay.setVisibility(View.GONE);

        // ordinals 8 and 9 are the "name exists" and "address exists" errors
        int message;
        // The message is chosen by enum position, so reordering AuthErrorType changes which
        // message appears; every ordinal other than 8 and 9 falls back to unknown_error.
        switch (type.ordinal()) {
            case 8: message = org.calnolin.printplugin.R.string.name_exits; break;
            case 9: message = org.calnolin.printplugin.R.string.address_exits; break;
            default: message = org.calnolin.printplugin.R.string.unknown_error;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(org.calnolin.printplugin.R.string.close, null);
        builder.show();
    }
    @Override public void onAuthFailed(BaseAuthFragment.AuthFailureType type) {
        Activity context = getActivity();
        loginButton.setEnabled(true);
        progressOverlay.setVisibility(View.GONE);
        // Unlike onError, this path also drops the presenter's session before showing the
        // authentication error.
        presenter.session = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(org.calnolin.printplugin.R.string.authentication_error)
               .setPositiveButton(org.calnolin.printplugin.R.string.close, null)
               .show();
    }
    @Override public void onAuthSuccess(final AuthResult result) {
        // Authorization is completed first, then the secret is cached under the current serviceId
        // value, and only then does navigation start.
        presenter.completeAuthorization(result);

        CloudPrinterConnection.cacheToken(serviceId, result.clientSecret);

        Activity context = getActivity();

        Intent intent = new Intent(context, PrivateCloudPrintersActivity.class);
        startActivity(intent);

        // Finishing the host activity takes the add form off the back stack, so leaving the
        // printers list does not return to it.
        context.finish();
    }

}
