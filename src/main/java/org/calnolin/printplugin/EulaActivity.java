/*
 * Runs the agreement flow in one fragment container, starting with AgreementFragment, and reports
 * completion through the EULA_ACTIVITY_FINISHED local broadcast sent by finishWithResult.
 * CallbackFragments call onResult with a request code. When
 * PrintServiceUtils.isAndroidTiramisuOrLater holds and notifications are not allowed, that same
 * code is used to request POST_NOTIFICATIONS, and a denial shows a sheet leading to notification
 * settings. showNextStep then finishes, or in the print flow moves on to a Wi-Fi Direct permission
 * or turn-on fragment. The print service is bound only while started, and only if the intent asked
 * for it.
 */
package org.calnolin.printplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import timber.log.Timber;

import app.printui.AgreementFragment;
import app.printui.CallbackFragment;
import app.printui.WifiDirectPermissionsFragment;
import app.printui.WifiDirectTurnOnFragment;
import app.ui2.EulaDismissListener;
import app.ui2.NotificationHelper;

public class EulaActivity extends AppCompatActivity implements CallbackFragment.Listener {

    /**
     * Final so that the bind in onStart and the unbind in onStop use the same connection.
     */
    public final EulaServiceConnection serviceConnection;
    /**
     * Read once in onCreate. onStart and onStop both check it, so every bind has a matching
     * unbind.
     */
    public boolean requireServiceBinding;
    public boolean fromPrintFlow;
    public FragmentManager fragmentManager;

    public EulaActivity() {
        this.serviceConnection = new EulaServiceConnection();
    }

    @Override
    public final void onAttachFragment(Fragment fragment) {
        // Runs for each fragment attached, including fragments restored after recreation, so every
        // CallbackFragment reports back to this activity.
        if (fragment instanceof CallbackFragment) {
            ((CallbackFragment) fragment).listener = this;
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate");

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Set in onCreate before any back press can arrive.
                final FragmentManager fm = EulaActivity.this.fragmentManager;

                final Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);

                // Back on the visible agreement asks for confirmation instead of leaving; on any
                // other fragment, back ends the flow and sends the finished broadcast.
                if (currentFragment instanceof AgreementFragment && currentFragment.isVisible()) {
                    ((AgreementFragment) currentFragment).showExitWarning();
                } else {
                    finishWithResult();
                }
            }
        });

        NotificationHelper.cancelAllNotifications(this);

        fragmentManager = getSupportFragmentManager();

        fromPrintFlow = getIntent().getBooleanExtra("extraFromPrintFlow", false);
        // Both extras default to false when the starting intent omits them.
        requireServiceBinding = getIntent().getBooleanExtra("extraRequireServiceBinding", false);

        setContentView(R.layout.activity_eula);

        final Fragment fragment = new AgreementFragment();
        final Bundle args = new Bundle();
        args.putBoolean("rotate_view", false);
        fragment.setArguments(args);

        // Replace runs on every create, so after recreation the flow restarts at the agreement
        // instead of the fragment that was showing.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only requests 100 and 104 are handled. A denial or an empty result shows the settings sheet
        // instead of moving on.
        if (requestCode == 100 || requestCode == 104) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showNextStep(requestCode);
            } else {
                showNotificationPermissionSheet(requestCode);
            }
        }
    }

    public final void showNotificationPermissionSheet(final int requestCode) {
        // Outside touches cannot close the sheet. Cancel goes to EulaDismissListener with the
        // dialog and the same request code.
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottomsheet_notification_permission, null);
        dialog.setContentView(sheetView);
        dialog.setCanceledOnTouchOutside(false);

        final TextView settingTextView = sheetView.findViewById(R.id.setting);
        final TextView cancelTextView = sheetView.findViewById(R.id.cancel);

        // Settings closes the sheet and opens the app's notification settings.
        settingTextView.setOnClickListener(view -> {
            dialog.dismiss();
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        });
        // The request code is handed on so the listener knows which step the sheet belongs to.
        cancelTextView.setOnClickListener(new EulaDismissListener(this, dialog, requestCode));
        dialog.show();
    }

    @Override
    public final void onResult(int requestCode) {
        if (PrintServiceUtils.isAndroidTiramisuOrLater() && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (PrintServiceUtils.isAndroidTiramisuOrLater() && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The caller's request code is reused, so the answer reaches
                // onRequestPermissionsResult and then showNextStep with that same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                showNotificationPermissionSheet(requestCode);
            }
        } else {
            // When notifications are already allowed, or the release check fails, the flow goes
            // straight to the next step.
            showNextStep(requestCode);
        }
    }

    public final void showNextStep(final int requestCode) {
        final FragmentManager fm = fragmentManager;

        // Outside the print flow every code ends the activity. Inside it, the step advances only
        // while the container holds a CallbackFragment, and codes other than 100 and 104 do
        // nothing.
        if (!fromPrintFlow) {
            finishWithResult();
        } else if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CallbackFragment) {

            switch (requestCode) {
                case 100:

                    Fragment fragment;

                    // After code 100, the permissions fragment is shown only if fine location is
                    // denied or location is off; otherwise the flow is complete.
                    if (PrintServiceUtils.isFineLocationDeniedOnQ(this) || PrintServiceUtils.isLocationDisabledOnQ(this)) {
                        fragment = new WifiDirectPermissionsFragment();
                        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit();
                    } else {
                        finishWithResult();
                    }
                    break;

                case 104:
                    fragment = new WifiDirectTurnOnFragment();
                    fm.beginTransaction().replace(R.id.fragment_container, fragment).commit();
                    break;
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Code 103 is the same code AccessLocationActivity passes to requestLocation. P2P is
        // enabled only if location is now on, and the flow ends either way.
        if (requestCode == 103) {
            if (!PrintServiceUtils.isLocationDisabledOnQ(this)) {
                PrintServiceUtils.setP2pEnabled(this, true);
            }
            finishWithResult();
        }
    }

    public final void finishWithResult() {
        // finish() only schedules the close, so the broadcast right after still goes out from a
        // live context.
        finish();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("org.calnolin.printplugin.EULA_ACTIVITY_FINISHED"));
    }

    @Override
    public final void onStart() {
        super.onStart();

        Timber.d("onStart");

        if(requireServiceBinding) {
            // Bound here and unbound in onStop under the same flag.
            bindService(new Intent(this, CalnolinPrintService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        Timber.d("onStop");

        if(requireServiceBinding) {
            unbindService(serviceConnection);
        }
    }
}
