/*
 * Keeps a list of PrinterRecord entries in the default SharedPreferences as a string set under
 * "stored_printers", with one serialized record per entry. Every read goes through loadPrinters,
 * which also migrates two older sets into the current one. Every write rebuilds the whole list and
 * replaces the set through persistPrinters. Because a set is stored, order is not kept.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import androidx.preference.PreferenceManager;
import timber.log.Timber;

/**
 * Manage printers stored in the Shared Preferences
 *
 */
public final class StoredPrinterStore {
    public final SharedPreferences prefs;

    public StoredPrinterStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Store a PrinterRecord unless an equal record with the same type and uuid is already stored.
     * @param newPrinterRecord The PrinterRecord to save
     */
    public void savePrinter(PrinterRecord newPrinterRecord) {
        // The save is skipped only when a stored record with the same type and uuid is also equal
        // to the new one; a record with the same type and uuid but other differing fields is added
        // alongside it, not replaced.
        PrinterRecord printer = findPrinter(newPrinterRecord.type, newPrinterRecord.uuid);
        if (printer != null && printer.equals(newPrinterRecord))
            return;

        ArrayList<PrinterRecord> printerRecords = new ArrayList<>(loadPrinters());
        printerRecords.add(newPrinterRecord);
        persistPrinters(printerRecords);
        Timber.d("Added stored printer %s", newPrinterRecord);
    }

    public PrinterRecord findPrinter(int printerType, String printerUuid) {
        // Each call reloads from preferences; the first record found whose uuid matches wins, and
        // TextUtils.equals makes two null uuids count as a match.
        for (PrinterRecord printerRecord: printersByType(printerType))
            if (TextUtils.equals(printerRecord.uuid, printerUuid))
                return printerRecord;
        return null;
    }

    /**
     *  Find a stored printer whose uuid matches the given address.
     *
     * @param ipAddr The address of the printer
     * @return A matching PrinterRecord, or null if not found
     */
    public PrinterRecord findPrinterByAddress(String ipAddr) {
        for (PrinterRecord printerRecord : loadPrinters()) {
            // Each record is round-tripped through serialize and parse with its own type and
            // skipped if that yields null; records of any type can match, and the original record
            // is returned, not the reparsed copy.
            PrinterRecord record = PrinterRecord.parse(printerRecord.type, printerRecord.serialize());
            if (record != null && record.uuid.equals(ipAddr)) {
                return printerRecord;
            }
        }

        return null;
    }

    /**
     * Load persisted printers
     */
    public ArrayList<PrinterRecord> loadPrinters() {
        ArrayList<PrinterRecord> printerRecords = new ArrayList<>();
        // printers in the obsolete preference sets are read and those sets are removed
        Set<String> manuallyAddedPrinters = prefs.getStringSet("manual_printers_set", null);
        Set<String> hiddenPrinters = prefs.getStringSet("hidden_printers_set", null);
        if(manuallyAddedPrinters != null) {
            for (String printerRecord: manuallyAddedPrinters) {
                // Entries from the older manual set are parsed as type 2 and entries from the
                // hidden set as type 3; strings that do not parse are dropped.
                PrinterRecord pr = PrinterRecord.parse(2, printerRecord);
                if (pr != null)
                    printerRecords.add(pr);
            }
            prefs.edit().remove("manual_printers_set").apply();
        }
        if(hiddenPrinters != null) {
            for (String printerRecord: hiddenPrinters) {
                PrinterRecord pr = PrinterRecord.parse(3, printerRecord);
                if (pr != null)
                    printerRecords.add(pr);
            }
            prefs.edit().remove("hidden_printers_set").apply();
        }
        Set<String> printers = prefs.getStringSet("stored_printers", Collections.emptySet());
        for (String printerRecord: printers) {
            PrinterRecord pr = PrinterRecord.parse(2, printerRecord);
            if (pr != null)
                printerRecords.add(pr);
        }
        // Records are written back only when an older set existed, so after the first migrating
        // load both old keys are gone and later loads only read "stored_printers".
        if (manuallyAddedPrinters != null || hiddenPrinters != null)
            persistPrinters(printerRecords);

        return printerRecords;
    }

    /**
     * Construct a list of printers of just one type
     * @param type The type of the printer
     * @return An ArrayList of PrinterRecord that match the provided type
     */
    public ArrayList<PrinterRecord> printersByType(int type) {
        ArrayList<PrinterRecord> printers = new ArrayList<>();
        for (PrinterRecord pr: loadPrinters()) {
            // Filtering uses the type of the reparsed record, and the reparsed copies are what is
            // returned.
            PrinterRecord printer = PrinterRecord.parse(pr.type, pr.serialize());
            if (printer != null && printer.type == type)
                printers.add(printer);
        }
        return printers;
    }

    public void removePrinter(PrinterRecord toRemove) {
        if (toRemove == null)
            return;
        ArrayList<PrinterRecord> printerRecords = new ArrayList<>(loadPrinters());
        // Matching uses PrinterRecord.equals, and nothing is written when no stored record
        // matches.
        if (printerRecords.remove(toRemove)) {
            persistPrinters(printerRecords);
            Timber.d("Removed stored printer %s", toRemove);
        }
    }

    public void removePrinters(ArrayList<PrinterRecord> printersToRemove){
        ArrayList<PrinterRecord> printerRecords = new ArrayList<>(loadPrinters());
        if (printerRecords.removeAll(printersToRemove))
            persistPrinters(printerRecords);
    }

    public void replacePrinter(PrinterRecord from, PrinterRecord to) {
        ArrayList<PrinterRecord> printerRecords = new ArrayList<>(loadPrinters());
        // Only the first equal record is swapped; if from is not stored, to is not added either.
        int i = printerRecords.indexOf(from);
        if (i >= 0){
            printerRecords.set(i, to);
            persistPrinters(printerRecords);

        }
    }

    public void persistPrinters(ArrayList<PrinterRecord> records) {
        // Records with identical serialized forms collapse into one entry. The new set replaces
        // the old one wholesale, and apply() writes it asynchronously.
        Set<String> stringifiedSet = new HashSet<>();
        for (PrinterRecord pr: records) {
            stringifiedSet.add(pr.serialize());
        }
        prefs.edit().putStringSet("stored_printers", stringifiedSet).apply();
    }
}
