/*
 * Translates finishing options between integer codes and string names. It also gives a name's
 * position in the table for selecting it in a list. And it turns a printer's supported codes into
 * a list of names with duplicates removed.
 */
package org.calnolin.jni;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.ListIterator;

public class WPrintFinishingMappings {

	/**
	 * Package-visible codes that seed the table below; 3 means no finishing and 4 means staple.
	 */
	final static int NONE = 3;
	final static int STAPLE = 4;

	// "None" finishing option is the first element of the list,
	// so getFinishingIndex falls back to it for unknown names
	private static final ArrayList<Pair<Integer, String>> mFinshingPairs;
	static {
		mFinshingPairs = new ArrayList<Pair<Integer, String>>();
		mFinshingPairs.add(Pair.create(NONE, "finishing-none"));
		mFinshingPairs.add(Pair.create(STAPLE, "finishing-staple"));
	}

	/**
	 * Returns null for any code other than 3 or 4.
	 */
	public static String getFinishingName(int value) {
		for (ListIterator<Pair<Integer, String>> iter = mFinshingPairs.listIterator(); iter.hasNext();) {
			Pair<Integer, String> entry = iter.next();

			if (entry.first == value) {
				return entry.second;
			}
		}
		return null;
	}

	/**
	 * Returns -1 for an unknown or null name; for example "finishing-staple" gives 4.
	 */
	public static int getFinishingValue(String name) {
		for (ListIterator<Pair<Integer, String>> iter = mFinshingPairs.listIterator(); iter.hasNext();) {
			Pair<Integer, String> entry = iter.next();

			if (entry.second.equals(name)) {
				return entry.first;
			}
		}
		return -1;
	}

	/**
	 * nextIndex is read before next so the index matches the entry just fetched;
	 * "finishing-staple" gives 1, and an unknown or null name gives 0.
	 */
	public static int getFinishingIndex(String name) {
		for (ListIterator<Pair<Integer, String>> iter = mFinshingPairs.listIterator(); iter.hasNext();) {
			int index = iter.nextIndex();
			Pair<Integer, String> entry = iter.next();
			if (entry.second.equals(name)) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Keeps input order while skipping unknown codes and repeats, so {4, 9, 4, 3} yields
	 * [finishing-staple, finishing-none].
	 */
	public static ArrayList<String> getFinishingNames(int[] supportedFinishings) {
		ArrayList<String> finishingList = new ArrayList<String>();
		String name;
		// Testing for null in the loop condition lets a null array fall through to the empty-list
		// case.
		for (int idx = 0; supportedFinishings != null && idx < supportedFinishings.length; idx++) {
			name = getFinishingName(supportedFinishings[idx]);
			if (!TextUtils.isEmpty(name) && !finishingList.contains(name)) {
				finishingList.add(name);
			}
		}
		// Callers receive null, never an empty list, when nothing known was supported.
		if(finishingList.isEmpty()) {
			finishingList = null;
		}
		return finishingList;
	}

}
