/*
 * Holds the custom permission name string for code to reference.
 */
package org.calnolin.printplugin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.calnolin.printplugin.permission.C2D_MESSAGE";
    }
}
