package app.ui2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import service.oauth.AuthFlow;
import service.oauth.UrlCheckObserver;

import org.calnolin.printplugin.AboutUsActivity;
import org.calnolin.printplugin.R;
import org.calnolin.printplugin.fragments.CloudAuthFragment;

import timber.log.Timber;

public final class CloudReloginClickListener implements View.OnClickListener {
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
                androidx.appcompat.app.d_2 dialog = (androidx.appcompat.app.d_2) host;
                clickListener.getClass();
                if ("ENGINEERING_MODE_PASSWORD".equals(editText.getText().toString())) {
                    clickListener.activity.preferences.edit().putBoolean("engineering_mode_key", true).apply();
                    Toast.makeText(context, R.string.engineering_mode_enabled, Toast.LENGTH_LONG).show();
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
                String str = (String) view;
                View view2 = (View) context;
                View view3 = (View) host;
                int i = CloudAuthFragment.AUTH_RESULT_SUCCESS;
                cloudAuthFragment.getClass();
                Timber.d("re-login %s", str);
                view2.setVisibility(View.GONE);
                cloudAuthFragment.progressMessage.setText(R.string.cloud_redirecting_progress);
                view3.setVisibility(View.VISIBLE);
                AuthFlow authFlow = cloudAuthFragment.presenter;
                b7.h_2 prepareToRelogin = authFlow.cloudManager.serviceRepository.getApi().prepareRelogin(str);
                b7.p_2 subscribeScheduler = v7.a.a_4;
                if (subscribeScheduler == null) {
                    throw new NullPointerException("scheduler is null");
                }
                l7.j_2 subscribedOn = new l7.j_2<>(prepareToRelogin, subscribeScheduler);
                b7.p_2 observeScheduler = authFlow.scheduler;
                if (observeScheduler == null) {
                    throw new NullPointerException("scheduler is null");
                }
                l7.g_2 observedOn = new l7.g_2<>(subscribedOn, observeScheduler);
                UrlCheckObserver urlCheckObserver = new UrlCheckObserver(authFlow);
                new l7.c_2<>(observedOn, urlCheckObserver).a(new UrlCheckObserver(authFlow));
                cloudAuthFragment.authenticating = true;
                break;
            }
        }
    }
}
