/*
 * Declares a package-private final class with no fields and an empty constructor.
 */
package org.calnolin.printlibrary;

final class P2pConnectionChangeHandler {

    public P2pConnectionChangeHandler() {
    }

}
