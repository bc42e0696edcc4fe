/*
 * Gson type token for deserializing a map from string keys to JobAttemptRecord.
 */
package org.calnolin.printplugin;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public final class PrinterMapTypeToken extends TypeToken<HashMap<String, CalnolinPrintService.JobAttemptRecord>> {}

