package org.calnolin.printplugin;

import java.util.HashMap;

/**
 * Subclassing keeps the generic HashMap<String, JobAttemptRecord> argument readable at runtime.
 */
public final class PrinterMapTypeToken extends y6.a<HashMap<String, CalnolinPrintService.JobAttemptRecord>> {}
