package org.calnolin.jni;

/**
 * Immutable holder; both values are fixed at construction.
 */
public final class WprintStartJobResult {
  private final int mJobHandle;
  private final String mPrintFormat;

  public WprintStartJobResult(int jobHandle, String printFormat) {
    this.mJobHandle = jobHandle;
    this.mPrintFormat = printFormat;
  }

  public final int getJobHandle() {
    return this.mJobHandle;
  }

  public final String getPrintFormat() {
    return this.mPrintFormat;
  }
}
