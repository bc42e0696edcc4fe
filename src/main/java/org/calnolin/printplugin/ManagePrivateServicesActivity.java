/*
 * Lists the user's private cloud services and offers a menu on each row and a button to add
 * another. onStart shows the spinner and attaches the presenter. The presenter reports each
 * service through addService and signals the end of loading through onServicesLoaded, which hides
 * the spinner and redraws the rows. onStop detaches the presenter and empties the list, so each
 * return to the screen loads the services again. The adapter reads the activity's services list
 * directly, and the other listener callbacks do nothing here.
 */
package org.calnolin.printplugin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import auth.AuthResult;
import app.cloud.session.CloudRepository;
import app.ui2.ServiceMenuListener;
import app.ui2.StoredPrinterStore;
import app.devices.Device;
import auth.view.ServiceDiscoveryListener;
import app.paging.PagingController;
import io.reactivex.android.schedulers.AndroidSchedulers;
import service.oauth.ServiceListPresenter;

public class ManagePrivateServicesActivity extends AppCompatActivity implements ServiceDiscoveryListener {
    public ManagePrivateServicesActivity.ServicesAdapter adapter;
    public ProgressBar progressBar;
    public ServiceListPresenter presenter;
    public StoredPrinterStore storedPrinters;
    /**
     * Filled by addService and cleared on each onStop; the adapter reads this list directly by
     * position.
     */
    public final ArrayList<AuthResult> services = new ArrayList<>();

    public final class ServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ManagePrivateServicesActivity activity = ManagePrivateServicesActivity.this;

        public ServicesAdapter() {
        }

        @Override
        public final int getItemCount() {
            // Reads the live list size, so the count changes as soon as the list changes, even
            // before a notify call.
            return ManagePrivateServicesActivity.this.services.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_service_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            View view = ((ViewHolder) viewHolder).itemView;
            final ManagePrivateServicesActivity managePrivateServicesActivity = ManagePrivateServicesActivity.this;
            // Rows are bound from the shared list by position, so the list must not change without
            // a matching notify call.
            final AuthResult authResult = managePrivateServicesActivity.services.get(i);
            ((TextView) view.findViewById(R.id.service_name)).setText(authResult.name);
            ImageView imageView = (ImageView) view.findViewById(R.id.menu);
            // A new popup is built on each bind. Its listener gets this adapter, the activity, the
            // row's service and its position.
            PopupMenu popupMenu = new PopupMenu(managePrivateServicesActivity, imageView);
            new SupportMenuInflater(managePrivateServicesActivity).inflate(R.menu.manage_private_service_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new ServiceMenuListener(this, managePrivateServicesActivity, authResult, i));
            imageView.setOnClickListener(v -> popupMenu.show());
        }

        public final class ViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;

            public ViewHolder(View view) {
                super(view);
                this.itemView = view;
            }
        }
    }

    @Override
    public final void addService(AuthResult authResult) {
        // Only appends, keeping duplicates. New rows do not appear until onServicesLoaded calls
        // notifyDataSetChanged.
        this.services.add(authResult);
    }

    @Override
    public final void onServiceSelected() {
    }

    @Override
    public final void onServiceSelectionFailed() {
    }

    @Override
    public final void onAccessTokenReceived(AuthResult authResult) {
    }

    @Override
    public final void onNoAccessToken() {
    }

    @Override
    public final void onDeviceSearchComplete() {
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        setContentView(R.layout.activity_manage_private_services);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.services_list);
        // The spinner is shown on every onStart and hidden when a load completes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        ManagePrivateServicesActivity.ServicesAdapter servicesAdapter = new ServicesAdapter();
        this.adapter = servicesAdapter;
        recyclerView.setAdapter(servicesAdapter);
        ((FloatingActionButton) findViewById(R.id.add_button)).setOnClickListener(new AddCloudServiceClickListener(this));
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The presenter is created here but not attached until onStart.
        this.presenter = new ServiceListPresenter(CloudRepository.getInstance(this), new PagingController(this, 30, 60), AndroidSchedulers.mainThread());
        this.storedPrinters = new StoredPrinterStore(this);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == 16908332) {
            // Finishes on this item id but still returns the result of the superclass call.
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Shown before attach, so the spinner is visible while the presenter loads.
        this.progressBar.setVisibility(View.VISIBLE);
        this.presenter.attach(this);
    }

    @Override
    public final void onStop() {
        // The presenter is detached before the list is cleared and redrawn, so the screen is left
        // empty while stopped; the next onStart fills it again.
        this.presenter.detach();
        this.services.clear();
        this.adapter.notifyDataSetChanged();
        super.onStop();
    }

    @Override
    public final void onDeviceSearchError() {
    }

    @Override
    public final void onAuthComplete() {
    }

    @Override
    public final void onServicesLoaded() {
        // The progress bar is hidden and the rows are refreshed, even when there are no services.
        this.progressBar.setVisibility(View.GONE);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onServiceRemoved() {
    }

    @Override
    public final void showLoading() {
    }

    @Override
    public final void addDevice(Device device) {
    }
}
