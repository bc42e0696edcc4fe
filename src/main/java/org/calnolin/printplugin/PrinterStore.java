/*
 * Keeps the saved printer list in the default SharedPreferences as a string set, one serialized
 * PrinterEntry2 per string. Every public method reloads the whole set, works on a fresh list and,
 * if it changes anything, writes the whole set back. Nothing is cached between calls. Matching is
 * by PrinterEntry2.equals, or by address and type. Because storage is a HashSet, list order is not
 * kept, and two entries that serialize identically are written as one.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.ui2.StoredPrinterStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public final class PrinterStore {
    private final Context context;
    private final SharedPreferences prefs;

    public PrinterStore(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * The result replaces the whole stored set. Entries missing from the list are dropped,
     * including any that failed to parse on load.
     */
    private void saveStoredPrinters(List<PrinterEntry2> printers) {
        Set<String> serializedPrinters = new HashSet();
        Iterator iterator = printers.iterator();

        while(iterator.hasNext()) {
            PrinterEntry2 printer = (PrinterEntry2)iterator.next();
            serializedPrinters.add(printer.serialize());
        }

        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // load in the same process sees the change.
        this.prefs.edit().putStringSet("stored_printers", serializedPrinters).apply();
    }

    /**
     * The legacy sets are handled before the read so that any moved entries are part of this load.
     */
    final List<PrinterEntry2> loadStoredPrinters() {
        // The app's printer store moves the old sets into "stored_printers" in its own format.
        if (this.prefs.contains("manual_printers_set") || this.prefs.contains("hidden_printers_set")) {
            new StoredPrinterStore(this.context).loadPrinters();
        }
        List<PrinterEntry2> printers = new ArrayList();
        String serialized;
        PrinterEntry2 printer;
        Set<String> printerSet = this.prefs.getStringSet("stored_printers", Collections.emptySet());
        Iterator storedIterator = printerSet.iterator();

        while(storedIterator.hasNext()) {
            serialized = (String)storedIterator.next();
            // A string that does not parse gives null and is skipped. It also vanishes from
            // storage at the next save by any mutating method.
            printer = PrinterEntry2.parse(serialized, 2);
            if (printer != null) {
                printers.add(printer);
            }
        }

        return printers;
    }

    /**
     * Each entry is serialized and parsed again with its own type. The returned objects are these
     * fresh copies, not the loaded ones.
     */
    public final List<PrinterEntry2> getPrintersOfType(int type) {
        List<PrinterEntry2> result = new ArrayList();
        Iterator iterator = this.loadStoredPrinters().iterator();

        while(iterator.hasNext()) {
            PrinterEntry2 printer = (PrinterEntry2)iterator.next();
            String serialized = printer.serialize();
            PrinterEntry2 printerEntry = PrinterEntry2.parse(serialized, printer.type);
            if (printerEntry != null && printerEntry.type == type) {
                result.add(printerEntry);
            }
        }

        return result;
    }

    /**
     * This returns the first loaded entry whose address matches, whatever its type. The parsed
     * copy is only used for the comparison. It returns null when nothing matches.
     */
    public final PrinterEntry2 findByAddress(String address) {
        Iterator<PrinterEntry2> iterator = this.loadStoredPrinters().iterator();

        while(iterator.hasNext()) {
            PrinterEntry2 printer = iterator.next();
            String serialized = printer.serialize();
            PrinterEntry2 parsed = PrinterEntry2.parse(serialized, printer.type);
            if (parsed != null && parsed.address.equals(address)) {
                return printer;
            }
        }

        return null;
    }

    public final PrinterEntry2 findByAddressAndType(String address, int type) {
        Iterator<PrinterEntry2> iterator = this.getPrintersOfType(type).iterator();

        while(iterator.hasNext()) {
            PrinterEntry2 storedPrinter = iterator.next();
            // TextUtils.equals treats two nulls as equal, so a null address matches a stored entry
            // with no address.
            if (TextUtils.equals(storedPrinter.address, address)) {
                return storedPrinter;
            }
        }

        return null;
    }

    public final void removePrinters(List<PrinterEntry2> printers) {
        List<PrinterEntry2> storedPrinters = new ArrayList(this.loadStoredPrinters());
        // This saves only when at least one equal entry was removed. Every stored duplicate of a
        // listed entry goes.
        if (storedPrinters.removeAll(printers)) {
            this.saveStoredPrinters(storedPrinters);
        }

    }

    public final void addPrinter(PrinterEntry2 printerEntry) {
        PrinterEntry2 storedPrinter = this.findByAddressAndType(printerEntry.address, printerEntry.type);
        // An entry is skipped only if an equal one with the same address and type is already
        // stored. A differing entry with the same address and type is added next to the old one,
        // not in its place.
        if (storedPrinter == null || !storedPrinter.equals(printerEntry)) {
            List<PrinterEntry2> storedPrinters = new ArrayList(this.loadStoredPrinters());
            storedPrinters.add(printerEntry);
            this.saveStoredPrinters(storedPrinters);
            Timber.d("Added stored printer %s", printerEntry);
        }

    }

    public final void renamePrinter(PrinterEntry2 printer, String newName) {
        List<PrinterEntry2> storedPrinters = new ArrayList(this.loadStoredPrinters());
        // The lookup uses equals before the rename. If the entry is not found, the passed object
        // keeps its old name and nothing is saved.
        int idx = storedPrinters.indexOf(printer);
        if (idx >= 0) {
            printer.name = newName;
            storedPrinters.set(idx, printer);
            this.saveStoredPrinters(storedPrinters);
        }

    }

    public final void removePrinter(PrinterEntry2 printer) {
        // A null printer is ignored. Otherwise only the first equal stored entry is removed, and
        // the list is saved only if one was found.
        if (printer != null) {
            List<PrinterEntry2> all = new ArrayList(this.loadStoredPrinters());
            if (all.remove(printer)) {
                this.saveStoredPrinters(all);
                Timber.d("Removed stored printer %s", printer);
            }

        }
    }
}
