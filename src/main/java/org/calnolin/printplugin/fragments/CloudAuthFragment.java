/*
 * Runs the sign-in for a cloud service named by the "service_id" extra of the host activity's
 * intent, using an AuthFlow presenter that calls back into this fragment. The log-in view hands
 * that id and the auth and progress views to CloudReloginClickListener. Each outcome except a
 * missing browser is sent as a local "auth_broadcast_filter" broadcast whose "auth_result" is 0
 * for success with the token under "token_key", 1 for an error or 2 for a failed authentication.
 * The activity then finishes and leaves its task.
 */
package org.calnolin.printplugin.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import authcallback.AuthCallbacks;
import authcallback.AuthErrorType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import auth.token.AuthRequest;
import auth.token.AuthResult;

import authui.BaseAuthFragment;

import service.oauth.AuthFlow;

import app.ui2.CloudReloginClickListener;

import app.cloud.session.CloudRepository;

import app.ui.ClickAction;

import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class CloudAuthFragment extends BaseAuthFragment implements AuthCallbacks {
    /**
     * Matches the literal 0 put in onAuthSuccess; results 1 and 2 are written as bare literals.
     */
    public static final int AUTH_RESULT_SUCCESS = 0;

    public AuthFlow presenter;

    public TextView progressMessage;
    /**
     * Read only in onResume; when true, returning to the fragment switches the progress text to
     * the authenticating message.
     */
    public boolean authenticating = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        CloudRepository repository = CloudRepository.getInstance(getActivity());
        presenter = new AuthFlow(this,
                                 repository,
                                 AndroidSchedulers.mainThread());

        Intent intent = getActivity().getIntent();

        // getStringExtra gives null when the extra is absent, and that null is passed on to the
        // click listener unchanged.
        final String serviceId = intent.getStringExtra("service_id");
        final View parent = inflater.inflate(org.calnolin.printplugin.R.layout.cloud_auth_fragment, container, false);

        View progressView = parent.findViewById(org.calnolin.printplugin.R.id.progress_view);
        progressMessage = parent.findViewById(org.calnolin.printplugin.R.id.progress_message);
        View authView = parent.findViewById(org.calnolin.printplugin.R.id.auth_view);

        View logIn = parent.findViewById(org.calnolin.printplugin.R.id.log_in);
        logIn.setOnClickListener(new CloudReloginClickListener(this, serviceId, authView, progressView, 1));

        View close = parent.findViewById(org.calnolin.printplugin.R.id.close);
        close.setOnClickListener(new ClickAction(4, this));

        return parent;
    }

    @Override public void onResume() {
        super.onResume();

        if (authenticating) {
            progressMessage.setText(org.calnolin.printplugin.R.string.cloud_authenticating_progress);
        }
    }

    /**
     * A missing browser only shows a toast: no result is broadcast and the activity stays open, so
     * the user can retry or close.
     */
    @Override public void onAuthRequest(final AuthRequest request) {
        try {
            launchAuthRequest(request);
        } catch (ActivityNotFoundException ex) {
            Activity context = getActivity();
            Toast.makeText(context, org.calnolin.printplugin.R.string.no_browser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every AuthErrorType ends as result 1; the type itself is only logged.
     */
    @Override public void onError(AuthErrorType type) {
        Timber.d("onError %s", type.name());
        finishWithError();
    }

    @Override public void onAuthFailed(BaseAuthFragment.AuthFailureType type) {
        Timber.d("onFailed %s", type.name());
        Intent resultIntent = new Intent("auth_broadcast_filter");
        resultIntent.putExtra("auth_result", 2);
        // The broadcast goes out before the activity is finished, while getActivity() still
        // returns it.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resultIntent);

        Activity context = getActivity();
        // finishAndRemoveTask also takes the task off the recent-apps list.
        context.finishAndRemoveTask();
    }

    @Override public void onAuthSuccess(final AuthResult result) {
        presenter.completeAuthorization(result);

        Intent resultIntent = new Intent("auth_broadcast_filter");
        resultIntent.putExtra("auth_result", 0);
        resultIntent.putExtra("token_key", result.clientSecret);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resultIntent);

        Activity context = getActivity();
        context.finishAndRemoveTask();
    }

    public void finishWithError() {
        Intent resultIntent = new Intent("auth_broadcast_filter");
        resultIntent.putExtra("auth_result", 1);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resultIntent);

        Activity context = getActivity();
        context.finishAndRemoveTask();
    }
}
