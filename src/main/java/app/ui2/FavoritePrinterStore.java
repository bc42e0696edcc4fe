/*
 * Persists favorite printers in the default shared preferences as a string set under
 * "favorite_printers", each entry joining a key and a Long with "|". Reading parses the set back
 * into a map, and saving replaces the whole set from a map. Callers should therefore read, change
 * and save the full map.
 */
package app.ui2;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.calnolin.printplugin.CalnolinPrintService;

import androidx.preference.PreferenceManager;

public final class FavoritePrinterStore {
    public final SharedPreferences prefs;

    public FavoritePrinterStore(CalnolinPrintService calnolinPrintService) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(calnolinPrintService);
    }

    // Entries are stored as "key|value" strings
    public final HashMap<String, Long> getFavoritePrinters() {
        HashMap<String, Long> hashMap = new HashMap<>();
        for (String entry : this.prefs.getStringSet("favorite_printers", Collections.emptySet())) {
            // The limit of 2 splits only at the first "|": "a|12" gives key "a" and 12, while
            // "a|x" or "a|1|2" raise NumberFormatException and are dropped.
            String[] split = entry.split("\\|", 2);
            try {
                hashMap.put(split[0], Long.valueOf(split[1]));
            } catch (NumberFormatException e) {
                // skip entries with a malformed value
            }
        }
        return hashMap;
    }

    public final void saveFavoritePrinters(HashMap<String, Long> map) {
        HashSet hashSet = new HashSet();
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            hashSet.add(entry.getKey() + "|" + entry.getValue());
        }
        // The new set replaces any earlier one in full, and apply writes it in the background.
        this.prefs.edit().putStringSet("favorite_printers", hashSet).apply();
    }
}
