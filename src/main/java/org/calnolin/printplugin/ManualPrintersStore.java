/*
 * Persists manual printers as a string set in the default SharedPreferences, one "address|name"
 * line per printer, and parses ManualPrinter objects from it on every read. Construction first
 * migrates lines from a legacy file in app storage when the preference set is empty. add replaces
 * any entry with the same address, and remove deletes only an exact line match. Both copy the
 * stored set, change the copy and write it back with apply.
 */
package org.calnolin.printplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManualPrintersStore {

    private static final String LOG_TAG = "ManualPrintersStore";
    private static final String PRINTER_FILE = "manualprinters";
    public static final String MANUAL_PRINTERS_KEY = "manual_printers_set";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public ManualPrintersStore(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        loadOldPrinters();
    }

    /**
     * Re-parses the whole set on every call and returns the first printer whose address matches
     * exactly, or null; if several lines share an address, set iteration order decides which wins.
     */
    public ManualPrinter get(String address) {
        List<ManualPrinter> printers = getPrinters();

        ManualPrinter ret = null;
        for (ManualPrinter printer : printers) {
            if (TextUtils.equals(printer.getAddress(), address)) {
                ret = printer;
                break;
            }
        }

        return ret;
    }

    public List<ManualPrinter> getPrinters() {
        List<ManualPrinter> result = new ArrayList<>();
        // Lines that fromLine rejects, such as one with a blank address, are skipped without a
        // log.
        for (String manualPrinter : getPreferences()) {
            ManualPrinter printer = ManualPrinter.fromLine(manualPrinter);
            if (printer != null){
                result.add(printer);
            }
        }
        return result;
    }

    public void add(ManualPrinter newPrinter) {
        ManualPrinter existingPrinter = get(newPrinter.getAddress());
        // equals compares both name and address, so an identical entry is a no-op, while a renamed
        // one replaces the old line.
        if (existingPrinter == null || !existingPrinter.equals(newPrinter)) {
            //add the printer is just not there or name have been edited
            Set<String> preferences = new HashSet<>(getPreferences());
            if (existingPrinter != null) {
                // Drops only the line for the first match found by get, so the new line takes its
                // place.
                preferences.remove(existingPrinter.toLine());
            }
            preferences.add(newPrinter.toLine());
            setPreferences(preferences);

            Log.d(LOG_TAG, "Manual printer added : " + newPrinter);
        }
    }

    public void remove(ManualPrinter newPrinter) {
        Set<String> preferences = new HashSet<>(getPreferences());
        // Matching is on the toLine text, so the argument needs the same address and name string
        // as the stored entry; otherwise nothing is written.
        if (preferences.remove(newPrinter.toLine())) {
            setPreferences(preferences);
            Log.d(LOG_TAG, "Manual printer removed : " + newPrinter);
        }
    }

    private void loadOldPrinters() {
        //read old format and load it in shared preferences if shared properties holds 0 printers and the old file exists
        File filesDir = mContext.getFilesDir();
        File printerFile = new File(filesDir, PRINTER_FILE);
        // Migration runs only while the preference set is empty, and the file is deleted
        // afterwards, so it happens at most once per file.
        if (getPreferences().size() == 0 && printerFile.exists() && printerFile.isFile()) {
            //read old manual printers
            Set<String> printerLines = new HashSet<>();
            try (BufferedReader br = new BufferedReader(new FileReader(printerFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    printerLines.add(line);
                }
            } catch (IOException ioe) {
                // After a read error the lines read so far are still saved and the file is still
                // deleted.
                Log.e(LOG_TAG, "Error while reading " + printerFile + ": " + ioe);
            }

            //save it into shared preferences object
            setPreferences(printerLines);

            //delete file
            printerFile.delete();

            Log.i(LOG_TAG, "loadOldPrinters() : printers loaded and old storage file deleted");
        }
    }

    private void setPreferences(Set<String> printerSet) {
        // apply commits in memory at once and writes to disk asynchronously, so an immediate
        // getPreferences call sees the new set.
        mPrefs.edit().putStringSet(MANUAL_PRINTERS_KEY, printerSet).apply();
    }

    private Set<String> getPreferences() {
        // Returns an empty set when nothing is stored yet, which the constructor's migration check
        // relies on.
        return mPrefs.getStringSet(MANUAL_PRINTERS_KEY, Collections.emptySet());
    }
}
