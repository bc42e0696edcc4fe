/*
 * Click listener shared by two screens, where mode decides how the four untyped fields are cast in
 * onClick. Mode 0 checks an engineering-mode password typed into a dialog. On a match it stores
 * the engineering_mode_key preference and closes the dialog. Any other mode starts a cloud service
 * re-login from CloudAuthFragment: it swaps the auth view for a progress view and runs the
 * presenter's re-login preparation asynchronously. The constructor's argument order must match
 * these casts for the chosen mode, or the first click fails with a ClassCastException.
 */
package app.ui2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import service.oauth.AuthFlow;
import service.oauth.UrlCheckObserver;

import org.calnolin.printplugin.AboutUsActivity;
import org.calnolin.printplugin.R;
import org.calnolin.printplugin.fragments.CloudAuthFragment;

import timber.log.Timber;

public final class CloudReloginClickListener implements View.OnClickListener {
    /**
     * 0 selects the engineering-mode password check; every other value selects re-login.
     */
    public final int mode;
    public final Object source;
    public final Object view;
    public final Object context;
    public final KeyEvent.Callback host;

    public CloudReloginClickListener(Object source, Object view, KeyEvent.Callback context, KeyEvent.Callback host, int mode) {
        this.mode = mode;
        this.source = source;
        this.view = view;
        this.context = context;
        this.host = host;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
            {
                AboutUsActivity.EngineeringModeClickListener clickListener = (AboutUsActivity.EngineeringModeClickListener) source;
                EditText editText = (EditText) view;
                Context context = (Context) this.context;
                AlertDialog dialog = (AlertDialog) host;
                clickListener.getClass();
                // The entered text must equal the literal exactly, with no trimming; a mismatch
                // leaves the dialog open and sets an error on the field.
                if ("ENGINEERING_MODE_PASSWORD".equals(editText.getText().toString())) {
                    clickListener.app.preferences.edit().putBoolean("engineering_mode_key", true).apply();
                    Toast.makeText(context, R.string.engineering_mode_enabled, Toast.LENGTH_LONG).show();
                    // The click counter goes back to zero only after the flag has been stored.
                    clickListener.clickCount = 0;
                    dialog.dismiss();
                } else {
                    editText.setError(context.getString(R.string.engineering_mode_incorrect_password));
                }
                break;
            }
            default:
            {
                CloudAuthFragment cloudAuthFragment = (CloudAuthFragment) source;
                String serviceId = (String) view;
                View authView = (View) context;
                View progressView = (View) host;
                cloudAuthFragment.getClass();
                Timber.d("re-login %s", serviceId);
                // The auth view is hidden and the progress view shown before the request is built,
                // so the redirect message is visible while it runs.
                authView.setVisibility(View.GONE);
                cloudAuthFragment.progressMessage.setText(R.string.cloud_redirecting_progress);
                progressView.setVisibility(View.VISIBLE);
                AuthFlow authFlow = cloudAuthFragment.presenter;
                Maybe prepareToRelogin = authFlow.serviceRepository.prepareRelogin(serviceId);
                Scheduler subscribeScheduler = Schedulers.io();
                if (subscribeScheduler == null) {
                    throw new NullPointerException("scheduler is null");
                }
                // The re-login preparation runs on the IO scheduler, and its result is delivered
                // on authFlow.scheduler.
                Maybe subscribedOn = prepareToRelogin.subscribeOn(subscribeScheduler);
                Scheduler observeScheduler = authFlow.scheduler;
                if (observeScheduler == null) {
                    throw new NullPointerException("scheduler is null");
                }
                Maybe observedOn = subscribedOn.observeOn(observeScheduler);
                UrlCheckObserver urlCheckObserver = new UrlCheckObserver(authFlow);
                // The prepared value first goes through a UrlCheckObserver used as the flatMap
                // function, and a second UrlCheckObserver on the same AuthFlow receives the final
                // result.
                observedOn.flatMap(urlCheckObserver).subscribe((MaybeObserver) new UrlCheckObserver(authFlow));
                // Set right after subscribing rather than on completion, so the fragment counts as
                // authenticating from the click onward.
                cloudAuthFragment.authenticating = true;
                break;
            }
        }
    }
}
