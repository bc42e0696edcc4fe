/*
 * Maps the accounting setting between the integer codes 0 and 1 and the names "not-configured" and
 * "configured". It also builds the list of names a picker may offer, depending on whether the
 * printer supports accounting.
 */
package org.calnolin.jni;

import android.util.Pair;

import java.util.ArrayList;
import java.util.ListIterator;

public class WPrintAccountingMappings {

	/**
	 * Fixed lookup table filled once when the class loads; both lookups scan it in order.
	 */
	private static final ArrayList<Pair<Integer, String>> maccountingPairs;

	static {
		maccountingPairs = new ArrayList<Pair<Integer, String>>();
		maccountingPairs.add(Pair.create(0, "not-configured"));
		maccountingPairs.add(Pair.create(1, "configured"));
	}

	/**
	 * Returns null for any code other than 0 or 1; for example 1 gives "configured".
	 */
	public static String getAccountingName(int value) {
		for (ListIterator<Pair<Integer, String>> iter = maccountingPairs.listIterator(); iter.hasNext();) {
			Pair<Integer, String> entry = iter.next();

			if (entry.first == value) {
				return entry.second;
			}
		}
		return null;
	}

	/**
	 * Returns -1 for an unknown or null name, since no table entry equals null; for example
	 * "not-configured" gives 0.
	 */
	public static int getAccountingValue(String name) {
		for (ListIterator<Pair<Integer, String>> iter = maccountingPairs.listIterator(); iter.hasNext();) {
			Pair<Integer, String> entry = iter.next();

			if (entry.second.equals(name)) {
				return entry.first;
			}
		}
		return -1;
	}
	
	/**
	 * Builds its list from literal names rather than the table, so both must stay in step.
	 */
	public static ArrayList<String> getAccountingNames(boolean canAccounting) {
		ArrayList<String> accountingOptions = new ArrayList<String>();
		//Not-configured always supported
		accountingOptions.add("not-configured");
		//If Accounting available, add Configured to picker
		if (canAccounting) {
			accountingOptions.add("configured");
		}
		return accountingOptions;
	}

}
