/*
 * Maps HTTP-style authentication schemes between the integer codes 0 to 2 and the names "none",
 * "basic" and "digest". It also builds the names a picker may offer.
 */
package org.calnolin.jni;

import android.util.Pair;

import java.util.ArrayList;
import java.util.ListIterator;

public final class WPrintAuthenticationMappings {

	/**
	 * Fixed table filled once at class load; lookups scan it from the start.
	 */
	private static final ArrayList<Pair<Integer, String>> mAuthPairs;

	static {
		mAuthPairs = new ArrayList<Pair<Integer, String>>();
		mAuthPairs.add(Pair.create(0, "none"));
		mAuthPairs.add(Pair.create(1, "basic"));
		mAuthPairs.add(Pair.create(2, "digest"));
	}

	/**
	 * Returns null for any code outside 0 to 2; for example 2 gives "digest".
	 */
	public static String getAuthName(int value) {
		for (ListIterator<Pair<Integer, String>> iter = mAuthPairs.listIterator(); iter.hasNext();) {
			Pair<Integer, String> entry = iter.next();

			if (entry.first == value) {
				return entry.second;
			}
		}
		return null;
	}

	/**
	 * Returns -1 for an unknown or null name; for example "basic" gives 1.
	 */
	public static int getAuthValue(String name) {
		for (ListIterator<Pair<Integer, String>> iter = mAuthPairs.listIterator(); iter.hasNext();) {
			Pair<Integer, String> entry = iter.next();

			if (entry.second.equals(name)) {
				return entry.first;
			}
		}
		return -1;
	}

	/**
	 * "basic" and "digest" are offered together or not at all, decided only by canAuthenticate.
	 */
	public static ArrayList<String> getAuthNames(boolean canAuthenticate) {
		ArrayList<String> authOptions = new ArrayList<String>();
		//None always supported
		authOptions.add("none");
		//If Authentication available, add Basic/Digest to picker
		if (canAuthenticate) {
			authOptions.add("basic");
			authOptions.add("digest");
		}
		return authOptions;
	}

}
