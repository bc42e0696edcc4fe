package org.calnolin.printplugin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.v0_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import auth.AuthResult;
import app.cloud.session.CloudRepository;
import app.ui2.ServiceMenuListener;
import app.ui2.StoredPrinterStore;
import app.devices.Device;
import discovery.ServiceDiscoveryListener;
import listeners.ViewClickHandler;
import menus.CompatMenuInflater;
import app.paging.PagingController;
import service.oauth.ServiceListPresenter;
import schedulers.MainThreadScheduler;

/**
 * Lists the private services reported by the presenter. The list is filled only through
 * onServiceAdded.
 */
public class ManagePrivateServicesActivity extends base.ClickTarget implements ServiceDiscoveryListener {
    public ManagePrivateServicesActivity.ServicesAdapter adapter;
    public ProgressBar progressBar;
    public ServiceListPresenter presenter;
    public StoredPrinterStore storedPrinters;
    public final ArrayList<AuthResult> services = new ArrayList<>();

    public final class ServicesAdapter extends RecyclerView.e<RecyclerView.b0_2> {
        public ServicesAdapter() {
        }

        @Override
        public final int a() {
            // The row count is always the current size of services.
            return ManagePrivateServicesActivity.this.services.size();
        }

        @Override
        public final RecyclerView.b0_2 f(RecyclerView parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_service_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public final void e(RecyclerView.b0_2 viewHolder, final int i) {
            View view = ((ViewHolder) viewHolder).itemView;
            final ManagePrivateServicesActivity managePrivateServicesActivity = ManagePrivateServicesActivity.this;
            // i indexes directly into services, so the list must not change between a row being
            // bound and its menu being used.
            final AuthResult authResult = (AuthResult) managePrivateServicesActivity.services.get(i);
            ((TextView) view.findViewById(R.id.service_name)).setText(authResult.name);
            ImageView imageView = (ImageView) view.findViewById(R.id.menu);
            v0_2 popupMenu = new v0_2(managePrivateServicesActivity, imageView);
            new CompatMenuInflater(managePrivateServicesActivity).inflate(R.menu.manage_private_service_menu, popupMenu.b);
            // The listener receives the adapter, the service and its row position.
            popupMenu.d = new ServiceMenuListener(this, managePrivateServicesActivity, authResult, i);
            imageView.setOnClickListener(new com.google.android.material.datepicker.r_2(1, popupMenu));
        }

        public final class ViewHolder extends RecyclerView.b0_2 {
            public final View itemView;

            public ViewHolder(View view) {
                super(view);
                this.itemView = view;
            }
        }
    }

    @Override
    public final void onServiceAdded(AuthResult authResult) {
        // No duplicate check is made; the list is kept free of repeats by clearing it in onStop.
        this.services.add(authResult);
    }

    @Override
    public final void onLoadStarted() {
    }

    @Override
    public final void onLoadFailed() {
    }

    @Override
    public final void onServiceUpdated(AuthResult authResult) {
    }

    @Override
    public final void onSignInRequired() {
    }

    @Override
    public final void onSignedIn() {
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        setContentView(R.layout.activity_manage_private_services);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.services_list);
        // The spinner is shown on every onStart and hidden only when a load completes with at
        // least one service.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(1));
        recyclerView.i(new androidx.recyclerview.widget.l_2(this));
        ManagePrivateServicesActivity.ServicesAdapter servicesAdapter = new ServicesAdapter();
        this.adapter = servicesAdapter;
        recyclerView.setAdapter(servicesAdapter);
        ((FloatingActionButton) findViewById(R.id.add_button)).setOnClickListener(new ViewClickHandler(4, this));
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The presenter is created once per activity instance, then attached and detached on each
        // start/stop cycle.
        this.presenter = new ServiceListPresenter(CloudRepository.getInstance(this), new PagingController(this, 30, 60), MainThreadScheduler.get());
        this.storedPrinters = new StoredPrinterStore(this);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // For the up button, the activity finishes but the result of super is still returned.
        if (menuItem.getItemId() == 16908332) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.progressBar.setVisibility(0);
        this.presenter.attach(this);
    }

    @Override
    public final void onStop() {
        // The presenter is detached before the list is cleared, so the next onStart reloads into
        // an empty list instead of appending to stale entries.
        this.presenter.detach();
        this.services.clear();
        super.onStop();
    }

    @Override
    public final void onSignedOut() {
    }

    @Override
    public final void onNetworkUnavailable() {
    }

    @Override
    public final void onServerError() {
    }

    @Override
    public final void onServicesLoaded() {
        // With no services, the progress bar stays visible and the rows are left as they were.
        if (!this.services.isEmpty()) {
            this.progressBar.setVisibility(8);
            this.adapter.d();
        }
    }

    @Override
    public final void onTimeout() {
    }

    @Override
    public final void onCancelled() {
    }

    @Override
    public final void onDeviceFound(Device device) {
    }
}
