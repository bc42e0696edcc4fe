package org.calnolin.printlibrary;

import android.print.PrinterInfo;

import java.util.ArrayDeque;
import java.util.function.Function;

public final class ArrayDequeFactory implements Function<String, ArrayDeque<PrinterInfo>> {
    @Override
    final public ArrayDeque<PrinterInfo> apply(final String key) {
        return new ArrayDeque<>();
    }
}
