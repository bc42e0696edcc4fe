/*
 * Lists the printers of a chosen private cloud service and lets the user add one. Each start
 * reloads the stored services into accounts through addService, and onServicesLoaded then picks
 * one. onServiceSelected renews that service's token, and onAccessTokenReceived starts the paged
 * device search. Its results arrive through addDevice and end in onDeviceSearchComplete or
 * onDeviceSearchError. devices collects every printer received, PrinterPoller holds how many rows
 * to show, and PrinterListAdapter draws that many plus a load-more row; poll redraws after each
 * change.
 */
package org.calnolin.printplugin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.cloud.session.CloudRepository;
import app.cloud.session.TokenExchangeAction;
import app.devices.Attribute;
import app.devices.Device;
import app.devices.DeviceName;
import app.devices.LocationCategory;
import app.paging.PagingController;
import app.ui.ClickAction;
import app.ui2.AddPrinterClickListener;
import app.ui2.PrivateCloudItemClickListener;
import app.ui2.PrivateCloudNavListener;
import auth.AuthResult;
import auth.discovery.ProviderConfig;
import auth.discovery.ProviderSession;
import auth.view.ServiceDiscoveryListener;
import service.oauth.RenewTokenObserver;
import service.oauth.ServiceListPresenter;

/**
 * The printers of the private cloud services the user signed in to. The services are picked in a
 * bottom sheet; the chosen one's token is renewed and its device search paged into the list, where
 * a row adds that printer and "load more" shows the next ones.
 */
public class PrivateCloudPrintersActivity extends AppCompatActivity implements ServiceDiscoveryListener {
    /**
     * Rows the list shows at first; each "load more" shows 15 more.
     */
    public static final int FIRST_ROWS = 15;

    /**
     * Created in onCreate and attached only between onStart and onStop. Its discovery,
     * servicesById, selectedId and scheduler are read directly by this screen.
     */
    public ServiceListPresenter servicePresenter;
    /**
     * The stored services by unique id, in the order the presenter reported them.
     */
    public final LinkedHashMap<String, AuthResult> accounts = new LinkedHashMap<>();
    /**
     * Filled together with accounts in addService and cleared with it in onStart.
     */
    public ArrayAdapter<String> accountAdapter;
    /**
     * Kept across onStop, so onServicesLoaded can pick the same service again after the reload.
     */
    public AuthResult selectedAccount;
    /**
     * Holds every device the current search has reported, including those beyond the rows shown.
     */
    public final ArrayList<Device> devices = new ArrayList<>();
    public PrinterListAdapter printerAdapter;
    public PrinterPoller poller;

    public View bottomSheet;
    public View bottomSheetHeader;
    public ImageView arrowIcon;
    public TextView accountName;
    public ProgressBar progressBar;
    public TextView messageView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_cloud_printers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progress_bar);
        messageView = findViewById(R.id.message);
        poller = new PrinterPoller(this);
        printerAdapter = new PrinterListAdapter(this);
        RecyclerView printersList = findViewById(R.id.printers_list);
        printersList.setLayoutManager(new LinearLayoutManager(this));
        printersList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        printersList.setAdapter(printerAdapter);

        bottomSheet = findViewById(R.id.bottom_sheet);
        bottomSheetHeader = findViewById(R.id.bottom_sheet_header);
        arrowIcon = findViewById(R.id.arrow_icon);
        arrowIcon.setImageResource(R.drawable.arrow_up);
        accountName = findViewById(R.id.account_name);
        bottomSheetHeader.setOnClickListener(new BottomSheetToggleListener(this));
        accountAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView accountsList = findViewById(R.id.accounts_list);
        accountsList.setAdapter(accountAdapter);
        accountsList.setOnItemClickListener(new PrivateCloudItemClickListener(this));

        findViewById(R.id.add_service_button).setOnClickListener(new PrivateCloudNavListener(this, 0));
        findViewById(R.id.manage_services_button).setOnClickListener(new PrivateCloudNavListener(this, 1));

        // Results are observed on the main-thread scheduler given here, which onServiceSelected
        // and onAccessTokenReceived reuse.
        servicePresenter = new ServiceListPresenter(CloudRepository.getInstance(this),
                new PagingController(this, 30, 60), AndroidSchedulers.mainThread());
        // Each search starts on an empty queue: printers of the service picked before must not
        // head the list of the next one.
        servicePresenter.discovery.recreate = true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The services are loaded on every start, so the names and deletions made on the manage screen
     * show on return.
     */
    @Override
    public final void onStart() {
        super.onStart();
        // Both lists are emptied before attach, so the reload does not add every service a second
        // time.
        accounts.clear();
        accountAdapter.clear();
        showMessage(0);
        progressBar.setVisibility(View.VISIBLE);
        servicePresenter.attach(this);
    }

    @Override
    public final void onStop() {
        // Detaching here pairs with attach in onStart.
        servicePresenter.detach();
        super.onStop();
    }

    public final void setBottomSheetPeekHeight(int height) {
        BottomSheetBehavior.from(bottomSheet).setPeekHeight(height);
    }

    /**
     * Shows the service's name, empties the list and asks the presenter for the service.
     */
    public final void selectAccount(String id) {
        // id must be a key of accounts, since selectedAccount is dereferenced at once.
        selectedAccount = accounts.get(id);
        accountName.setText(selectedAccount.name);
        devices.clear();
        // The row count returns to FIRST_ROWS so each service starts with one page of rows; poll
        // then redraws the now empty list.
        poller.timeout = FIRST_ROWS;
        poller.poll();
        showMessage(0);
        progressBar.setVisibility(View.VISIBLE);
        servicePresenter.selectService(id);
    }

    /**
     * Shows a message in place of the list; 0 hides it.
     */
    public final void showMessage(int message) {
        if (message == 0) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    // ServiceDiscoveryListener

    @Override
    public final void addService(AuthResult service) {
        accounts.put(service.uniqueId, service);
        accountAdapter.add(service.name);
    }

    /**
     * Selects the service chosen before, while it is still stored, else the first one.
     */
    @Override
    public final void onServicesLoaded() {
        // With no services the list is emptied and a message replaces it, and no search starts.
        if (accounts.isEmpty()) {
            selectedAccount = null;
            accountName.setText(null);
            devices.clear();
            poller.poll();
            progressBar.setVisibility(View.GONE);
            showMessage(R.string.no_private_cloud_services);
        } else if (selectedAccount != null && accounts.containsKey(selectedAccount.uniqueId)) {
            // Selecting again by id picks up the reloaded AuthResult, because selectAccount reads
            // it from accounts instead of keeping the old object.
            selectAccount(selectedAccount.uniqueId);
        } else {
            // The first key in insertion order is the first service reported.
            selectAccount(accounts.keySet().iterator().next());
        }
    }

    /**
     * A stored access token may be old: it is renewed before the device search.
     */
    @Override
    public final void onServiceSelected() {
        // The session is looked up by the presenter's selectedId, not by selectedAccount.
        ProviderSession session = servicePresenter.servicesById.get(servicePresenter.selectedId);
        TokenExchangeAction action = new TokenExchangeAction(servicePresenter.repository,
                (ProviderConfig) session.getConfig(), session);
        // The exchange runs on an io thread and its result is observed on the presenter's
        // scheduler, the main thread as set in onCreate, where RenewTokenObserver takes it.
        Completable.create(action).subscribeOn(Schedulers.io()).observeOn(servicePresenter.scheduler)
                .subscribe(new RenewTokenObserver(servicePresenter, session));
    }

    @Override
    public final void onServiceSelectionFailed() {
        progressBar.setVisibility(View.GONE);
        showMessage(R.string.private_cloud_service_unavailable);
    }

    /**
     * Starts the device search at the service's first device search link with the new token.
     */
    @Override
    public final void onAccessTokenReceived(AuthResult service) {
        ProviderSession session = servicePresenter.servicesById.get(servicePresenter.selectedId);
        String url = session.findFirstUrl();
        PagingController discovery = servicePresenter.discovery;
        // reset runs before the url is added, so links from a previous service's search are not
        // carried into this one; headers keys the new client secret by that same url.
        discovery.reset();
        discovery.urls.add(url);
        discovery.headers.put(url, ((auth.token.AuthResult) service.authData).clientSecret);
        discovery.discover().subscribeOn(Schedulers.io()).observeOn(servicePresenter.scheduler)
                .subscribe(servicePresenter.listener);
    }

    @Override
    public final void onNoAccessToken() {
        progressBar.setVisibility(View.GONE);
        showMessage(R.string.authentication_error);
    }

    @Override
    public final void addDevice(Device device) {
        devices.add(device);
        // The list is redrawn after each device, so rows appear while the search is still running;
        // only the first timeout devices become rows.
        poller.poll();
    }

    @Override
    public final void onDeviceSearchComplete() {
        progressBar.setVisibility(View.GONE);
        // The empty message shows only when nothing arrived; otherwise the rows stay and the
        // message is hidden.
        showMessage(devices.isEmpty() ? R.string.no_cloud_printers : 0);
        poller.poll();
    }

    @Override
    public final void onDeviceSearchError() {
        progressBar.setVisibility(View.GONE);
        // An error after some devices have arrived keeps those rows and shows no message.
        showMessage(devices.isEmpty() ? R.string.cloud_printer_search_error : 0);
        poller.poll();
    }

    /**
     * Nothing to do here, because this screen neither signs in nor removes services.
     */
    @Override
    public final void onAuthComplete() {
    }

    @Override
    public final void onServiceRemoved() {
    }

    @Override
    public final void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * How many printer rows the list shows (timeout, as "load more" calls it); poll() shows the
     * list again with that many.
     */
    public static final class PrinterPoller {
        public final PrivateCloudPrintersActivity activity;
        /**
         * Reset to FIRST_ROWS by each selectAccount.
         */
        public int timeout = FIRST_ROWS;

        public PrinterPoller(PrivateCloudPrintersActivity activity) {
            this.activity = activity;
        }

        public final void poll() {
            // The adapter recomputes its rows from devices and timeout, so a full refresh is all
            // that a change needs.
            activity.printerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The printer rows, then a "load more" row while more printers are loaded or may come.
     */
    public static final class PrinterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final PrivateCloudPrintersActivity activity;

        public PrinterListAdapter(PrivateCloudPrintersActivity activity) {
            this.activity = activity;
        }

        public final int shownRows() {
            // For example, 20 devices with timeout 15 give 15 rows; 4 devices give 4.
            return Math.min(activity.devices.size(), activity.poller.timeout);
        }

        public final boolean hasMore() {
            PagingController discovery = activity.servicePresenter.discovery;
            // More exists when the loaded devices exceed the rows shown, or when some device has
            // arrived while links are still queued or the loader is not done; with no devices the
            // row never shows. For example, 20 devices with timeout 15 give true, so getItemCount
            // is 16.
            return activity.devices.size() > activity.poller.timeout
                    || (!activity.devices.isEmpty() && !(discovery.loader.done && discovery.queue.isEmpty()));
        }

        @Override
        public final int getItemCount() {
            return shownRows() + (hasMore() ? 1 : 0);
        }

        @Override
        public final int getItemViewType(int position) {
            // Type 0 is a printer row and type 1 is the load-more row, which always sits at index
            // shownRows().
            return position < shownRows() ? 0 : 1;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == 0 ? R.layout.private_cloud_printer_item : R.layout.load_more_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 1) {
                // The load-more row gets its click action here and has nothing else to bind.
                holder.itemView.findViewById(R.id.load_more).setOnClickListener(new ClickAction(3, activity.poller));
                return;
            }
            Device device = activity.devices.get(position);
            // The uuid is the fallback name, and the first non-empty device name replaces it.
            String name = device.uuid;
            for (Object deviceName : device.deviceNames) {
                if (!TextUtils.isEmpty(((DeviceName) deviceName).name)) {
                    name = ((DeviceName) deviceName).name;
                    break;
                }
            }
            ArrayList<String> parts = new ArrayList<>();
            if (device.locations != null) {
                // A known category names the value ("floor 2"); another stands alone.
                LocationCategory[] categories = LocationCategory.values();
                for (Attribute attribute : device.locations.attributes) {
                    // categoryId counts from 1 into LocationCategory, so id 2 with value 3 gives
                    // categories[1].key followed by " 3". Ids above the number of categories print
                    // only the value.
                    parts.add(attribute.categoryId <= categories.length
                            ? categories[attribute.categoryId - 1].key + " " + attribute.value
                            : String.valueOf(attribute.value));
                }
            }
            String location = TextUtils.join(", ", parts);
            ((TextView) holder.itemView.findViewById(R.id.printer_name)).setText(name);
            TextView locationView = holder.itemView.findViewById(R.id.printer_location);
            locationView.setText(location);
            // An empty location hides its view, so the row shows only the name.
            locationView.setVisibility(location.isEmpty() ? View.GONE : View.VISIBLE);
            // The click listener gets the adapter, the device, and the name and location as shown,
            // so adding uses the same text the row displays.
            holder.itemView.setOnClickListener(new AddPrinterClickListener(this, device, name, location));
        }
    }
}
