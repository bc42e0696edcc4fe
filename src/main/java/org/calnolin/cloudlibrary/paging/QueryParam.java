package org.calnolin.cloudlibrary.paging;

import android.support.annotation.NonNull;

/**
 * Query parameter for URL.
 */
public final class QueryParam {

    /**
     * The name of the parameter.
     */
    @NonNull
    String name;

    /**
     * The value of the parameter.
     */
    @NonNull
    String value;
}
