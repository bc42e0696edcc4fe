/*
 * Lists stored printers of types 2 and 5 and lets the user delete one after a confirmation dialog.
 * refreshPrinters rebuilds the list from StoredPrinterStore, first removing type 2 printers whose
 * uuid is in PrintServiceUtils's opted-out set. It runs on create, after a delete, and whenever
 * the stored_printers key of the default shared preferences changes. While started, the activity
 * binds CalnolinPrintService with an empty connection, which creates the service if needed and
 * keeps it bound. If the EULA is not accepted it launches EulaActivity and finishes when that is
 * cancelled.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Set;

import timber.log.Timber;

import app.ui2.PrinterRecord;
import app.ui2.StoredPrinterStore;

public class AddPrintersActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public ListView printerList;
    public PrinterListAdapter adapter;
    public StoredPrinterStore printerManager;
    /**
     * Final so that onStart's bind and onStop's unbind use the same connection object.
     */
    public final AddPrintersServiceConnection serviceConnection;

    public AddPrintersActivity() {
        // Stays null until onCreate finds the list view.
        this.printerList = null;
        this.serviceConnection = new AddPrintersServiceConnection();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate");

        // Finishing inside onCreate skips onStart and onStop, so the service is never bound.
        // onDestroy still unregisters the preference listener, which then has nothing to remove.
        if (((CalnolinApplication) getApplication()).nativeLibraryFailed) {
            finishAndRemoveTask();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();

            Analytics.getInstance(this).logScreen(this, "addPrinterActivity");

            if (!((CalnolinApplication) getApplication()).isEulaAccepted()) {
                // extraRequireServiceBinding makes EulaActivity bind the print service while it
                // runs. Code 100 is checked in onActivityResult, and this screen's setup continues
                // below meanwhile.
                final Intent intent = new Intent(this, EulaActivity.class);
                intent.putExtra("extraRequireServiceBinding", true);
                startActivityForResult(intent, 100);
            }

            setContentView(R.layout.calnolin_addprinters2);

            printerManager = new StoredPrinterStore(this);
            printerList = (ListView) findViewById(R.id.lvPrinters);

            // Starts empty and is filled by refreshPrinters at the end of onCreate.
            adapter = new PrinterListAdapter(this, new ArrayList<PrinterRecord>());
            printerList.setAdapter(adapter);
            printerList.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The tapped record is captured for the dialog, so confirming deletes
                            // that record.
                            final PrinterRecord record = (PrinterRecord) parent.getItemAtPosition(position);

                            final AlertDialog.Builder builder = new AlertDialog.Builder(AddPrintersActivity.this);
                            final String title = AddPrintersActivity.this.getApplicationContext().getResources().getString(R.string.delete_printer_confirmation);
                            builder.setMessage(title);
                            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    printerManager.removePrinter(record);
                                    refreshPrinters();
                                }
                            };
                            builder.setPositiveButton(R.string.delete, listener);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            final AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
            );

            refreshPrinters();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Paired with the unregister in onDestroy, so changes made while the screen is stopped
            // still refresh the list.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button finishes, but the call still falls through to super, whose result is
        // returned.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public final void refreshPrinters() {

        final TextView message = (TextView) findViewById(R.id.noPrinterMessage);

        // Cleared first, so a refresh replaces rows instead of adding to them.
        adapter.clear();

        final ArrayList<PrinterRecord> list = new ArrayList<>();

        final Set<String> optedOutUUIDs = PrintServiceUtils.getOptedOutPrinters(this);
        final ArrayList<PrinterRecord> optedOutPrinters = new ArrayList<>();

        final ArrayList<PrinterRecord> storedPrinters = printerManager.printersByType(2);

        for (PrinterRecord record : storedPrinters) {
            if (optedOutUUIDs.contains(record.uuid)) {
                optedOutPrinters.add(record);
            } else {
                list.add(record);
            }
        }

        // Opted-out printers are dropped from the store
        if (optedOutPrinters.size() > 0) {
            // Done only when some were found, so an ordinary refresh does not write to the store.
            printerManager.removePrinters(optedOutPrinters);
        }

        // Type 5 printers are added after type 2 and are not filtered by the opted-out set, so
        // they always follow the type 2 rows.
        final ArrayList<PrinterRecord> cloudPrinters = printerManager.printersByType(5);

        for (PrinterRecord record : cloudPrinters) {
            list.add(record);
        }

        this.adapter.addAll(list);
        // For example, three stored type 2 printers that are all opted out and no type 5 printers
        // leave the adapter empty, so the no-printer message is shown.
        message.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 100 is the EULA launch from onCreate; cancelling it closes this screen too.
        if ((requestCode == 100) && (resultCode == RESULT_CANCELED)) {
            finish();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        Timber.d("onStart");

        HomeActivity.configureAddButton(this);
        // Bound here and unbound in onStop, so the binding lasts exactly while the screen is
        // started.
        bindService(new Intent(this, CalnolinPrintService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onStop() {
        super.onStop();

        Timber.d("onStop");

        unbindService(serviceConnection);
    }

    @Override
    public final void onDestroy() {
        // Unregistered before super.onDestroy, ending the listener registration made in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // TextUtils.equals accepts a null key without throwing.
        if (TextUtils.equals(key, "stored_printers")) {
            refreshPrinters();
        }
    }

    /**
     * The list adapter of this screen (the RecyclerView adapter of the home list is the top-level
     * PrinterListAdapter).
     */
    public static final class PrinterListAdapter extends ArrayAdapter<PrinterRecord> {

        /**
         * ArrayAdapter keeps the passed list as its backing store, so clear and addAll in
         * refreshPrinters change that list.
         */
        public PrinterListAdapter(Context ctx, ArrayList<PrinterRecord> printers) {
            super(ctx, R.layout.calnolin_listitem, printers);
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // ArrayAdapter casts the item view, so calnolin_listitem must have a TextView as root. Its
            // text is then replaced with the display name instead of toString.
            final TextView textView = (TextView) super.getView(pos, view, parent);
            textView.setText(getItem(pos).getDisplayName());
            return textView;
        }
    }
}
