package org.calnolin.printlibrary;

import android.print.PrinterId;

import java.util.HashMap;
import java.util.Map;

/**
 * An "old" printerId contains only the local portion, e.g. "myPrinter._ipp._tcp.local", while a
 * "new" printerId continues after a "/", for example "myPrinter._ipp._tcp.local/192.168.1.10:631".
 * <p/>
 * This class will hold a map of an "old" printerId to a "new" printerId, which will be used to
 * convert "old" printerIds to "new" printerIds.
 * <p/>
 * Usage:
 * <ol>
 *     <li>Put found printerIds in the aliases (using {@link PrinterIdAliases#putPrinterId(PrinterId)}).</li>
 *     <li>Then, whenever a previously "old" printerId is used, call
 *     {@link PrinterIdAliases#getCurrentId(PrinterId)}   to get the corresponding "new"
 *     printerId. Note: if the given printerId is already "new", then it is returned as is.</li>
 *     <li>Use {@link PrinterIdAliases#getAliasId(PrinterId)} to get the "old" printerId of a
 *     "new" printerId.</li>
 * </ol>
 */
class PrinterIdAliases {
    /**
     * The shared instance. The constructor is package-visible, so separate instances can also be
     * made.
     */
    private static final PrinterIdAliases instance = new PrinterIdAliases();
    /**
     * Each key is an "old" id. Its value is the matching "new" id, or null until one is found.
     */
    private final Map<PrinterId, PrinterId> aliases;

    PrinterIdAliases() {
        aliases = new HashMap<>();
    }

    public static PrinterIdAliases getInstance() {
        return instance;
    }

    /**
     * Adds a printerId to the aliases. An "old" printerId is registered as an alias without a
     * current printerId; a "new" printerId becomes the current printerId of the first alias
     * without one whose local id it starts with.
     *
     * @param printerId a printerId to be added to the aliases
     */
    public void putPrinterId(PrinterId printerId) {
        // Re-adding a known "old" id keeps the "new" id already bound to it.
        if (isAlias(printerId)) {
            if (aliases.containsKey(printerId)) {
                return;
            }
            aliases.put(printerId, null);
        } else {
            String currentPrinterUri = printerId.getLocalId();
            // Only local-network ids are ever stored. Others are dropped silently.
            if (PrinterIds.getType(currentPrinterUri) != PrinterIds.Type.LOCAL_NETWORK) {
            	return;
            }
            // look for an alias with the same base URI
            for (Map.Entry<PrinterId, PrinterId> entry : aliases.entrySet()) {
                String aliasPrinterUri = entry.getKey().getLocalId();
                if (currentPrinterUri.startsWith(aliasPrinterUri) && entry.getValue() == null) {
                    aliases.put(entry.getKey(), printerId);
                    break;
                }
            }
        }
    }

    /**
     * Retrieves a "new" printer Id that is the current "address" of the alias.
     * <p/>
     * If a "new" printer Id is given, it will be returned as-is.
     *
     * @param printerId a printerId that needs a new printer Id.
     * @return the current printerId corresponding to the given alias, or null if not available.
     */
    public PrinterId getCurrentId(PrinterId printerId) {
        if (!isAlias(printerId)) {
            return printerId;
        } else {
            // Null when the alias was never added or has no "new" id yet.
            return aliases.get(printerId);
        }
    }

    /**
     * Retrieves the alias "old" printer Id from a "new" printerId if it is available.
     *
     * @param currentPrinterId the "new" printerId to retrieve the "old" printerId
     * @return the "old" printer Id if there is one
     */
    public PrinterId getAliasId(PrinterId currentPrinterId) {
        PrinterId aliasId = null;
        // Linear scan for the first alias bound to this id. Null if there is none.
        for (Map.Entry<PrinterId, PrinterId> entry : aliases.entrySet()) {
            if (currentPrinterId.equals(entry.getValue())) {
                aliasId = entry.getKey();
                break;
            }
        }
        return aliasId;
    }

    /**
     * A quick identification of an old printerId by making sure the mDNS uri is only the
     * local portion.
     */
    public static boolean isAlias(PrinterId printerId) {
        // Non-local-network ids are never aliases. A local one is "old" only when it has no "/".
        String printerUri = printerId.getLocalId();
        if (PrinterIds.getType(printerUri) != PrinterIds.Type.LOCAL_NETWORK) {
        	return false;
        }

        return !printerUri.contains("/");
    }
}
