/*
 * Holds a host name and a credentials-used string, exposed through getters with no setters.
 */
package org.calnolin.jni;

public final class WprintCredentialsParams {
    private String mHostName;
    private String mCredentialsUsed;

    public final String getCredentialsUsed() {
        return this.mCredentialsUsed;
    }

    public final String getHostName() {
        return this.mHostName;
    }
}
