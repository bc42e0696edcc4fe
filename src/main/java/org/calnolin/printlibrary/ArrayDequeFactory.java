/*
 * Supplies a new empty ArrayDeque of BleBeaconsDevice for any key; the key itself is ignored.
 */
package org.calnolin.printlibrary;

import java.util.ArrayDeque;
import java.util.function.Function;

public final class ArrayDequeFactory implements Function<String, ArrayDeque<BleBeaconsDevice>> {
    @Override
    final public ArrayDeque<BleBeaconsDevice> apply(final String key) {
        return new ArrayDeque<>();
    }
}
