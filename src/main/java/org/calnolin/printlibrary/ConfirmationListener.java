/*
 * Callback pair reporting whether the user answered yes or no.
 */
package org.calnolin.printlibrary;

public interface ConfirmationListener {
    void confirmYes();

    void confirmNo();
}
