/*
 * Immutable result of starting a print job: the job handle, the print format and an optional URI
 * scheme, which the two-argument constructor leaves null. Values are fixed in the constructor and
 * only read back through the getters.
 */
package org.calnolin.jni;

public final class WprintStartJobResult {
  private final int mJobHandle;
  private final String mPrintFormat;
  private final String mUriScheme;

  public WprintStartJobResult(int jobHandle, String printFormat) {
    this(jobHandle, printFormat, null);
  }

  public WprintStartJobResult(int jobHandle, String printFormat, String uriScheme) {
    this.mJobHandle = jobHandle;
    this.mPrintFormat = printFormat;
    this.mUriScheme = uriScheme;
  }

  public final int getJobHandle() {
    return this.mJobHandle;
  }

  public final String getPrintFormat() {
    return this.mPrintFormat;
  }

  public final String getUriScheme() {
    return this.mUriScheme;
  }
}
